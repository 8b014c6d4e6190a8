/*
 * Adjusts the audio encodings that ExoPlayer treats as supported. The constructor chooses
 * encodings to drop based on the device checks in Constant. apply returns new capabilities without
 * those encodings and with addedEncodings appended, keeping the maximum channel count. When both
 * lists are empty, the input object itself is returned.
 */
package tv.solvinia.mytvonline.exolib.renderer;

import com.google.android.exoplayer2.audio.AudioCapabilities;

import java.util.ArrayList;
import java.util.function.Function;

import tv.solvinia.mytvonline.exolib.Constant;

public class SolviniaAudioCapabilitiesEditor implements Function<AudioCapabilities, AudioCapabilities> {
    public final ArrayList<Integer> excludedEncodings = new ArrayList<>();
    /**
     * Nothing here fills this list; it is empty unless a caller adds to it.
     */
    public final ArrayList<Integer> addedEncodings = new ArrayList<>();

    public SolviniaAudioCapabilitiesEditor() {
        if (Constant.isRealtekAospDevice()) {
            // Dolby TrueHD
            excludedEncodings.add(14);

        } else if (Constant.isAmlogicGtvDevice()) {
            // E-AC3 JOC
            excludedEncodings.add(18);
        }
    }

    @Override
    public AudioCapabilities apply(AudioCapabilities audioCaps) {
        ArrayList<Integer> capList = null;

        // For example, supported {5, 6, 18} with 18 excluded gives {5, 6}.
        if (!excludedEncodings.isEmpty()) {
            capList = new ArrayList<>();

            for (int encoding : audioCaps.getSupportedEncodings()) {
                if (!excludedEncodings.contains(encoding)) {
                    capList.add(encoding);
                }
            }
        }

        if (!addedEncodings.isEmpty()) {
            if (capList == null) {
                int[] encodings = audioCaps.getSupportedEncodings();
                capList = new ArrayList<>(encodings.length);
                for (int encoding : encodings) {
                    capList.add(encoding);
                }
            }
            // Appended without a duplicate check, so an encoding that is already supported appears
            // twice.
            capList.addAll(addedEncodings);
        }

        return capList != null
            ? new AudioCapabilities(capList.stream().mapToInt(v -> v).toArray(),
                    audioCaps.getMaxChannelCount())
            : audioCaps;
    }
}
