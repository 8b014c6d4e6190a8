/*
 * Full-screen activity that hosts a ContentsPlaybackFragment. On creation it copies intent extras,
 * plus the items VodManager holds for the player, into the fragment's arguments, then clears
 * VodManager and adds the fragment. After that, key events and video-track toggles are forwarded
 * to the fragment, which also serves as the frame-rate source. For play type 5 it watches for
 * storage removal and closes when the saved recordings storage is not among the reported devices.
 */
package tv.solvinia.mytvonline.exoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnTvStorageListener;
import tv.solvinia.mytvonline.vod.BasePlayerActivity;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodItemBase;

public class ContentsPlaybackActivity extends BasePlayerActivity {
    private ContentsPlaybackFragment mPlayerFragment;
    /**
     * Registered in onCreate and removed in onDestroy only when the play type is 5, so the two
     * checks must stay identical.
     */
    private OnTvStorageListener mStorageListener = new OnTvStorageListener() {
        @Override
        public void onMediaMounted(List<StorageInfo> list) {}

        @Override
        public void onMediaUnmounted(List<StorageInfo> list) {
            boolean isStorageAvailable = false;
            String savedTargetStorage = PrefManager.getInstance()
                    .getString("pref_recordings_storage", null);

            // The activity stays open only if a reported device name equals the saved storage
            // preference. A null preference never matches, and an empty or null list closes the
            // activity.
            if (list != null && list.size() > 0) {
                for (Iterator<StorageInfo> it = list.iterator(); it.hasNext();) {
                    StorageInfo si = it.next();
                    if (si.getDeviceName().equals(savedTargetStorage)) {
                        Clog.r("ContentsPlaybackActivity", "Storage connected");
                        isStorageAvailable = true;
                        break;
                    }
                }
            }
            if (!isStorageAvailable) {
                // The finish runs on the UI thread, whatever thread delivers the callback.
                runOnUiThread(() -> finishAfterTransition());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_player);
        // Keeps the screen on while the activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initFragment();

        if(getIntent() != null && getIntent().getIntExtra("param_play_type", 0)
                == 5) {
            MOLTvManager.getInstance().addStorageListener(mStorageListener);
        }
    }

    @Override
    public void onDisableVideoTrack(){
        if(mPlayerFragment != null)
            mPlayerFragment.onFrameRendererEnabled(false);
    }

    @Override
    public void onEnableVideoTrack(){
        if(mPlayerFragment != null)
            mPlayerFragment.onFrameRendererEnabled(true);
    }

    @Override
    public FrameRateGetter getFrameRateGetter() {
        // The fragment doubles as the frame-rate source; the field stays null if initFragment
        // found no intent.
        return mPlayerFragment;
    }

    @Override
    protected FrameRateGetter getFrameRateGetterSub() {
        // No secondary frame-rate source is supplied.
        return null;
    }

    @Override
    protected void onResume() {
        // The app state is set to VOD playback before the base class's resume runs.
        LiveManager.getInstance().changeAppState(TAppState.STATE_OTT_VodPlay);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(getIntent() != null && getIntent().getIntExtra("param_play_type", 0)
                == 5) {
            MOLTvManager.getInstance().removeStorageListener(mStorageListener);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment sees every key event first; only events it does not consume reach the
        // default activity handling.
        boolean consumed = false;
        if(mPlayerFragment != null) {
            consumed = mPlayerFragment.dispatchKeyEvent(event);
        }

        if(consumed) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private void initFragment() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = new Bundle();
            String title = intent.getStringExtra("param_title");
            String url = intent.getStringExtra("param_play_url");
            // finish only schedules the close, so the rest of this method still runs and the
            // fragment is still added with the empty url.
            if(TextUtils.isEmpty(url)){
                Toast.makeText(ContentsPlaybackActivity.this, "video url empty", Toast.LENGTH_SHORT).show();
                finish();
            }
            int playType = intent.getIntExtra("param_play_type", 0);

            mPlayerFragment = new ContentsPlaybackFragment();

            bundle.putString("param_title", title);
            bundle.putString("param_play_url", url);
            bundle.putInt("param_play_type", playType);

            // Optional extras are copied only when present; otherwise their key is left out of the
            // arguments.
            VodGroup vodGroup = intent.getParcelableExtra("param_vod_group");
            if(vodGroup != null)
                bundle.putParcelable("param_vod_group", vodGroup);

            // VodManager hands over the selected item, season and episode list through shared
            // state rather than the intent. These reads must happen before clearVodData below.
            VodItemBase vodItem = VodManager.get().getVodData4Player();
            if(vodItem != null)
                bundle.putParcelable("param_vod_data", vodItem);

            boolean isTvSeries = intent.getBooleanExtra("param_is_tvseries", false);
            bundle.putBoolean("param_is_tvseries", isTvSeries);

            vodItem = VodManager.get().getVodSeasonData4Player();
            if(vodItem != null)
                bundle.putParcelable("param_season_data", vodItem);

            ArrayList<VodItemBase> tmp3 = VodManager.get().getEpisodeList4Player();
            if(tmp3 != null) {
                bundle.putParcelableArrayList("param_playlist_data", tmp3);
                // The playlist index, which defaults to -1, is passed only together with an
                // episode list.
                bundle.putInt("param_playlist_index",
                        intent.getIntExtra("param_playlist_index", -1));
            }

            Epg epgInfo = (Epg)intent.getSerializableExtra("param_epg_info");
            if(epgInfo != null)
                bundle.putSerializable("param_epg_info", epgInfo);

            // Defaults when the extras are missing: list group type 1 and quality type -1.
            final int vodListGroupType = intent.getIntExtra("param_vod_list_group_type",
                    1);
            bundle.putInt("param_vod_list_group_type", vodListGroupType);
            bundle.putInt("param_quality_type", intent.getIntExtra(
                    "param_quality_type", -1));

            mPlayerFragment.setArguments(bundle);

            // Clears the handed-over data so that a later launch does not pick up stale items.
            VodManager.get().clearVodData();
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, mPlayerFragment)
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

}
