/*
 * Lets the user pick preferred subtitle languages from a grid of supported ones, with the picks
 * mirrored in a separate selected list. onCreateView starts an asynchronous load. Its callback,
 * makeLanguages, builds one LanguageItem per attribute, pre-checks the stored preferred set (or
 * the default ones if none is stored), and wires the check and delete handlers. Every handler
 * updates mCachedLanguageItems, the working selection. Saving commits that selection through
 * AttributeFactory and dismisses. Back hands it to the ISaveOrTrash listener when a change was
 * made, and otherwise just dismisses.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import tv.solvinia.mytvonline.favoriteeditor.OnFocusSearchListener;
import tv.solvinia.mytvonline.favoriteeditor.channels.BaseItem;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.OnlineSubtitleDialogFragment;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.adapter.CheckBoxLanguageGridAdapter;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.data.LanguageItem;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.layout.LanguageEditBaseLayout;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.layout.LeftMenuButtonLayout;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.view.CheckBoxLanguageItemView;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.view.DeleteLanguageItemView;
import tv.solvinia.mytvonline.onlineSubtitle.language.Attribute;
import tv.solvinia.mytvonline.onlineSubtitle.language.AttributeFactory;
import tv.solvinia.mytvonline.real.R;

public class SelectLanguageDialogFragment extends OnlineSubtitleDialogFragment {
    /**
     * Working selection in pick order, which is the order extractAttributes returns; initial
     * entries follow the loaded attribute order.
     */
    private List<BaseItem> mCachedLanguageItems = new ArrayList<>();

    private LeftMenuButtonLayout mLeftMenuLayout;
    private LanguageEditBaseLayout mLanguageLayout;
    private AttributeFactory mAttributeFatory;

    private AnimatorSet mDeleteAnimatorSet = new AnimatorSet();

    /**
     * Becomes true on the first real add or remove and is never reset, so checking and then
     * unchecking the same language still counts as a change.
     */
    private boolean isSelectionChanged = false;

    private ISaveOrTrash mSaveListner;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_online_subtitle_lang_selection,
                container, false);

        // The factory and both layouts are set up before loading, since makeLanguages uses them
        // when the load callback fires.
        mAttributeFatory = new AttributeFactory(getContext().getAssets());
        mLeftMenuLayout = view.findViewById(R.id.language_left_menu_layout);
        mLanguageLayout = view.findViewById(R.id.language_edit_layout);

        loadSupportedLanguages();
        setListeners();
        return view;
    }

    /* 0 : already exist
       1 : success to add */
    private int addLanguageItem(BaseItem objItem) {
        // Duplicates are found with equals, so a language is never cached twice, and the flag
        // changes only when something is actually added.
        if (mCachedLanguageItems.stream().anyMatch(item -> item.equals(objItem))) return 0;

        isSelectionChanged = true;
        mCachedLanguageItems.add(objItem);
        return 1;
    }

    /**
     * Removes at most the first equal item. Breaking right after the remove stops the for-each
     * from going on over the list it just changed. An item that is not cached leaves both the list
     * and the flag untouched.
     */
    private void removeCheckLanguageItem(BaseItem objItem) {
        for (BaseItem item : mCachedLanguageItems) {
            if (objItem.equals(item)) {
                mCachedLanguageItems.remove(item);
                isSelectionChanged = true;
                break;
            }
        }
    }

    /**
     * Example: with attributes A, B and C, only B marked default and no stored preference, only
     * B's item starts checked and cached. Initial items are added directly rather than through
     * addLanguageItem, so they do not set isSelectionChanged.
     */
    private void makeLanguages(List<Attribute> attributes) {
        List<Attribute> preset = mAttributeFatory.getPreferredAttributes();
        List<BaseItem> supportedList = new ArrayList<>();

        if (preset.isEmpty()) {
            preset = attributes.stream().filter(Attribute::isDefault).collect(Collectors.toList());
        }

        for (Attribute attr : attributes) {
            BaseItem item = new LanguageItem(attr.getId(), attr);
            if (preset.contains(attr)) {
                item.isChecked = true;
                mCachedLanguageItems.add(item);
            }
            supportedList.add(item);
        }

        // Back and Escape act on key-up only and go through handleBack instead of closing
        // directly; key-down events return false.
        setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        handleBack();
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });

        mLanguageLayout.setSupportedLanguages(supportedList);
        mLanguageLayout.setSelectedLanguages(mCachedLanguageItems);
        // For a newly checked language, addLanguageItem returning 0 means it is already cached, so
        // the checkbox is reset to unchecked. A return of 1 appends it to the selected list and
        // marks its grid item checked. Unchecking removes it from the cache and the selected list
        // and clears its grid check.
        mLanguageLayout.setOnItemCheckedListenerGroup(new CheckBoxLanguageGridAdapter.OnItemCheckedListener() {
            @Override
            public void onItemChecked(boolean checked, View view) {
                CheckBoxLanguageItemView checkboxView = (CheckBoxLanguageItemView) view;
                LanguageItem supportedItem = (LanguageItem) checkboxView.getItem();

                if (checked) {
                    int result = addLanguageItem(supportedItem);
                    switch (result) {
                        case 0:
                            checkboxView.setChecked(false);
                            break;
                        case 1:
                            mLanguageLayout.addSelectedLanguage(supportedItem);
                            mLanguageLayout.setItemChecked(true, supportedItem);
                            break;
                        default:
                            break;
                    }
                } else {
                    removeCheckLanguageItem(supportedItem);
                    mLanguageLayout.removeSelectedLanguage(supportedItem);
                    mLanguageLayout.setItemChecked(false, supportedItem);
                }
            }
        });
        // Deletes only when the selected list holds focus and is not empty; the focused row is
        // animated out first.
        mLanguageLayout.setOnItemClickListenerSelectedLanguage(view -> {
            if (mLanguageLayout.hasFocusSelected()) {
                if (mLanguageLayout.getSelectedLanguageItemCount() > 0) {
                    startDeleteAnimationLanguage(mLanguageLayout.getFocusedItem());
                }
            }
        });
    }

    /**
     * Both animators run for 200 ms. The view slides along X by the pixel offset of moveDimen
     * while fading to fully transparent.
     */
    private ArrayList<Animator> getDeleteItemAnimators(View view, int moveDimen) {
        ArrayList<Animator> animators = new ArrayList();
        animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                getResources().getDimensionPixelOffset(moveDimen)).setDuration(200));
        animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, 0.0F).setDuration(200));
        return animators;
    }

    /**
     * A fresh AnimatorSet is built for each delete rather than reusing the previous one.
     */
    private void startDeleteAnimationLanguage(DeleteLanguageItemView targetView) {
        mDeleteAnimatorSet = new AnimatorSet();
        ArrayList<Animator> itemAnimator = getDeleteItemAnimators(targetView,
                R.dimen.fav_edit_ch_list_item_del_ani_x_short);
        mDeleteAnimatorSet.playTogether(new ArrayList(itemAnimator));
        mDeleteAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            // The data and views change only after the animation, in this order: cache, row view,
            // selected list, grid check. Android calls onAnimationEnd after a cancel too, so a
            // cancelled delete still removes the item.
            @Override
            public void onAnimationEnd(Animator animator) {
                LanguageItem protoTarget = (LanguageItem) targetView.getItem();
                removeCheckLanguageItem(protoTarget);
                mLanguageLayout.removeItemView(targetView);
                mLanguageLayout.removeSelectedLanguage(protoTarget);
                mLanguageLayout.setItemChecked(false, protoTarget);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mDeleteAnimatorSet.start();
    }

    private void setListeners() {
        // One listener serves all three focus areas. Left moves focus from selected to supported
        // to the left menu, and right moves it from the left menu to supported to selected.
        // Pressing left while the left menu has focus falls through to the right checks and lands
        // on the supported list. Returning true marks the move as handled.
        OnFocusSearchListener focusListener = new OnFocusSearchListener() {
            @Override
            public boolean onFocusSearch(int direction) {
                switch (direction) {
                    case View.FOCUS_LEFT:
                        if (mLanguageLayout.hasFocusSelected()) {
                            mLanguageLayout.requestFocusToSupported();
                            return true;
                        } else if (mLanguageLayout.hasFocusSupported()) {
                            mLeftMenuLayout.requestFocusToGroupButtonLayout();
                            return true;
                        }
                        // falls through to the right-direction checks
                    case View.FOCUS_RIGHT:
                        if (mLanguageLayout.hasFocusSupported()) {
                            mLanguageLayout.requestFocusToSelected();
                            return true;
                        } else if (mLeftMenuLayout.hasFocus()) {
                            mLanguageLayout.requestFocusToSupported();
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        };
        mLanguageLayout.setFocusSearchListenerSelectedLanguageList(focusListener);
        mLanguageLayout.setFocusSearchListenerSupportedLanguageList(focusListener);
        mLeftMenuLayout.setOnFocusSearchListener(focusListener);
        // Button one saves and closes; the title bar's event goes through handleBack, like the
        // Back key.
        mLeftMenuLayout.setOnClickListenerButtonOne(view -> saveSelectedLanguages());
        mLeftMenuLayout.setTitleEventListener(this::handleBack);
    }

    /**
     * With no change the dialog just closes. Otherwise the current selection goes to mSaveListner,
     * and this method does not dismiss. The listener must be set with setSaveListner before a
     * changed selection reaches here.
     */
    private void handleBack() {
        if (isSelectionChanged) {
            mSaveListner.onSaveOrTrash(extractAttributes());
        } else {
            dismiss();
        }
    }

    /**
     * Maps each cached LanguageItem back to its mLanguageData attribute in selection order; an
     * empty cache gives an empty list.
     */
    private List<Attribute> extractAttributes() {
        List<Attribute> attributes = new ArrayList<>();
        mCachedLanguageItems.forEach(item -> attributes.add(((LanguageItem) item).mLanguageData));
        return attributes;
    }

    /**
     * Commits even when isSelectionChanged is false, then closes.
     */
    private void saveSelectedLanguages() {
        mAttributeFatory.commitPreferredAttributes(extractAttributes());
        dismiss();
    }

    private void loadSupportedLanguages() {
        AttributeFactory languageFactory = new AttributeFactory(getContext().getAssets());
        languageFactory.load(AttributeFactory.TYPE_ASYNC, attributes -> makeLanguages(new ArrayList<>(attributes)));
    }

    static public SelectLanguageDialogFragment getInstance() {
        SelectLanguageDialogFragment dialogFragment = new SelectLanguageDialogFragment();
        Bundle bundle = new Bundle();
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    public void setSaveListner(ISaveOrTrash saveListner) {
        mSaveListner = saveListner;
    }

    @Override
    public String getDialogTag() {
        return "SelectLanguageDialogFragment";
    }

    public interface ISaveOrTrash {
        void onSaveOrTrash(List<Attribute> attributes);
    }
}
