/*
 * Inflates settings rows with a fixed height and fills them from a SettingsItem on each bind.
 * After the title and optional icon, the item type picks the controls: types 0 and 30 show a text
 * value with optional strikethrough, and types 20 and 21 show an on/off switch. Type 10 shows an
 * arrow and a bold title. Disabled items get a grey title and a faded icon. The view fields are
 * overwritten by every bind and refer only to the last bound row.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.setting.SettingsItem;

public class SettingItemPresenter extends Presenter {
    private LayoutInflater mInflater = null;
    private ImageView mItemIcon = null;
    private TextView mItemText1 = null;
    private TextView mItemText2 = null;
    private Switch mItemSwitch = null;
    private ImageView mArrowIcon = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        if (mInflater == null)
            mInflater = LayoutInflater.from(parent.getContext());

        // Inflated without a parent, so explicit RelativeLayout params give the row full width and
        // the height from the settings_list_item_height dimension.
        View presenterView = mInflater.inflate(R.layout.settings_item_presenter, null);

        int listItemHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.settings_list_item_height);
        int itemViewWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
        int itemViewHeight = listItemHeight;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemViewWidth, itemViewHeight);
        presenterView.setLayoutParams(layoutParams);

        return new ViewHolder(presenterView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        SettingsItem settingsItem = (SettingsItem)item;

        View presenterView = viewHolder.view;
        mItemIcon = (ImageView)presenterView.findViewById(R.id.item_icon);
        mItemText1 = (TextView)presenterView.findViewById(R.id.item_text1);
        mItemText2 = (TextView)presenterView.findViewById(R.id.item_text2);
        mItemSwitch = (Switch)presenterView.findViewById(R.id.item_switch);
        mArrowIcon = (ImageView)presenterView.findViewById(R.id.item_arrow);

        // An icon id of 0 leaves the icon as the layout or an earlier bind left it.
        if (settingsItem.getIconId() != 0)
            mItemIcon.setImageResource(settingsItem.getIconId());

        mItemText1.setText(settingsItem.getTitle());

        String settingValue = settingsItem.getValue();

        // Types not listed here, such as 10, leave the switch and value text as a recycled row
        // last had them.
        switch (settingsItem.getType()) {
            case 0:
            case 30:
                mItemSwitch.setVisibility(View.GONE);
                mItemText2.setText(settingValue);
                // For types 0 and 30, getValue() must not be null because isEmpty() is called on
                // it; an empty value hides the text line.
                mItemText2.setVisibility(settingValue.isEmpty() ? View.GONE : View.VISIBLE);
                // Adds or clears only the strikethrough bit and keeps the other paint flags.
                mItemText2.setPaintFlags(settingsItem.isStrikethrough() ? mItemText2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : mItemText2.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                break;
            case 20:
            case 21:
                mItemText2.setVisibility(View.GONE);
                mItemSwitch.setVisibility(View.VISIBLE);
                // The switch is on only for the exact string "on"; null, empty or any other text,
                // including "On", leaves it off.
                mItemSwitch.setChecked(!TextUtils.isEmpty(settingValue) && settingValue.equals("on") ? true : false);
                break;
        }

        Resources resources = viewHolder.view.getContext().getResources();

        // Enabled items get a white title and a fully opaque icon; disabled items use
        // disable_color and 0.3 icon alpha.
        if (settingsItem.isEnabled()) {
            mItemText1.setTextColor(resources.getColor(R.color.white, null));
            mItemIcon.setAlpha(1f);
        } else {
            mItemText1.setTextColor(resources.getColor(R.color.disable_color, null));
            mItemIcon.setAlpha(0.3f);
        }

        boolean isShowArrow = settingsItem.getType() == 10;
        mArrowIcon.setVisibility(isShowArrow ? View.VISIBLE : View.GONE);
        // The title is bold only when the arrow is shown (type 10), and is normal for every other
        // type.
        mItemText1.setTypeface(Typeface.create(mItemText1.getTypeface(), Typeface.NORMAL), isShowArrow ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
