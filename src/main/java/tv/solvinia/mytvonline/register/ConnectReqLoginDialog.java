/*
 * Collects a user id and password in a login dialog and hands them to a caller-supplied
 * ConnectReqLoginCallback rather than logging in itself. onCreate reads an optional MolServerInfo
 * from the arguments Bundle, and onCreateView builds the form, fills it from that server info and
 * wires the buttons. OK checks both fields before calling onClickOk; Cancel and the title bar's
 * back button both call onClickCancel, so closing the dialog is left to the callback.
 * setCallbackListener should be called before the user can press anything, because every button
 * handler does nothing while the listener is null.
 */
package tv.solvinia.mytvonline.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.favoriteeditor.dialog.FavEditorBaseDialogFragment;
import tv.solvinia.mytvonline.real.R;

public class ConnectReqLoginDialog extends FavEditorBaseDialogFragment {
    private EditText mPasswordEdit;
    private EditText mUserIdEdit;
    private Button mOkBtn;
    private Button mCancelBtn;
    private ConnectReqLoginCallback mCallbackListener;
    /**
     * Server whose stored credentials fill the form; null when the arguments carry no
     * "mol_server_info" entry.
     */
    private MolServerInfo mMolServerInfo;
    RelativeLayout mPasswordIconContainer;
    ImageView mPasswordIconView;
    public interface ConnectReqLoginCallback {
        void onClickOk(String userId, String password);
        void onClickCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must return a Bundle, so the dialog has to be created with arguments; a
        // missing "mol_server_info" entry only leaves mMolServerInfo null and the fields unfilled.
        mMolServerInfo  = getArguments().getParcelable("mol_server_info");
        // Returning true for KEYCODE_BACK marks each Back event as handled, down and up alike
        // since the action is not checked, so it never reaches the dialog's default Back handling;
        // every other key returns false and is processed normally.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_connect_req_login, container, false);
        CommonTitleView titleView = view.findViewById(R.id.title_view);
        titleView.setTitleText(getString(R.string.login));
        titleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                if (mCallbackListener != null) {
                    mCallbackListener.onClickCancel();
                }
            }
        });
        mUserIdEdit = view.findViewById(R.id.login_user_id_edit);
        mPasswordEdit = view.findViewById(R.id.login_password_edit);
        mPasswordIconContainer = view.findViewById(R.id.login_password_icon_container);
        mPasswordIconView = view.findViewById(R.id.login_password_icon);
        mOkBtn = view.findViewById(R.id.login_button_ok);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbackListener != null) {
                    // The checks run in order, user id first, so with both fields empty only the
                    // "Input user id" toast appears; onClickOk is reached only once both fields
                    // are non-empty.
                    String userId = mUserIdEdit.getText() != null ? mUserIdEdit.getText().toString() : null;
                    String password = mPasswordEdit.getText() != null? mPasswordEdit.getText().toString() : null;
                    if (TextUtils.isEmpty(userId)) {
                        Toast.makeText(getActivity(), "Input user id", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(password)) {
                        Toast.makeText(getActivity(), "Input password", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mCallbackListener.onClickOk(userId, password);
                }
            }
        });
        mCancelBtn = view.findViewById(R.id.login_button_cancel);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbackListener != null) {
                    mCallbackListener.onClickCancel();
                }
            }
        });

        // Only non-empty stored values are copied in, so a blank user id or password in the server
        // info leaves that field as it was inflated.
        if (mMolServerInfo != null) {
            if (!TextUtils.isEmpty(mMolServerInfo.getUserId())) {
                mUserIdEdit.setText(mMolServerInfo.getUserId());
            }

            if (!TextUtils.isEmpty(mMolServerInfo.getPassword())) {
                mPasswordEdit.setText(mMolServerInfo.getPassword());
            }

        }

        // Must run after the findViewById calls above, since the click handler it installs uses
        // mPasswordIconContainer, mPasswordEdit and mPasswordIconView.
        initPassword();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the initial focus on mUserIdEdit
        mUserIdEdit.requestFocus();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    public void setCallbackListener(ConnectReqLoginCallback listener) {
        mCallbackListener = listener;
    }

    private void initPassword()
    {
        mPasswordIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentInputType = mPasswordEdit.getInputType();
                Clog.r("ConnectReqLoginDialog", "before currentInputType = " + currentInputType);
                int inputType;
                // Only the password variation bit is toggled and the class bits are kept. With
                // Android's constants, TYPE_CLASS_TEXT plus TYPE_TEXT_VARIATION_PASSWORD is 0x81:
                // the test finds 0x80 set, XOR leaves 0x01 so the text becomes readable and the
                // icon changes to ic_visibility. The next tap ORs 0x80 back in to give 0x81 and
                // shows ic_visibility_off.
                if ((currentInputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    inputType = currentInputType ^ InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    mPasswordIconView.setImageResource(R.drawable.ic_visibility);
                } else {
                    inputType = currentInputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    mPasswordIconView.setImageResource(R.drawable.ic_visibility_off);
                }
                mPasswordEdit.setInputType(inputType);
                Clog.r("ConnectReqLoginDialog", "after currentInputType = " + inputType);
            }
        });
    }
}
