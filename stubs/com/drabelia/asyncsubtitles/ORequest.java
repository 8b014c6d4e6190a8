// Stand-in for the OpenSubtitles client library's search request (com.drabelia.asyncsubtitles), called members only.
package com.drabelia.asyncsubtitles;

public class ORequest {
    final String filePath;
    final String query;
    final String imdbId;
    private final String[] languages;
    int season;
    int episode;

    public ORequest(String filePath, String query, String imdbId, String[] languages) {
        this.filePath = filePath;
        this.query = query;
        this.imdbId = imdbId;
        this.languages = languages;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public void setEpisode(int episode) {
        this.episode = episode;
    }

    public String[] getLanguages() {
        return languages;
    }
}
