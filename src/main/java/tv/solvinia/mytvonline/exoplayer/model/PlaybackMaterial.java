/*
 * Carries what is needed to start playing one item: play type, address, title, the VOD group,
 * season and item, an optional playlist with a current index, EPG info, a series flag and a
 * quality level. Instances come either from a Bundle under fixed "param_*" keys or as a copy of
 * another instance, and both routes end in the private all-fields constructor. The season and
 * episode getters reduce the season object or the current playlist entry to an id or number,
 * falling back to "" or 0. equals and hashCode cover the same twelve fields.
 */
package tv.solvinia.mytvonline.exoplayer.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Objects;

import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.exoplayer.util.MetadataExtractor;
import tv.solvinia.mytvonline.vod.model.SVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.XVodEpisodeData;

public class PlaybackMaterial {
    public int playType;
    public String url;
    public String title;

    /**
     * Raw list of playlist entries. The episode getters inspect the entry at playIndex, which may
     * be XVodEpisodeData, SVodEpisodeData or another type.
     */
    public ArrayList list;
    public int groupType;
    public VodGroup group;
    public VodItemBase season;
    public VodItemBase vod;
    public int playIndex;
    public Epg epg;
    public boolean isSeries;

    /**
     * The only final field, read through getQuality. It is -1 when the bundle had no quality
     * entry.
     */
    final int quality;

    /**
     * The bundle must not be null. Keys absent from it read back as 0, false or null, except
     * quality, which defaults to -1.
     */
    public PlaybackMaterial(Bundle bundle) {
        this(bundle.getInt("param_play_type"),
                bundle.getString("param_play_url"),
                bundle.getString("param_title"),
                bundle.getInt("param_vod_list_group_type"),
                (VodGroup) bundle.getParcelable("param_vod_group"),
                (VodItemBase) bundle.getParcelable("param_season_data"),
                (VodItemBase) bundle.getParcelable("param_vod_data"),
                bundle.getParcelableArrayList("param_playlist_data"),
                bundle.getInt("param_playlist_index"),
                (Epg) bundle.getSerializable("param_epg_info"),
                bundle.getBoolean("param_is_tvseries"),
                bundle.getInt("param_quality_type", -1));
    }

    /**
     * Shallow copy: the list, group, season, vod and epg references are shared, so a change to the
     * list made through one instance shows in the other.
     */
    public PlaybackMaterial(PlaybackMaterial source) {
        this(source.playType, source.url, source.title, source.groupType, source.group,
                source.season, source.vod, source.list, source.playIndex, source.epg,
                source.isSeries, source.quality);
    }

    private PlaybackMaterial(int playType, String url, String title,
                             int groupType, VodGroup group, VodItemBase season,
                             VodItemBase vod, ArrayList list, int playIndex, Epg epg,
                             boolean isSeries, int quality) {
        this.playType = playType;
        this.url = url;
        this.title = title;
        this.groupType = groupType;
        this.group = group;
        this.season = season;
        this.vod = vod;
        this.list = list;
        this.playIndex = playIndex;
        this.epg = epg;
        this.isSeries = isSeries;
        this.quality = quality;
    }

    public String getSeasonId() {
        return MetadataExtractor.extractSeasonId(season);
    }

    public String getEpisodeId() {
        // A null or empty list, or a current entry of neither episode type, gives "". With a
        // non-empty list, playIndex must lie within it or get throws IndexOutOfBoundsException.
        if (list == null) return "";
        if (list.isEmpty()) return "";
        if (list.get(playIndex) instanceof XVodEpisodeData) {
            return ((XVodEpisodeData)list.get(playIndex)).getId();
        } else if (list.get(playIndex) instanceof SVodEpisodeData) {
            return ((SVodEpisodeData)list.get(playIndex)).getId();
        }
        return "";
    }

    public int getSeasonNumber() {
        int seasonNumber = MetadataExtractor.extractSeasonNumber(season);
        // A -1 result from MetadataExtractor is reported as 0, the same value used when no episode
        // number is found.
        return seasonNumber == -1 ? 0 : seasonNumber;
    }

    public int getEpisodeNumber() {
        if (list == null) return 0;
        if (list.isEmpty()) return 0;
        if (list.get(playIndex) instanceof XVodEpisodeData) {
            return ((XVodEpisodeData)list.get(playIndex)).getEpisodeNum();
        } else if (list.get(playIndex) instanceof SVodEpisodeData) {
            // For SVodEpisodeData the value comes from getSeriesNumber rather than an
            // episode-number getter.
            return ((SVodEpisodeData)list.get(playIndex)).getSeriesNumber();
        }
        return 0;
    }

    public int getQuality() {
        return quality;
    }

    @Override
    public String toString() {
        // Prints only the ids of season, vod and epg and only the size of the list; quality is not
        // printed.
        return "PlaybackMaterial{" +
                "playType=" + playType +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", groupType=" + groupType +
                ", group=" + group +
                ", season=" + ((season != null) ? season.getId() : "null") +
                ", vod=" + ((vod != null) ? vod.getId() : "null") +
                ", list=" + ((list != null) ? list.size() : 0) +
                ", playIndex=" + playIndex +
                ", epg=" + ((epg != null) ? epg.getEpgId() : "null") +
                ", isSeries=" + isSeries +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlaybackMaterial)) return false;
        PlaybackMaterial that = (PlaybackMaterial) o;
        // Objects.equals on the ArrayList compares entries one by one, so two materials with equal
        // but distinct playlists are equal.
        return playType == that.playType &&
                groupType == that.groupType &&
                playIndex == that.playIndex &&
                isSeries == that.isSeries &&
                quality == that.quality &&
                Objects.equals(url, that.url) &&
                Objects.equals(title, that.title) &&
                Objects.equals(group, that.group) &&
                Objects.equals(season, that.season) &&
                Objects.equals(vod, that.vod) &&
                Objects.equals(list, that.list) &&
                Objects.equals(epg, that.epg);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares. These fields are public and mutable, so the hash
        // changes if one of them is changed while the instance sits in a hash-based collection.
        return Objects.hash(playType,
                url,
                title,
                groupType,
                group,
                season,
                vod,
                list,
                playIndex,
                epg,
                isSeries,
                quality);
    }
}
