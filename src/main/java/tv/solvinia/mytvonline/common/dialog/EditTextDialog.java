/*
 * Shows a dialog with a label, one editable text field filled from the constructor, and a single
 * action button, on top of CommonDialog's header, title and message. onCreateView sets the label
 * and the field only from non-empty strings, then focuses the field; its focus listener selects
 * all text, so typing replaces the filled-in value. The button reports R.id.button to the
 * listener, and the caller can then read the entered value through getText. Key events go through
 * moveFocus, which acts on none of them.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.real.R;

public class EditTextDialog extends CommonDialog implements IDispatchKeyEvent {

    private static final String TAG = "EditTextDialog";
    private Button mButton = null;
    private EditText mEditText = null;
    private TextView mEditName = null;
    private IButtonEventListener mButtonEventListener;
    private String mName;
    private String mText;

    /**
     * name fills the label and text fills the field; both are stored until onCreateView builds the
     * views.
     */
    public EditTextDialog(String title, String msg, String commonTitle, String name, String text, String btnText, IButtonEventListener btnEventListener) {
        super(title, msg, commonTitle);
        mFirstBtnText = btnText;
        mName = name;
        mText = text;
        setButtonEventListener(btnEventListener);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // moveFocus returns false for every event here, so all keys keep their default behavior
        // inside the dialog.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return moveFocus(event);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mEditName = (TextView) rootView.findViewById(R.id.dialog_edit_name);
        mEditText = (EditText) rootView.findViewById(R.id.dialog_edit_text);
        mButton = (Button) rootView.findViewById(R.id.button);

        // TextUtils.isEmpty is true for null as well, so a missing value leaves the layout's own
        // text in place.
        if (!TextUtils.isEmpty(mName)) {
            mEditName.setText(mName);
        }

        if (!TextUtils.isEmpty(mText)) {
            mEditText.setText(mText);
        }

        mButton.setVisibility(View.VISIBLE);
        mButton.setText(mFirstBtnText);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonEventListener != null) {
                    mButtonEventListener.onButtonClicked(R.id.button);
                }
            }
        });
        // Each time the field gains focus its whole text is selected; for example "abc" selects
        // the range 0 to 3.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    mEditText.setSelection(0,
                            mEditText.getText().toString().length());
                }

            }
        });
        // Makes the field the first focus target, so its text is selected as soon as it gains
        // focus.
        mEditText.requestFocus();
        return rootView;
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_common_edittext;
    }

    /**
     * Same rule as CheckListDialog: with a dialog present it returns false, and moveFocus runs
     * directly only when getDialog() is null.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Dialog dialog = getDialog();
        if (dialog != null) return false;

        return moveFocus(event);
    }

    /**
     * Checks for key-down, but the switch has no cases, so the result is false for every event.
     */
    private boolean moveFocus(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            }
        }
        return false;
    }

    /**
     * Valid only after onCreateView has bound mEditText; before that the field is null.
     */
    public String getText() {
        return mEditText.getText().toString();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Replaces any earlier listener; the button reports its clicks to this one listener only.
     */
    public void setButtonEventListener(IButtonEventListener listener) {
        mButtonEventListener = listener;
    }

    public void removeButtonEventListener() {
        mButtonEventListener = null;
    }
}
