// Stand-in for the forked ExoPlayer: the TS extractor's callback when the stream's time base is re-based.
package com.google.android.exoplayer2.extractor.ts;

public interface TimeCalibrator {

    interface OnCalibration {
        boolean onCalibration(long elapsedTime, long pcrTime);
    }
}
