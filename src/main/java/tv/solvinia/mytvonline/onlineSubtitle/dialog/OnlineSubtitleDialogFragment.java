/*
 * Base class for the online subtitle dialog fragments: it applies the no-title style with
 * DialogFragmentTheme on creation and makes each subclass name its own dialog tag.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog;

import android.os.Bundle;

import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.real.R;

public abstract class OnlineSubtitleDialogFragment extends BaseDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme);
    }

    public abstract String getDialogTag();
}
