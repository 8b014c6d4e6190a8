/*
 * Callbacks a subtitle screen implements so the dialog logic can reach its Context, show or hide
 * dialogs, report loading state, and get back authentication results or a downloaded subtitle
 * path.
 */
package tv.solvinia.mytvonline.onlineSubtitle;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

public interface OnlineSubtitleBaseView {
    Context getViewContext();
    void onAuthenticationFinished(String id, String token);
    void onSubtitleDownloaded(String subtitlePath);
    void showDialog(DialogFragment dialogFragment, String tag);
    void hideDialog();
    void onLoading(boolean isLoading);
    void showTextTrack();
}
