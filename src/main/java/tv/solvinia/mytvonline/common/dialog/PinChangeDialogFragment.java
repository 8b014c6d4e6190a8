/*
 * Runs a three-step PIN change on top of PinDialogFragment: check the current PIN, enter a new
 * one, then repeat it. mStep holds the current step and mNewPinCode holds the first entry of the
 * new PIN. refreshDialog is what moves between steps, updating the message and clearing typed
 * digits. The input listener set in onCreate always reports the entry as handled, so the base
 * class's own match-and-dismiss path never runs here. Back steps one stage back, and from the
 * first step it closes the dialog.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.os.Bundle;
import android.view.ViewGroup;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.real.R;

public class PinChangeDialogFragment extends PinDialogFragment {
    static private final int STEP_INPUT_ORIGINAL_PINCODE = 0x100;
    static private final int STEP_INPUT_NEW_PINCODE = STEP_INPUT_ORIGINAL_PINCODE << 1;
    /**
     * The step codes are 0x100, 0x200 and 0x300; they only need to be distinct.
     */
    static private final int STEP_CONFIRM_NEW_PINCODE = 0x300;

    private int mStep;
    private String mNewPinCode = null;

    public PinChangeDialogFragment(PinType type, ViewGroup attachView) {
        super(type, attachView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStep = STEP_INPUT_ORIGINAL_PINCODE;

        // The base calls this each time four or more digits have been typed. pinMatched is
        // compared against the PIN stored now, so only the first step uses it.
        setOnPinCodeInputListener(new OnPinCodeInputListener() {
            @Override
            public boolean onPinInput(boolean pinMatched, String pinCode) {
                final String TAG = "PinDialogFragment";

                Clog.r(TAG, "onPinInput" + " isMatched : " + pinMatched);
                switch (mStep) {
                    case STEP_INPUT_ORIGINAL_PINCODE:
                        if (pinMatched) {
                            cancelToast();
                            refreshDialog(STEP_INPUT_NEW_PINCODE);
                        } else {
                            handlePinMismatched();
                        }
                        break;
                    case STEP_INPUT_NEW_PINCODE:
                        // Any entry is accepted as the new PIN; it is not compared with the old
                        // one.
                        mNewPinCode = pinCode;
                        refreshDialog(STEP_CONFIRM_NEW_PINCODE);
                        break;
                    case STEP_CONFIRM_NEW_PINCODE:
                        // Example: if 5678 was entered in the previous step, 5678 here passes.
                        // 5679 shows the mismatch toast, clears the digits and stays on this step.
                        if (pinCode.equals(mNewPinCode)) {
                            cancelToast();

                            switch (mPinType) {
                                case PARENTAL:
                                    // A result of 1 counts as success. Any other code shows an
                                    // error toast through handleChangePincodeErr.
                                    int result = ConnectionsManager.getInstance().changePincode(pinCode);
                                    if (result != 1) {
                                        handleChangePincodeErr(result);
                                    }
                                    break;
                                case MENU:
                                    PrefManager.getInstance().putString("pref_settings_menu_lock_pin", pinCode);
                                    break;
                            }

                            // Reached for both pin types once the two entries agree, whatever the
                            // change result was.
                            dismiss();
                        } else {
                            handlePinMismatched();
                        }
                        break;
                }

                return true;
            }
        });
    }

    @Override
    void handleBack() {
        switch (mStep) {
            case STEP_INPUT_ORIGINAL_PINCODE:
                dismiss();
                break;
            case STEP_INPUT_NEW_PINCODE:
                refreshDialog(STEP_INPUT_ORIGINAL_PINCODE);
                break;
            case STEP_CONFIRM_NEW_PINCODE:
                refreshDialog(STEP_INPUT_NEW_PINCODE);
                break;
        }
    }

    /**
     * Must run after onCreateView, because it writes to mMessageView. Moving to either of the
     * first two steps drops the stored new PIN, so going back from confirmation means typing the
     * new PIN again. An unrecognised step value takes the first-step branch.
     */
    public void refreshDialog(int nextStep) {
        String message ="";

        switch (nextStep) {
            case STEP_INPUT_ORIGINAL_PINCODE:
            default:
                mNewPinCode = null;
                message = getString(R.string.enter_pin);
                break;
            case STEP_INPUT_NEW_PINCODE:
                mNewPinCode = null;
                message = getString(R.string.input_new_pincode);
                break;
            case STEP_CONFIRM_NEW_PINCODE:
                message = getString(R.string.confirm_new_pincode);
                break;
        }
        mMessageView.setText(message);

        mStep = nextStep;
        clearInputPin();
    }
}
