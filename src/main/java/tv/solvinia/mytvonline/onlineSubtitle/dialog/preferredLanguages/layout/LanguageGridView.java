/*
 * Adds no behavior to ChannelGridView and only repeats the three standard view constructors. The
 * XML-style forms allow inflation from a layout, and LanguageEditGridLayout uses the context-only
 * form.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.layout;

import android.content.Context;
import android.util.AttributeSet;

import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelGridView;

public class LanguageGridView extends ChannelGridView {
    public LanguageGridView(Context context) {
        super(context);
    }

    public LanguageGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LanguageGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
