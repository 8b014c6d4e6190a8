/*
 * Shows the subtitle search form: a text field prefilled with the query, an optional season and
 * episode line, a notification message, and submit and cancel buttons, all set up from the
 * arguments Bundle that getInstance builds. User actions are not handled here but forwarded to an
 * OnSearchEventListener. The title-bar and cancel handlers call that listener without a null
 * check, so setOnEventListener must run before they can fire. appendTitles may be called before
 * the view exists; the titles are stored and applied in onCreateView, and onLoading later rewrites
 * the last title segment.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;

public class SearchDialogFragment extends OnlineSubtitleDialogFragment {
    public interface OnSearchEventListener {
        void onCreateDialog(Dialog dialog);
        void finish(DialogFragment dialog);
        void submit(DialogFragment dialog, String query);
        void cancel(DialogFragment dialog);
    }

    private ProgressBar progressBar;
    private Button positiveButton;
    private Button negativeButton;
    private TextView notificationView;
    private TextView seasonNumberView;
    private TextView episodeNumberView;
    private EditText queryView;
    private ViewGroup buttonContainer;
    private CommonTitleView commonTitleView;

    /**
     * Titles passed to appendTitles before the title view existed; onCreateView applies them, and
     * appendTitles then clears this field.
     */
    private String[] pendingTitle;
    private OnSearchEventListener onEventListener;

    /**
     * Only the Done action on the search field is consumed: it hides the keyboard and moves focus
     * to the submit button. Other actions and other views return false so the default handling
     * still runs.
     */
    private TextView.OnEditorActionListener onEditorActionListener = (view, actionId, event) -> {
        switch (view.getId()) {
        case R.id.online_subtitle_search_edit_text:
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE
                );
                inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                positiveButton.requestFocus();
                return true;
            }
        }
        return false;
    };

    /**
     * Replaces only the text after the last " > " in the title, so the title must already contain
     * that separator, which appendTitles provides. Example: "Online subtitle > Show" with
     * isLoading true becomes "Online subtitle > " followed by the searching text. While loading,
     * the buttons are hidden and focus moves to the progress bar; when loading ends, focus returns
     * to the query field.
     */
    public void onLoading(boolean isLoading) {
        String title = commonTitleView.getTitleText();
        int pos = title.lastIndexOf(" > ");
        int loadingVisible = (isLoading) ? View.VISIBLE : View.GONE;
        int buttonVisible = (isLoading) ? View.GONE : View.VISIBLE;
        String postfix = (isLoading) ?
                getString(R.string.vod_player_online_subtitle_searching) :
                getString(R.string.vod_player_online_subtitle_search_text);
        String pendingTitle = title.substring(0, pos) + " > " + postfix;
        View requestFocus = (isLoading) ? progressBar : queryView;

        progressBar.setVisibility(loadingVisible);
        buttonContainer.setVisibility(buttonVisible);
        commonTitleView.setTitleText(pendingTitle);

        requestFocus.requestFocus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Gives the listener the created Dialog before it is returned to the framework.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (onEventListener != null) {
            onEventListener.onCreateDialog(dialog);
        }
        return dialog;
    }
    
    /**
     * Season and episode of 0 make onCreateView hide the season and episode line.
     */
    public static SearchDialogFragment getInstance(int notification, String query) {
        return getInstance(notification, 0, 0, query);
    }

    public static SearchDialogFragment getInstance(int notification, int season, int episode, String query) {
        SearchDialogFragment fragment = new SearchDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tv.solvinia.mytvonline.EXTRA_DEFAULT_SEARCH_TEXT", query);
        bundle.putInt("tv.solvinia.mytvonline.EXTRA_NOTIFICATION_TEXT", notification);
        bundle.putInt("tv.solvinia.mytvonline.EXTRA_SEASON_NUMBER", season);
        bundle.putInt("tv.solvinia.mytvonline.EXTRA_EPISODE_NUMBER", episode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        Bundle bundle = getArguments();

        view = inflater.inflate(R.layout.dialog_online_subtitle_search, container, false);
        view.setBackgroundColor(getResources().getColor(R.color.black_opacity_sixty, null));

        commonTitleView = view.findViewById(R.id.common_container);
        if( pendingTitle != null) {
            appendTitles(pendingTitle);
        } else {
            commonTitleView.setTitleText(getString(R.string.online_subtitle));
        }
        commonTitleView.setTitleEventListener(() -> {
            onEventListener.finish(SearchDialogFragment.this);
        });

        notificationView = view.findViewById(R.id.online_subtitle_notification_message);
        // The stored value is a string resource id; if the key is missing, the default search
        // prompt resource is used.
        notificationView.setText(
                bundle.getInt(
                        "tv.solvinia.mytvonline.EXTRA_NOTIFICATION_TEXT",
                        R.string.vod_player_online_subtitle_enter_search_text
                )
        );

        seasonNumberView = view.findViewById(R.id.online_subtitle_season);
        int season = bundle.getInt("tv.solvinia.mytvonline.EXTRA_SEASON_NUMBER");
        episodeNumberView = view.findViewById(R.id.online_subtitle_episode);
        int episode = bundle.getInt("tv.solvinia.mytvonline.EXTRA_EPISODE_NUMBER");

        // The line is shown only if both numbers are non-zero, e.g. season 2 with episode 0 hides
        // both views. INVISIBLE rather than GONE keeps their space in the layout.
        boolean showEpisode = (season != 0 && episode != 0);
        if (showEpisode) {
            String seasonPrefix = getString(R.string.vod_player_online_subtitle_season);
            seasonNumberView.setText(seasonPrefix + ": " + season);
            String episodePrefix = getString(R.string.vod_player_online_subtitle_episode);
            episodeNumberView.setText(episodePrefix + ": " + episode);
        }
        seasonNumberView.setVisibility(showEpisode ? View.VISIBLE : View.INVISIBLE);
        episodeNumberView.setVisibility(showEpisode ? View.VISIBLE : View.INVISIBLE);

        queryView = view.findViewById(R.id.online_subtitle_search_edit_text);
        queryView.setOnEditorActionListener(onEditorActionListener);
        queryView.setText(bundle.getString("tv.solvinia.mytvonline.EXTRA_DEFAULT_SEARCH_TEXT"));

        progressBar = view.findViewById(R.id.online_subtitle_search_loading);
        // Every newly created view starts in the non-loading state, with the progress bar hidden
        // and the buttons shown.
        progressBar.setVisibility(View.GONE);

        buttonContainer = view.findViewById(R.id.online_subtitle_search_button_container);
        buttonContainer.setVisibility(View.VISIBLE);

        positiveButton = view.findViewById(R.id.online_subtitle_positive_button);
        positiveButton.setOnClickListener(button -> {
            if (onEventListener != null) {
                onEventListener.submit(SearchDialogFragment.this,
                        getQuery());
            }
        });

        negativeButton = view.findViewById(R.id.online_subtitle_negative_button);
        negativeButton.setOnClickListener(cancel -> onEventListener.cancel(SearchDialogFragment.this));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        queryView.requestFocus();
    }

    private String getQuery() {
        return queryView.getText().toString();
    }

    /**
     * These setters need the view to exist, because notificationView is only assigned in
     * onCreateView.
     */
    public void setNotification(String notification) { notificationView.setText(notification);}
    public void setNotification(int id) {
        notificationView.setText(id);
    }

    public void setOnEventListener(OnSearchEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    /**
     * Builds the title "<online_subtitle> > a > b" from the given titles, using the separator that
     * onLoading searches for. If called before onCreateView, it only stores the titles and
     * returns.
     */
    public void appendTitles(String... titles) {
        if (commonTitleView == null) {
            pendingTitle = titles;
            return;
        }

        // Cleared so that a later onCreateView does not reapply older titles over this one.
        pendingTitle = null;

        StringBuilder binder = new StringBuilder(getString(R.string.online_subtitle));
        for (String title : titles) {
            binder.append(" > ");
            binder.append(title);
        }
        commonTitleView.setTitleText(binder.toString());
    }

    @Override
    public String getDialogTag() {
        return "SearchDialogFragment";
    }
}
