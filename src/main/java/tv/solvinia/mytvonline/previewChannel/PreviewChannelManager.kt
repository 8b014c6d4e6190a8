/*
 * Publishes the app's history and favourite rows as preview channels on the Android TV home screen
 * through the TV provider, and can find and delete them again. Callers first pass a context to
 * initialize. They then build a PreviewChannelData holding PreviewProgramData items and hand it to
 * upsert. On the IO scope, upsert finds any existing channel by internal provider id and package
 * name, updates or publishes the channel, and publishes one program per item. The companion shares
 * the context, a lazily chosen ATV or AOSP helper, and a map of running upsert jobs keyed by
 * channel id, so a second upsert for an id is skipped while one is active.
 */
package tv.solvinia.mytvonline.previewChannel

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import androidx.tvprovider.media.tv.BasePreviewProgram
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.solvinia.mytvonline.common.constant.SolviniaConfig
import tv.solvinia.mytvonline.common.manager.ConnectionsManager
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.isNotNullEmptyBlank
import tv.solvinia.mytvonline.real.R
import tv.solvinia.mytvonline.setting.LocaleHelper
import tv.solvinia.mytvonline.tuner.DvbManager
import tv.solvinia.mytvonline.vod.db.VodProvider
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData
import tv.solvinia.mytvonline.vod.model.VodListFullData

/**
 * Holds no instance state; all work goes through the companion object.
 */
class PreviewChannelManager() {

    /**
     * Reported through PreviewChannelInterface: NOT_INITIALIZE when onPreCheck rejects an upsert,
     * NORMAL when publishing a new channel fails.
     */
    enum class PreviewChannelError {
        NOT_INITIALIZE,
        NORMAL
    }

    interface PreviewChannelInterface {
        fun onError(error: PreviewChannelError)
    }

    /**
     * The idx values -1 to 5 map one to one onto the constants; getChannelTypeById and fromInt
     * convert a number back to a constant.
     */
    enum class ChannelType(val idx: Int) {
        UNKNOWN(-1),
        LIVE_HISTORY(0),
        VOD_HISTORY(1),
        TV_SERIES_HISTORY(2),
        VOD_FAV(3),
        TV_SERIES_FAV(4),
        LIVE_FAV(5) ;

        companion object {
            /**
             * Any number outside -1..5, for example 9, falls back to UNKNOWN instead of failing.
             */
            fun getChannelTypeById(idx: Int): ChannelType {
                return when (idx) {
                    -1 -> UNKNOWN
                    0 -> LIVE_HISTORY
                    1 -> VOD_HISTORY
                    2 -> TV_SERIES_HISTORY
                    3 -> VOD_FAV
                    4 -> TV_SERIES_FAV
                    5 -> LIVE_FAV
                    else -> UNKNOWN
                }
            }
        }
    }

    /**
     * Describes one preview program. copyToBuilder moves most fields into a program builder, and
     * upsert adds actionIntent and logoUri itself; groupId and other are never written to a
     * builder here.
     */
    data class PreviewProgramData(
        val id: String,
        var contentUri: Uri? = null,
        var title: String?,
        val externalId: String,
        val programType: Int = 0,
        val description: String? = null,
        val posterArtUri: Uri? = null,
        var startTime: Long? = null,
        var endTime: Long? = null,

        val auther: String? = null,
        val logoUri: Uri? = null,
        var artAspectRatio: Int = 0,
        var actionIntent: Intent? = null,

        var duration: Int? = null,
        var genre: String? = null,
        var rating: String? = null,
        var releaseDate: String? = null,
        var groupId: Int? = null,
        var seasonNumber: Int? = null,
        var seasonTitle: String? = null,
        var episodeNumber: Int? = null,
        var episodeTitle: String? = null,

        var other: Any? = null
        ) {

        /**
         * A null or empty title is stored as an empty string, so right after construction title is
         * non-null even though its type allows null.
         */
        init {
            this.title = title.let {
                if (it.isNullOrEmpty()) {
                    ""
                } else  {
                    this.title
                }
            }
        }

        /**
         * Optional fields are set only when non-null, so the builder keeps its own defaults for
         * the rest; id, title, type, contentUri, aspect ratio and the star rating style are set on
         * every call.
         */
        fun <T: BasePreviewProgram.Builder<*>>copyToBuilder(builder: T) {
            builder.setContentId(id)
            builder.setTitle(title)
            builder.setType(programType)
            auther?.let { builder.setAuthor(auther) }
            description?.let { builder.setDescription(description) }
            startTime?.let { builder.setStartTimeUtcMillis(it) }
            endTime?.let { builder.setEndTimeUtcMillis(it) }
            builder.setPreviewVideoUri(contentUri)
            posterArtUri?.let {
                builder.setPosterArtUri(posterArtUri)
            }

            rating?.let { builder.setReviewRating(it) }
            builder.setReviewRatingStyle(TvContractCompat.PreviewProgramColumns.REVIEW_RATING_STYLE_STARS)
            genre?.let { builder.setGenre(genre) }
            duration?.let { builder.setDurationMillis(it) }
            builder.setPosterArtAspectRatio(artAspectRatio)
            releaseDate?.let { builder.setReleaseDate(releaseDate) }

            seasonNumber?.let { builder.setSeasonNumber(seasonNumber!!) }
            seasonTitle?.let { builder.setSeasonTitle(seasonTitle) }
            episodeNumber?.let { builder.setEpisodeNumber(episodeNumber!!) }
            episodeTitle?.let { builder.setEpisodeTitle(episodeTitle) }
        }
    }

    /**
     * When channelType is set, it ends the app link URI that upsert builds; programs must be
     * non-empty or upsert does nothing.
     */
    data class PreviewChannelData (
        val id: String,
        var title: String,
        var appUri: Uri? = null,
        var programs: List<PreviewProgramData>,
        var channelType: Int? = null
    )

    /**
     * Base for per-row managers: subclasses may override the program cap and channel id and reuse
     * the locale, data loading and rating helpers.
     */
    abstract class AbsChannelManager {
        open val PRGRAM_TAKE_COUNT = 100
        open val CHANNEL_UID = ""

        @Suppress("DEPRECATION")
        open fun getResources(context: Context): Resources {
            val res = context.resources
            val config = res.configuration
            val configuration = Configuration(config)
            val currentLocale = LocaleHelper.getCurrentLocale(context)

            return when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 -> {
                    configuration.setLocales(LocaleList(currentLocale))
                    val contextLocal = context.createConfigurationContext(configuration)
                    contextLocal.resources
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> {
                    configuration.setLocale(currentLocale)
                    val contextLocal = context.createConfigurationContext(configuration)
                    contextLocal.resources
                }
                else -> {
                    configuration.locale = currentLocale
                    res.updateConfiguration(configuration, res.displayMetrics)
                    res
                }
            }
        }

        /**
         * Reverses the provider's list so its last entries come first, then keeps at most
         * PRGRAM_TAKE_COUNT (100 unless overridden); a null list yields an empty one.
         */
        open fun getVodHistoryDatas(isTv: Boolean): List<VodHistoryItemData> {
            return VodProvider.getInstance().getHistoryVodFullList(isTv)
                ?.reversed()
                ?.take(PRGRAM_TAKE_COUNT) ?: emptyList()
        }

        /**
         * Uses the same ordering and cap as getVodHistoryDatas, applied to favourites; it
         * suspends, so it must be called from a coroutine.
         */
        open suspend fun getVodFavDatas(isTv: Boolean): List<VodListFullData> {
            return VodProvider.getInstance().getFavVodFullItemList(isTv)
                ?.reversed()
                ?.take(PRGRAM_TAKE_COUNT) ?: emptyList()
        }

        /**
         * Turns rating text into a halved number with one decimal, rounded down. Commas become
         * dots, every character but digits and dots is dropped, and the value is halved. For
         * example "8,6" becomes "8.6", then 8.6 * 0.5 * 10 = 43, floor 43 / 10 = 4.3, giving
         * "4.3". Null input, text left with no digits, or text that still won't parse, such as
         * "1.2.3", gives null.
         */
        fun checkRatingString(str: String?): String? {
           return str?.let {
                try {
                    val result = str.replace(Regex("[,]"), ".")
                        .replace(Regex("[^0-9.]"), "")

                    if (!result.isNotNullEmptyBlank()) {
                        return null
                    }

                    (kotlin.math.floor(result.toFloat() * 0.5 * 10) / 10).toString()
                } catch (e: NumberFormatException) {
                    Clog.r(TAG, "wrong rating string: $it reason: ${e.message}")
                    null
                }
            }
        }
    }

    companion object {

        /**
         * Tag used for every log line written by this manager.
         */
        internal val TAG = "PreviewChannelManager"

        /**
         * Set by initialize; while it is null, upsert, the lookups, deleteChannelByDbId and
         * getAllPrograms return early without touching the provider.
         */
        var appContext : Context ?= null

        val applicationContext: Context?
            get() = appContext

        /**
         * Parent of every coroutine launched here; upsert and delete jobs all run as its children
         * on the IO dispatcher.
         */
        private val job = Job()
        private val ioScope = CoroutineScope(Dispatchers.IO + job)

        val coroutinScope: CoroutineScope
            get() = ioScope

        // 구버젼에서 사용한 internal ID를 지우기 위한
        private val LEGACY_LIST = listOf("tv.solvinia.mytvonline.tvseries.history", "tv.solvinia.mytvonline.live.history")

        /**
         * Read once on first use and then cached, including a null if initialize has not run yet;
         * queries use it to limit rows to this app's channels and programs.
         */
        private val PACKAGES: String? by lazy { appContext?.packageName }

        /**
         * Runs when the companion is first loaded and launches a background deletion, with
         * programs, of each channel under the legacy internal ids.
         */
        init {
            ioScope.launch {
                LEGACY_LIST.forEach {
                    deleteChannelNPrograms(it)
                }
            }
        }
        // ATV 가 아닌경우 AOSP 헬퍼 사용
        private val channelHelper by lazy {
            // Chosen once from SolviniaConfig.ATV on first use and built with whatever appContext
            // holds at that moment, so initialize must run before any call that reaches the
            // helper.
            if (!SolviniaConfig.ATV) {
                AOSPPreviewChannelHelper(appContext)
            } else {
                ATVPreviewChannelHelper(appContext)
            }
        }

        /**
         * Maps a channel's internal id to its upsert job. Every access happens inside
         * synchronized(jobMap), and an entry is removed when its job finishes or fails to publish
         * the channel.
         */
        private val jobMap = linkedMapOf<String, Job>()

        /**
         * Must be called before the other methods; the stored context serves queries, resources
         * and the helper.
         */
        fun initialize(rootCtx: Context) {
            appContext = rootCtx
        }

        /**
         * Builds the internal id as package.type.name, so type 3 and name "movies" give
         * "<package>.3.movies". It pairs that id with a source label: "ATSC" or "DVB" when
         * isDbServerTypeDvb is true, chosen by DvbManager's isAtsc; otherwise serverName, or
         * "unknown" when serverName is empty.
         */
        fun getChannelInternalId(type: Int, serverName: String, name: String): Pair<String, String> {
            return Pair("${appContext?.packageName}.$type.$name", if (ConnectionsManager.getInstance().isDbServerTypeDvb() && DvbManager.get().isAtsc) {
                "ATSC"
            } else if (ConnectionsManager.getInstance().isDbServerTypeDvb() && !DvbManager.get().isAtsc) {
                "DVB"
            } else if (serverName.isNotEmpty()) {
                serverName
            } else {
                "unknown"
            })
        }

        /**
         * Creates or refreshes a home screen channel from data and publishes its programs on the
         * IO scope, returning before anything is written. onPreCheck returning false stops the
         * call and reports NOT_INITIALIZE, while a null onPreCheck lets it proceed.
         * onCreatedChannel receives the provider channel id after the channel exists and before
         * any program is added. With isDeletePrevPrograms false, an existing channel keeps its old
         * programs and the new ones are added beside them.
         */
        fun upsert(
            data: PreviewChannelData,
            callbacks: PreviewChannelInterface? = null,
            isDeletePrevPrograms: Boolean = true,   // default는 기존 program 을 삭제
            onPreCheck: ((internalId: String) -> Boolean)? = null,
            onCreatedChannel: ((previewChannelData: PreviewChannelData, channelId: Long) -> Unit)? = null
        ) {

            Clog.d(TAG, "upsert >> ${data.title}")

            // An empty program list returns silently, with no callback and no channel change.
            if (data.programs.size < 1)
                return

            val context = appContext ?: return

            // 파라미터 처리(함수의 리턴값이 True 면 진행, 함수가 Null 이면 진행)
            if (onPreCheck?.invoke(data.id) != false) {
                // data 가 중복호출 되는것 방지
                synchronized(jobMap) {
                    // If a job for this id is still active, the call is dropped rather than
                    // queued; a finished or cancelled job is simply replaced.
                    if (jobMap[data.id]?.isActive != true) {

                        jobMap[data.id] = ioScope.launch {

                            // Channel ID 얻기 위한 과정
                            var existChannel: PreviewChannel? = null
                            // Looks up the provider row id by internal id and package. A row whose
                            // channel can no longer be loaded is deleted, and a fresh channel is
                            // published instead.
                            val existId: String? = getExistChannel(data.id)
                            if (existId != null) {
                                try {
                                    existChannel = channelHelper.getPreviewChannelImpl(
                                        existId.toLong()
                                    )
                                } catch (ignored: Exception) {
                                    // If the existing channel was deleted, it will throw an exception
                                    ignored.printStackTrace()
                                    clearChannel(existId.toLong())
                                    // If we clean up the channel, just continue and make a new one.
                                }
                            }

                            val resources = context.resources
                            val channelLogo = resourceUri(resources, R.mipmap.ic_launcher)
                            val appLinkInterUri = Uri.parse("https://${context.getString(R.string.host_name)}/channel/${data.channelType}")

                            // Building from existChannel keeps its other fields, while the fields
                            // set below are overwritten on every upsert.
                            val previewChannel = (if (existChannel == null) {
                                PreviewChannel.Builder()
                            } else {
                                PreviewChannel.Builder(existChannel)
                            })
                                .setInternalProviderId(data.id)
                                .setAppLinkIntentUri(appLinkInterUri)
                                .setDisplayName(data.title)
                                .setDescription("description")
                                .setLogo(channelLogo)
                                .build()

                            // An existing channel keeps its id and is updated in place; otherwise
                            // a new channel is published and the id it returns is used from here
                            // on.
                            val channelId = existChannel?.let { channel ->
                                if (isDeletePrevPrograms) {
                                    // Remove programs from the channel.
                                    deleteProgramsByChannelId(channel.id.toString())
                                }

                                // Update the existing preview channel with new data.
                                channelHelper.updatePreviewChannelImpl(channel.id, previewChannel)

                                channel.id
                            } ?: run {
                                // If a channel does not already exist, create a new channel.
                                try {
                                    channelHelper.publishChannelImpl(previewChannel)
                                } catch (err: Throwable) {
                                    Clog.e(TAG, err.toString())
                                    // The entry is removed here as well, so the map keeps only running
                                    // jobs.
                                    synchronized(jobMap) { jobMap.remove(data.id) }
                                    callbacks?.onError(PreviewChannelError.NORMAL)
                                    return@launch
                                }
                            }


                            // Asks the system to make the channel browsable; this is done on every
                            // upsert, for new and existing channels alike.
                            TvContractCompat.requestChannelBrowsable(context, channelId)
                            Clog.d(TAG, "created channel id : $channelId ${previewChannel.displayName}")

                            onCreatedChannel?.invoke(data, channelId)

                            // Each item becomes one program tied to channelId; a program that
                            // fails to publish is logged and the rest are still published.
                            data.programs.toMutableList().forEach { vodHistoryItemData ->
                                val builder = PreviewProgram.Builder()

                                vodHistoryItemData.copyToBuilder(builder)
                                builder.setChannelId(channelId)

                                if (vodHistoryItemData.actionIntent != null) {
                                    builder.setIntent(vodHistoryItemData.actionIntent)
                                }

                                builder.setLogoUri(vodHistoryItemData.logoUri)
                                val program = builder.build()

                                try {
                                    channelHelper.publishPreviewProgramImpl(program)
                                } catch (e: Exception) {
                                    // Unable to create a preview program.
                                    Clog.e(TAG, e.toString())
                                }
                            }

                            // Frees the id so that the next upsert for this channel can start a
                            // new job.
                            synchronized(jobMap) { jobMap.remove(data.id) }
                        }
                    }
                }
            } else {
                callbacks?.onError(PreviewChannelError.NOT_INITIALIZE)
            }

        }

        // 채널내의 internal id 를 참조하여 현재 존재하는 ID 확인
        internal suspend fun getExistChannel(internalId: String?): String? {
            // Returns, as text, the _ID of the first channel row matching the internal id and this
            // package. It returns null when there is no context, no cursor or no row; a null
            // internalId is searched as the text "null".
            val context = appContext ?: return null
            val selection = (TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID
                    + "=?"
                    + " AND " + TvContractCompat.Channels.COLUMN_PACKAGE_NAME
                    + "=?")
            val selectionArgs = arrayOf(internalId.toString(), PACKAGES.toString())
            context.contentResolver.query(
                channelHelper.channelContentUri,
                null,
                selection,
                selectionArgs, null
            )?.let { cursor ->
                if (cursor.moveToFirst()) {
                    val id: String = cursor.getString(cursor.getColumnIndex(TvContractCompat.Channels._ID))
                    cursor.close()

                    return id
                }
                cursor.close()
            }

            return null
        }

        // 채널삭제
        internal suspend fun clearChannel(channelId: Long) {
            Clog.d(TAG, "clearChannel >> $channelId")
            // Deletes only the channel row; its programs are removed separately by
            // deleteProgramsByChannelId.
            channelHelper.deletePreviewChannelImpl(channelId)
        }

        // Resource 정보를 얻기 위해서 필요한 기능
        fun resourceUri(resources: Resources, resourceId: Int): Uri {
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(resourceId))
                .appendPath(resources.getResourceTypeName(resourceId))
                .appendPath(resources.getResourceEntryName(resourceId))
                .build()
        }

        // 해당 채널 ID 의 모든 program 삭제
        fun deleteProgramsByChannelId(channelId: String) {
            // Removes every program of the given channel; the channel row itself stays.
            channelHelper.deletePreviewProgramsByChannelIdImpl(channelId)
        }

        // 해당 internal id 채널의 모든 program 과 채널 삭제
        suspend fun deleteChannelNPrograms(internalId: String) {

            Clog.d(TAG, "deleteChannelNPrograms internalId >> $internalId")

            // Programs are removed before the channel; nothing happens if no channel in this
            // package has the internal id.
            getChannelId(internalId)?.let {
                Clog.e(TAG, "deleteChannelNPrograms >> $internalId >> $it")
                deleteProgramsByChannelId(it)
                clearChannel(it.toLong())
            }
        }

        // DB id를 기준으로 삭제(패턴검색)
        fun deleteChannelByDbId(dbId: Int) {
            Clog.d(TAG, "deleteChannelByServerId >> $dbId")
            appContext?.let { ctx ->
                ioScope.launch {
                    // Matches every channel of this package whose internal id starts with the
                    // package name, dbId and a dot; dbId 7 matches "<package>.7.anything".
                    val selection = (TvContractCompat.Channels.COLUMN_PACKAGE_NAME
                            + "='" + PACKAGES + "'"
                            + " AND " + "${TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID} LIKE ?")

                    val vProjection = arrayOf(TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID)

                    ctx.contentResolver.query(
                        channelHelper.channelContentUri,
                        vProjection,
                        selection,
                        arrayOf("$PACKAGES.$dbId.%"),
                        null
                    )?.let { cursor ->
                        if (cursor.moveToFirst()) {
                            // All matching ids are collected and the cursor is closed before any
                            // deletion starts; each id is then removed together with its programs.
                            val internalProviderIdList = arrayListOf<String>()

                            do {
                                val internalProviderId = cursor.getString(cursor.getColumnIndex("internal_provider_id"))
                                internalProviderIdList.add(internalProviderId)
                            } while (cursor.moveToNext())
                            cursor.close()

                            internalProviderIdList.forEach {
                                deleteChannelNPrograms(it)
                            }
                        } else {
                            cursor.close()
                        }
                    }


                }
            }
        }

        // 채널 ID 추출
        fun getChannelId(internalId: String): String? {
            // Runs the same query as getExistChannel, but does not suspend, and an
            // IllegalArgumentException from the provider is logged and turned into null.
            val context = appContext ?: return null

            val selection = (TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID
                    + "=?" + " AND " + TvContractCompat.Channels.COLUMN_PACKAGE_NAME
                    + "=?")
            val selectionArgs = arrayOf(internalId, PACKAGES.toString())

            try {
                context.contentResolver.query(
                    channelHelper.channelContentUri,
                    null,
                    selection,
                    selectionArgs, null
                )?.let { cursor ->
                    if (cursor.moveToFirst()) {
                        val programId =
                            cursor.getString(cursor.getColumnIndex(TvContractCompat.Channels._ID))

                        cursor.close()
                        return programId
                    }
                    cursor.close()
                }
            } catch (e: IllegalArgumentException) {
                Clog.e(TAG, e.toString())
            }

            return null
        }

        @SuppressLint("RestrictedApi")
        fun getPreviewProgramById(programId: Long): PreviewProgram? {
            getAllPrograms().forEach {
                if (it.id == programId) {
                    return it
                }
            }
            return null
        }

        @SuppressLint("RestrictedApi")
        fun getAllPrograms(): List<PreviewProgram> {
            val programs = mutableListOf<PreviewProgram>()
            // Limits rows to this app's programs by package name, which is written directly into
            // the selection text.
            val where = (TvContractCompat.PreviewPrograms.COLUMN_PACKAGE_NAME + "='" + PACKAGES + "'")
            val contentResolver = appContext?.contentResolver

            contentResolver?.let { cr ->
                try {
                    cr.query(
                        channelHelper.previewProgramContentUri,
                        PreviewProgram.PROJECTION,
                        where,
                        null,
                        null
                    )?.let { cursor ->
                        if (cursor.moveToFirst()) {
                            do {
                                val program = PreviewProgram.fromCursor(cursor)
                                programs.add(program)
                            } while (cursor.moveToNext())
                        }
                        cursor.close()
                    }
                } catch (e: IllegalArgumentException) {
                    // A provider rejection is logged, and whatever was read before it, possibly
                    // nothing, is returned.
                    Clog.d(TAG, "Error retrieving preview programs ${e.toString()} ")
                }
            }

            return programs
        }

        /**
         * Unlike getChannelTypeById, this throws NoSuchElementException when no constant has the
         * given idx, for example 9.
         */
        fun fromInt(value: Int) = ChannelType.values().first { it.idx == value }
    }
}
