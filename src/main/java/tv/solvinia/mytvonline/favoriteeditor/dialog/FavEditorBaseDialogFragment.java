/*
 * Base for the favourite-editor dialogs. In onCreate it applies a title-less style with the dialog
 * theme before any view is created; the three-argument constructor passes the blur target views
 * and radius straight to BaseDialog.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog;

import android.os.Bundle;
import android.view.ViewGroup;

import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.real.R;

public class FavEditorBaseDialogFragment extends BaseDialog {

    public FavEditorBaseDialogFragment() {
        super();
    }

    public FavEditorBaseDialogFragment(ViewGroup viewToAttachBlur,
                                       ViewGroup blurTargetView,
                                       float radius) {
        super(viewToAttachBlur, blurTargetView, radius);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme);
    }
}
