/*
 * Snaps measured frame rates onto a fixed table of standard rates and votes on which one a stream
 * runs at. The static helpers turn a single value into its band's nominal rate. An instance keeps
 * up to ten in-band samples from addFramerate, and each update averages them, votes for the band
 * that average falls in, and writes the leading rate into the decoder counters.
 */
package com.google.android.exoplayer2.video;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.DecoderCounters;

import java.util.LinkedList;

public class FpsCalculation {

    private static class FpsConstant{
        private final double low;
        private final double upper;
        private final double middle;
        /**
         * The band is half-open, [middle - lowMargin, middle + upperMargin); for 24 that is
         * [23.988, 24.5).
         */
        public FpsConstant(double middle, double lowMargin, double upperMargin) {
            this.middle = middle;
            this.low = middle - lowMargin;
            this.upper = middle + upperMargin;
        }
        public boolean match(double fps){
            return low <= fps && fps < upper;
        }
    }

    /**
     * Neighbouring bands such as 23.976/24, 29.97/30 and 59.94/60 meet exactly at one edge, so no
     * value matches two bands.
     */
    static final FpsConstant[] fpsConstants = new FpsConstant[]{
            new FpsConstant(23.976, 0.5, 0.012),
            new FpsConstant(24, 0.012, 0.5),
            new FpsConstant(25, 0.5, 1),
            new FpsConstant(29.97, 0.5, 0.015),
            new FpsConstant(30, 0.015, 1),
            new FpsConstant(50, 0.5, 1),
            new FpsConstant(59.94, 1, 0.03),
            new FpsConstant(60, 0.03, 1),
            new FpsConstant(100, 2, 2),
            new FpsConstant(120, 2, 2)
    };
    static final int FpsConstantCount = fpsConstants.length;
    public static final int FPS_TIME_CHECK_DURATION = 30;

    public static double aboutFpsToExactFps(double aboutFps){
        for (FpsConstant fpsConstant : fpsConstants) {
            if(fpsConstant.match(aboutFps)){
                return fpsConstant.middle;
            }
        }
        // Out-of-band values such as 40 give -1.
        return -1;
    }

    /**
     * Durations outside (100, 9600) give 0; otherwise 96000 / duration is rounded to two decimals
     * and snapped, e.g. 3203 gives 29.97 and 4000 gives 24.
     */
    public static float frameDurationToFps(int frameDuration) {
        if(frameDuration <= 100 || frameDuration >= 9600){
            return 0;
        }
        float fps = 96000f / frameDuration;
        fps = Math.round(fps * 100f) / 100f;
        return (float) aboutFpsToExactFps(fps);
    }

    /**
     * One vote counter per band; nothing resets it, so votes build up over the instance's
     * lifetime.
     */
    private int[] score = new int[FpsConstantCount];
    private LinkedList<Double> fpsList = new LinkedList<>();
    private double lastAvarage;
    private int calculationCount;

    /**
     * Samples outside every band are dropped, and only the newest ten are kept.
     */
    public void addFramerate(double rate) {
        for (FpsConstant fpsConstant : fpsConstants) {
            if(fpsConstant.match(rate)){
                fpsList.add(rate);
                if(fpsList.size() > 10){
                    fpsList.removeFirst();
                }
                return;
            }
        }
    }

    public boolean update(DecoderCounters decoderCounters) {
        // At least two samples are needed before any vote is cast.
        if(fpsList != null && fpsList.size() > 1) {
            calculationCount += 1;
            lastAvarage = avarage(fpsList);
            for (int i = 0; i < FpsConstantCount; i++) {
                if (fpsConstants[i].match(lastAvarage)) {
                    score[i] += 1;
                    break;
                }
            }
            if (calculationCount > 0) {
                int max = 0;
                int secondMax = -1;
                // Finds the top and second-highest scores; index 0 starts as the leader and is
                // skipped. With scores 5 and 2 the test below passes, since 5 > 4.
                for (int i = 0; i < FpsConstantCount; i++) {
                    if (max == i)
                        continue;
                    else if (score[i] > score[max]) {
                        secondMax = max;
                        max = i;
                    } else if (secondMax == -1 || score[i] > score[secondMax]) {
                        secondMax = i;
                    }
                }
                // Accept the leading rate only if it scores more than twice the runner-up
                if (score[max] > score[secondMax] * 2) {
                    if(decoderCounters.renderFrameRate == 0)
                        C.debugLog("Set FPS %f", fpsConstants[max].middle);
                    decoderCounters.renderFrameRate = fpsConstants[max].middle;
                    return true;
                }else{
                    decoderCounters.renderFrameRate = 0;
                }
            }
            return false;
        }
        return false;

    }

    private double avarage(LinkedList<Double> list) {
        double result = 0;
        for (double v : list) {
            result += v;
        }
        // The caller ensures the list is not empty, so the division is never by zero.
        result /= list.size();
        return result;
    }
}
