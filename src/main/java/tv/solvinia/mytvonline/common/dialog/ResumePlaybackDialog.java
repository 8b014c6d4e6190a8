/*
 * Reuses TwoButtonWithCheckBoxDialog as it is: it passes every constructor argument straight
 * through and overrides only getLayoutId to supply the resume-playback layout.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.widget.CompoundButton;

import tv.solvinia.mytvonline.real.R;

public class ResumePlaybackDialog extends TwoButtonWithCheckBoxDialog {
    public ResumePlaybackDialog(String title, String startText, String secondTitle, String leftBtnText, String rightBtnText, int btnLayoutType, OnButtonClickListener buttonClickListener, String checkBoxText, boolean isChecked, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        super(title, startText, secondTitle, leftBtnText, rightBtnText, btnLayoutType, buttonClickListener, checkBoxText, isChecked, checkedChangeListener);
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_resume_playback;
    }
}
