/*
 * Holds a series' episodes as one flat list split into fixed-size pages. Placeholder entries are
 * created in advance, each tagged with its page index, so pages can arrive in any order and be
 * written into place. setPageData copies a page into its slots, reversed when the order is
 * descending. If setTmdbInfo was called earlier, it then overlays name, image and description from
 * TMDB. getEpisodes and getVodPageInfo read a page back by its tag.
 */
package tv.solvinia.mytvonline.vod.model

import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.vod.VodManager
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetSeasonDetailResponse

class StkSeriesData(
    private val totalItemCount: Int,
    private val seriesCount: Int,
    private val itemCountPerPage: Int,
    val isAscending: Boolean
) {

    /**
     * Applied only at the next setPageData; setting it alone changes no episode.
     */
    private var tmdbInfo: GetSeasonDetailResponse? = null
    private val pages = ArrayList<StkPageData>()
    private var maxPageCount: Int = 0
    var episodes: MutableList<SVodEpisodeData> = ArrayList()
        private set

    /**
     * Keeps a page's received list under its index.
     */
    class StkPageData(private val pageIndex: Int, private var episodeList: ArrayList<SVodEpisodeData>?) {

        fun setEpisodeList(episodeList: ArrayList<SVodEpisodeData>?) {
            this.episodeList = episodeList
        }
    }

    init {
        this.episodes = ArrayList()
        // Ceiling division, for example 25 episodes at 10 per page gives 3 pages; an
        // itemCountPerPage of 0 throws ArithmeticException.
        maxPageCount = if (seriesCount % itemCountPerPage > 0) seriesCount / itemCountPerPage + 1 else seriesCount / itemCountPerPage
        Clog.d(TAG, "init - seriesCount: $seriesCount, itemCountPerPage: $itemCountPerPage, isAscending: $isAscending, maxPageCount: $maxPageCount")
        for (i in 0 until maxPageCount) {
            pages.add(i, StkPageData(i, null))
        }
        episodes = getEmptyListWithPaged(seriesCount, itemCountPerPage, maxPageCount, isAscending)
    }

    fun setTmdbInfo(tmdbInfo: GetSeasonDetailResponse?) {
        this.tmdbInfo = tmdbInfo
    }

    fun setPageData(pageIndex: Int, episodeList: ArrayList<SVodEpisodeData>) {
        Clog.d(TAG, "setPageData - page index: $pageIndex, episode size: ${episodeList.size} isAscending: $isAscending")
        pages[pageIndex].setEpisodeList(episodeList)
        // Ascending page p fills slots from p*itemCountPerPage, for example page 1 at 10 per page
        // fills slots 10 to 19.
        if (isAscending) {
            val firstEpisodeIndex = pageIndex * itemCountPerPage
            for (i in episodeList.indices) {
                this.episodes[i + firstEpisodeIndex] = episodeList[i]
            }
        } else {
            // Descending pages are laid out from the end. With 25 episodes at 10 per page, slots
            // 0–4 are page 2, 5–14 are page 1 and 15–24 are page 0, so page 0 is written reversed
            // into 15–24. A page larger than its slots throws IndexOutOfBoundsException.
            val firstEpisodeIndex = getFirstEpisodeIndex(pageIndex)
            for (i in episodeList.indices) {
                this.episodes[i + firstEpisodeIndex] = episodeList[episodeList.size - 1 - i]
            }
        }
        for (i in 0 until seriesCount) {
            Clog.d(TAG, "setPageData - i: $i, episode num: ${episodes[i].seriesNumber}, page index: ${episodes[i].pageIndex}")
        }
        if (null != tmdbInfo) {
            updateTmdbData()
        }
    }

    /**
     * Matches TMDB episode_number against seriesNumber, and the first match wins; an episode with
     * no match keeps its fields.
     */
    private fun updateTmdbData() {
        for (episode in episodes) {
            for (tmdbEpisode in tmdbInfo!!.episodes) {
                if (tmdbEpisode.episode_number == episode.seriesNumber) {
                    episode.name = tmdbEpisode.name
                    episode.imgPath = tmdbEpisode.still_path
                    episode.description = tmdbEpisode.overview
                    break
                }
            }
        }
    }

    /**
     * Returns the episodes in slot order, which for a descending series is the reverse of the
     * received page.
     */
    fun getEpisodes(pageIndex: Int): ArrayList<SVodEpisodeData> {
        val pagedEpisodes = ArrayList<SVodEpisodeData>()
        for (episode in this.episodes) {
            if (episode.pageIndex == pageIndex) {
                pagedEpisodes.add(episode)
            }
        }
        return pagedEpisodes
    }

    /**
     * A new list each call, holding the same episode objects.
     */
    fun getEpisodesWithVodItemBase(): ArrayList<VodItemBase> {
        val list = ArrayList<VodItemBase>()
        list.addAll(episodes)
        return list
    }

    /**
     * Returns -1 when no slot carries the tag, for example when pageIndex is at least the page
     * count; setPageData then writes at a negative index and throws.
     */
    fun getFirstEpisodeIndex(pageIndex: Int): Int {
        for (i in episodes.indices) {
            if (episodes[i].pageIndex == pageIndex) {
                return i
            }
        }
        return -1
    }

    /**
     * A null list falls back to the page's current slots, placeholders included.
     */
    fun getVodPageInfo(pageIndex: Int, list: ArrayList<SVodEpisodeData>?): VodManager.VodPageInfo {
        return VodManager.VodPageInfo(pageIndex, totalItemCount, seriesCount, itemCountPerPage, list
            ?: getEpisodes(pageIndex))
    }

    /**
     * Ascending moves to the next page after every itemCountPerPage items. Descending counts i
     * down from itemCount, starts at the last page and moves to the previous page at each multiple
     * below itemCount, so a partial page comes first.
     */
    private fun getEmptyListWithPaged(itemCount: Int, itemCountPerPage: Int, pageCount: Int, isAscending: Boolean): ArrayList<SVodEpisodeData> {
        val list = ArrayList<SVodEpisodeData>()
        var seriesIndex = 0
        if (isAscending) {
            var page = 0
            for (i in 0 until itemCount) {
                if (i != 0 && i % itemCountPerPage == 0) page++
                list.add(seriesIndex++, SVodEpisodeData(page))
            }
        } else {
            var page = pageCount - 1
            for (i in itemCount downTo 1) {
                if (itemCount != i && i % itemCountPerPage == 0) page--
                list.add(seriesIndex++, SVodEpisodeData(page))
            }
        }
        return list
    }

    companion object {
        private const val TAG = "StkSeriesData"
    }
}
