/*
 * Vertical grid for language rows that only passes both constructors on to BaseVerticalGridView.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.view;

import android.content.Context;
import android.util.AttributeSet;

import tv.solvinia.mytvonline.favoriteeditor.BaseVerticalGridView;

public class LanguageGridView extends BaseVerticalGridView {
    public LanguageGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LanguageGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
