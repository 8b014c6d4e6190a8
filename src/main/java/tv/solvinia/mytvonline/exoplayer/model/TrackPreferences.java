/*
 * Encodes a track choice as one string "formatId_iso639" and decodes such a string back into its
 * two parts. Builder fills the id and language either from a Track through assemble or from a
 * stored string through disassemble, and build replaces any empty part with "und".
 */
package tv.solvinia.mytvonline.exoplayer.model;

import android.text.TextUtils;

public class TrackPreferences {
    private static String PREFERENCE_SEPARATOR = "_";
    public static String UNKNOWN = "und";

    /**
     * Used by disassemble for empty input, giving "und" for both parts.
     */
    private static final String DUMMY = UNKNOWN
            + PREFERENCE_SEPARATOR
            + UNKNOWN;

    private String id;
    private String iso639;

    private TrackPreferences(String id, String iso639) {
        this.id = id;
        this.iso639 = iso639;
    }

    public String createUniqueId() {
        return id + PREFERENCE_SEPARATOR + iso639;
    }

    public String getId() {
        return id;
    }

    public String getIso639() {
        return iso639;
    }

    @Override
    public String toString() {
        return "TrackPreferences{" +
                "id='" + id + '\'' +
                ", iso639='" + iso639 + '\'' +
                ", uniqueId='" + createUniqueId() + '\'' +
                '}';
    }

    public static class Builder {
        private String id;
        private String iso639;

        public Builder assemble(Track track) {
            // A null track gives "und" for both parts. Empty values from a real track are mapped
            // to "und" later, by build.
            id = track != null ? track.getFormatId() : UNKNOWN;
            iso639 = track != null ? track.getIso639() : UNKNOWN;
            return this;
        }

        public Builder disassemble(String uniqueId) {
            uniqueId = TextUtils.isEmpty(uniqueId) ? DUMMY : uniqueId;
            int index = 0;
            // Splits on a literal "_", which matches PREFERENCE_SEPARATOR, and keeps only the
            // first two pieces. For example, "3_eng" gives id "3" and iso639 "eng", and "a_b_c"
            // gives "a" and "b". "3_" yields the single piece "3", leaving iso639 as it was.
            String[] splits = uniqueId.split("_");
            for (String split : splits) {
                if (index == 0) {
                    id = split;
                } else if (index == 1) {
                    iso639 = split;
                }
                index++;
            }
            return this;
        }

        public TrackPreferences build() {
            if (TextUtils.isEmpty(id)) {
                id = UNKNOWN;
            }
            if (TextUtils.isEmpty(iso639)) {
                iso639 = UNKNOWN;
            }
            return new TrackPreferences(id, iso639);
        }
    }
}
