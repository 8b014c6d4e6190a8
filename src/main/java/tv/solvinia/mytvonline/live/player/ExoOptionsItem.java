/*
 * Describes one selectable track option, keeping the renderer, track group and track indices
 * needed to apply the choice, along with its language and caption flag. The track index and
 * display name are stored in DefaultItem's index and text, and getTrackIndex and getDisplayName
 * read them back from there. The static factories build two fixed entries, auto and off, which are
 * recognised by their id.
 */
package tv.solvinia.mytvonline.live.player;

import android.content.Context;

import com.google.android.exoplayer2.C;

import tv.solvinia.mytvonline.live.model.DefaultItem;
import tv.solvinia.mytvonline.real.R;

public class ExoOptionsItem extends DefaultItem {
    private String id;
    private int rendererIndex;
    private int rendererType;
    private int groupIndex;

    private String language;
    private boolean isCc;


    public ExoOptionsItem(String id, int rendererType,
                          int rendererIndex, int groupIndex, int trackIndex,
                          String language, String displayName, boolean isCc) {
        init(id, rendererType, rendererIndex, groupIndex, trackIndex,
                language, displayName, isCc);
    }

    /**
     * trackIndex goes into DefaultItem through setIndex and displayName through setText, not into
     * fields of this class.
     */
    private void init(String id, int rendererType,
                      int rendererIndex, int groupIndex, int trackIndex,
                      String language, String displayName, boolean isCc) {
        this.id = id;
        this.rendererIndex = rendererIndex;
        this.rendererType = rendererType;
        this.groupIndex = groupIndex;
        setIndex(trackIndex);

        setText(displayName);
        this.language = language;

        this.isCc = isCc;
    }

    /**
     * The auto and off entries use -1 for all three indices, so they point at no real track; only
     * their id, type and label carry meaning.
     */
    public static ExoOptionsItem getAutoInstance(Context context, int trackType) {
        String autoString = context.getResources().getString(R.string.auto);
        return new ExoOptionsItem("ID_AUTO", trackType, -1, -1, -1, "", autoString, false);
    }

    public static ExoOptionsItem getOffInstance(Context context, int trackType) {
        String offString = context.getResources().getString(R.string.off);
        return new ExoOptionsItem("ID_OFF", trackType, -1, -1, -1, "", offString, false);
    }

    public String getId() {
        return id;
    }

    public boolean isSubtitle() {
        return (rendererType == C.TRACK_TYPE_TEXT);
    }

    /**
     * Only the id decides, so an item built through the public constructor with the id "ID_OFF"
     * also counts as off.
     */
    public boolean isOff() {
        return ("ID_OFF".equals(id));
    }

    public boolean isAuto() {
        return ("ID_AUTO".equals(id));
    }

    public boolean isCc() {
        return isCc;
    }

    public int getRendererIndex() {
        return rendererIndex;
    }

    public int getRendererType() {
        return rendererType;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public int getTrackIndex() {
        return getIndex();
    }

    public String getDisplayName() {
        return getText();
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Types other than audio and text are printed as their plain int value.
     */
    public static String typeToString(int type) {
        switch (type) {
            case C.TRACK_TYPE_AUDIO:
                return "Audio";
            case C.TRACK_TYPE_TEXT:
                return "Text";
            default:
                return String.valueOf(type);
        }
    }

    @Override
    public String toString() {
        return "ExoOptionsItem[type: " + typeToString(rendererType)
                + ", name: " + getDisplayName()
                + ", language: " + language
                + ", rendererIndex: " + rendererIndex
                + ", groupIndex: " + groupIndex
                + ", trackIndex: " + getTrackIndex()
                + ", isCC: " + isCc + "]";
    }
}
