/*
 * Keeps the dialogs opened through CommonDialog.showDialog in an ordered list so that only the
 * newest one stays visible. addDialog appends a dialog and, when it comes from the same activity
 * as the previous add, hides the windows of all the others. removeDialog drops a dialog and, if
 * anything had been hidden, shows the last one left. It is a lazily created singleton and holds no
 * locks.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import tv.solvinia.mytvonline.common.util.Clog;

public class DialogStackManager {
    private static DialogStackManager mInstance = null;
    /**
     * Insertion order is stacking order, and the last element is treated as the top; the list is
     * null until the first add.
     */
    private ArrayList<DialogFragment> mDialogList = null;
    /**
     * Activity of the previous add; other windows are hidden only when the new dialog comes from
     * this same activity.
     */
    private Activity mLastActivity = null;
    private boolean mIsExistMultipleDialog = false;

    public static DialogStackManager getInstance() {
        if (mInstance == null) {
            mInstance = new DialogStackManager();
        }
        return mInstance;
    }

    public int addDialog(DialogFragment dialog, Activity activity) {
        if (mDialogList == null) {
            mDialogList = new ArrayList<>();
        }
        // Adding the same dialog again keeps it at its first position, so it does not become the
        // top.
        if (!mDialogList.contains(dialog)) {
            mDialogList.add(dialog);
        }

        Clog.r("DialogStackManager", "addDialog mDialogList.size() : " + mDialogList.size());
        // For example, adding A and then B in one activity gives [A, B] and hides A's window; if B
        // comes from a different activity, nothing is hidden.
        if (mLastActivity != null && mLastActivity.equals(activity) && mDialogList.size() > 1) {
            // hide all dialogs except the newly added one, when current activity is same
            for (DialogFragment dialogItem : mDialogList) {
                if (!dialog.equals(dialogItem) && dialogItem != null && dialogItem.getDialog() != null) {
                    dialogItem.getDialog().hide();
                    mIsExistMultipleDialog = true;
                }
            }
        }

        mLastActivity = activity;
        return mDialogList.size();
    }

    /**
     * Returns -1 for a null dialog or an empty stack, otherwise the number left. For example, with
     * [A, B] and A hidden, removing B shows A again and clears the flag.
     */
    public int removeDialog(DialogFragment dialog) {
        if (dialog == null || mDialogList == null || mDialogList.size() == 0) {
            return -1;
        }

        for (DialogFragment dialogItem : mDialogList) {
            if (dialog.equals(dialogItem)) {
                // The loop breaks right after the removal, so iteration never continues over the
                // changed list.
                mDialogList.remove(dialog);
                break;
            }
        }

        Clog.r("DialogStackManager", "removeDialog mDialogList.size() : " + mDialogList.size() + " / mIsExistMultipleDialog : " + mIsExistMultipleDialog);

        // Re-showing happens only after addDialog hid something; the flag clears once at most one
        // dialog remains, so each removal re-shows the newest one left.
        if (mIsExistMultipleDialog && mDialogList.size() > 0) {
            DialogFragment dialogFragment = mDialogList.get(mDialogList.size() - 1);
            if (dialogFragment != null && dialogFragment.getDialog() != null) {
                dialogFragment.getDialog().show();
            }
        }

        mIsExistMultipleDialog = mIsExistMultipleDialog && mDialogList.size() > 1;
        return mDialogList.size();
    }
}
