/*
 * Base row for language grids: builds a focusable, selectable row from an inflated layout, shows
 * the language's native name and hides the icon. Subclasses extend init and setItem.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.favoriteeditor.BaseGridItemView;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.data.LanguageItem;
import tv.solvinia.mytvonline.real.R;

public abstract class LanguageItemView extends BaseGridItemView {
    protected RelativeLayout mContainer;

    protected ImageView mChannelIcon;
    protected TextView mChannelName;

    @Override
    public void onFocusChanged(View v, boolean hasFocus) {
        // Mirrors focus into the selected state, so selector drawables and colours follow focus.
        v.setSelected(hasFocus);
    }

    public LanguageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LanguageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Assumes a resource with this id. getDrawable with a null theme uses no theme.
        setBackground(getResources().getDrawable(R.drawable.selector_dialog_list_button, null));
        setClipChildren(false);

        // Inflates into this view, so rootView is this view and init finds the layout's children
        // under it.
        final View rootView = LayoutInflater.from(context).inflate(R.layout.layout_favorite_editor_channel_item, this);
        // init is overridable and runs inside this constructor. Subclass overrides run before
        // their own field initializers and constructor bodies.
        init(rootView);
    }

    public void init(View root) {
        mContainer = root.findViewById(R.id.item_container);
        mChannelIcon = root.findViewById(R.id.image_view_channel);
        mChannelName = root.findViewById(R.id.text_view_channel_name);
    }

    @Override
    public void setItem(Object object) {
        super.setItem(object);

        LanguageItem item = (LanguageItem) object;
        // A null item leaves the previous name text in place.
        if (item != null) {
            mChannelName.setText(item.mLanguageData.getNativeName());
        }

        // The icon is hidden on every bind.
        mChannelIcon.setVisibility(View.GONE);
    }

    public RelativeLayout getContainer() {
        return mContainer;
    }
}
