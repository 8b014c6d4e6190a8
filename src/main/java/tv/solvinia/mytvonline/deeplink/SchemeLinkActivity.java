/*
 * Turns an incoming intent, either a search link whose query parameters name a channel or a
 * preview channel entry, into a start request for MolService. onCreate tries the search link
 * first, then the preview entry, and finishes if neither claims the intent. Live targets go
 * through startLive and VOD targets through handleVodContentsSelected. While a recording runs,
 * both show a two-button dialog: position 0 stops recording slot 0 and continues, and any other
 * position leads to finish. gotoLive copies every extra of the intent it is given, so
 * handleGlobalSearch writes its parsed values into the activity's own intent before startLive
 * reads it.
 */
package tv.solvinia.mytvonline.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IntroActivity;
import tv.solvinia.mytvonline.MolService;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.RecentVodPendingItem;
import tv.solvinia.mytvonline.live.player.LivePlayer;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;
import tv.solvinia.mytvonline.live.player.pvr.RecordingStatus;
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager;
import tv.solvinia.mytvonline.real.R;

public class SchemeLinkActivity extends BaseActivity {

    private static final String TAG = "LauncherHistoryActionActivity";
    /**
     * Shown by the layout while the request is handed on, and hidden only when the recording
     * dialog appears.
     */
    private ProgressBar mProgressBar;

    /**
     * Read from the application object on each call rather than cached, so it reflects the current
     * player; the cast requires the application to be MyTvOnlineApp.
     */
    private LivePlayer getLivePlayer() {
        return ((MyTvOnlineApp) getApplicationContext()).getLivePlayer();
    }

    private PvrController getPvrController() {
        return ((MyTvOnlineApp) getApplicationContext()).getPvrController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Disables the transition animation when this activity opens.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_external_action);

        mProgressBar = (ProgressBar) findViewById(R.id.list_loading_bar);

        // The order matters: a search link that fails to parse still returns true, so it is never
        // read again as a preview link.
        if (handleGlobalSearch(getIntent())) {
            Clog.r(TAG, "global search processed. wait for Live Activity started: "
                    + getIntent());
        } else if (handlePreviewChannel(getIntent())) {
            Clog.r(TAG, "preview channel processed. wait for Live Activity started: "
                    + getIntent());
        } else {
            Clog.r(TAG, "this intent does not supported: " + getIntent());
            finish();
        }
    }

    /**
     * Reached only for test preview links of the live kinds, which carry no channel id, so the
     * app's intro screen opens instead of a channel.
     */
    private void startMol() {
        Clog.d(TAG, "start mol");
        Intent intent = new Intent(this, IntroActivity.class);
        startActivity(intent);
    }

    private void startLive(String uniqueId) {
        // Looks up the channel being recorded in slot 0 by its service index across all channels,
        // and compares its unique id with the requested one.
        if (isRecording()) {
            RecordingStatus recStatus = getPvrController().getRecStatus(0);
            int svcIndex = recStatus.getRecChannelIdx();
            boolean isSameId = LiveManager.getInstance()
                    .getChannelInfoBySvcIndexInAll(svcIndex).getUniqueId().equals(uniqueId);
            if (isSameId) {
                // The requested channel is the one being recorded, so recording can go on and no
                // dialog is needed.
                gotoLive(getIntent());
            } else {
                // Captured before the callback so that the lambda acts on this same intent object
                // after the dialog closes.
                Intent intent = getIntent();
                showRecordingCancelPopup(getString(R.string.cannot_move_to_history_channel_in_recording_msg),
                        position -> {
                            if (position == 0) {
                                getPvrController().stopRecord(0);
                                gotoLive(intent);
                            } else {
                                Clog.r(TAG, "showRecordingCancelPopup cancel");
                                try {
                                    // The cancel path replaces the target with the current server,
                                    // group and channel, so the live service goes back to what is
                                    // playing now instead of the requested channel.
                                    Bundle bundle = intent.getExtras();
                                    bundle.putInt("server_id", ConnectionsManager.getInstance().getDbId());
                                    bundle.putInt("group_id", LiveManager.getInstance().getGroup().getId());
                                    bundle.putString("unique_channel_id", LiveManager.getInstance().getChannelInfo().getUniqueId());
                                    bundle.putString("url", "url");

                                    intent.putExtras(bundle);
                                    gotoLive(intent);
                                } catch (Exception e) {
                                    // Any failure here, for example when the intent has no extras
                                    // or there is no current group or channel, only shows a toast;
                                    // finish below still runs.
                                    e.printStackTrace();
                                    Toast.makeText(SchemeLinkActivity.this, "Error move to Channel(" + e.getMessage()+ ")", Toast.LENGTH_SHORT).show();
                                }
                                // stay current channel
                                finish();
                            }
                        });
            }
        } else {
            gotoLive(getIntent());
        }
    }

    /**
     * A null player or controller counts as not recording, even if the other one reports a
     * recording.
     */
    private boolean isRecording() {
        LivePlayer livePlayer = getLivePlayer();
        PvrController pvrController = getPvrController();
        return livePlayer != null && pvrController != null && pvrController.isRecording();
    }

    /**
     * The pending VOD item is built before the recording check, so the dialog callback can later
     * start this same intent.
     */
    private void handleVodContentsSelected(int serverId, int channelType, String vodId, String vodSeasonId, String vodEpisodeId) {
        Intent intent = new Intent(this, MolService.class);
        intent.setAction("ACTION_STARTED_BY_RECENT_VOD");
        RecentVodPendingItem item = new RecentVodPendingItem.Builder()
                .setDbId(serverId)
                .setContentsType(channelType)
                .setVodId(vodId)
                .setSeasonId(vodSeasonId)
                .setEpisodeId(vodEpisodeId)
                .build();
        intent.putExtra("EXTRA_STARTED_BY_RECENT_VOD", item);
        if (isRecording()) {
            // Position 0 stops recording slot 0 before starting the service; any other choice
            // finishes without starting VOD.
            showRecordingCancelPopup(getString(R.string.cannot_move_to_history_channel_in_recording_msg_vod),
                    position -> {
                        if (position == 0) {
                            getPvrController().stopRecord(0);
                            startService(intent);
                        } else {
                            finish();
                        }
                    });
        } else {
            startService(intent);
        }
    }

    /**
     * Example: a view URI with source=TvSearch, uniqueId=abc, groupId=3 and serverId=7 stores
     * "abc", 3 and 7 as extras on the activity intent. A missing or non-numeric groupId or
     * serverId makes parseInt throw NumberFormatException, which ends the activity.
     */
    private boolean handleGlobalSearch(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null && "TvSearch".equals(uri.getQueryParameter("source"))) {
                Log.d(TAG, "handleGlobalSearch: " + uri);
                String uniqueId = uri.getQueryParameter("uniqueId");
                intent.putExtra("unique_channel_id", uniqueId);
                try {
                    intent.putExtra("group_id", Integer.parseInt(uri.getQueryParameter("groupId")));
                    intent.putExtra("server_id", Integer.parseInt(uri.getQueryParameter("serverId")));
                } catch (NumberFormatException e) {
                    // Finished here, so the search link is not read again as a preview link.
                    Clog.r(TAG, "invalid global search link: " + uri);
                    finish();
                    return true;
                }

                startLive(uniqueId);
                return true;
            }
        }

        return false;
    }

    /**
     * A channel_type extra that is missing or negative marks a test link, and the type is then
     * read from the second path segment, so a path /preview/2 gives type 2. The method returns
     * false when there is no data, fewer than two segments, or a segment that is not an integer.
     */
    private boolean handlePreviewChannel(Intent intent) {
        int channelType = intent.getIntExtra("channel_type", -1);
        boolean result = false;
        boolean isTest = channelType < 0;
        if (isTest) {
            Uri data = intent.getData();
            if (data == null || data.getPathSegments().size() < 2) {
                return false;
            }
            try {
                channelType = Integer.parseInt(data.getPathSegments().get(1));
            } catch (NumberFormatException e) {
                return false;
            }
        }

        // Types that match none of the listed cases leave result false, so onCreate finishes.
        switch (PreviewChannelManager.Companion.fromInt(channelType)) {
            case LIVE_FAV:
            case LIVE_HISTORY:
                if (isTest) {
                    startMol();
                } else {
                    String uniqueId = intent.getStringExtra("unique_channel_id");
                    startLive(uniqueId);
                }
                result = true;
                break;
            case VOD_FAV:
            case VOD_HISTORY:
            case TV_SERIES_FAV:
            case TV_SERIES_HISTORY:
                // For test links, the server is the current connection's id and the VOD ids are
                // empty strings. Otherwise server_id falls back to the current id, while the VOD
                // ids stay null when their extras are absent.
                int serverId = isTest ? ConnectionsManager.getInstance().getDbId() : intent.getIntExtra("server_id", ConnectionsManager.getInstance().getDbId());
                String vodId = isTest ? "" : intent.getStringExtra("vod_id");
                String vodSeasonId = isTest ? "" : intent.getStringExtra("vod_season_id");
                String vodEpisodeId = isTest ? "" : intent.getStringExtra("episode_id");
                handleVodContentsSelected(serverId, channelType, vodId, vodSeasonId, vodEpisodeId);
                result = true;
                break;
        }

        return result;
    }

    /**
     * All extras are forwarded, so the live service receives whatever server, group and channel
     * keys the caller put on the intent.
     */
    private void gotoLive(Intent intent) {
        Intent liveIntent = new Intent(this, MolService.class);
        liveIntent.setAction("ACTION_STARTED_BY_RECENT_LIVE");
        liveIntent.putExtras(intent.getExtras());
        startService(liveIntent);
    }

    /**
     * Hides the loading bar so only the dialog shows; buttonEvent receives the pressed button's
     * position.
     */
    private void showRecordingCancelPopup(String message, CommonDialog.IButtonEventListener buttonEvent) {
        Clog.r(TAG, "showRecordingCancelPopup");
        mProgressBar.setVisibility(View.GONE);
        TwoButtonDialog twoButtonDialog = new TwoButtonDialog(getString(R.string.warning), message, null, getString(R.string.ok), getString(R.string.cancel), 0, buttonEvent);
        twoButtonDialog.setOnDismissListener(dialog -> {
        });
        twoButtonDialog.showDialog(getSupportFragmentManager(), "TwoButtonDialog", this);
    }
}
