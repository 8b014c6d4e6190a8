/*
 * Shows an info panel for the playing video: poster, title, description, a row of stream details,
 * a bitrate row and a player alias line. The static factories gather the values. Any track details
 * not passed in are read from MOLTvManager.appGetVideoInfoExt by integer key. The factories keep
 * only non-empty values in the fragment arguments. onCreate reads those arguments back into
 * fields, and onActivityCreated formats the fields into the text rows after initUI has bound the
 * views.
 */
package tv.solvinia.mytvonline.vod.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class VodPlayerInfoDialog  extends BaseDialog {
    private ImageView mPosterView;
    private TextView mTitleView;
    private TextView mDescView;
    private TextView mTrackRowFirst;
    private TextView mTrackRowSecond;
    private TextView mAliasTextView;
    private RelativeLayout mInfoContainer;
    private RelativeLayout mTextContainer;

    private String mPosterUrl;
    private String mTitle;
    private String mDescription;
    private String mVideoCodec;
    private String mVideoResolution;
    private String mVideoFrameRate;
    private String mVideoAspectRatio;
    private String mAudioCodec;
    private String mBitrate;
    private String mAlias;

    /**
     * Create Instance of this dialog
     */
    public static VodPlayerInfoDialog newVodPlayerDialog(String posterUrl, String title, String description, String audioCodec, String VideoFrameRate, DialogInterface.OnDismissListener onDismissListener) {
        // This short form passes an empty alias, which the main factory drops, so the alias line
        // stays empty.
        return VodPlayerInfoDialog.newVodPlayerDialog(posterUrl, title, description, audioCodec, VideoFrameRate, "", onDismissListener);
    }

    /**
     * Create Instance of this dialog
     */
    public static VodPlayerInfoDialog newVodPlayerDialog(String posterUrl, String title, String description, String audioCodec, String VideoFrameRate, String alias, DialogInterface.OnDismissListener onDismissListener) {
        // Video codec, resolution, aspect ratio and bitrate are fetched from the TV manager by
        // key. The resolution joins keys 1 and 6, with each null turned into "". If both are
        // missing, the empty result is left out of the arguments.
        return VodPlayerInfoDialog.newVodPlayerDialog(posterUrl, title, description, audioCodec, VideoFrameRate,
                getTrackInfo(0), Objects.toString(getTrackInfo(1), "") + Objects.toString(getTrackInfo(6), ""),
                getTrackInfo(3), getTrackInfo(5), alias, onDismissListener);
    }

    public static VodPlayerInfoDialog newVodPlayerDialog(String posterUrl, String title, String description, String audioCodec, String VideoFrameRate,
                                                          String videoCodec, String resolution, String aspectRatio, String bitrate, String alias,
                                                          DialogInterface.OnDismissListener onDismissListener) {

        VodPlayerInfoDialog dialog = new VodPlayerInfoDialog();
        dialog.setOnDismissListener(onDismissListener);

        String myVideoFrameRate = VideoFrameRate;
        String myAudioCodec = audioCodec;

        // Only null triggers a lookup; an empty string skips it, and the frame rate is then
        // omitted. A digits-only value is read as thousandths, so "29970" becomes "29.97" and
        // "25000" becomes "25.0". A value like "29.97" fails the digit check and is kept as it is.
        if(VideoFrameRate == null) {
            myVideoFrameRate = getTrackInfo(2);
            if(myVideoFrameRate != null && !myVideoFrameRate.isEmpty() && TextUtils.isDigitsOnly(myVideoFrameRate) == true) {
                double myFrameRateD = Double.parseDouble(myVideoFrameRate);
                myFrameRateD = myFrameRateD / 1000;
                myVideoFrameRate = String.valueOf(myFrameRateD);
            }
        }

        // The audio codec uses the same null-only fallback, without reformatting.
        if(audioCodec == null) {
            myAudioCodec = getTrackInfo(4);
        }

        // Empty or null values are not stored, so the matching fields read back as null in
        // onCreate and their parts are skipped in the display.
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(posterUrl)) args.putString("param_poster_url", posterUrl);
        if (!TextUtils.isEmpty(title)) args.putString("param_title", title);
        if (!TextUtils.isEmpty(description)) args.putString("param_desc", description);
        if (!TextUtils.isEmpty(videoCodec)) args.putString("param_video_codec", videoCodec);
        if (!TextUtils.isEmpty(resolution)) args.putString("param_video_resolution", resolution);
        if (!TextUtils.isEmpty(myVideoFrameRate)) args.putString("param_video_frame_rate", myVideoFrameRate);
        if (!TextUtils.isEmpty(aspectRatio)) args.putString("param_video_aspect_ratio", aspectRatio);
        if (!TextUtils.isEmpty(myAudioCodec)) args.putString("param_audio_codec", myAudioCodec);
        if (!TextUtils.isEmpty(bitrate)) args.putString("param_bit_rate", bitrate);
        if (!TextUtils.isEmpty(alias)) args.putString("param_alias", alias);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is used without a null check, so instances must come from
        // newVodPlayerDialog.
        Bundle args = getArguments();
        mPosterUrl = args.getString("param_poster_url");
        mTitle = args.getString("param_title");
        mDescription = args.getString("param_desc");
        mVideoCodec = args.getString("param_video_codec");
        mVideoResolution = args.getString("param_video_resolution");
        mVideoFrameRate = args.getString("param_video_frame_rate");
        mVideoAspectRatio = args.getString("param_video_aspect_ratio");
        mAudioCodec = args.getString("param_audio_codec");
        mBitrate = args.getString("param_bit_rate");
        mAlias = args.getString("param_alias");

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_vod_player_info, container, false);
        initUI(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so initUI has bound every view. The title and description are
        // left unset when empty.
        if (!TextUtils.isEmpty(mTitle)) mTitleView.setText(mTitle);
        if (!TextUtils.isEmpty(mDescription)) mDescView.setText(mDescription);
        // The first row joins resolution, frame rate, video codec and audio codec, skipping any
        // that are empty. For example, "1280x720", "25.0", "H264" and "AAC" give "1280x720 25.0fps
        // H264/AAC". With only an audio codec, the row starts with a slash.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(mVideoResolution)) {
            sb.append(mVideoResolution); sb.append(" ");
        }
        if (!TextUtils.isEmpty(mVideoFrameRate)) {
            sb.append(mVideoFrameRate); sb.append("fps ");
        }
        if (!TextUtils.isEmpty(mVideoCodec)) {
            sb.append(mVideoCodec);
        }
        if (!TextUtils.isEmpty(mAudioCodec)) {
            sb.append("/");
            sb.append(mAudioCodec);
        }
        mTrackRowFirst.setText(sb.toString());

        sb = new StringBuilder();
        // The bitrate must be a whole-number string, or the parsing in castBitrate throws
        // NumberFormatException.
        if (!TextUtils.isEmpty(mBitrate)) {
            sb.append(getString(R.string.bitrate));
            sb.append(": ");
            sb.append(castBitrate(mBitrate));  sb.append(getBitrateUnit(mBitrate));
        }
        mTrackRowSecond.setText(sb.toString());

        // When there is no alias, the line is set to an empty string.
        sb = new StringBuilder();
        if (!TextUtils.isEmpty(mAlias)) {
            sb.append(getString(R.string.player));
            sb.append(" ");
            sb.append(mAlias);
        }
        mAliasTextView.setText(sb.toString());

        // The same cover image is shown while loading and if the load fails. skipMemoryCache keeps
        // the poster out of Glide's memory cache.
        if (!TextUtils.isEmpty(mPosterUrl)) {
            Glide.with(this.getContext()).load(mPosterUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.cover_vod)
                    .error(R.drawable.cover_vod)
                    .into(mPosterView);
        }
    }

    private void initUI(View view) {
        mInfoContainer = (RelativeLayout) view.findViewById(R.id.vod_player_info_container);
        mTextContainer = (RelativeLayout) view.findViewById(R.id.vod_player_info_text_container);
        mPosterView = (ImageView) view.findViewById(R.id.vod_player_info_img);
        mTitleView = (TextView) view.findViewById(R.id.vod_player_info_title);
        mDescView = (TextView) view.findViewById(R.id.vod_player_info_desc);
        mTrackRowFirst = (TextView) view.findViewById(R.id.vod_player_info_row_1);
        mTrackRowSecond = (TextView) view.findViewById(R.id.vod_player_info_row_2);
        mAliasTextView = (TextView) view.findViewById(R.id.vod_player_info_alias);
    }

    /**
     * Values of 1000 and up are shown in thousands with one decimal, so 4500 gives "4.5" and 1000
     * gives "1.0". Values of 999 and below print as they are. String.format uses the default
     * locale, so the decimal separator may be a comma.
     */
    private String castBitrate(String bitrate) {
        int bit = Integer.parseInt(bitrate);
        if (bit > 999) {
            return String.format("%.1f", bit / 1000f);
        }
        return String.valueOf(bit);
    }

    /**
     * Uses the same 999 cutoff as castBitrate so number and unit agree: 4500 gives "4.5Mbps" with
     * no space, and 800 gives "800Kbps".
     */
    private String getBitrateUnit(String bitrate) {
        int bit = Integer.parseInt(bitrate);

        if (bit > 999) {
            return "Mbps";
        }
        return "Kbps";
    }

    /**
     * Whatever the key, the value is read from the bundle's "frame_rate" entry. A missing or empty
     * entry returns null, and the bundle is cleared after reading.
     */
    private static String getTrackInfo(int key) {
        String myInfo = null;

        Bundle bundle = MOLTvManager.getInstance().appGetVideoInfoExt(key);
        if (bundle != null) {
            String tmpStr = bundle.getString("frame_rate");
            if (tmpStr != null && !tmpStr.isEmpty()) {
                myInfo = tmpStr;
            }

            bundle.clear();
        }

        return myInfo;
    }
}
