/*
 * Three-button variant of CommonDialog. It supplies its own layout id, and after CommonDialog's
 * onCreateView returns the root view, it binds the first, second and third buttons and labels them
 * from text fields held by CommonDialog.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import tv.solvinia.mytvonline.real.R;

public class BaseButtonsDialog extends CommonDialog {
    BaseButtonsDialog(String title, String message, String commonTitle) {
        super(title, message, commonTitle);
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_common_button;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the layout's root to be a RelativeLayout; any other root throws
        // ClassCastException.
        RelativeLayout rootView = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);

        mFirstBtn = rootView.findViewById(R.id.first_btn);
        mFirstBtn.setText(mFirstBtnText);
        mSecondBtn = rootView.findViewById(R.id.second_btn);
        mSecondBtn.setText(mSecondBtnText);
        mThirdBtn = rootView.findViewById(R.id.third_btn);
        mThirdBtn.setText(mThirdBtnText);

        return rootView;
    }
}
