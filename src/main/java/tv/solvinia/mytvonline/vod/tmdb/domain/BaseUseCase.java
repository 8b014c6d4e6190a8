package tv.solvinia.mytvonline.vod.tmdb.domain;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * A TMDB request run as a job of the RetrieverJobManager. Subclasses make their call in onRun()
 * and on failure set errorReason and call onCancel(), which hands the reason to the callback.
 */
public abstract class BaseUseCase extends Job {
    private static final int PRIORITY = 1;

    protected BaseUseCaseCallback callback;
    protected String errorReason;

    public BaseUseCase(BaseUseCaseCallback callback) {
        super(new Params(PRIORITY));
        this.callback = callback;
    }

    @Override
    public void onAdded() {
    }

    /**
     * Also called by the job manager when onRun() throws; errorReason is then still null.
     */
    @Override
    public void onCancel() {
        callback.onError(errorReason);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
