// Stand-in for the forked ExoPlayer: one piece of subtitle text and where it shows (fork: colour arguments).
package com.google.android.exoplayer2.text;

import android.text.Layout;

public class Cue {

    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    public static final int TYPE_UNSET = Integer.MIN_VALUE;
    public static final int ANCHOR_TYPE_START = 0;
    public static final int ANCHOR_TYPE_MIDDLE = 1;
    public static final int ANCHOR_TYPE_END = 2;
    public static final int LINE_TYPE_FRACTION = 0;
    public static final int LINE_TYPE_NUMBER = 1;

    public final CharSequence text;
    public final Layout.Alignment textAlignment;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final int positionAnchor;
    public final float size;
    public final boolean windowColorSet;
    public final int windowColor;
    public final boolean foregroundColorSet;
    public final int foregroundColor;
    public final boolean backgroundColorSet;
    public final int backgroundColor;
    /** The fork's last flag; its callers always pass true. */
    public final boolean boxed;

    public Cue(CharSequence text) {
        this(text, null, DIMEN_UNSET, TYPE_UNSET, TYPE_UNSET, DIMEN_UNSET, TYPE_UNSET, DIMEN_UNSET,
                false, 0, false, 0, false, 0, false);
    }

    public Cue(CharSequence text, Layout.Alignment textAlignment, float line, int lineType,
            int lineAnchor, float position, int positionAnchor, float size, boolean windowColorSet,
            int windowColor, boolean foregroundColorSet, int foregroundColor,
            boolean backgroundColorSet, int backgroundColor, boolean boxed) {
        this.text = text;
        this.textAlignment = textAlignment;
        this.line = line;
        this.lineType = lineType;
        this.lineAnchor = lineAnchor;
        this.position = position;
        this.positionAnchor = positionAnchor;
        this.size = size;
        this.windowColorSet = windowColorSet;
        this.windowColor = windowColor;
        this.foregroundColorSet = foregroundColorSet;
        this.foregroundColor = foregroundColor;
        this.backgroundColorSet = backgroundColorSet;
        this.backgroundColor = backgroundColor;
        this.boxed = boxed;
    }
}
