/*
 * Hands every item to one shared VodDetailsActionPresenter, which getPresenters reports as the
 * only presenter in use.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

public class VodDetailsActionPresenterSelector extends PresenterSelector {
    private final Presenter mVodActionPresenter = new VodDetailsActionPresenter();
    private final Presenter[] mPresenters = new Presenter[]{mVodActionPresenter};

    @Override
    public Presenter getPresenter(Object item) {
        return mVodActionPresenter;
    }

    @Override
    public Presenter[] getPresenters() {
        return mPresenters;
    }
}
