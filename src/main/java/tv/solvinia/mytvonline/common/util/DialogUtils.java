/*
 * Builds and shows the app's common dialogs on a FragmentActivity's support fragment manager: exit
 * confirmation, warning, PIN entry, PIN change, storage selection and the main menu. Each builder
 * wires a listener onto the dialog before or after showing it. All except the storage and main
 * menu builders return the dialog so the caller keeps a handle. The exit and storage dialogs also
 * act on the result. Exit stops a running recording or syncs the live history channel before
 * killing the app. Storage selection writes the chosen path, name and type to PrefManager under
 * keys picked by settingId.
 */
package tv.solvinia.mytvonline.common.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.config.DeviceType;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.MainMenuFragment;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.dialog.PinChangeDialogFragment;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;
import tv.solvinia.mytvonline.previewChannel.channels.LiveHistoryChannel;
import tv.solvinia.mytvonline.real.R;

public class DialogUtils {
    /**
     * Receives the mount path, name and type of the storage row the user picked; it is not called
     * for the cancel row.
     */
    public interface ISelectStorageListener {
        void onStorageSelected(String mountPath, String deviceName, int deviceType);
    }

    /**
     * The content depends on whether a recording is running when the dialog opens. If one is, a
     * recording warning appears with no icon; otherwise the plain exit prompt appears with the
     * exit icon.
     */
    public TwoButtonDialog showExitDialog(FragmentActivity activity, PvrController pvrController) {
        String dialogTitle;
        String dialogMsg;
        Drawable topIcon = null;

        if (pvrController != null && pvrController.isRecording()) {
            dialogTitle = activity.getString(R.string.warning);
            dialogMsg = activity.getString(R.string.pvr_now_recording_exit);
        } else {
            dialogTitle = activity.getString(R.string.exit);
            dialogMsg = activity.getString(R.string.exit_message);
            topIcon = activity.getResources().getDrawable(R.drawable.ic_exit, null);
        }

        final TwoButtonDialog dialog = new TwoButtonDialog(dialogTitle, dialogMsg,
                null, activity.getString(R.string.ok), activity.getString(R.string.cancel),
                1, null);
        dialog.setHoldLastSelectMode(true);
        dialog.setButtonEventListener(new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonId) {
                // Button 0 is OK. The recording state is checked again at click time, so a
                // recording that ended while the dialog was open takes the history sync path
                // instead.
                if (buttonId == 0) {
                    if (pvrController != null && pvrController.isRecording()) {
                        pvrController.stopRecord(0);
                    } else {
                        // 종료 시 채널 히스토리 저장
                        LiveHistoryChannel.Manager.sync();
                    }

                    // Both OK branches end by killing the app; any other button id only dismisses
                    // the dialog.
                    MyTvOnlineApp.killSelf(activity);
                } else {
                    dialog.dismiss();
                }
            }
        });

        if (topIcon != null) {
            dialog.setTopIcon(topIcon);
        }
        dialog.showDialog(activity.getSupportFragmentManager(), "TwoButtonDialog", activity);
        return dialog;
    }

    public OneButtonDialog showWarningDialog(FragmentActivity activity, String message) {
        final OneButtonDialog dialog = new OneButtonDialog(activity.getString(R.string.warning), message,
                null, activity.getString(R.string.ok), null);
        dialog.setButtonEventListener(new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonId) {
                dialog.dismiss();
            }
        });
        dialog.showDialog(activity.getSupportFragmentManager(), "OneButtonDialog", activity);
        return dialog;
    }

    /**
     * blurTargetView must be a ViewGroup or the cast throws ClassCastException. The caller's
     * dismiss listener is wrapped so that a null one is tolerated, while the key listener is
     * passed through as is.
     */
    public PinDialogFragment showPinDialog(FragmentActivity activity,
                                           View blurTargetView,
                                           @Nullable final PinDialogFragment.OnPinDismissListener pinDismissListener,
                                           @Nullable final PinDialogFragment.OnKeyListener pinKeyListener,
                                           PinDialogFragment.PinType pinType) {
        ViewGroup blurTarget = (ViewGroup) blurTargetView;
        PinDialogFragment pinDialogFragment = new PinDialogFragment(pinType, blurTarget);
        pinDialogFragment.show(activity.getSupportFragmentManager(), "PinDialogFragment");
        pinDialogFragment.setOnDismissListener(new PinDialogFragment.OnPinDismissListener() {
            @Override
            public void onDismiss(boolean isSuccess) {
                if (pinDismissListener != null) {
                    pinDismissListener.onDismiss(isSuccess);
                }
            }
        });
        pinDialogFragment.setOnKeyListener(pinKeyListener);
        return pinDialogFragment;
    }

    /**
     * Has the same ViewGroup cast requirement as showPinDialog and reuses the "PinDialogFragment"
     * tag; no dismiss or key listener is attached.
     */
    public PinChangeDialogFragment showPinChangeDialog(FragmentActivity activity,
                                                       View blurTargetView,
                                                       PinDialogFragment.PinType pinType) {
        ViewGroup blurTarget = (ViewGroup) blurTargetView;
        PinChangeDialogFragment pinDialogFragment = new PinChangeDialogFragment(pinType, blurTarget);
        pinDialogFragment.show(activity.getSupportFragmentManager(), "PinDialogFragment");
        return pinDialogFragment;
    }

    /**
     * Storage rows are built in storageList order with ids equal to their index, then a cancel row
     * is appended; selectedIndex marks the preselected storage row.
     */
    public void showSelectStorageDialog(FragmentActivity activity, List<StorageInfo> storageList,
                                        int selectedIndex, int settingId, ISelectStorageListener listener) {
        String title = activity.getString(R.string.select_storage_dialog_title);
        String msg = activity.getString(R.string.pvr_select_storage_message);
        ArrayList<ListDialogItem> listData = new ArrayList<>();

        for (int i = 0; i < storageList.size(); i++) {
            String deviceType = activity.getString(R.string.usb_device);
            StorageInfo storageInfo = storageList.get(i);
            // device type 2: sd card, 4: network drive, otherwise usb
            if (storageInfo.getDeviceType() == DeviceType.SDCARD) {
                deviceType = activity.getString(R.string.sdcard);
            } else if (storageInfo.getDeviceType() == DeviceType.NETWORK) {
                deviceType = activity.getString(R.string.net_drive);
            }
            // Example: an SD card named "Card" shows as the sdcard string followed by " (Card)".
            String name = deviceType + " (" + storageInfo.getDeviceName() + ")";

            ListDialogItem item = new ListDialogItem(i, 2, name, storageInfo.getMountPath(), -1, -1);
            item.setSelected(i == selectedIndex);
            listData.add(item);
        }

        // The cancel id follows the last storage index: with three storages the rows get ids 0, 1
        // and 2, and cancel gets 3.
        int cancelId = storageList.size();
        listData.add(new ListDialogItem(cancelId, 1, activity.getString(R.string.cancel)));

        ListDialog dialog = new ListDialog(title, msg, null, listData, selectedIndex,
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int buttonId) {
                        // buttonId is treated as a list position. In the three-storage example,
                        // position 3 holds the cancel row, so the callback returns without saving
                        // or notifying. Indexing storageList by buttonId relies on every storage
                        // row sitting before the cancel row at its own index.
                        if (buttonId < listData.size()) {
                            int selectedId = listData.get(buttonId).getId();
                            if (selectedId == cancelId) {
                                Clog.r("DialogUtils", "showSelectStorageDialog - cancel button clicked");
                                return;
                            }

                            PrefManager prefManager = PrefManager.getInstance();
                            String path = storageList.get(buttonId).getMountPath();
                            String name = storageList.get(buttonId).getDeviceName();
                            int type = storageList.get(buttonId).getDeviceType();
                            Clog.r("DialogUtils", "showSelectStorageDialog select path = " + path + ", name = " + name + ", type = " + type);
                            // 2001: record path setting, 2002: local timeshift path setting
                            if (settingId == 2001) {
                                prefManager.putString("pref_record_path", path);
                                prefManager.putString("pref_record_device_name", name);
                                prefManager.putInt("pref_record_device_type", type);
                            } else if (settingId == 2002) {
                                prefManager.putString("pref_local_timeshift_path", path);
                                prefManager.putString("pref_local_timeshift_device_name", name);
                                prefManager.putInt("pref_local_timeshift_device_type", type);
                            }

                            // Called for every storage pick, even when settingId matches neither
                            // known setting and nothing was saved.
                            listener.onStorageSelected(path, name, type);
                        }
                    }
                });

        dialog.setTopIcon(activity.getResources().getDrawable(R.drawable.ic_usb, null));
        dialog.showDialog(activity.getSupportFragmentManager(), "ListDialog", activity);
    }

    /**
     * An already resumed MainMenuFragment under this tag is left alone. A non-resumed one is
     * dismissed, and a new instance is shown in its place.
     */
    public static void showMainMenuDialog(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag("MainMenuFragment");
        if (fragment instanceof MainMenuFragment) {
            if (fragment.isResumed()) {
                return;
            }
            ((MainMenuFragment) fragment).dismiss();
        }
        new MainMenuFragment().show(fm, "MainMenuFragment");
    }
}
