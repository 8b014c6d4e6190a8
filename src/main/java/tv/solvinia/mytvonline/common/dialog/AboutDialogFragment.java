package tv.solvinia.mytvonline.common.dialog;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.installer.InstallerManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class AboutDialogFragment extends BaseDialog {

    private TextView mAboutDetailView = null;
    private CommonTitleView mTitleView = null;

    public AboutDialogFragment(ViewGroup viewToAttachBlur) {
        super(viewToAttachBlur);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, which is why it is called here
        // in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_about, container, false);
        int currentScreen = MOLTvManager.getInstance().getAppState();
        // Only the normal state gets the normal background; every other state uses the blur
        // background colour.
        if (currentScreen == TAppState.STATE_Normal) {
            view.setBackgroundColor(getResources().getColor(R.color.dialog_common_bg_normal, null));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.dialog_common_bg_blur, null));
        }

        initCommonTitle(view);

        mAboutDetailView = view.findViewById(R.id.about_detail);
        // The year comes from a fixed timestamp and not from the clock, so it stays the same
        // whenever the dialog is opened.
        setAboutDetailViewText(getString(R.string.copyright) + " " + getBuildTime(new SimpleDateFormat("yyyy")));

        TextView aboutAppVersionName = view.findViewById(R.id.about_app_version_title);
        aboutAppVersionName.setText(R.string.app_version);
        TextView aboutAppVersionVal = view.findViewById(R.id.about_app_version_value);
        aboutAppVersionVal.setText(getAppVersion());

        LinearLayout aboutSystemVersionLayout = view.findViewById(R.id.about_system_version_container);
        // When the policy hides this row, its container is set to GONE so it takes up no space.
        if (DialogPolicy.showSystemVersion()) {
            TextView aboutSystemVersionTile = view.findViewById(R.id.about_system_version_title);
            aboutSystemVersionTile.setText(R.string.system_version);
            TextView aboutSystemVersionVal = view.findViewById(R.id.about_system_version_value);
            aboutSystemVersionVal.setText(getSystemVersion());
            aboutSystemVersionLayout.setVisibility(View.VISIBLE);
        } else {
            aboutSystemVersionLayout.setVisibility(View.GONE);
        }

        View aboutIdLayout = view.findViewById(R.id.about_id_container);
        // Always hidden in this dialog.
        aboutIdLayout.setVisibility(View.GONE);

        View aboutExpireDateTime = view.findViewById(R.id.about_expire_date_container);
        aboutExpireDateTime.setVisibility(View.GONE);

        LinearLayout installerModeLayout = view.findViewById(R.id.about_installer_mode_container);
        // A static mode flag; the installer version is only queried when the flag is set.
        if (InstallerManager.IS_INSTALLER_MODE) {
            TextView installerModeTitle = view.findViewById(R.id.about_installer_mode_title);
            installerModeTitle.setText(R.string.installer_version);
            TextView aboutInstallerModeVal = view.findViewById(R.id.about_installer_mode_value);
            aboutInstallerModeVal.setText(InstallerManager.getInstance().getCurrentVersion());
            installerModeLayout.setVisibility(View.VISIBLE);
        } else {
            installerModeLayout.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Formats a fixed epoch-millisecond value, so the result depends only on the pattern and the
     * device's default time zone.
     */
    private String getBuildTime(DateFormat format) {
        long buildTimeMillis = 1679883572586L;
        return format.format(new Date(buildTimeMillis));
    }

    /**
     * Falls back to the localized "unknown" string when the package lookup fails or versionName is
     * null or empty.
     */
    private String getAppVersion() {
        String versionStr = null;
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionStr = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(versionStr)) {
            return getString(R.string.unknown);
        } else {
            return versionStr;
        }
    }

    /**
     * The stack version packs three fields into one int: bits 16 and up, bits 8 to 15, and the low
     * 8 bits, each printed in hex. Example: version 0x010203 with revision 5 gives "v1.2.3-r5",
     * and 0x020A1F gives "2.a.1f".
     */
    private String getSystemVersion() {
        int version = SysPropertyUtils.getDvbStackVersion(0);
        String readVersion = String.format(Locale.US, "%x.%x.%x",
            (version >> 16),
            (version >> 8) & 0xFF,
            (version & 0xFF)
        );

        int revision = SysPropertyUtils.getDvbStackRevision(0);

        return String.format(Locale.US, "v%s-r%d", readVersion, revision);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The back button in the shared title bar dismisses the dialog, which lets BaseDialog remove
     * its blur view.
     */
    private void initCommonTitle(View rootView) {
        mTitleView = rootView.findViewById(R.id.title_container);
        mTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                Clog.r(TAG, "onBackBtnClicked");
                dismiss();
            }
        });
        mTitleView.setBackBtnImage(getResources().getDrawable(R.drawable.ic_back, null));
        mTitleView.setTitleText(R.string.mainmenu_about);
    }

    private void setAboutDetailViewText(String text) {
        mAboutDetailView.setText(text);
    }

    private static final String TAG = "AboutDialogFragment";

    /**
     * Does nothing if any argument is null; activity is only checked, never otherwise used.
     */
    public void showDialog(FragmentManager fm, String tag, Activity activity) {
        if (fm == null || tag == null || activity == null) {
            return;
        }

        Clog.r(TAG, "showDialog tag : " + tag);
        super.show(fm, tag);
    }

    /**
     * baseView has to be non-null but is only logged, and activity is not checked.
     */
    public void showDialog(FragmentManager fm, String tag, Activity activity, ViewGroup baseView) {
        if (fm == null || tag == null) {
            return;
        }

        if (baseView == null) {
            return;
        }

        Clog.r(TAG, "showDialog tag : " + tag + " / baseView : " + baseView);
        super.show(fm, tag);
    }
}
