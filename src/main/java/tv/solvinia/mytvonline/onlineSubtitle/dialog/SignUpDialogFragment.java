/*
 * Shows an empty sign-up form for the online subtitle service with username, email and password
 * fields. onCreateView binds the views and attaches shared handlers. Submit passes the three texts
 * to the caller's Listener, and the negative button and the title bar's event both report a cancel
 * with this fragment. Done on the password field hides the keyboard and focuses submit, and the
 * show-password area toggles masking. Without a Listener set through setListener, submit and
 * cancel do nothing.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;

public class SignUpDialogFragment extends OnlineSubtitleDialogFragment {
    private EditText userNameEditText;
    private EditText passwordEditText;
    private EditText emailEditText;
    private ViewGroup showPasswordContainer;
    private ImageView showPasswordImageView;
    private Button positiveButton;
    private Button negativeButton;
    private Listener listener;
    private CommonTitleView commonTitleView;

    /**
     * Only Done on the password field is consumed, after hiding the keyboard and focusing submit;
     * other actions return false so default handling still runs.
     */
    private TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
        if (v.getId() == R.id.password_edit && actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            positiveButton.requestFocus();
            return true;
        }
        return false;
    };

    /**
     * Argument order is username, email, password, matching Listener.submit; the texts go out as
     * typed, with no validation or trimming.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.positive:
                if (listener != null) {
                    listener.submit(
                            userNameEditText.getText().toString(),
                            emailEditText.getText().toString(),
                            passwordEditText.getText().toString());
                }
                break;
            case R.id.negative:
                if (listener != null) {
                    listener.cancel(this);
                }
                break;
            case R.id.show_password_container:
                handlePasswordShowing();
                break;
            default:
                break;
        }
    };

    private CommonTitleView.ITitleEventListener onTitleEventListener = () -> {
        if (listener != null) {
            listener.cancel(this);
        }
    };

    public SignUpDialogFragment() {}

    /**
     * No arguments Bundle is set because nothing is prefilled, and onCreateView reads no
     * arguments.
     */
    public static SignUpDialogFragment getInstance() {
        return new SignUpDialogFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public String getDialogTag() {
        return "SignUpDialogFragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_online_subtitle_sign_up, container, false);
        commonTitleView = root.findViewById(R.id.common_title_container);
        commonTitleView.setTitleEventListener(onTitleEventListener);
        commonTitleView.setTitleText(getString(R.string.settings_title_sign_up) + " " + getString(R.string.online_subtitle));
        userNameEditText = root.findViewById(R.id.username_edit);
        passwordEditText = root.findViewById(R.id.password_edit);
        passwordEditText.setOnEditorActionListener(onEditorActionListener);
        emailEditText = root.findViewById(R.id.email_adress_edit);

        showPasswordContainer = root.findViewById(R.id.show_password_container);
        showPasswordContainer.setOnClickListener(onClickListener);
        showPasswordImageView = root.findViewById(R.id.show_password);

        positiveButton = root.findViewById(R.id.positive);
        positiveButton.setOnClickListener(onClickListener);
        negativeButton = root.findViewById(R.id.negative);
        negativeButton.setOnClickListener(onClickListener);
        // Focus starts on the username field, the first one to fill in.
        userNameEditText.requestFocus();

        return root;
    }

    /**
     * Clearing TYPE_TEXT_VARIATION_PASSWORD shows the text and sets the ic_visibility icon;
     * setting it masks the text again and sets ic_visibility_off. All other bits of the input type
     * are kept.
     */
    private void handlePasswordShowing() {
        int passwordInputType = passwordEditText.getInputType();

        if ((passwordInputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            passwordInputType &= (~InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showPasswordImageView.setImageResource(R.drawable.ic_visibility);
        } else {
            passwordInputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            showPasswordImageView.setImageResource(R.drawable.ic_visibility_off);
        }
        passwordEditText.setInputType(passwordInputType);
    }

    /**
     * The host decides what to do with the values and when to close the dialog passed to cancel.
     */
    public interface Listener {
        void submit(String username, String emailAddress, String password);
        void cancel(DialogFragment dialogFragment);
    }
}
