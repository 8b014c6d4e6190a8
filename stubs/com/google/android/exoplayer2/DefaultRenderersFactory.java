// Stand-in for the forked ExoPlayer: makes one renderer per track type (they claim formats of their type, render nothing).
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Predicate;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.function.Function;

public class DefaultRenderersFactory implements RenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    private final Context context;
    private int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;
    private MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;
    private boolean allowOnlyVideo;
    private Function<AudioCapabilities, AudioCapabilities> audioCapabilitiesEditor;
    private Predicate<Format> downloadCodecChecker;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
        this.mediaCodecSelector = mediaCodecSelector;
        return this;
    }

    /** Fork: only the video renderer is made (picture-in-picture). */
    public DefaultRenderersFactory setAllowOnlyVideo() {
        allowOnlyVideo = true;
        return this;
    }

    /** Fork: edits the audio capabilities the audio renderer would use. */
    public DefaultRenderersFactory setAudioCapabilitiesEditor(Function<AudioCapabilities, AudioCapabilities> editor) {
        audioCapabilitiesEditor = editor;
        return this;
    }

    /** Fork: audio formats this check refuses are reported as unsupported. */
    public DefaultRenderersFactory setDownloadCodecChecker(Predicate<Format> checker) {
        downloadCodecChecker = checker;
        return this;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler,
            VideoRendererEventListener videoRendererEventListener,
            AudioRendererEventListener audioRendererEventListener, TextOutput textRendererOutput,
            MetadataOutput metadataRendererOutput, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        // The extension renderer mode, the codec selector, the context, the event listeners and
        // the DRM session manager set on this factory are ignored here, while the library passes
        // them to the renderers it builds.
        if (allowOnlyVideo) {
            return new Renderer[] {new TypeRenderer(C.TRACK_TYPE_VIDEO, null)};
        }
        // Unlike the library, this stub makes no camera-motion renderer.
        return new Renderer[] {
                new TypeRenderer(C.TRACK_TYPE_VIDEO, null),
                new TypeRenderer(C.TRACK_TYPE_AUDIO, downloadCodecChecker),
                new TypeRenderer(C.TRACK_TYPE_TEXT, null),
                new TypeRenderer(C.TRACK_TYPE_METADATA, null)};
    }

    /** Claims the formats of its track type that the check (if any) accepts. */
    private static final class TypeRenderer extends BaseRenderer {

        private final Predicate<Format> check;

        TypeRenderer(int trackType, Predicate<Format> check) {
            super(trackType);
            this.check = check;
        }

        @Override
        public int supportsFormat(Format format) {
            if (MimeTypes.getTrackType(format.sampleMimeType) != getTrackType()) {
                return RendererCapabilities.create(FORMAT_UNSUPPORTED_TYPE);
            }
            return RendererCapabilities.create(check == null || check.evaluate(format)
                    ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_SUBTYPE);
        }

        @Override
        public boolean isReady() {
            // These renderers report ready without reading any data, while the library's renderers
            // are ready only once they have media to render.
            return true;
        }

        @Override
        public boolean isEnded() {
            return false;
        }

        @Override
        public void render(long positionUs, long elapsedRealtimeUs) {}
    }
}
