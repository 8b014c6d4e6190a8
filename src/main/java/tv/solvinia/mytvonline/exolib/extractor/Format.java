/*
 * Wraps a format id; equals() compares ids and is false for null.
 */
package tv.solvinia.mytvonline.exolib.extractor;

public class Format {

    public final String formatId;

    public Format(String formatId) {
        this.formatId = formatId;
    }

    public boolean equals(Format format) {
        return format != null && formatId.equals(format.formatId);
    }
}
