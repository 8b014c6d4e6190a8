/*
 * Form that collects a user id and password for the portal server passed in the arguments, saves
 * them, and opens the connection screen. Connect checks both fields, writes the credentials into
 * the shared MolServerInfo and through MOLTvManager, then replaces the fragment container with
 * ConnectProgressFragment, which gets the same server info. The title bar back button finishes the
 * whole activity instead of popping this fragment.
 */
package tv.solvinia.mytvonline.register.portal;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectProgressFragment;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class SimpleEditPortalFragment extends Fragment {
    /**
     * Read from the arguments as a Parcelable. updatePortal and connectServer use it without a
     * null check, so the "param_mol_server_info" argument is needed before Connect is pressed.
     */
    private MolServerInfo mMolServerInfo;

    protected CommonTitleView mCommonTitleView;
    private EditText mUserIdView;
    private EditText mPasswordView;
    private ImageView mPasswordIconView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mMolServerInfo = getArguments().getParcelable("param_mol_server_info");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_edit_portal_login, container, false);

        view.setBackground(MolUtils.getWallpaper(getContext()));

        mCommonTitleView = (CommonTitleView) view.findViewById(R.id.common_title_container);
        mCommonTitleView.setTitleText(getString(R.string.enter_id_password));
        mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                getActivity().finish();
            }
        });

        mUserIdView = view.findViewById(R.id.portal_user_id_edit);
        mPasswordView = view.findViewById(R.id.portal_password_edit);
        RelativeLayout passwordIconContainer
                = view.findViewById(R.id.portal_password_icon_container);
        mPasswordIconView = view.findViewById(R.id.portal_password_icon);

        passwordIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips only the password variation bit. A TYPE_CLASS_TEXT password field (0x81)
                // becomes plain text (0x01) with the visible icon, and pressing again sets the bit
                // back.
                int type = mPasswordView.getInputType();
                if ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    type ^= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    mPasswordIconView.setImageResource(R.drawable.ic_visibility);
                } else {
                    type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    mPasswordIconView.setImageResource(R.drawable.ic_visibility_off);
                }
                mPasswordView.setInputType(type);
            }
        });

        Button connectBtn = view.findViewById(R.id.connect_btn);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty; the toast reuses the title string as its warning.
                if (mUserIdView.getText() == null || mUserIdView.getText().toString().isEmpty()
                        || mPasswordView.getText() == null
                        || mPasswordView.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), R.string.enter_id_password, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Saved before connecting, so the server info handed to
                    // ConnectProgressFragment already carries the new credentials.
                    updatePortal(mUserIdView.getText().toString(),
                            mPasswordView.getText().toString());
                    connectServer();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus moves to the user id field each time the fragment starts.
        mUserIdView.requestFocus();
    }

    private void updatePortal(String userId, String password) {
        // Updates the in-memory object as well as the stored portal record. Every other field is
        // passed through unchanged from the current server info.
        mMolServerInfo.setUserId(userId);
        mMolServerInfo.setPassword(password);

        MOLTvManager.getInstance().molUpdatePortalServer(
                mMolServerInfo.getId(),
                mMolServerInfo.getName(),
                mMolServerInfo.getUrl(),
                userId, password, mMolServerInfo.getExpiredTime(),
                mMolServerInfo.getPincode(), mMolServerInfo.getEpgMode(),
                mMolServerInfo.getEpgOffset(), mMolServerInfo.getGroupChannelNumber());
    }

    private void connectServer() {
        ConnectProgressFragment connectProgressFragment
                = new ConnectProgressFragment();

        // Result callbacks are wired only when the host activity implements the listener;
        // otherwise the progress fragment runs without one.
        if (getActivity() instanceof ConnectProgressFragment.OnConnectResultListener) {
            connectProgressFragment.setOnConnectResultListener(
                    (ConnectProgressFragment.OnConnectResultListener) getActivity());
        }

        Bundle argument = new Bundle();
        argument.putParcelable("param_mol_server_info", mMolServerInfo);
        connectProgressFragment.setArguments(argument);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Only the enter animation is set; the exit and pop animations are none.
        ft.setCustomAnimations(R.anim.slide_in_left_short,
                0, 0, 0);
        // Added to the back stack, so back from the progress screen returns to this form.
        ft.replace(R.id.fragment_container, connectProgressFragment, "ConnectProgressFragment");
        ft.addToBackStack(null);
        ft.commit();
    }
}
