/*
 * Mutable holder for one playlist entry, filled by the parser through setters and read back
 * through the getItem accessors.
 */
package tv.solvinia.mytvonline.exolib.metadata;

public class M3UItem {

    public String name;
    public float duration;
    public String url;
    public String icon;

    public M3UItem() {
    }

    public void setDuration(String duration) {
        // Float.valueOf trims surrounding whitespace, so "10.5\n" would give 10.5, but text that
        // is not a number throws NumberFormatException to the caller.
        this.duration = Float.valueOf(duration);
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public float getItemDuration() {
        return duration;
    }

    public String getItemIcon() {
        return icon;
    }

    public String getItemName() {
        return name;
    }

    public String getItemUrl() {
        return url;
    }
}
