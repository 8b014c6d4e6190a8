package tv.solvinia.mytvonline.live.model;

import android.graphics.drawable.Drawable;

import tv.solvinia.mytvonline.live.adapter.SimpleTextAdapter;

/**
 * A row of a simple text list: an index (an id or a menu key), a label, an optional second line
 * and icon, and whether the row is the activated choice.
 */
public class DefaultItem implements SimpleTextAdapter.Item {
    protected int index;
    protected String text;
    protected boolean isActivated;
    private String text2;
    private Drawable icon;

    public DefaultItem() {
    }

    public DefaultItem(int index, String text) {
        this.index = index;
        this.text = text;
    }

    public DefaultItem(int index, String text, Drawable icon) {
        this(index, text);
        this.icon = icon;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean activated) {
        isActivated = activated;
    }
}
