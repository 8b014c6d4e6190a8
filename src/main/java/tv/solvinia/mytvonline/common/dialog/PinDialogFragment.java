/*
 * Collects a four-digit PIN from remote or keyboard keys and checks it against the stored parental
 * PIN (ConnectionsManager) or menu-lock PIN (preferences), chosen by mPinType. The key listener
 * set in onCreate appends digits to mInputPin and moves the highlighted box. Once four digits are
 * present, it offers the result to an optional OnPinCodeInputListener. Unless that listener
 * handles it, the dialog dismisses on a match or shows a mismatch toast and clears the input. Up
 * and down keys move focus between the pin boxes and the title's back button, and an
 * OnPinDismissListener learns on dismissal whether the input held at that moment matches.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;

public class PinDialogFragment extends BaseDialog {
    private static final String TAG = "PinDialogFragment";

    public enum  PinType {
        UNKNOWN(-1),
        MENU(0),
        PARENTAL(1);

        private int value;

        PinType(int value) {
            this.value = value;
        }
    }

    protected CommonTitleView mTitleView;
    private String mInputPin = "";
    /**
     * Package-visible so subclasses can branch on the pin type.
     */
    PinType mPinType = PinType.MENU;
    private OnPinCodeInputListener mPinCodeListener;
    private OnPinDismissListener mDismissListener;
    private OnKeyListener onKeyListener;
    /**
     * Eight boxes are bound, but only the first four are shown, matching the four-digit check.
     */
    private TextView[] mPinBox = new TextView[8];
    protected TextView mMessageView;
    /**
     * Only one toast is kept, so each new message cancels the one before it.
     */
    private Toast mToast;

    /**
     * Return true to take over a completed entry; false lets handlePinInputEnd dismiss or report a
     * mismatch.
     */
    interface OnPinCodeInputListener {
        boolean onPinInput(boolean pinMatched, String pinCode);
    }

    public interface OnPinDismissListener {
        void onDismiss(boolean pinMatched);
    }

    public interface OnKeyListener {
        void onKey(KeyEvent event);
    }

    public PinDialogFragment(PinType type, ViewGroup attachView) {
        super(attachView);

        mPinType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme);

        // This passes a DialogInterface.OnKeyListener, so it resolves to an inherited overload,
        // not to this class's setOnKeyListener that stores onKeyListener. Every path returns true,
        // so the dialog consumes all keys. Paths that break out of a switch also forward the event
        // to onKeyListener; early returns do not.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Back is swallowed on key down so that it acts only once, on key up,
                        // through handleBack.
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_ESCAPE:
                            return true;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // With the back button focused, left arrow is forwarded instead of
                            // deleting a digit.
                            if (mTitleView.hasBackBtnFocus()) {
                                break;
                            }

                            // Deletes the last digit: for example, "123" becomes "12" and the
                            // third box is highlighted again. Empty input is left as it is.
                            if (mInputPin.length() > 0) {
                                mInputPin = mInputPin.substring(0, mInputPin.length() - 1);
                                setPinBoxPosition(mInputPin.length());
                            }

                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if (!mTitleView.hasBackBtnFocus()) {
                                // -1 leaves no pin box highlighted while the back button holds
                                // focus.
                                setPinBoxPosition(-1);
                                mTitleView.requestBackBtnFocus();
                                return true;
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (mTitleView.hasBackBtnFocus()) {
                                mTitleView.clearBackBtnFocus();
                                // Focus returns to the box after the last typed digit.
                                setPinBoxPosition(mInputPin.length());
                                return true;
                            }
                            break;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_ESCAPE:
                            handleBack();
                            return true;
                        case KeyEvent.KEYCODE_0:
                        case KeyEvent.KEYCODE_1:
                        case KeyEvent.KEYCODE_2:
                        case KeyEvent.KEYCODE_3:
                        case KeyEvent.KEYCODE_4:
                        case KeyEvent.KEYCODE_5:
                        case KeyEvent.KEYCODE_6:
                        case KeyEvent.KEYCODE_7:
                        case KeyEvent.KEYCODE_8:
                        case KeyEvent.KEYCODE_9:
                            // Digits are ignored while the back button is focused.
                            if (mTitleView.hasBackBtnFocus()) {
                                return true;
                            }

                            // KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_7 minus KEYCODE_0
                            // gives 7.
                            int value = event.getKeyCode() - KeyEvent.KEYCODE_0;
                            mInputPin = mInputPin + value;
                            setPinBoxPosition(mInputPin.length());

                            // Runs on every digit from the fourth on. Input longer than four
                            // digits arises only if a listener handles the entry without clearing
                            // it.
                            if (4 <= mInputPin.length()) {
                                boolean isPinMatched = isPinMatched(mPinType, mInputPin);

                                boolean handled = false;
                                if (mPinCodeListener != null) {
                                    handled = mPinCodeListener.onPinInput(isPinMatched, mInputPin);
                                }

                                if (!handled) {
                                    handlePinInputEnd(isPinMatched);
                                }
                            }
                            break;
                    }
                }

                if (onKeyListener != null) {
                    onKeyListener.onKey(event);
                }

                return true;
            }

        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.dialog_common_pinbox, container, false);

        initTitleView(root);

        mMessageView = root.findViewById(R.id.pincode_message);

        mPinBox[0] = root.findViewById(R.id.pincode_input0);
        mPinBox[1] = root.findViewById(R.id.pincode_input1);
        mPinBox[2] = root.findViewById(R.id.pincode_input2);
        mPinBox[3] = root.findViewById(R.id.pincode_input3);
        mPinBox[4] = root.findViewById(R.id.pincode_input4);
        mPinBox[5] = root.findViewById(R.id.pincode_input5);
        mPinBox[6] = root.findViewById(R.id.pincode_input6);
        mPinBox[7] = root.findViewById(R.id.pincode_input7);

        // Boxes 0 to 3 are visible and 4 to 7 are gone.
        for (int i = 0; i < mPinBox.length; i++) {
            if ( i < 4) {
                mPinBox[i].setVisibility(View.VISIBLE);
            } else {
                mPinBox[i].setVisibility(View.GONE);
            }
        }

        // Highlights the box after any digits already typed, which is the first box for fresh
        // input.
        setPinBoxPosition(mInputPin.length());

        return root;
    }

    private void initTitleView(View view) {
        mTitleView = view.findViewById(R.id.title_container);
        mTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                Clog.r(TAG, "onBackBtnClicked");
                handleBack();
            }
        });

        // getActivity is used here, so the fragment must be attached when the view is created.
        mTitleView.setBackBtnImage(getActivity().getResources().getDrawable(R.drawable.ic_back, null));
        mTitleView.setTitleText(getString(R.string.pincode));
        mTitleView.clearBackBtnFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts with focus off the back button, so digits go to the pin boxes.
        if (mTitleView != null) {
            mTitleView.clearBackBtnFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the box highlight while the dialog is paused.
        setPinBoxPosition(-1);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mDismissListener != null) {
            // Compares whatever input remains at dismissal, so the result reflects the digits held
            // then, not whether a match happened earlier.
            mDismissListener.onDismiss(isPinMatched(mPinType, mInputPin));
        }
    }

    /**
     * Dialog.cancel notifies any cancel listener and then dismisses, which also runs onDismiss
     * above. PinChangeDialogFragment overrides this to step back instead.
     */
    void handleBack() {
        if (getDialog() != null) {
            getDialog().cancel();
        }
    }

    void handlePinInputEnd(boolean isPinMatched) {
        if (isPinMatched) {
            cancelToast();
            dismiss();
        } else {
            handlePinMismatched();
        }
    }

    void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * Reads the stored PIN afresh on each call. An unknown type is logged and compared with the
     * literal default. The comparison is exact string equality, so the length must match too.
     */
    private static boolean isPinMatched(PinType type, String pinCode) {
        String comparePinCode = "0000";

        switch (type) {
            case PARENTAL:
                comparePinCode = ConnectionsManager.getInstance().getPincode();
                break;
            case MENU:
                comparePinCode = PrefManager.getInstance().getString("pref_settings_menu_lock_pin", "0000");
                break;
            default:
                Clog.e(TAG, "unknown pin type");
                break;
        }

        return comparePinCode.equals(pinCode);
    }

    /**
     * Boxes before curPos are coloured as filled, the box at curPos gets focus and activation, and
     * later boxes are plain. Example: curPos 2 marks boxes 0 and 1 filled and focuses box 2. With
     * -1, no box is focused or filled.
     */
    private void setPinBoxPosition(int curPos) {
        for (int i = 0; i < mPinBox.length; i++) {
            if (i < curPos) {
                mPinBox[i].clearFocus();
                mPinBox[i].setActivated(false);
                mPinBox[i].setTextColor(getResources().getColor(R.color.item_selected_color, null));
            } else if (i == curPos) {
                mPinBox[i].requestFocus();
                mPinBox[i].setActivated(true);
                mPinBox[i].setTextColor(getResources().getColor(R.color.white, null));
            } else {
                mPinBox[i].clearFocus();
                mPinBox[i].setActivated(false);
                mPinBox[i].setTextColor(getResources().getColor(R.color.white, null));
            }
        }
    }

    /**
     * Resets to no digits and highlights the first box.
     */
    public void clearInputPin() {
        mInputPin = "";
        setPinBoxPosition(mInputPin.length());
    }

    /**
     * The toast is made from getActivity, so this needs an attached fragment.
     */
    public void handlePinMismatched() {
        cancelToast();
        mToast = Toast.makeText(getActivity(), R.string.pincode_mismatch, Toast.LENGTH_LONG);
        mToast.show();
        clearInputPin();
    }

    /**
     * Result 2 and result 3 map to specific messages, and any other value gets the generic error
     * string. The input is cleared afterwards.
     */
    public void handleChangePincodeErr(int result) {
        Clog.e(TAG, "handleChangePincodeErr result:" + result);

        String errMsg;

        switch (result) {
            case 2:
                errMsg = getString(R.string.error_change_pincode_db_fail);
                break;
            case 3:
                errMsg = getString(R.string.error_change_pincode_unknown_server_type);
                break;
            default:
                errMsg = getString(R.string.error);
        }

        cancelToast();
        mToast = Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG);
        mToast.show();

        clearInputPin();
    }

    /**
     * Package-private, so only classes in this package, such as PinChangeDialogFragment, can take
     * over completed entries.
     */
    void setOnPinCodeInputListener(OnPinCodeInputListener pinCodeListener) {
        mPinCodeListener = pinCodeListener;
    }

    public void setOnKeyListener(OnKeyListener keyListener) {
        onKeyListener = keyListener;
    }

    public void setOnDismissListener(OnPinDismissListener listener) {
        mDismissListener = listener;
    }
}
