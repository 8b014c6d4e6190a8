/*
 * Shows a dialog for entering a new group name, with a title bar whose back button dismisses it, a
 * text field and an OK button. The OK button and the keyboard's editor action both forward to the
 * same callback set through setOnOkButtonClickListener. That callback is expected to read the text
 * through getEditTextString. The text field is created in onCreateView and gets focus and its
 * editor-action listener in onResume, so getEditTextString works only once the view exists.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;

public class AddGroupDialog extends FavEditorBaseDialogFragment {

    /**
     * Assigned in onCreateView. It stays null until then, so reading it earlier fails.
     */
    EditText mEditText;

    /**
     * Shared by the OK button and the editor action. While it is null, both do nothing beyond
     * their own default handling.
     */
    private View.OnClickListener mOnClickCallback;

    public AddGroupDialog() {
        super();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_favorite_editor_add_group, container, false);

        CommonTitleView titleView = view.findViewById(R.id.title_view);
        titleView.setTitleText(getTitle());
        titleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                dismiss();
            }
        });

        mEditText = view.findViewById(R.id.group_name_edit_text);

        Button okButton = view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnClickCallback != null) {
                    mOnClickCallback.onClick(v);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus goes to the name field each time the dialog resumes, so the user can type at once.
        mEditText.requestFocus();

        mEditText.setOnEditorActionListener(onEditorActionListener);
    }

    /**
     * Package-private so that other dialogs in this package can override it to show a different
     * title.
     */
    String getTitle() {
        return getString(R.string.add_group);
    }

    /**
     * Returns the text with surrounding whitespace trimmed: "  News " gives "News", and a field
     * holding only spaces gives an empty string.
     */
    public String getEditTextString() {
        return mEditText.getText().toString().trim();
    }

    public void setOnOkButtonClickListener(View.OnClickListener l) {
        mOnClickCallback = l;
    }

    /**
     * Hides the soft keyboard first, then passes the text field itself as the view to the OK
     * callback. It returns true only when a callback exists; otherwise false leaves the editor
     * action to its default handling.
     */
    TextView.OnEditorActionListener onEditorActionListener
            = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);

            if(mOnClickCallback != null) {
                mOnClickCallback.onClick(textView);
                return true;
            }
            return false;
        }
    };
}
