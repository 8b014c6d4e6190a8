/*
 * Shows one or two text lines, an optional icon and an activated state for leanback row items,
 * styled by sizes, colours and a background that callers set on the presenter beforehand. Each
 * created view mirrors its focus into its selected state, and its holder caches the child views
 * once at creation. Binding handles DefaultItem (and GroupItem, which supplies a context-aware
 * display name) in full, and falls back to toString() for any other object.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.leanback.view.DefaultTextView;
import tv.solvinia.mytvonline.live.model.DefaultItem;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;

public class DefaultTextPresenter extends Presenter {
    /**
     * Pixel height for the spacer view; -1 leaves the layout's own height. It is read only when a
     * view is created.
     */
    private int height = -1;
    private int width = -1;
    /**
     * Text sizes are in pixels, and -1 means the view's size is left as is.
     */
    private int textSize = -1;
    private int textSize2 = -1;
    /**
     * Plain colour values; 0 means unset, and each is ignored whenever the matching colour state
     * list id is set.
     */
    private int textColor = 0;
    private int textColor2 = 0;
    /**
     * Colour state list resource ids; when non-zero, they take precedence over the plain colours.
     */
    private int textColorList = 0;
    private int textColorList2 = 0;
    /**
     * Background resource id applied on every bind; 0 removes the layout background.
     */
    private int layoutBg = 0;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Each holder gets its own DefaultTextView, and the spacer height is fixed here, so
        // setHeight after views exist does not resize them.
        final DefaultTextView defaultTextView = new DefaultTextView(parent.getContext());
        defaultTextView.setFocusable(true);
        defaultTextView.setFocusableInTouchMode(true);
        if (height != -1) {
            View space = defaultTextView.getSpaceView();
            Clog.r("DefaultTextPresenter", "onCreateViewHolder height : " + height);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) space.getLayoutParams();
            lp.height = height;
            space.setLayoutParams(lp);
        }

        // Focus is mirrored into the selected state so that selected-state drawables and marquee
        // text follow D-pad focus.
        defaultTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    defaultTextView.setSelected(true);
                } else {
                    defaultTextView.setSelected(false);
                }
            }
        });

        // The inner ViewHolder type is used so that bind can reach the cached layout, icon and
        // text views.
        return new ViewHolder(defaultTextView, this);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Context ctx = viewHolder.view.getContext();

        try {
            // The cast and every step below sit in a try block whose catch swallows any exception,
            // so a failure leaves the item partly bound without a trace.
            ViewHolder vh = (ViewHolder) viewHolder;
            TextView textView = vh.getTextView();
            TextView textView2 = vh.getTextView2();
            vh.getLayout().setBackgroundResource(layoutBg);

            if (item instanceof DefaultItem) {
                final DefaultItem value = (DefaultItem) item;

                // The size is applied in raw pixels (COMPLEX_UNIT_PX), not scaled by density or
                // font settings.
                if (textSize != -1) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                if (textColorList != 0) {
                    textView.setTextColor(ctx.getColorStateList(textColorList));
                } else if (textColor != 0) {
                    textView.setTextColor(textColor);
                }
                String itemName = value.getText();

                // For a GroupItem, getDisplayName(ctx) replaces the plain text, so it can be
                // localized.
                if (value instanceof GroupItem) {
                    GroupItem groupItem = (GroupItem) value;
                    itemName = groupItem.getDisplayName(ctx);
                }
                textView.setText(itemName);
                // The second line is shown only for non-null text2; an empty string still makes it
                // visible, with no text.
                if (((DefaultItem) item).getText2() != null) {
                    if (textSize2 != -1) {
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
                    }
                    if (textColorList2 != 0) {
                        textView2.setTextColor(ctx.getColorStateList(textColorList2));
                    } else if (textColor2 != 0) {
                        textView2.setTextColor(textColor2);
                    }
                    textView2.setVisibility(View.VISIBLE);
                    textView2.setText(value.getText2());
                } else {
                    textView2.setVisibility(View.GONE);
                }

                ImageView iconView = vh.getIconView();
                Drawable drawableIcon = ((DefaultItem) item).getIcon();
                // The icon is hidden when absent, so a recycled view drops any earlier icon.
                if (drawableIcon != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageDrawable(drawableIcon);
                } else {
                    iconView.setVisibility(View.GONE);
                }

                // The activated state lets the layout's background show the item's activated flag
                // apart from focus.
                vh.getLayout().setActivated(value.isActivated());
            } else {
                // Non-DefaultItem objects show their toString() and hide the second line, but the
                // icon and activated state are left from any earlier bind.
                if (item != null) {
                    textView.setText(item.toString());
                    textView2.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Affects only views created afterwards, so it must be called before the row first creates its
     * holders.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    /**
     * Pixel size for the first line, applied on each bind of a DefaultItem.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextSize2(int textSize2) {
        this.textSize2 = textSize2;
    }

    /**
     * Resource id of a colour state list for the first line; overrides any plain colour.
     */
    public void setTextColorList(int textColorList) {
        this.textColorList = textColorList;
    }

    public void setTextColorList2(int textColorList2) {
        this.textColorList2 = textColorList2;
    }

    /**
     * A resource id for the item layout background; 0 clears it on the next bind.
     */
    public void setLayoutBg(int layoutBg) {
        this.layoutBg = layoutBg;
    }

    /**
     * Looks up the layout, icon and two text views once, so binding needs no findViewById calls.
     */
    public class ViewHolder extends Presenter.ViewHolder {
        private DefaultTextPresenter defaultTextPresenter;
        private LinearLayout mLayout;
        private ImageView mIcon;
        private TextView mTextView;
        private TextView mTextView2;

        public ViewHolder(View view, DefaultTextPresenter presenter) {
            super(view);
            this.defaultTextPresenter = presenter;
            initUI(view);
        }

        private void initUI(View itemView) {
            mLayout = (LinearLayout) itemView.findViewById(R.id.default_text_layout);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mTextView = (TextView) itemView.findViewById(R.id.textview);
            mTextView2 = (TextView) itemView.findViewById(R.id.textview2);
        }

        public LinearLayout getLayout() {
            return mLayout;
        }

        public TextView getTextView() {
            return mTextView;
        }

        public TextView getTextView2() {
            return mTextView2;
        }

        public ImageView getIconView() {
            return mIcon;
        }
    }
}
