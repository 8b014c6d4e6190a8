/*
 * A compound input field made of an EditText plus two optional icon containers: a password
 * show/hide toggle and a folder icon. Both containers start hidden, and each is revealed by its
 * own call. Before it is shown, the right margins of the text field and folder container are
 * recomputed so the text does not run under the visible icons. Focus and text access go to the
 * inner EditText, and accessors expose the inner views to callers that attach their own listeners.
 */
package tv.solvinia.mytvonline.register;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.solvinia.mytvonline.real.R;

public class EditPortalCustomEditText extends FrameLayout {

    private EditText mEditText;
    private ImageView mHidePasswordImageView;

    private RelativeLayout mHidePasswordImageContainer;
    private RelativeLayout mFolderImageContainer;

    public EditPortalCustomEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditPortalCustomEditText(@NonNull Context context, @Nullable AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout
                .layout_custom_edit_text_edit_portal, this);
        mEditText = view.findViewById(R.id.edit_text);
        mHidePasswordImageView = view.findViewById(R.id.image_view_hide_password);
        mHidePasswordImageContainer = view.findViewById(R.id.image_container_hide_password);
        mFolderImageContainer = view.findViewById(R.id.image_container_folder);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        mEditText.setFocusable(focusable);
        mHidePasswordImageContainer.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        mEditText.setFocusableInTouchMode(focusableInTouchMode);
        mHidePasswordImageContainer.setFocusableInTouchMode(focusableInTouchMode);
    }

    public void showFolderImageContainer() {
        // The new visibilities are passed in explicitly because the folder container is only made
        // visible after the margins are set.
        refreshEditTextMarginRight(mHidePasswordImageContainer.getVisibility(), View.VISIBLE);
        refreshFolderContainerMarginRight(mHidePasswordImageContainer.getVisibility());
        mFolderImageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the field to masked password input and shows the eye toggle that flips the masking
     * on each click.
     */
    public void changePasswordView() {
        refreshEditTextMarginRight(View.VISIBLE, mFolderImageContainer.getVisibility());
        refreshFolderContainerMarginRight(View.VISIBLE);
        mEditText.setInputType(mEditText.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mHidePasswordImageContainer.setVisibility(View.VISIBLE);
        mHidePasswordImageContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int inputType = mEditText.getInputType();
                // The password variation bit is present while masked; XOR clears just that bit and
                // shows the visible icon, while OR sets it back and shows the crossed-out icon.
                if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType
                        .TYPE_TEXT_VARIATION_PASSWORD) {
                    mEditText.setInputType(inputType ^ InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mHidePasswordImageView.setImageResource(R.drawable.ic_visibility);
                } else {
                    mEditText.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mHidePasswordImageView.setImageResource(R.drawable.ic_visibility_off);
                }
            }
        });
    }

    /**
     * Pushes the folder icon in by one margin unit when the password toggle is visible, so the two
     * icons do not overlap; otherwise its right margin is zero.
     */
    private void refreshFolderContainerMarginRight(int hidePasswordVisibility) {
        int marginRight = 0;
        if (hidePasswordVisibility == View.VISIBLE) {
            marginRight = getResources().getDimensionPixelOffset(R.dimen.new_edit_playlist_edit_margin_right);
        }
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) mFolderImageContainer.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                marginRight, layoutParams.bottomMargin);
        mFolderImageContainer.setLayoutParams(layoutParams);
    }

    /**
     * Each visible icon adds one margin unit. With a unit of 40px, a toggle and a folder give
     * 80px, one of them gives 40px, and neither gives 0.
     */
    private void refreshEditTextMarginRight(int hidePasswordVisibility, int folderVisibility) {
        int marginRight = 0;
        if (hidePasswordVisibility == View.VISIBLE) {
            marginRight = getResources().getDimensionPixelOffset(R.dimen.new_edit_playlist_edit_margin_right);
        }

        if (folderVisibility == View.VISIBLE) {
            marginRight += getResources().getDimensionPixelOffset(R.dimen.new_edit_playlist_edit_margin_right);
        }

        // Assumes the inner views sit directly in a FrameLayout from the inflated layout; other
        // layout params would fail this cast.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mEditText.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                marginRight, layoutParams.bottomMargin);
        mEditText.setLayoutParams(layoutParams);
    }

    public void setText(String playlistTitle) {
        mEditText.setText(playlistTitle);
    }

    /**
     * Writes into the same field as setText; the two differ only in name.
     */
    public void setPlaylistPath(String playlistPath) {
        mEditText.setText(playlistPath);
    }

    /**
     * Returns null only if the EditText reports no Editable; an empty field yields an empty
     * string.
     */
    public String getText() {
        return mEditText.getText() != null
                ? mEditText.getText().toString()
                : null;
    }

    /**
     * Removes focus from the field and the password toggle and greys the text; there is no
     * matching call to enable it again.
     */
    public void setDisable() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        mEditText.setTextColor(getResources().getColor(R.color.disable_color, null));
    }

    public RelativeLayout getHidePasswordImageContainer() {
        return mHidePasswordImageContainer;
    }

    public RelativeLayout getFolderImageContainer() {
        return mFolderImageContainer;
    }

    public EditText getEditText() {
        return mEditText;
    }
}
