/*
 * Builds a VodHistoryItemData entry that records what was played, namely title-level metadata from
 * a detail item plus the season and episode that were chosen. The detail fields come from private
 * helpers that pick a getter by the item's concrete type with instanceof and fall back to an empty
 * string, zero or an empty array, with genre and year normalised in the same way as in
 * FavoriteFactory. The season id and number are taken from MetadataExtractor, while season and
 * episode names and the episode number are read per type here. A single shared instance is created
 * lazily by getInstance.
 */
package tv.solvinia.mytvonline.vod.db;

import android.text.TextUtils;

import tv.solvinia.mytvonline.exoplayer.util.MetadataExtractor;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.SVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.SVodSeasonData;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.XEpisodeInfo;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.model.XVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.XVodSeasonData;

/**
 * Keeps no state beyond its shared instance, so createHistory depends only on its arguments and on
 * MetadataExtractor.
 */
public class HistoryFactory {

    /**
     * Stays null until the first getInstance call creates the shared instance.
     */
    private static HistoryFactory sInstance = null;

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static HistoryFactory getInstance() {
        if (sInstance == null) {
            sInstance = new HistoryFactory();
        }

        return sInstance;
    }

    /**
     * vodDetail must be non-null because its id is read directly. Every title-level field is taken
     * from vodDetail alone, never from the season or episode, so a history entry for an episode
     * still shows the series' poster, description and rating. The season and episode arguments
     * only fill the season and episode fields below.
     */
    public VodHistoryItemData createHistory(VodItemBase vodDetail, VodItemBase vodSeason, VodItemBase vodEpisode) {
        VodHistoryItemData h = new VodHistoryItemData();

        h.setId(vodDetail.getId());
        h.setName(getName(vodDetail));
        h.setCategoryId(getCategoryId(vodDetail));
        h.setPoster(getPoster(vodDetail));
        h.setGenres(buildGenre(getGenre(vodDetail)));
        h.setDirector(getDirector(vodDetail));
        h.setActors(getActors(vodDetail));
        h.setDescription(getDescription(vodDetail));
        h.setDuration(getDuration(vodDetail));
        h.setCensored(getCensored(vodDetail));
        h.setYear(buildYear(getYear(vodDetail)));
        h.setRating(getRating(vodDetail));
        h.setUpdateDate(getUpdateDate(vodDetail));
        h.setoName(getOName(vodDetail));
        h.setfName(getFName(vodDetail));
        h.setIsSeries(isSeries(vodDetail));
        h.setSeries(getSeries(vodDetail));
        h.setStatus(getStatus(vodDetail));
        h.setKinopoiskId(getKinopoiskId(vodDetail));
        h.setAge(getAge(vodDetail));
        h.setAutoCompeteProvider(getAutoCompleteProvider(vodDetail));
        h.setFav(getFavorite(vodDetail));
        h.setCmd(getCommand(vodDetail));
        h.setHasFiles(hasFiles(vodDetail));
        h.setStreamType(getStreamType(vodDetail));
        h.setContainerExtension(getContainerExtension(vodDetail));
        h.setBackdropArr(getBackdropPath(vodDetail));
        h.setYoutubeTrailer(getYoutubeTrailer(vodDetail));
        h.setRealPath(getRealPath(vodDetail));

        // The season id and number depend on what MetadataExtractor returns for vodSeason,
        // including when vodSeason is null. The season name helper handles null itself and returns
        // an empty string.
        h.setSeasonId(MetadataExtractor.extractSeasonId(vodSeason));
        h.setSeasonNum(getSeasonNumber(vodSeason));
        h.setSeasonName(getSeasonName(vodSeason));

        // A null episode is stored as an empty id, 0 for its number and an empty name, so a movie
        // entry needs no episode.
        h.setEpisodeId(vodEpisode != null ? vodEpisode.getId() : "");
        h.setEpisodeNum(getEpisodeNumber(vodEpisode));
        h.setEpisodeName(getEpisodeName(vodEpisode));

        return h;
    }

    /**
     * A -1 from the extractor is stored as 0; any other value passes through unchanged.
     */
    public int getSeasonNumber(VodItemBase vodSeason) {
        int sno = MetadataExtractor.extractSeasonNumber(vodSeason);
        sno = (sno == -1) ? 0 : sno;

        return sno;
    }

    /**
     * Each episode type names its number differently, so SVodEpisodeData's series number fills the
     * same field as XVodEpisodeData's episode number. Null or any other type gives 0.
     */
    public int getEpisodeNumber(VodItemBase vodEpisode) {
        int eno = 0;

        if (vodEpisode instanceof XVodEpisodeData) {
            eno = ((XVodEpisodeData)vodEpisode).getEpisodeNum();

        } else if (vodEpisode instanceof SVodEpisodeData) {
            eno = ((SVodEpisodeData)vodEpisode).getSeriesNumber();
        }

        return eno;
    }

    /**
     * Tries the type-specific getter first and falls back to the base getName when that result is
     * null or empty. The fallback also covers types not listed here, which makes the result never
     * less informative than vodItem.getName(). vodItem must be non-null for the fallback to run.
     */
    private String getName(VodItemBase vodItem) {
        String name = "";

        if (vodItem instanceof SVodData) {
            name = ((SVodData)vodItem).getName();

        } else if (vodItem instanceof XVodData) {
            name = ((XVodData)vodItem).getName();

        } else if (vodItem instanceof PlaylistVodData) {
            name = ((PlaylistVodData)vodItem).getName();
        }

        if (TextUtils.isEmpty(name)) {
            name = vodItem.getName();
        }

        return name;
    }

    /**
     * XVodSeasonData and SVodSeasonData use their own getName. Any other non-null item uses the
     * base getName, and null gives an empty string.
     */
    private String getSeasonName(VodItemBase vodSeason) {
        String seasonName = "";

        if (vodSeason instanceof XVodSeasonData) {
            seasonName = ((XVodSeasonData)vodSeason).getName();

        } else if (vodSeason instanceof SVodSeasonData) {
            seasonName = ((SVodSeasonData)vodSeason).getName();

        } else if (vodSeason != null) {
            seasonName = vodSeason.getName();
        }

        return seasonName;
    }

    /**
     * XVodEpisodeData keeps its title inside the info object, so a missing info leaves the name
     * empty instead of falling back to the base name. Other non-null types use the base getName.
     */
    private String getEpisodeName(VodItemBase vodEpisode) {
        String episodeName = "";

        if (vodEpisode instanceof SVodEpisodeData) {
            episodeName = ((SVodEpisodeData)vodEpisode).getName();

        } else if (vodEpisode instanceof XVodEpisodeData) {
            XEpisodeInfo xInfo = ((XVodEpisodeData)vodEpisode).getInfo();
            if (xInfo != null) {
                episodeName = xInfo.getName();
            }

        } else if (vodEpisode != null) {
            episodeName = vodEpisode.getName();
        }

        return episodeName;
    }

    /**
     * For a PlaylistVodData the category is its group id; other types without a category get an
     * empty string.
     */
    private String getCategoryId(VodItemBase vodItem) {
        String categoryId = "";

        if (vodItem instanceof SVodData) {
            categoryId = ((SVodData)vodItem).getCategoryId();

        } else if (vodItem instanceof XVodData) {
            categoryId = ((XVodData)vodItem).getCategoryId();

        } else if (vodItem instanceof PlaylistVodData) {
            categoryId = ((PlaylistVodData)vodItem).getGroupId();
        }

        return categoryId;
    }

    /**
     * Artwork sits under a different getter for each type. For XVodEpisodeData it is read from the
     * info object and stays empty when info is null.
     */
    private String getPoster(VodItemBase vodItem) {
        String poster = "";

        if (vodItem instanceof SVodData) {
            poster = ((SVodData)vodItem).getScreenShotUrl();

        } else if (vodItem instanceof XVodData) {
            // Stream Icon
            poster = ((XVodData)vodItem).getStreamIcon();

        } else if (vodItem instanceof PlaylistVodData) {
            poster = ((PlaylistVodData)vodItem).getLogoUrl();

        } else if (vodItem instanceof SVodEpisodeData) {
            poster = ((SVodEpisodeData)vodItem).getImgPath();

        } else if (vodItem instanceof XVodEpisodeData) {
            // XEpisodeInfo movie_image
            XEpisodeInfo info = ((XVodEpisodeData)vodItem).getInfo();
            if (info != null) {
                poster = info.getMovieImage();
            }
        }

        return poster;
    }

    /**
     * Only SVodData and XVodData carry a genre; every other type yields an empty string.
     */
    private String getGenre(VodItemBase vodItem) {
        String genre = "";

        if (vodItem instanceof SVodData) {
            genre = ((SVodData)vodItem).getGenreStr();

        } else if (vodItem instanceof XVodData) {
            genre = ((XVodData)vodItem).getGenre();
        }

        return genre;
    }

    /**
     * Maps "n/a" (any case) to null and returns every other value unchanged, including null and
     * empty strings.
     */
    private String buildGenre(String genre) {
        String result = genre;
        if (!TextUtils.isEmpty(genre) && genre.equalsIgnoreCase("n/a")) {
            result = null;
        }

        return result;
    }

    private String getDirector(VodItemBase vodItem) {
        String director = "";

        if (vodItem instanceof SVodData) {
            director = ((SVodData)vodItem).getDirector();

        } else if (vodItem instanceof XVodData) {
            director = ((XVodData)vodItem).getDirector();
        }

        return director;
    }

    private String getActors(VodItemBase vodItem) {
        String actors = "";

        if (vodItem instanceof SVodData) {
            actors = ((SVodData)vodItem).getActors();

        } else if (vodItem instanceof XVodData) {
            actors = ((XVodData)vodItem).getCast();
        }

        return actors;
    }

    /**
     * This helper also reads episode descriptions, taking the plot from XVodEpisodeData's info
     * when present. createHistory only passes the detail item, however.
     */
    private String getDescription(VodItemBase vodItem) {
        String description = "";

        if (vodItem instanceof SVodData) {
            description = ((SVodData)vodItem).getDescription();

        } else if (vodItem instanceof XVodData) {
            description = ((XVodData)vodItem).getPlot();

        } else if (vodItem instanceof SVodEpisodeData) {
            description = ((SVodEpisodeData)vodItem).getDescription();

        } else if (vodItem instanceof XVodEpisodeData) {
            XEpisodeInfo xInfo = ((XVodEpisodeData)vodItem).getInfo();
            if (xInfo != null) {
                description = xInfo.getPlot();
            }
        }

        return description;
    }

    /**
     * Returns each type's stored duration without converting units; types without a duration give
     * 0.
     */
    private int getDuration(VodItemBase vodItem) {
        int time = 0;

        if (vodItem instanceof SVodData) {
            time = ((SVodData)vodItem).getTime();

        } else if (vodItem instanceof XVodData) {
            time = ((XVodData)vodItem).getDuration();

        } else if (vodItem instanceof PlaylistVodData) {
            time = ((PlaylistVodData)vodItem).getDuration();
        }

        return time;
    }

    /**
     * XVodData supplies its release date, which buildYear then cuts down to a four-digit year.
     */
    private String getYear(VodItemBase vodItem) {
        String year = "";

        if (vodItem instanceof SVodData) {
            year = ((SVodData)vodItem).getYear();

        } else if (vodItem instanceof XVodData) {
            year = ((XVodData)vodItem).getReleaseDate();
        }

        return year;
    }

    /**
     * Returns the first unbroken run of four digits. "n/a" gives null, and null or empty input is
     * returned as it is. Example: "2019-05-01" collects 2, 0, 1, 9 and returns "2019" at the first
     * '-'. If no run of four digits is found, as in "99", the input comes back unchanged.
     */
    private String buildYear(String year) {
        if (!TextUtils.isEmpty(year)) {
            if (year.equalsIgnoreCase("n/a")) {
                return null;
            }
            int length = year.length();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char c = year.charAt(i);
                if ('0' <= c && c <= '9') {
                    sb.append(c);
                } else {
                    // A non-digit discards the partial run, so digits split by separators never
                    // combine.
                    sb = new StringBuffer();
                }
                // Checked after every character, so a run longer than four digits is cut at four.
                if (sb.length() == 4) {
                    year = sb.toString();
                    break;
                }
            }
        }

        return year;
    }

    /**
     * XVodEpisodeData's rating comes from its info object and stays empty when info is null.
     */
    private String getRating(VodItemBase vodItem) {
        String rating = "";

        if (vodItem instanceof SVodData) {
            rating = ((SVodData)vodItem).getRating();

        } else if (vodItem instanceof XVodData) {
            rating = ((XVodData)vodItem).getRating();

        } else if (vodItem instanceof XVodEpisodeData) {
            XEpisodeInfo info = ((XVodEpisodeData)vodItem).getInfo();
            if (info != null) {
                rating = info.getRating();
            }
        }

        return rating;
    }

    /**
     * For XVodData the release date is also used as the update date.
     */
    private String getUpdateDate(VodItemBase vodItem) {
        String updateDate = "";

        if (vodItem instanceof SVodData) {
            updateDate = ((SVodData)vodItem).getUpdateDate();

        } else if (vodItem instanceof XVodData) {
            updateDate = ((XVodData)vodItem).getReleaseDate();
        }

        return updateDate;
    }

    /**
     * This helper and those down to hasFiles read fields that only SVodData has; every other type
     * gets an empty string, 0 or an empty array.
     */
    private String getOName(VodItemBase vodItem) {
        String oName = "";

        if (vodItem instanceof SVodData) {
            oName = ((SVodData)vodItem).getoName();
        }

        return oName;
    }

    private String getFName(VodItemBase vodItem) {
        String fName = "";

        if (vodItem instanceof SVodData) {
            fName = ((SVodData)vodItem).getfName();
        }

        return fName;
    }

    private int isSeries(VodItemBase vodItem) {
        int isSeries = 0;

        if (vodItem instanceof SVodData) {
            isSeries = ((SVodData)vodItem).getIsSeries();
        }

        return isSeries;
    }

    /**
     * The default is a new zero-length array, so types without series data store an empty array
     * rather than null.
     */
    private int[] getSeries(VodItemBase vodItem) {
        int[] series = new int[0];

        if (vodItem instanceof SVodData) {
            series = ((SVodData)vodItem).getSeries();
        }

        return series;
    }

    private int getStatus(VodItemBase vodItem) {
        int status = 0;

        if (vodItem instanceof SVodData) {
            status = ((SVodData)vodItem).getStatus();
        }

        return status;
    }

    private String getKinopoiskId(VodItemBase vodItem) {
        String kinopoiskId = "";

        if (vodItem instanceof SVodData) {
            kinopoiskId = ((SVodData)vodItem).getKinopoiskId();
        }

        return kinopoiskId;
    }

    private String getAge(VodItemBase vodItem) {
        String age = "";

        if (vodItem instanceof SVodData) {
            age = ((SVodData)vodItem).getAge();
        }

        return age;
    }

    private String getAutoCompleteProvider(VodItemBase vodItem) {
        String acp = "";

        if (vodItem instanceof SVodData) {
            acp = ((SVodData)vodItem).getAutoCompleteProvider();
        }

        return acp;
    }

    /**
     * The favorite flag is copied from the detail item; non-SVodData items store 0.
     */
    private int getFavorite(VodItemBase vodItem) {
        int favorite = 0;

        if (vodItem instanceof SVodData) {
            favorite = ((SVodData)vodItem).getFav();
        }

        return favorite;
    }

    private String getCommand(VodItemBase vodItem) {
        String cmd = "";

        if (vodItem instanceof SVodData) {
            cmd = ((SVodData)vodItem).getCmd();
        }

        return cmd;
    }

    private int hasFiles(VodItemBase vodItem) {
        int hasFiles = 0;

        if (vodItem instanceof SVodData) {
            hasFiles = ((SVodData)vodItem).getHasFiles();
        }

        return hasFiles;
    }

    /**
     * The stream-type, container, backdrop and trailer helpers read only XVodData fields.
     */
    private String getStreamType(VodItemBase vodItem) {
        String streamType = "";

        if (vodItem instanceof XVodData) {
            streamType = ((XVodData)vodItem).getStreamType();
        }

        return streamType;
    }

    private String getContainerExtension(VodItemBase vodItem) {
        String containerExtension = "";

        if (vodItem instanceof XVodData) {
            containerExtension = ((XVodData)vodItem).getContainerExtension();
        }

        return containerExtension;
    }

    /**
     * Non-XVodData items get a zero-length array instead of null.
     */
    private String[] getBackdropPath(VodItemBase vodItem) {
        String[] backdropPath = new String[0];

        if (vodItem instanceof XVodData) {
            backdropPath = ((XVodData)vodItem).getBackdropPath();
        }

        return backdropPath;
    }

    private String getYoutubeTrailer(VodItemBase vodItem) {
        String youtubeTrailer = "";

        if (vodItem instanceof XVodData) {
            youtubeTrailer = ((XVodData)vodItem).getYoutubeTrailer();
        }

        return youtubeTrailer;
    }

    /**
     * The playback location comes from XVodData's real path or PlaylistVodData's play URL; all
     * other types store an empty string.
     */
    private String getRealPath(VodItemBase vodItem) {
        String realPath = "";

        if (vodItem instanceof XVodData) {
            realPath = ((XVodData)vodItem).getRealPath();

        } else if (vodItem instanceof PlaylistVodData) {
            realPath = ((PlaylistVodData)vodItem).getPlayUrl();
        }

        return realPath;
    }

    /**
     * Only SVodData carries a censored flag; all other types store 0.
     */
    private int getCensored(VodItemBase vodItem) {
        int censored = 0;

        if (vodItem instanceof SVodData) {
            censored = ((SVodData)vodItem).getCensored();
        }

        return censored;
    }
}
