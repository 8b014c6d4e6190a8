/*
 * Holds the display state of one list row: a checked flag, an icon given by URL or by resource id,
 * a label, a delete flag and a value. The shown setters change only the checked flag and the
 * label; the icon fields keep their defaults of null and -1.
 */
package tv.solvinia.mytvonline.leanback.model;

public class CheckIconTextDeleteItem {
    private boolean checked = false;
    private String iconUrl = null;
    private int iconResId = -1;
    private String text = "";
    private boolean showDelete = false;
    private String value = "";

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
