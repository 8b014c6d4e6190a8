/*
 * Grid cell base view that remembers its bound item and installs its own click, long-click and
 * focus listeners when it is constructed. Each listener first runs the subclass hook, onClick or
 * onFocusChanged, and then the callback set through the setOnItem methods, which is where
 * BaseAdapter plugs in. Calling setOnClickListener or the other plain setters later would replace
 * these listeners and skip both steps.
 */
package tv.solvinia.mytvonline.favoriteeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseGridItemView extends FrameLayout {

    private Object mItem;
    private View.OnClickListener mOnClickCallback;
    private View.OnLongClickListener mOnLongClickCallback;
    private View.OnFocusChangeListener mOnFocusChangeCallback;

    public BaseGridItemView(Context context,  AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseGridItemView(Context context,  AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // v is this view, since the listener is set on the view itself, so the check
                // passes and the hook runs before the external callback.
                if (v instanceof BaseGridItemView) {
                    ((BaseGridItemView) v).onFocusChanged(v, hasFocus);
                }
                if (mOnFocusChangeCallback != null) {
                    mOnFocusChangeCallback.onFocusChange(v, hasFocus);
                }
            }
        });

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof BaseGridItemView) {
                    ((BaseGridItemView)v).onClick(v);
                }
                if (mOnClickCallback != null) {
                    mOnClickCallback.onClick(v);
                }
            }
        });

        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long clicks have no subclass hook, and the press is consumed even when no
                // callback is set.
                if (mOnLongClickCallback != null) {
                    mOnLongClickCallback.onLongClick(v);
                }
                return true;
            }
        });
    }

    public void setItem(Object item) {
        mItem = item;

    }

    public Object getItem() {
        return mItem;
    }

    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        mOnLongClickCallback = listener;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        mOnClickCallback = listener;
    }

    public void setOnItemFocusChangeListener(View.OnFocusChangeListener listener) {
        mOnFocusChangeCallback = listener;

    }

    public abstract void onClick(View v);

    public abstract void onFocusChanged(View v, boolean hasFocus);
}
