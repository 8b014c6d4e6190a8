// Stand-in for the OpenSubtitles client library's search result (com.drabelia.asyncsubtitles), called members only.
package com.drabelia.asyncsubtitles;

/** Filled by Gson from a search answer; the fields carry the server's key names. */
public class OSubtitle {
    private String IDSubtitleFile;
    private String SubFileName;
    private String SubLanguageID;
    private double MovieImdbRating;

    public String getIDSubtitleFile() {
        return IDSubtitleFile;
    }

    public String getSubFileName() {
        return SubFileName;
    }

    public String getSubLanguageID() {
        return SubLanguageID;
    }

    public double getMovieImdbRating() {
        return MovieImdbRating;
    }

    @Override
    public String toString() {
        return "OSubtitle{" + IDSubtitleFile + ", " + SubFileName + ", " + SubLanguageID + "}";
    }
}
