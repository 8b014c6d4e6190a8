/*
 * Maps an integer play type to a presenter: 1 and 2 share the contents presenter, while 3, 4 and 5
 * get catch-up, live and recording presenters. Any other type, including the default 0 when
 * setType is never called, makes build return null.
 */
package tv.solvinia.mytvonline.exoplayer.presenter;

import tv.solvinia.mytvonline.exoplayer.BasePlaybackPresenter;

public class PlaybackPresenterBuilder {
    private int type;

    /**
     * Returns the builder itself so setType and build can be chained.
     */
    public PlaybackPresenterBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public BasePlaybackPresenter build() {
        return buildPresenter(type);
    }

    private BasePlaybackPresenter buildPresenter(int type) {
        switch (type) {
            case 4:
                return new LivePlaybackPresenter();
            case 3:
                return new CatchupPlaybackPresenter();
            case 1:
            case 2:
                return new ContentsPlaybackPresenter();
            case 5:
                return new RecordingPlaybackPresenter();
            default:
                return null;
        }
    }
}
