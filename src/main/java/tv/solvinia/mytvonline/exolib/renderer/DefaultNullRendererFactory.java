/*
 * Supplies the player with exactly one renderer. On low-RAM models, or when audioOnly is set, that
 * is a MediaClockAudioNullRenderer given the audio listener and Clock.DEFAULT; otherwise it is a
 * NullRenderer given the video listener. The low-RAM check in Constant runs once at construction,
 * so the choice is fixed for the factory's life. The text, metadata and DRM arguments are ignored.
 */
package tv.solvinia.mytvonline.exolib.renderer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.exolib.Constant;

public class DefaultNullRendererFactory implements RenderersFactory {
    public final boolean audioOnly;
    public final boolean lowRamDevice;

    public DefaultNullRendererFactory(Context context) {
        // Defaults to audioOnly false, so only the low-RAM check can pick the audio renderer.
        this(context, false);
    }

    public DefaultNullRendererFactory(Context context, boolean audioOnly) {
        this.audioOnly = audioOnly;
        lowRamDevice = Constant.isLowRamPlayerModel(context);
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler,
                                      VideoRendererEventListener videoListener,
                                      AudioRendererEventListener audioListener,
                                      TextOutput textOutput,
                                      MetadataOutput metadataOutput,
                                      DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        List<Renderer> renderers = new ArrayList<>();
        // Either branch adds a single renderer, so the returned array always has length 1.
        if (lowRamDevice || audioOnly) {
            renderers.add(new MediaClockAudioNullRenderer(eventHandler, audioListener, Clock.DEFAULT));

        } else {
            renderers.add(new NullRenderer(eventHandler, videoListener));
        }
        return renderers.toArray(new Renderer[0]);
    }
}
