/*
 * Presents recordings as RecordingsContentCardView cards showing title, info, duration, lock
 * state, thumbnail, check box and playback progress. Each card overrides setSelected to switch its
 * info area between the two background colours given to the constructor. Binding asks the shared
 * RecordingsManager for thumbnails and for the view mode that decides whether check boxes appear.
 * Unbinding clears the thumbnail so a recycled card starts blank. Any exception during bind is
 * caught and printed, leaving the card as far as it was filled.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.rec.RecordingsManager;
import tv.solvinia.mytvonline.rec.model.RecordingsContentData;
import tv.solvinia.mytvonline.rec.view.RecordingsContentCardView;

public class RecordingsContentPresenter extends Presenter {
    private int mBgFocusColor;
    private int mBgUnFocusColor;

    public RecordingsContentPresenter(int focusColor, int unFocusColor) {
        super();
        mBgFocusColor = focusColor;
        mBgUnFocusColor = unFocusColor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The anonymous subclass reads the presenter's colour fields each time selection changes.
        RecordingsContentCardView cardView = new RecordingsContentCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);

                if(selected){
                    getInfoArea().setBackgroundColor(mBgFocusColor);
                } else {
                    getInfoArea().setBackgroundColor(mBgUnFocusColor);
                }
            }
        };

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        try {
            RecordingsContentCardView view = (RecordingsContentCardView)viewHolder.view;
            ViewHolder holder = (ViewHolder)viewHolder;

            ImageView imageBgView = view.getImageBgView();
            TextView contentTitle = view.getTitleView();
            TextView contentInfo = view.getContentInfoView();
            TextView durationView = view.getDurationView();
            ProgressBar progressBar = view.getProgressBar();

            RecordingsContentData cardItem = (RecordingsContentData)item;
            String title = cardItem.getTitle();
            String content = cardItem.getInfo();

            String duration = cardItem.getDurationString();

            String videoPath = cardItem.getFilePath();

            Clog.r("RecordingsContentPresenter", "onBindViewHolder title = " + title);
            Clog.r("RecordingsContentPresenter", "onBindViewHolder content = " + content);
            Clog.r("RecordingsContentPresenter", "onBindViewHolder duration = " + duration);
            Clog.r("RecordingsContentPresenter", "onBindViewHolder videoPath = " + videoPath);

            //Set Item
            contentTitle.setText(title);
            // Null or empty info and duration hide their views; non-empty values make the view
            // visible again, since a recycled card may have hidden it.
            if(TextUtils.isEmpty(content)){
                contentInfo.setVisibility(View.GONE);
            } else {
                contentInfo.setVisibility(View.VISIBLE);
                contentInfo.setText(content);
            }

            if(TextUtils.isEmpty(duration)){
                durationView.setVisibility(View.GONE);
            } else {
                durationView.setVisibility(View.VISIBLE);
                durationView.setText(duration);
            }

            // Thumbnails are requested only for unlocked recordings, and the returned success flag
            // is only logged.
            view.setLockVisible(cardItem.isLocked());
            if(!cardItem.isLocked()) {
                boolean isSuccess = RecordingsManager.getInstance().requestThumbnail(imageBgView, cardItem);
                Clog.r("RecordingsContentPresenter", "isSuccess : " + isSuccess + " / " + "cardItem.isChecked() : " + cardItem.isChecked());
            }

            // View mode 1 shows the check box with the item's checked state; any other mode hides
            // it.
            if(RecordingsManager.getInstance().getViewMode() == 1) {
                view.setCheckBoxVisible(true);
                view.setCheck(cardItem.isChecked());
            } else {
                view.setCheckBoxVisible(false);
            }
            view.setDim(cardItem.isDim());

            setHistory(progressBar, cardItem);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        Clog.d("RecordingsContentPresenter", "onUnbindViewHolder");
        RecordingsContentCardView view = (RecordingsContentCardView)viewHolder.view;
        ImageView imageBgView = view.getImageBgView();
        imageBgView.setImageDrawable(null);
    }

    /**
     * Shows the bar only when both play duration and play position are non-zero, after casting
     * both to int; e.g. duration 3600000 and position 0 hide it, while position 120000 shows
     * 120000 of 3600000.
     */
    private void setHistory(ProgressBar progressbar, RecordingsContentData item) {
        int max = 0, progress = 0;
        int progressbarVisible = View.GONE;

        if(item != null) {
            max = (int)item.getPlayDuration();
        }
        if(item != null) {
            progress = (int) item.getPlayPosition();
        }

        if(max != 0 && progress !=0) {
            progressbarVisible = View.VISIBLE;
        }

        // Each property is written only when it differs from the bar's current value.
        if(progressbar.getVisibility() != progressbarVisible)
            progressbar.setVisibility(progressbarVisible);

        if(progressbar.getMax() != max)
            progressbar.setMax(max);

        if(progressbar.getProgress() != progress)
            progressbar.setProgress(progress);
    }

    /**
     * Each holder gets a Glide RequestManager for the card's context when it is constructed.
     */
    public static class ViewHolder extends Presenter.ViewHolder {
        private RequestManager mGlideManager;

        public ViewHolder(View view) {
            super(view);
            mGlideManager = Glide.with(view.getContext());
            initView();
        }

        private void initView(){

        }

    }
}
