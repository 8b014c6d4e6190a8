/*
 * Builds VodListFullData favorite records, either by copying every metadata field from a saved
 * VodHistoryItemData or by mapping one of several VodItemBase subtypes onto the same fields. For a
 * VodItemBase, each field goes through a private helper that checks the concrete type with
 * instanceof and reads that type's own getter, so SVodData, XVodData, PlaylistVodData and the two
 * episode types each fill a different subset of fields. A helper returns an empty string, zero or
 * an empty array when the item's type has no matching source. Genre and year strings are
 * normalised before they are stored. A single shared instance is created lazily by getInstance,
 * and the class keeps no other state.
 */
package tv.solvinia.mytvonline.vod.db;

import android.text.TextUtils;

import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.SVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.model.XEpisodeInfo;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.model.XVodEpisodeData;

public class FavoriteFactory {

    /**
     * Holds the shared instance; it stays null until the first getInstance call.
     */
    private static FavoriteFactory sInstance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FavoriteFactory getInstance() {
        if (sInstance == null) {
            sInstance = new FavoriteFactory();
        }

        return sInstance;
    }

    /**
     * Copies field by field, so the favorite carries exactly the metadata the history entry
     * already holds, with no type checks or normalisation. The season and episode fields that
     * HistoryFactory sets on a history entry are not copied. h must be non-null.
     */
    public VodListFullData createFavorite(VodHistoryItemData h) {
        VodListFullData l = new VodListFullData();

        l.setId(h.getId());
        l.setName(h.getName());
        l.setCategoryId(h.getCategoryId());
        l.setPoster(h.getPoster());
        l.setGenres(h.getGenres());
        l.setDirector(h.getDirector());
        l.setActors(h.getActors());
        l.setDescription(h.getDescription());
        l.setDuration(h.getDuration());
        l.setCensored(h.getCensored());
        l.setYear(h.getYear());
        l.setRating(h.getRating());
        l.setUpdateDate(h.getUpdateDate());
        l.setoName(h.getoName());
        l.setfName(h.getfName());
        l.setIsSeries(h.getIsSeries());
        l.setSeries(h.getSeries());
        l.setStatus(h.getStatus());
        l.setKinopoiskId(h.getKinopoiskId());
        l.setAge(h.getAge());
        l.setAutoCompeteProvider(h.getAutoCompeteProvider());
        l.setFav(h.getFav());
        l.setCmd(h.getCmd());
        l.setHasFiles(h.getHasFiles());
        l.setStreamType(h.getStreamType());
        l.setContainerExtension(h.getContainerExtension());
        l.setBackdropArr(h.getBackdropArr());
        l.setYoutubeTrailer(h.getYoutubeTrailer());
        l.setRealPath(h.getRealPath());

        return l;
    }

    /**
     * vodItem must be non-null, because its id and name are read directly before any type check.
     * Every other field comes from a helper below, which yields its default when vodItem is none
     * of the types it knows.
     */
    public VodListFullData createFavorite(VodItemBase vodItem) {
        VodListFullData l = new VodListFullData();

        l.setId(vodItem.getId());
        l.setName(vodItem.getName());
        // For a PlaylistVodData the category is its group id; other types without a category get
        // an empty string.
        l.setCategoryId(getCategoryId(vodItem));
        l.setPoster(getPoster(vodItem));
        // The raw genre is read first and then passed through buildGenre, so an "n/a" genre is
        // stored as null.
        l.setGenres(buildGenre(getGenre(vodItem)));
        l.setDirector(getDirector(vodItem));
        l.setActors(getActors(vodItem));
        l.setDescription(getDescription(vodItem));
        l.setDuration(getDuration(vodItem));
        l.setCensored(getCensored(vodItem));
        // For XVodData the raw value is a release date, and buildYear reduces it to its first run
        // of four digits.
        l.setYear(buildYear(getYear(vodItem)));
        l.setRating(getRating(vodItem));
        l.setUpdateDate(getUpdateDate(vodItem));
        l.setoName(getOName(vodItem));
        l.setfName(getFName(vodItem));
        l.setIsSeries(isSeries(vodItem));
        l.setSeries(getSeries(vodItem));
        l.setStatus(getStatus(vodItem));
        l.setKinopoiskId(getKinopoiskId(vodItem));
        l.setAge(getAge(vodItem));
        l.setAutoCompeteProvider(getAutoCompleteProvider(vodItem));
        l.setFav(getFavorite(vodItem));
        l.setCmd(getCommand(vodItem));
        l.setHasFiles(hasFiles(vodItem));
        l.setStreamType(getStreamType(vodItem));
        l.setContainerExtension(getContainerExtension(vodItem));
        l.setBackdropArr(getBackdropPath(vodItem));
        l.setYoutubeTrailer(getYoutubeTrailer(vodItem));
        l.setRealPath(getRealPath(vodItem));

        return l;
    }

    /**
     * Maps each supported type's category field onto one string; any other type yields an empty
     * string.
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
     * Each type keeps its artwork under a different getter. XVodEpisodeData keeps it inside its
     * info object, which may be absent, so that branch leaves the poster empty when info is null.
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
     * Maps the literal "n/a" (any case) to null and returns every other value unchanged, including
     * null and empty strings.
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

    private String getDescription(VodItemBase vodItem) {
        String description = "";

        if (vodItem instanceof SVodData) {
            description = ((SVodData)vodItem).getDescription();

        } else if (vodItem instanceof XVodData) {
            description = ((XVodData)vodItem).getPlot();
        }

        return description;
    }

    /**
     * Returns the duration in whatever unit each source type stores it; this method does no
     * conversion. Types without a duration yield 0.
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
     * XVodData has no year field, so its release date is returned instead and buildYear cuts it
     * down afterwards.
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
     * Returns the first run of four consecutive digits found in year. "n/a" in any case gives
     * null, and null or empty input is returned as it is. Example: "Jan 15, 2019" resets the
     * buffer at ',' and at the space, then collects 2, 0, 1, 9 and returns "2019". If no run of
     * four digits exists, as in "99", the input is returned unchanged.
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
                    // Any non-digit discards the digits gathered so far, so only an unbroken run
                    // can reach four digits.
                    sb = new StringBuffer();
                }
                // The check runs after each character, so a longer run such as "12345" stops at
                // "1234".
                if (sb.length() == 4) {
                    year = sb.toString();
                    break;
                }
            }
        }

        return year;
    }

    /**
     * XVodEpisodeData reads its rating from the info object and keeps an empty string when info is
     * null.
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
     * For XVodData the release date does double duty: it is also the raw source that getYear
     * returns.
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
     * The default is a new zero-length array rather than null, so types without series data still
     * store an empty array.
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
     * The favorite flag comes from the source item itself, and non-SVodData items get 0.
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
     * The playable location comes from XVodData's real path or PlaylistVodData's play URL; all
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
