// Stand-in for the forked ExoPlayer: shows the current subtitle cues as text.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.List;

public final class SubtitleView extends TextView implements TextOutput {

    public SubtitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    }

    public void setCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        if (cues != null) {
            for (Cue cue : cues) {
                // Cues are joined as plain text lines; ExoPlayer draws each cue with its own
                // position and style.
                text.append(text.length() > 0 ? "\n" : "").append(cue.text);
            }
        }
        setText(text);
    }

    @Override
    public void onCues(List<Cue> cues) {
        setCues(cues);
    }
}
