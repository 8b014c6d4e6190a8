/*
 * Dialog for typing a six-character hexadecimal prefix, shown in uppercase. onCreate cleans up the
 * "prefix" argument. onCreateView fills the field and installs one of two input filters, chosen by
 * SDK level, and a TextWatcher copies every edit into mPrefixMac. The OK button checks mPrefixMac
 * for at least six characters before it calls the listener set through setOnOkButtonClickListener,
 * which can read the value via getEditText. Both filters read mEditFilterPattern and mEditText, so
 * they only work once setEditFilter has run in onCreateView.
 */
package tv.solvinia.mytvonline.register.portal;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;

public class PrefixMacInputDialogFragment extends BaseDialog {
    private static final String TAG = "PrefixMacInputDialogFragment";

    private EditText mEditText;
    /**
     * Copy of the field text, updated in afterTextChanged. It is null when the dialog had no
     * arguments and nothing has been typed, and the OK check treats null as too short.
     */
    private String mPrefixMac;

    private TextView mTitleView;
    /**
     * Compiled in setEditFilter. It must match the whole inserted string, so "a1" passes and "g1"
     * is rejected.
     */
    private Pattern mEditFilterPattern;
    private View.OnClickListener mOnClickCallback;

    /**
     * Filter for API 24 and below. It rejects non-hex input, then blocks insertion once the field
     * holds six characters unless the whole text is selected, so typing over a full selection
     * still replaces it. Example: with "00AABB" fully selected, typing "c" gives "C".
     */
    private InputFilter mEditFilter4Api24[] = new InputFilter[] {
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence s, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    Clog.d(TAG, "Text filter s:" + s
                            + ", start:" + start + ", end:" + end);

                    // A deletion arrives as an empty s and skips the hex test. Returning empty for
                    // it still removes the range.
                    if (!s.equals("") && !mEditFilterPattern.matcher(s).matches()) {
                        return "";
                    }
                    Clog.d(TAG, "Text filter matched");

                    // Uses the length before this edit: at six or more characters any insertion is
                    // dropped unless everything is selected.
                    if (!isSelectAllText()
                            && mEditText.getText() != null
                            && mEditText.getText().length() >= 6) {
                        return "";
                    } else {
                        // Matched input is uppercased, so typing "ab" stores "AB".
                        return s.toString().toUpperCase();
                    }
                }
            }
    };

    /**
     * Filter used above API 24. The length cap is checked first, with no selection exception.
     * Input that is not hex is dropped.
     */
    private InputFilter mEditFilter4Api28[] = new InputFilter[] {
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence s, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    Clog.d(TAG, "Text filter s:" + s
                            + ", start:" + start + ", end:" + end);

                    // Checked before the hex test, so a full field refuses every insertion, even
                    // one that would replace selected text. Deletions still work because an empty
                    // result removes the range.
                    if (mEditText.getText() != null && mEditText.getText().length() >= 6) {
                        return "";
                    }

                    if (!s.equals("") && !mEditFilterPattern.matcher(s).matches()) {
                        return "";
                    }
                    Clog.d(TAG, "Text filter matched");

                    return s.toString().toUpperCase();
                }
            }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No window title; the CommonTitleView in the layout supplies the header.
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme);

        // Empty values and the placeholders "none", "default" and "alternate" all start the field
        // blank.
        if (getArguments() != null) {
            mPrefixMac = getArguments().getString("prefix");
            if (TextUtils.isEmpty(mPrefixMac)
                    || mPrefixMac.equals("none")
                    || mPrefixMac.equals("default")
                    || mPrefixMac.equals("alternate")) {
                mPrefixMac = "";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_custom_prefix_mac, container, false);

        CommonTitleView commonTitleView = view.findViewById(R.id.title_view);
        commonTitleView.setTitleText(getString(R.string.change_id_prefix_title));
        commonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                dismiss();
            }
        });

        mTitleView = view.findViewById(R.id.title_group_name);
        mTitleView.setText(getString(R.string.change_id_prefix_title2));

        mEditText = view.findViewById(R.id.group_name_edit_text);
        // Set before setEditFilter runs, so the initial prefix is shown without passing through
        // the hex and length filters.
        if (!TextUtils.isEmpty(mPrefixMac)) {
            mEditText.setText(mPrefixMac);
        }

        setEditFilter();

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Clog.d(TAG, "beforeTextChanged s:" + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Clog.d(TAG, "onTextChanged s:" + s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Clog.d(TAG, "afterTextChanged s:" + s);
                // Keeps mPrefixMac equal to the field, so the OK check always sees the latest
                // text.
                mPrefixMac = s.toString();
            }
        });

        Button btn = (Button) view.findViewById(R.id.button_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a minimum of six characters is enforced here. The callback receives the
                // button view, and the dialog stays open unless the listener dismisses it.
                if (mPrefixMac != null && mPrefixMac.length() >= 6) {
                    if (mOnClickCallback != null) {
                        mOnClickCallback.onClick(v);
                    }
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.warning_input_prefix_mac),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having already assigned mEditText.
        mEditText.requestFocus();
    }

    public EditText getEditText() {
        return mEditText;
    }

    public void setOnOkButtonClickListener(View.OnClickListener listener) {
        mOnClickCallback = listener;
    }

    /**
     * True when the selection spans the whole text. An empty field with the cursor at 0 also
     * counts, since 0 equals the length.
     */
    private boolean isSelectAllText() {
        Clog.d(TAG, "isSelectAllText start:"
                + mEditText.getSelectionStart());
        Clog.d(TAG, "isSelectAllText end:" + mEditText.getSelectionEnd());
        Clog.d(TAG, "isSelectAllText length:" + mEditText.length());
        return (mEditText.getSelectionStart() == 0
                && mEditText.getSelectionEnd() == mEditText.getText().length());
    }

    private void setEditFilter() {
        mEditFilterPattern = Pattern.compile("^[0-9a-fA-F]+$");
        // SDK 24 and below get the selection-aware filter; later levels get the one that checks
        // length first.
        if (Build.VERSION.SDK_INT <= 24) {
            mEditText.setFilters(mEditFilter4Api24);
        } else {
            mEditText.setFilters(mEditFilter4Api28);
        }
    }
}
