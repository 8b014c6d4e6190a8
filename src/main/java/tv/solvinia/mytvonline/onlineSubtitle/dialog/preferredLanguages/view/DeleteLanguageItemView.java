/*
 * Language row with a delete icon whose visibility follows focus and the bound item's showDelete
 * flag. setItem resets opacity and horizontal offset, and widens the name's right padding.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.data.LanguageItem;
import tv.solvinia.mytvonline.real.R;

public class DeleteLanguageItemView extends LanguageItemView {

    private ImageView mDeleteIcon;

    @Override
    public void onFocusChanged(View v, boolean hasFocus) {
        super.onFocusChanged(v, hasFocus);

        // Focus shows the icon and losing focus hides it, overriding what setItem set from
        // showDelete.
        showDelete(hasFocus);
    }

    public DeleteLanguageItemView(Context context) {
        this(context, null);
    }

    public DeleteLanguageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteLanguageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(View root) {
        super.init(root);
        mDeleteIcon = root.findViewById(R.id.image_view_channel_delete);
        setClickable(true);
    }

    @Override
    public void setItem(Object object) {
        super.setItem(object);
        // Restores full opacity and zero offset, so values set earlier on this view do not carry
        // over to the new item.
        setAlpha(1);
        setTranslationX(0);

        // The object is cast and dereferenced without a null check, unlike in the base setItem.
        final LanguageItem item = (LanguageItem) object;
        showDelete(item.showDelete);

        // Only the right padding is replaced, from a dimension resource. The other three sides
        // keep their current values.
        mChannelName.setPadding(mChannelName.getPaddingLeft(), mChannelName.getPaddingTop(), getResources().getDimensionPixelOffset(R.dimen.fav_edit_ch_item_name_text_padding_right),
                mChannelName.getPaddingBottom());
    }

    public void showDelete(boolean show) {
        // GONE rather than INVISIBLE, so the hidden icon takes no layout space.
        mDeleteIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {

    }
}
