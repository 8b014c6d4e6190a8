/*
 * Shows a sign-in form for the online subtitle service, prefilled with the username and password
 * given to getInstance. onCreateView binds the views and attaches shared handlers. The positive
 * button sends both texts to the caller's Listener, and the negative button and the title bar's
 * event both report a cancel carrying this fragment. Done on the password field hides the keyboard
 * and focuses submit, and the show-password area toggles masking. If no Listener is set through
 * setListener, submit and cancel presses do nothing.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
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

public class SignInDialogFragment extends OnlineSubtitleDialogFragment {
    private EditText userNameEditText;
    private EditText passwordEditText;
    private ViewGroup showPasswordContainer;
    private ImageView showPasswordImageView;
    private Button positiveButton;
    private Button negativeButton;
    private Listener listener;
    private CommonTitleView commonTitleView;

    /**
     * Returns true only for Done from the password field, after hiding the keyboard and moving
     * focus to submit; any other action returns false so the EditText handles it as usual.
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
     * One handler serves three views, chosen by id. Submit passes the field texts as typed,
     * possibly empty, with no check here.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.positive:
                if (listener != null) {
                    listener.submit(userNameEditText.getText().toString(), passwordEditText.getText().toString());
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

    public SignInDialogFragment() {}

    /**
     * Stores the credentials in the arguments Bundle, where onCreateView reads them, so they
     * survive the framework recreating the fragment through the empty constructor. A null value
     * comes back as "" because of the default given to getString.
     */
    public static SignInDialogFragment getInstance(String existingUserName, String existingPassword) {
        SignInDialogFragment dialogFragment = new SignInDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tv.solvinia.mytvonline.EXTRA_USERNAME", existingUserName);
        bundle.putString("tv.solvinia.mytvonline.EXTRA_PASSWORD", existingPassword);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public String getDialogTag() {
        return "SignInDialogFragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // getArguments is used without a null check, so the fragment has to be built through
        // getInstance.
        Bundle args = getArguments();
        String existingUserName = args.getString("tv.solvinia.mytvonline.EXTRA_USERNAME", "");
        String existingPassword = args.getString("tv.solvinia.mytvonline.EXTRA_PASSWORD", "");

        View root = inflater.inflate(R.layout.dialog_online_subtitle_sign_in, container, false);
        commonTitleView = root.findViewById(R.id.common_title_container);
        commonTitleView.setTitleEventListener(onTitleEventListener);
        commonTitleView.setTitleText(getString(R.string.settings_title_sign_in) + " " + getString(R.string.online_subtitle));
        userNameEditText = root.findViewById(R.id.username_edit);
        userNameEditText.setText(existingUserName);
        passwordEditText = root.findViewById(R.id.password_edit);
        passwordEditText.setText(existingPassword);
        passwordEditText.setOnEditorActionListener(onEditorActionListener);

        showPasswordContainer = root.findViewById(R.id.show_password_container);
        showPasswordContainer.setOnClickListener(onClickListener);
        showPasswordImageView = root.findViewById(R.id.show_password);

        positiveButton = root.findViewById(R.id.positive);
        positiveButton.setOnClickListener(onClickListener);
        positiveButton.requestFocus();
        negativeButton = root.findViewById(R.id.negative);
        negativeButton.setOnClickListener(onClickListener);

        // Focus goes to the first thing still needing input. An empty username focuses the
        // username field, a username with no password focuses the password field, and with both
        // filled focus goes to the submit button. This request replaces the earlier one on the
        // positive button.
        View focusedView = TextUtils.isEmpty(existingUserName) ? userNameEditText :
                TextUtils.isEmpty(existingPassword) ? passwordEditText : positiveButton;
        focusedView.requestFocus();

        return root;
    }

    /**
     * Flips only the password-variation bit of the current input type, keeping its class and other
     * flags. If the bit was set, the text becomes visible and the icon becomes ic_visibility;
     * otherwise the text is masked again and the icon becomes ic_visibility_off.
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
     * Set by the host. cancel receives this fragment so the host can close it; nothing in this
     * class closes the dialog itself.
     */
    public interface Listener {
        void submit(String username, String password);
        void cancel(DialogFragment dialogFragment);
    }
}
