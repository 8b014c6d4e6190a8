/*
 * Builds a focusable function button from an inflated layout that holds a background, an icon, a
 * name label and an optional key image. Every constructor goes through init, which inflates the
 * layout into this view and registers the view as its own focus listener. Focus drives the
 * visuals: gaining focus selects the background and shows the name, and losing focus clears the
 * selection and hides the name unless setAlwaysShownFuncName(true) was called. setBtnEnabled
 * switches focusability and the listener together, and isBtnEnabled reads the enabled state back
 * from focusability.
 */
package tv.solvinia.mytvonline.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class FuncIcon extends RelativeLayout implements View.OnFocusChangeListener {

    Context mContext = null;
    RelativeLayout funcIconLayout = null;
    ImageView funcIcon = null;
    TextView funcName = null;
    ImageView funcKey = null;
    private boolean mIsAlwaysShownFuncName = false;


    public FuncIcon(Context context) {
        super(context);
        init(context);
    }

    public FuncIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FuncIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FuncIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this view, which is
     * why the lookups below can use this view's own findViewById.
     */
    public void init(Context c) {
        mContext = c;
        LayoutInflater inflater = LayoutInflater.from(c);
        inflater.inflate(R.layout.live_function_icon, this, true);

        funcIconLayout = findViewById(R.id.live_func_icon_bg);
        funcIcon = findViewById(R.id.live_func_icon);
        funcName = findViewById(R.id.live_func_name);
        funcKey = findViewById(R.id.live_func_key);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnFocusChangeListener(this);

    }

    /**
     * A null icon or an empty name leaves the current one in place. A null key hides the key image
     * with INVISIBLE, so it still keeps its space in the layout.
     */
    public void setFunction(Drawable icon, String name, Drawable key) {
        if (icon != null)
            funcIcon.setImageDrawable(icon);
        if (!TextUtils.isEmpty(name))
            funcName.setText(name);
        if (key != null) {
            funcKey.setVisibility(View.VISIBLE);
            funcKey.setImageDrawable(key);
        } else {
            funcKey.setVisibility(View.INVISIBLE);
        }
    }

    public void setFuncIcon(Drawable icon) {
        if (icon != null)
            funcIcon.setImageDrawable(icon);
    }

    /**
     * Unlike setFunction, an empty string is applied here and clears the label; only null is
     * skipped.
     */
    public void setFuncName(String name) {
        if (name != null) {
            funcName.setText(name);
        }
    }

    public void setAlwaysShownFuncName(boolean isAlwaysShownFuncName) {
        mIsAlwaysShownFuncName = isAlwaysShownFuncName;
        if (mIsAlwaysShownFuncName) {
            funcName.setVisibility(View.VISIBLE);
        } else {
            funcName.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Disabling removes the focus listener as well as focusability, so the background highlight
     * and name toggling stop. The name takes the disabled colour and the icon fades to 30%
     * opacity; enabling restores white text and full opacity.
     */
    public void setBtnEnabled(boolean enable){
        setFocusable(enable);
        setFocusableInTouchMode(enable);
        if(enable) {
            setOnFocusChangeListener(this);
            funcName.setTextColor(getResources().getColor(R.color.white, null));
            if(funcIcon != null){funcIcon.setAlpha(1.0f);}
        } else {
            setOnFocusChangeListener(null);
            funcName.setTextColor(getResources().getColor(R.color.disable_color, null));
            if(funcIcon != null){funcIcon.setAlpha(0.3f);}
        }
    }

    /**
     * Works like the single-argument form, but swaps in a replacement icon instead of changing
     * alpha, so an alpha set earlier by the other overload stays as it was.
     */
    public void setBtnEnabled(boolean enable, Drawable img){
        setFocusable(enable);
        setFocusableInTouchMode(enable);
        if(img!= null){ funcIcon.setImageDrawable(img);}
        if(enable) {
            setOnFocusChangeListener(this);
            funcName.setTextColor(getResources().getColor(R.color.white, null));
        } else {
            setOnFocusChangeListener(null);
            funcName.setTextColor(getResources().getColor(R.color.disable_color, null));
        }
    }



    public boolean isBtnEnabled(){
        return this.isFocusable();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            funcIconLayout.setSelected(true);
            funcName.setVisibility(View.VISIBLE);
        } else {
            funcIconLayout.setSelected(false);
            if (!mIsAlwaysShownFuncName) {
                funcName.setVisibility(View.INVISIBLE);
            }
        }

    }
}
