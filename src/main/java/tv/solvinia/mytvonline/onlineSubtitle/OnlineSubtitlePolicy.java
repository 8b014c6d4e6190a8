/*
 * Runs the online subtitle flow for a playing VOD item: sign in with saved credentials, pick a
 * language, enter search text, choose a result, then download it into a per-item directory and
 * record its language beside it. `OnlineSubtitle` reports back through `onlineSubtitleListener`.
 * Search and download results are handled in the listener itself, while sign-in and sign-up
 * results are posted to `MainHandler` as messages. The `state` field gates every callback and
 * BACK-key step, so only a running flow reacts, and `stop()` ends it from every exit path. Call
 * `initialize()` before `start()` or any dialog method, and call `release()` last. The path
 * helpers derive the download directory and file names from a `PlaybackMaterial`, so the player
 * can find the saved subtitle again.
 */
package tv.solvinia.mytvonline.onlineSubtitle;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.drabelia.asyncsubtitles.AsyncSubtitles;
import com.drabelia.asyncsubtitles.OSStatus;
import com.drabelia.asyncsubtitles.OSubtitle;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;
import tv.solvinia.mytvonline.exoplayer.model.Track;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.BaseDialogWrapper;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.list.BaseListDialogWrapper;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.AskOverrideDialogWrapper;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.ChooseLanguageDialogWrapper;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.SearchDialogFragment;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.SearchResultDialogWrapper;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.SignInDialogFragment;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.SignUpDialogFragment;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.SelectLanguageDialogFragment;
import tv.solvinia.mytvonline.onlineSubtitle.language.Attribute;
import tv.solvinia.mytvonline.onlineSubtitle.language.AttributeFactory;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.setting.LocaleHelper;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;

public class OnlineSubtitlePolicy {
    private final static String TAG = "OnlineSubtitlePolicy";
    /**
     * Preference keys for the saved account. Both are written only after a successful reason-925
     * sign-in, read by `start()`, and removed by `clearAccount()`.
     */
    private final static String PREF_USER_NAME = "pref_online_subtitle_user_name";
    private final static String PREF_PASSWORD = "pref_online_subtitle_password";
    /**
     * Name of the small file written next to a downloaded subtitle that holds its language code;
     * `writeLanguage` creates it and `readLanguage` reads it back for display names.
     */
    private final static String FILE_NAME_LANGUAGE = "language";
    /**
     * Host view that every dialog, loading indicator and context lookup goes through.
     */
    private OnlineSubtitleBaseView baseView;
    /**
     * Created in `initialize()` and set to null in `release()`; the listener checks for null, so
     * sign-in or sign-up results that arrive after release are dropped.
     */
    private Handler handler;
    private OnlineSubtitle onlineSubtitle;
    /**
     * Language chosen in the language dialog. The search, result and override dialogs and the
     * download callback all dereference it, so it must be set before the search dialog opens.
     */
    private Attribute attribute;
    /**
     * Material stored by `start()`; the flow's dialogs use this field when building download
     * paths.
     */
    private PlaybackMaterial material;
    /**
     * Query as the user typed it, kept so search results can be pruned against it.
     */
    private String searchText;
    private List<OSubtitle> subtitles;
    // 1000 = idle, 1001 = initialized, 1002 = running, 1003 = ended
    int state = 1000;
    /**
     * The one toast currently shown; `showToast` cancels it before showing the next, so messages
     * replace each other instead of queueing.
     */
    Toast toast = null;

    /**
     * Receives results from `OnlineSubtitle`. Sign-in and sign-up results are wrapped in result
     * objects and sent through `handler` under codes 927 and 928.
     */
    private OnlineSubtitle.Listener onlineSubtitleListener = new OnlineSubtitle.Listener() {
        @Override
        public void onSearchFinished(List<OSubtitle> subtitles) {
            // The loading indicator is cleared before the state check, so it disappears even when
            // the flow has already stopped.
            baseView.onLoading(false);

            if (state != 1002) {
                Clog.r(TAG, "onSearchFinished but policy has stopped " + parseStateToString(state));
                return;
            }

            // Keeps only results whose file name matches the typed text; see `prune`.
            List<OSubtitle> subtitleList = prune(subtitles, searchText);

            if (!subtitleList.isEmpty()) {
                // Stored on the policy so `stop()` can clear it.
                OnlineSubtitlePolicy.this.subtitles = subtitleList;
                // Index 0 preselects the first row.
                showSearchResultDialog(subtitleList, 0);
            } else {
                // Search not Found toast
                showToast(R.string.vod_player_online_subtitle_not_found);
            }
        }

        @Override
        public void onDownloadFinished(AsyncSubtitles.DownloadResult result) {
            Log.d(TAG, "onDownloadFinished: " + result);
            baseView.onLoading(false);

            if (state != 1002) {
                Clog.r(TAG, "onSearchFinished but policy has stopped " + parseStateToString(state));
                return;
            }

            // The toast shows the downloaded file's name without its extension, e.g. a path ending
            // in "Film.srt" gives "Film [" + language code + "] " + the "complete" string.
            if (result.succeed) {
                File file = new File(result.path);
                String fileName = file.getName();
                String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));
                String isoLanguage = attribute.getLanguageCode();
                String suffix = baseView.getViewContext().getString(R.string.complete);
                showToast(fileNameWithoutExtension + " [" + isoLanguage + "] " + suffix);
                // `stop()` signs out and sets the ended state before the view is told about the
                // file, so any later callbacks are ignored.
                stop();
                // The language file goes into the same directory as the subtitle;
                // `getOnlineSubtitleDisplayName` reads it from there.
                writeLanguage(file.getParent(),
                        attribute.getLanguageCode());
                baseView.hideDialog();
                baseView.onSubtitleDownloaded(result.path);
            } else {
                // The failure status is passed as the format argument of the message.
                showToast(R.string.vod_player_online_subtitle_download_failed, result.status);
            }
        }

        @Override
        public void onSignInFinished(int reason, OSStatus status, String id, String pw) {
            if (handler != null) {
                Log.d(TAG, "onSignInFinished status: " + status + " id: " + id);
                // 927 = sign in finished
                handler.obtainMessage(927,
                        new SignInResult(reason, status, id, pw)).sendToTarget();
            }
        }

        @Override
        public void onRegisterFinished(OSStatus status, String email, String id, String pw) {
            if (handler != null) {
                Log.d(TAG, "onRegisterFinished status: " + status + "email: "+ email + "id: " + id);
                // 928 = sign up finished
                handler.obtainMessage(928,
                        new SignUpResult(status, email, id, pw)).sendToTarget();
            }
        }

        @Override
        public void onErrorOccurred(int type) {
            // NOP
        }
    };

    /**
     * Only stores the view; `initialize()` must run before anything else.
     */
    public OnlineSubtitlePolicy(OnlineSubtitleBaseView baseView) {
        this.baseView = baseView;
    }

    /**
     * Builds the client with this policy's listener, initializes it, creates the message handler,
     * and marks the policy initialized.
     */
    public void initialize() {
        OnlineSubtitle.Builder builder = new OnlineSubtitle.Builder();
        onlineSubtitle = builder
                .setListener(onlineSubtitleListener)
                .build();
        onlineSubtitle.initialize();
        handler = new MainHandler(this);
        setState(1001);
    }

    /**
     * Pending messages are removed first, so a queued sign-in or sign-up result cannot run after
     * release; then the flow is stopped and the client is released and dropped.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        stop();
        onlineSubtitle.release();
        onlineSubtitle = null;
    }

    /**
     * Shared exit path: discards results, signs out and sets the ended state, which makes
     * callbacks and BACK steps that are still pending do nothing.
     */
    private void stop() {
        if (subtitles != null) {
            subtitles.clear();
            subtitles = null;
        }
        onlineSubtitle.signOut();
        setState(1003);
    }

    /**
     * Returns false, with a toast, and leaves the state unchanged when there is no network.
     * Otherwise it signs in with reason 926 using the saved credentials, or empty strings if none
     * are saved, and shows loading. The result comes back through `handleSignInFinished`, which
     * opens the language dialog.
     */
    public boolean start(PlaybackMaterial material) {
        if (!isNetworkConnected()) {
            showToast(R.string.online_subtitle_invalid_network, 0);
            return false;
        }

        this.material = material;
        String userName = PrefManager.getInstance().getString(PREF_USER_NAME, "");
        String password = PrefManager.getInstance().getString(PREF_PASSWORD, "");
        // 926 = sign in for starting the search flow
        onlineSubtitle.signIn(926, userName, password);
        baseView.hideDialog();
        baseView.onLoading(true);
        setState(1002);

        return true;
    }

    /**
     * Builds the language list dialog. Clicking a language stores it in `attribute` and opens the
     * search dialog prefilled with the VOD name. The list itself is filled and shown inside the
     * `AttributeFactory.load` callback.
     */
    private void showChooseLanguageDialog() {
        BaseListDialogWrapper<Attribute> wrapper = (new ChooseLanguageDialogWrapper(baseView.getViewContext(),
                new BaseListDialogWrapper.OnListDialogEventListener<Attribute>() {
                    @Override
                    public void onItemClicked(Attribute item, int position) {
                        attribute = item;
                        showSearchDialog(R.string.vod_player_online_subtitle_enter_search_text
                                , material.vod.getName());
                    }

                    @Override
                    public void onButtonClicked(int type) {

                    }
                }));

        AttributeFactory attributeFactory = new AttributeFactory(baseView.getViewContext().getAssets());
        attributeFactory.load(AttributeFactory.TYPE_ASYNC, (attributes) -> {

            List<Attribute> preferredAttributes = attributeFactory.getPreferredAttributes();

            // When the user has saved no preferred languages, the attributes flagged as default
            // are used instead.
            if (preferredAttributes.isEmpty()) {
                preferredAttributes =
                        attributes.stream()
                                .filter(Attribute::isDefault)
                                .collect(Collectors.toList());
            }

            LocaleHelper.Languages currentLanguages = LocaleHelper.getInstance()
                    .getCurrentLanguage(baseView.getViewContext());

            // Preselects the first language whose ISO 639-1 code equals the app locale's language.
            // For example, with locale "ko" and list [en, ko, ja] the loop stops at 1. With no
            // match the counter runs to the list size and is reset to 0.
            int selectPosition = 0;
            boolean foundDefault = false;

            for (Attribute data : preferredAttributes) {
                if (Objects.equals(LocaleHelper.Languages.getLocale(currentLanguages).getLanguage(),
                        data.getIso6391())) {
                    foundDefault = true;
                    break;
                }
                selectPosition++;
            }

            if (!foundDefault) {
                selectPosition = 0;
            }

            wrapper.appendTitles(baseView.getViewContext()
                    .getString(R.string.vod_player_online_subtitle_language));
            ListDialog dialog = wrapper.build(preferredAttributes, selectPosition);
            // BACK on key-up while running ends the flow and returns to text-track selection. ESC
            // ends the flow and hides the dialog but returns false, so the event is not marked
            // consumed.
            dialog.setOnListDialogKeyEventListener((d, i, keyEvent) -> {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (state == 1002) {
                        stop();
                        baseView.showTextTrack();
                    } else {
                        // Outside the running state BACK is still consumed, but nothing happens
                        // apart from a log.
                        Clog.r(TAG, "prev phase failed. cause by state: " + parseStateToString(state));
                    }
                    return true;
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ESCAPE
                        && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    stop();
                    baseView.hideDialog();
                }
                return false;
            });
            baseView.showDialog(dialog, "ListDialog");
        });
    }

    /**
     * Shows the query dialog with the material's season and episode and the given prefilled text;
     * the title uses the chosen language's native name.
     */
    private void showSearchDialog(int res, String text) {
        SearchDialogFragment dialogFragment =
                SearchDialogFragment.getInstance(res, material.getSeasonNumber(), material.getEpisodeNumber(), text);
        dialogFragment.appendTitles(attribute.getNativeName(), baseView.getViewContext()
                .getString(R.string.vod_player_online_subtitle_search_text));

        dialogFragment.setOnEventListener(new SearchDialogFragment.OnSearchEventListener() {
            @Override
            public void submit(DialogFragment f, String text) {
                // An empty query keeps the dialog open with a notice. Otherwise `searchText` keeps
                // the text as typed, for pruning, while the search itself receives the trimmed
                // text and the language code.
                if (TextUtils.isEmpty(text)) {
                    dialogFragment.setNotification(R.string.vod_player_online_invalid_query);
                } else {
                    searchText = text;
                    onlineSubtitle.search(material.getSeasonNumber(), material.getEpisodeNumber(),
                            searchText.trim(), attribute.getLanguageCode());
                    baseView.onLoading(true);
                }
            }

            @Override
            public void cancel(DialogFragment f) {
                // Cancel steps back to the language choice instead of ending the flow.
                showChooseLanguageDialog();
            }

            @Override
            public void finish(DialogFragment f) {
                // Finish ends the flow entirely.
                stop();
                baseView.hideDialog();
            }

            @Override
            public void onCreateDialog(Dialog dialog) {
                // The key listener is set on the underlying `Dialog` once it is created, because
                // the fragment only exposes it in this callback.
                dialog.setOnKeyListener((d, i, event) -> {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        // BACK goes back one step, to the language dialog.
                        if (state == 1002) {
                            showChooseLanguageDialog();
                        } else {
                            Clog.r(TAG, "prev phase failed. cause by state: " + parseStateToString(state));
                        }
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        boolean isSuccess = false;

                        // If the window or its decor view is missing, `isSuccess` stays false, so
                        // ESC closes the flow straight away.
                        Window dialogWindow = dialog.getWindow();
                        if (dialogWindow != null) {
                            View dialogView = dialogWindow.getDecorView();
                            if (dialogView != null) {
                                IBinder windowToken = dialogView.getWindowToken();
                                isSuccess = hideIme(windowToken);
                            }
                        }

                        // first ESC only hides the keyboard when it is shown
                        if (!isSuccess) {
                            stop();
                            baseView.hideDialog();
                        }
                        return true;
                    }
                    return false;
                });
            }
        });

        baseView.showDialog(dialogFragment, dialogFragment.getDialogTag());
    }

    /**
     * Shows the pruned results with the row at `index` preselected. Clicking a row either refuses
     * because a download is running, asks before overwriting an existing file, or downloads
     * straight away.
     */
    private void showSearchResultDialog(List<OSubtitle> subtitles, int index) {
        BaseListDialogWrapper<OSubtitle> wrapper = (new SearchResultDialogWrapper(
                baseView.getViewContext(), new BaseListDialogWrapper.OnListDialogEventListener<OSubtitle>() {
            @Override
            public void onItemClicked(OSubtitle item, int position) {
                String downloadPath = getDownloadPath(material);
                // The base name comes from the material, not from the remote file, so every
                // download for one item gets the same name.
                String fileNameWithoutExtension = buildFileNameWithoutExtension(material);
                if (onlineSubtitle.isDownloading()) {
                    showToast(R.string.vod_player_online_downloading);
                } else if (hasOnlineSubtitleFiles(downloadPath, fileNameWithoutExtension)) {
                    // 같은 파일이 이미 선택되어 있을 때 override로 선택 시에도 기존 파일 삭제 후 다운로드 되게 처리
                    showAskOverrideDialog(item, subtitles, position);
                } else {
                    baseView.onLoading(true);
                    // The directory is created if needed and emptied before the download, so it
                    // holds only the new file; `getOnlineSubtitleFile` returns the first match it
                    // finds there.
                    clearDirectory(createDownloadDirectory(material));
                    onlineSubtitle.download(item, getSubtitlePath(item, material));
                }
            }

            @Override
            public void onButtonClicked(int type) {

            }
        })
        );
        wrapper.appendTitles(attribute.getNativeName(), baseView.getViewContext()
                .getString(R.string.vod_player_online_subtitle_results));
        ListDialog dialog = wrapper.build(subtitles, index);
        // BACK returns to the search dialog prefilled with the VOD name, not the last query. ESC
        // ends the flow and is consumed.
        dialog.setOnListDialogKeyEventListener((d, i, keyEvent) -> {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (state == 1002) {
                    showSearchDialog(R.string.vod_player_online_subtitle_enter_search_text
                            , material.vod.getName());
                } else {
                    Clog.r(TAG, "prev phase failed. cause by state: " + parseStateToString(state));
                }
                return true;
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ESCAPE
                    && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                stop();
                baseView.hideDialog();
                return true;
            }
            return false;
        });
        baseView.showDialog(dialog, "ListDialog");
    }

    /**
     * Any button first shows the same result list again at the same row. Only code 924 then clears
     * the directory and downloads the chosen item.
     */
    private void showAskOverrideDialog(OSubtitle item, List<OSubtitle> subtitles, int index) {
        BaseDialogWrapper wrapper = new AskOverrideDialogWrapper(baseView.getViewContext(),
                type -> {
                    showSearchResultDialog(subtitles, index);
                    // 924 = override confirmed
                    if (type == 924) {
                        baseView.onLoading(true);
                        clearDirectory(createDownloadDirectory(material));
                        onlineSubtitle.download(item, getSubtitlePath(item, material));
                    }
                });

        wrapper.appendTitles(attribute.getNativeName(), baseView.getViewContext()
                .getString(R.string.vod_player_online_subtitle_results));
        BaseDialog dialog = (TwoButtonDialog) wrapper.build();
        // BACK reshows the result list. ESC stops the flow and hides the dialog but returns false.
        dialog.setOnKeyListener((d, i, keyEvent) -> {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (state == 1002) {
                    showSearchResultDialog(subtitles, index);
                } else {
                    Clog.r(TAG, "prev phase failed. cause by state: " + parseStateToString(state));
                }
                return true;
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ESCAPE
                    && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                stop();
                baseView.hideDialog();
            }
            return false;
        });
        baseView.showDialog(dialog, "TwoButtonDialog");
    }

    /**
     * Checks are made in order (network, user name, email, password), and the first failure shows
     * its toast and stops. On success the `singUp` result returns as message 928 to
     * `handleSignUpFinished`.
     */
    public void showSignUpDialog() {
        SignUpDialogFragment dialogFragment = SignUpDialogFragment.getInstance();
        dialogFragment.setListener(new SignUpDialogFragment.Listener() {
            @Override
            public void submit(String userId, String email, String password) {
                if (!isNetworkConnected()) {
                    showToast(R.string.online_subtitle_invalid_network, 0);
                } else if (!isUserNameValid(userId)) {
                    showToast(R.string.online_subtitle_invalid_username);
                } else if (!isEmailValid(email)) {
                    showToast(R.string.online_subtitle_invalid_email);
                } else if (!isPasswordValid(password)) {
                    showToast(R.string.online_subtitle_invalid_password);
                } else {
                    baseView.onLoading(true);
                    onlineSubtitle.singUp(userId, email, password);
                }
            }

            @Override
            public void cancel(DialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }
        });
        baseView.showDialog(dialogFragment, dialogFragment.getDialogTag());
    }

    /**
     * Same checks as sign-up without the email. A valid submit signs in with reason 925; on
     * success `handleSignInFinished` saves the credentials.
     */
    public void showSignInDialog(String userId, String password) {
        SignInDialogFragment dialogFragment = SignInDialogFragment.getInstance(userId, password);
        dialogFragment.setListener(new SignInDialogFragment.Listener() {
            @Override
            public void submit(String userId, String password) {
                if (!isNetworkConnected()) {
                    showToast(R.string.online_subtitle_invalid_network, 0);
                } else if (!isUserNameValid(userId)) {
                    showToast(R.string.online_subtitle_invalid_username);
                } else if (!isPasswordValid(password)) {
                    showToast(R.string.online_subtitle_invalid_password);
                } else {
                    baseView.onLoading(true);
                    // 925 = sign in from the account dialog
                    onlineSubtitle.signIn(925, userId, password);
                }
            }

            @Override
            public void cancel(DialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }
        });
        baseView.showDialog(dialogFragment, dialogFragment.getDialogTag());
    }

    /**
     * Only button type 0 runs `clearCache()`; its boolean result is not used here.
     */
    public void showClearCacheDialog() {
        Context context = baseView.getViewContext();
        BaseDialog dialog = new TwoButtonDialog(context.getString(R.string.warning), context.getString(R.string.online_subtitle_clear_cache),
                null, context.getString(R.string.ok), context.getString(R.string.cancel), 1,
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int type) {
                        if (type == 0) {
                            clearCache();
                        }
                    }
                });

        baseView.showDialog(dialog, "TwoButtonDialog");
    }

    /**
     * Only button type 0 saves the given list as the preferred languages; any other button leaves
     * the saved preferences as they were.
     */
    public void showSaveOrTrashDialog(List<Attribute> attributes) {
        Context context = baseView.getViewContext();
        BaseDialog dialog = new TwoButtonDialog(context.getString(R.string.warning),
                context.getString(R.string.online_subtitle_clear_selected_languages),
                null,
                context.getString(R.string.ok), context.getString(R.string.cancel),
                0,
                type -> {
                    if (type == 0) {
                        AttributeFactory attributeFactory =
                                new AttributeFactory(context.getAssets());
                        attributeFactory.commitPreferredAttributes(attributes);
                    }
                });
        baseView.showDialog(dialog, "TwoButtonDialog");
    }

    public void showSelectLanguageDialog() {
        SelectLanguageDialogFragment dialogFragment =
                SelectLanguageDialogFragment.getInstance();
        // Saving in the selection dialog goes through the confirmation dialog before anything is
        // committed.
        dialogFragment.setSaveListner((preferredAttributes) -> {
            showSaveOrTrashDialog(preferredAttributes);
        });
        dialogFragment.setOnDismissListener(dialogInterface -> {

        });

        baseView.showDialog(dialogFragment, dialogFragment.getDialogTag());
    }


    /**
     * The whole string must match Android's built-in email pattern.
     */
    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Accepts 3 to 20 characters made only of ASCII letters, digits, '_' and '-'. For example "ab"
     * fails on length, "a.b.c" fails the pattern, and "user_01" passes.
     */
    private boolean isUserNameValid(String userName) {
        if (TextUtils.isEmpty(userName)) {
            Clog.d(TAG, "userName must not be empty");
            return false;
        }
        if (userName.length() < 3) {
            Clog.d(TAG, "userName length < 3");
            return false;
        }
        if (userName.length() > 20) {
            Clog.d(TAG, "userName length > 20");
            return false;
        }
        if (!Pattern.matches("^[a-zA-Z0-9_\\-]*$", userName)) {
            Clog.d(TAG, "userName pattern");
            return false;
        }
        return true;
    }

    /**
     * Any non-empty password is accepted.
     */
    private boolean isPasswordValid(String password) {
        return !TextUtils.isEmpty(password);
    }

    /**
     * With no active network `getActiveNetworkInfo` returns null, and this reports false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) baseView.getViewContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Resolves the string resource with the given format arguments, then shows it.
     */
    private void showToast(int id, Object... formatArgs) {
        showToast(baseView.getViewContext().getString(id, formatArgs));
    }

    private void showToast(String string) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(baseView.getViewContext(), string, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Deletes the whole "Subtitles" tree for the current connection. It returns false without
     * touching the disk when the id is -1, false when the directory does not exist or deletion
     * throws, and true only after a successful delete.
     */
    public boolean clearCache() {
        int dbId = ConnectionsManager.getInstance().getDbId();

        if (dbId == -1) {
            return false;
        }

        boolean result = false;

        StringBuilder dir = new StringBuilder(BaseDataPath.get().getVodOnlineSubtitleDbDir())
                .append(dbId)
                .append(File.separator)
                .append("Subtitles");

        File file = new File(dir.toString());

        if (file.exists() && file.isDirectory()) {
            try {
                FileUtils.deleteDirectory(file);
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void clearAccount() {
        PrefManager.getInstance().remove(PREF_USER_NAME);
        PrefManager.getInstance().remove(PREF_PASSWORD);
    }

    /**
     * Appends the name and a separator to the caller's builder in place and returns the same
     * builder. `mkdir` creates only one level, so callers must go from parent to child. Read,
     * write and execute for all users are set only on a directory that was just created.
     */
    @SuppressLint({"SetWorldWritable", "SetWorldReadable"})
    private StringBuilder createDirectoryAndPermission(StringBuilder dir, String dirName) {
        dir.append(dirName);
        dir.append(File.separator);

        File newFolder = new File(dir.toString());
        if (!newFolder.exists()) {
            if (newFolder.mkdir()) {
                newFolder.setWritable(true, false);
                newFolder.setReadable(true, false);
                newFolder.setExecutable(true, false);
            }
        }
        return dir;
    }

    private boolean writeLanguage(String parent, String language) {
        // Creates or truncates "<parent>/language" and writes the code. The result is true on
        // success and false after an `IOException`; the download callback ignores it.
        String path = parent + "/" + FILE_NAME_LANGUAGE;
        File file = new File(path);
        FileWriter output = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            output = new FileWriter(file, false);
            output.write(language);
            output.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reads in three-char chunks, and each read replaces `result` with a copy of the whole buffer.
     * A missing file raises `FileNotFoundException`, an `IOException`, and the result stays "".
     */
    public String readLanguage(String path) {
        String result = "";
        String filePath = path + "/" + FILE_NAME_LANGUAGE;
        File file = new File(filePath);
        FileReader input = null;
        try {
            input = new FileReader(file);
            char[] buf = new char[3];
            while (input.read(buf) != -1) {
                result = String.copyValueOf(buf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Keeps results whose file name contains the text case-insensitively, either as typed or with
     * spaces replaced by '.', '_' or '-'. For example "the office" keeps "The.Office.S01E01.srt"
     * through the dotted form. `Pattern.quote` makes the text match literally, and empty text
     * returns the input list itself.
     */
    private List<OSubtitle> prune(List<OSubtitle> subtitles, String text) {
        if (TextUtils.isEmpty(text)) return subtitles;
        List<OSubtitle> result = new ArrayList<>();
        for (OSubtitle subtitle : subtitles) {
            String name = subtitle.getSubFileName();
            boolean contains = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE).matcher(name).find();
            boolean contains2 = Pattern.compile(Pattern.quote(text.replaceAll(" ", ".")), Pattern.CASE_INSENSITIVE).matcher(name).find();
            boolean contains3 = Pattern.compile(Pattern.quote(text.replaceAll(" ", "_")), Pattern.CASE_INSENSITIVE).matcher(name).find();
            boolean contains4 = Pattern.compile(Pattern.quote(text.replaceAll(" ", "-")), Pattern.CASE_INSENSITIVE).matcher(name).find();

            if (contains || contains2 || contains3 || contains4) {
                result.add(subtitle);
            }
        }
        return result;
    }

    /**
     * Logs only real transitions; setting the same state again does nothing.
     */
    private void setState(int state) {
        if (this.state != state) {
            Log.d(TAG, "state changed prev: " + parseStateToString(this.state) + " after: " + parseStateToString(state));
            this.state = state;
        }
    }

    /**
     * Base name for the saved file: the VOD name, plus " S<season>E<episode>" for series. For
     * example, a series "Show" with season 1 and episode 2 gives "Show S1E2".
     */
    public String buildFileNameWithoutExtension(PlaybackMaterial material) {
        StringBuilder fileName = new StringBuilder();

        fileName.append(material.vod.getName());

        if (material.isSeries) {
            fileName.append(" ");
            fileName.append("S");
            fileName.append(material.getSeasonNumber());
            fileName.append("E");
            fileName.append(material.getEpisodeNumber());
        }

        return fileName.toString();
    }

    /**
     * Returns the extension including its dot, e.g. "Show.S01E02.srt" gives ".srt".
     */
    private String extractExtension(String uri) {
        String name = new File(uri).getName();
        return name.substring(name.lastIndexOf("."));
    }

    /**
     * A file counts when its name contains the base name (a substring test, not equality). A
     * missing directory makes `listFiles` return null, which gives false.
     */
    private boolean hasOnlineSubtitleFiles(String dirPath, String fileNameWithoutExtension) {
        File file = new File(dirPath);
        File[] files = file.listFiles();

        if (files == null) {
            return false;
        }

        for (File tempFile : files) {
            if (tempFile.exists() && tempFile.getName().contains(fileNameWithoutExtension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes only the directory's direct entries; a missing path or a non-directory is left
     * alone.
     */
    private void clearDirectory(String path) {
        File file = new File(path);

        if (!file.exists() || !file.isDirectory()) {
            return;
        }

        File[] files = file.listFiles();

        for (File tempFile : files) {
            tempFile.delete();
        }
    }

    /**
     * Joins the download directory, the material's base name and the remote file's extension, e.g.
     * "<dir>/Movie/<vodId>/" + "Film" + ".srt".
     */
    private String getSubtitlePath(OSubtitle item, PlaybackMaterial material) {
        return new StringBuilder(getDownloadPath(material))
                .append(buildFileNameWithoutExtension(material))
                .append(extractExtension(item.getSubFileName()))
                .toString();
    }

    /**
     * Builds the same path as `getDownloadPath` one level at a time, creating each missing
     * directory: "<base><dbId>/Subtitles/Tv|Movie/<vodId>/[seasonId/][episodeId/]". The two
     * methods must stay in step, because downloads are written here and later looked up through
     * `getDownloadPath`.
     */
    public String createDownloadDirectory(PlaybackMaterial material) {
        int dbId = ConnectionsManager.getInstance().getDbId();
        String seasonId = material.getSeasonId();
        String episodeId = material.getEpisodeId();

        StringBuilder dir = new StringBuilder(BaseDataPath.get().getVodOnlineSubtitleDbDir())
                .append(dbId)
                .append(File.separator);

        createDirectoryAndPermission(dir, "Subtitles");
        createDirectoryAndPermission(dir, material.isSeries ? "Tv" : "Movie");
        createDirectoryAndPermission(dir, getVodId(material.vod));

        if (!TextUtils.isEmpty(seasonId)) {
            createDirectoryAndPermission(dir, seasonId);
        }

        if (!TextUtils.isEmpty(episodeId)) {
            createDirectoryAndPermission(dir, episodeId);
        }

        return dir.toString();
    }

    /**
     * Same layout as `createDownloadDirectory` without touching the disk. The trailing separator
     * lets callers append a file name directly, and empty season or episode ids are skipped.
     */
    public String getDownloadPath(PlaybackMaterial material) {
        int dbId = ConnectionsManager.getInstance().getDbId();
        String seasonId = material.getSeasonId();
        String episodeId = material.getEpisodeId();

        StringBuilder dir = new StringBuilder(BaseDataPath.get().getVodOnlineSubtitleDbDir())
                .append(dbId)
                .append(File.separator)
                .append("Subtitles")
                .append(File.separator)
                .append(material.isSeries ? "Tv" : "Movie")
                .append(File.separator)
                .append(getVodId(material.vod))
                .append(File.separator);

        if (!TextUtils.isEmpty(seasonId)) {
            dir.append(seasonId)
                    .append(File.separator);
        }

        if (!TextUtils.isEmpty(episodeId)) {
            dir.append(episodeId)
                    .append(File.separator);
        }

        return dir.toString();
    }

    private String getVodId(VodItemBase vod) {
        String result;

        // Playlist ids are path-like, so only the last segment without its extension is used, e.g.
        // "dir/sub/movie.mkv" gives "movie"; other items use their id unchanged.
        if (vod instanceof PlaylistVodData) {
            String vodId = vod.getId();
            result = vodId
                    .substring(vodId.lastIndexOf(File.separator) + 1)
                    .substring(0
                            , vodId
                                    .substring(vodId.lastIndexOf(File.separator) + 1)
                                    .lastIndexOf("."));
        } else {
            result = vod.getId();
        }

        return result;
    }

    /**
     * True only when the input method manager reports that the keyboard was hidden; a null token
     * gives false.
     */
    private boolean hideIme(IBinder windowToken) {
        InputMethodManager imm
                = (InputMethodManager) baseView.getViewContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (windowToken != null) {
            return imm.hideSoftInputFromWindow(windowToken, 0);
        }

        return false;
    }

    /**
     * Returns the first entry returned by `listFiles` whose name contains the base name, or null
     * when the directory is missing or nothing matches. `listFiles` order is not guaranteed.
     */
    public File getOnlineSubtitleFile(PlaybackMaterial material) {
        File result = null;
        File dir = new File(getDownloadPath(material));

        if (dir.exists()) {
            File[] files = dir.listFiles();
            String fileNameWithoutExtension = buildFileNameWithoutExtension(material);

            if (files != null) {
                for (File file : files) {
                    if (file.getName().contains(fileNameWithoutExtension)) {
                        result = file;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds the base name plus "[code]" from the language file beside the subtitle, e.g.
     * "Film[en]". It omits the brackets when no code was read and returns "" when there is no
     * file.
     */
    public String getOnlineSubtitleDisplayName(PlaybackMaterial material) {
        String result = "";
        File file = getOnlineSubtitleFile(material);

        if (file != null) {
            String fileName = buildFileNameWithoutExtension(material);
            String language = readLanguage(file.getParent());
            StringBuilder displayName = new StringBuilder();

            displayName.append(fileName);

            if (!TextUtils.isEmpty(language)) {
                displayName.append("[");
                displayName.append(language);
                displayName.append("]");
            }

            result = displayName.toString();
        }

        return result;
    }

    /**
     * A track belongs to this feature when its format id contains "online-subtitle"; a null track
     * or empty id gives false.
     */
    public boolean isOnlineSubtitleTrack(Track track) {
        return track != null
                && !TextUtils.isEmpty(track.getFormatId())
                && track.getFormatId().contains("online-subtitle");
    }

    /**
     * Maps the state values to names for logs only; any other value gives "STATE_UNKNOWN".
     */
    private String parseStateToString(int state) {
        String result;

        switch (state) {
            case 1000:
                result = "STATE_IDLE";
                break;

            case 1001:
                result = "STATE_INITIALIZED";
                break;

            case 1002:
                result = "STATE_RUNNING";
                break;

            case 1003:
                result = "STATE_ENDED";
                break;

            default:
                result = "STATE_UNKNOWN";
                break;
        }

        return result;
    }

    public static boolean isOnlineSubtitleEnabled() {
        return true;
    }

    /**
     * Receives sign-in and sign-up results posted by the listener. Its no-argument `Handler`
     * constructor ties it to the looper of the thread that called `initialize()`. The policy is
     * held weakly, so a queued message does not keep it alive.
     */
    private static class MainHandler extends Handler {
        WeakReference<OnlineSubtitlePolicy> weakReference;

        MainHandler(OnlineSubtitlePolicy policy) {
            this.weakReference = new WeakReference<>(policy);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only codes 927 and 928 are handled, and only when the payload has the expected type;
            // anything else is ignored.
            switch (msg.what) {
                case 927:
                    if (msg.obj instanceof SignInResult) {
                        handleSignInFinished((SignInResult) msg.obj);
                    }
                    break;

                case 928:
                    if (msg.obj instanceof SignUpResult) {
                        handleSignUpFinished((SignUpResult) msg.obj);
                    }
                    break;
            }
        }

        /**
         * On OK, opens the sign-in dialog prefilled with the new account and shows a success
         * toast. Otherwise it shows the sign-in failure message with the status code, or -1 when
         * the status is null.
         */
        private void handleSignUpFinished(SignUpResult result) {
            weakReference.get().baseView.onLoading(false);
            if (OSStatus.OK.equals(result.status)) {
                weakReference.get().showSignInDialog(result.userName, result.pw);
                weakReference.get().showToast(R.string.online_subtitle_sign_up_success);
            } else {
                weakReference.get().showToast(R.string.online_subtitle_sign_in_failed,
                        result.status != null ? result.status.getCode() : -1);
            }
        }

        /**
         * A failure shows the status code, or -1 when the status is null. On OK, reason 925 saves
         * the credentials, signs out again, notifies the view and closes the dialog; reason 926
         * continues the search flow at the language dialog. Any other reason does nothing.
         */
        private void handleSignInFinished(SignInResult result) {
            weakReference.get().baseView.onLoading(false);
            if (OSStatus.OK.equals(result.status)) {
                switch (result.reason) {
                    case 925:
                        PrefManager.getInstance().putString(PREF_USER_NAME, result.id);
                        PrefManager.getInstance().putString(PREF_PASSWORD, result.pw);
                        weakReference.get().onlineSubtitle.signOut();
                        weakReference.get().baseView.onAuthenticationFinished(result.id, result.pw);
                        weakReference.get().baseView.hideDialog();
                        weakReference.get().showToast(R.string.online_subtitle_sign_in_success, result.id);
                        break;

                    case 926:
                        weakReference.get().showChooseLanguageDialog();
                        break;
                }
            } else {
                weakReference.get().showToast(R.string.online_subtitle_sign_in_failed,
                        result.status != null ? result.status.getCode() : -1);
            }
        }
    }

    private static class SignUpResult {
        OSStatus status;
        String userName;
        String pw;
        String email;

        /**
         * The parameter order (status, email, user name, password) follows `onRegisterFinished`,
         * which differs from the field order.
         */
        SignUpResult(OSStatus status, String email, String userName, String pw) {
            this.status = status;
            this.userName = userName;
            this.email = email;
            this.pw = pw;
        }

        @NonNull
        @Override
        public String toString() {
            return "SignUpResult{" +
                    "status=" + status +
                    ", userName='" + userName + '\'' +
                    ", pw='" + pw + '\'' +
                    ", email='" + email + '\'' +
                    '}';
        }
    }

    /**
     * Carries a sign-in result through the handler; `reason` tells an account-dialog sign-in (925)
     * from a search-flow sign-in (926).
     */
    private static class SignInResult {
        int reason;
        OSStatus status;
        String id;
        String pw;

        SignInResult(int reason, OSStatus status, String id, String pw) {
            this.reason = reason;
            this.status = status;
            this.id = id;
            this.pw = pw;
        }

        @NonNull
        @Override
        public String toString() {
            return "SignInResult{" +
                    "reason=" + reason +
                    ", status=" + status +
                    ", id='" + id + '\'' +
                    ", pw='" + pw + '\'' +
                    '}';
        }
    }
}
