/*
 * Gson-mapped language record holding names and ISO codes, with a default flag. getLanguageCode
 * returns the B code except for three ids mapped to fixed codes.
 */
package tv.solvinia.mytvonline.onlineSubtitle.language;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Each field is filled by Gson from the JSON key named in its SerializedName annotation.
 */
@SuppressWarnings("FieldCanBeLocal")
public class Attribute {
    @SerializedName("id")
    private int id;
    @SerializedName("iso_language_name")
    private String isoLanguageName;
    @SerializedName("native_name")
    private String nativeName;
    @SerializedName("iso639-1")
    private String iso6391;
    @SerializedName("iso639-2/T")
    private String iso6392T;
    @SerializedName("iso639-2/B")
    private String iso6392B;
    @SerializedName("is_default")
    private boolean isDefault;

    /**
     * Package-private, so code outside this package gets instances from Gson rather than by
     * calling this constructor.
     */
    Attribute(int id, String isoLanguageName, String nativeName,
              String iso6391, String iso6392T, String iso6392B, boolean isDefault) {
        this.id = id;
        this.isoLanguageName = isoLanguageName;
        this.nativeName = nativeName;
        this.iso6391 = iso6391;
        this.iso6392T = iso6392T;
        this.iso6392B = iso6392B;
        this.isDefault = isDefault;
    }

    public int getId() {
        return id;
    }

    public String getIsoLanguageName() {
        return isoLanguageName;
    }

    public String getNativeName() {
        return nativeName;
    }

    public String getIso6391() {
        return iso6391;
    }

    protected String getIso6392T() {
        return iso6392T;
    }

    protected String getIso6392B() {
        return iso6392B;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getLanguageCode() {
        // For example, id 1058 gives "mne" whatever iso6392B holds. Any other id gives iso6392B,
        // which may be null.
        switch (id) {
            case 1034:
                return "ell";
            case 1058:
                return "mne";
            case 1072:
                return "scc";
            default:
                return iso6392B;
        }
    }

    @Override
    public String toString() {
        return "Attribute{" +
                "id=" + id +
                ", isoLanguageName='" + isoLanguageName + '\'' +
                ", nativeName='" + nativeName + '\'' +
                ", iso6391='" + iso6391 + '\'' +
                ", iso6392T='" + iso6392T + '\'' +
                ", iso6392B='" + iso6392B + '\'' +
                ", isDefault=" + isDefault +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Attribute)) return false;
        Attribute attribute = (Attribute) o;
        // All seven fields must match. Objects.equals on the boolean compares boxed values.
        return id == attribute.id &&
                Objects.equals(isoLanguageName, attribute.isoLanguageName) &&
                Objects.equals(nativeName, attribute.nativeName) &&
                Objects.equals(iso6391, attribute.iso6391) &&
                Objects.equals(iso6392T, attribute.iso6392T) &&
                Objects.equals(iso6392B, attribute.iso6392B) &&
                Objects.equals(isDefault, attribute.isDefault);
    }
}
