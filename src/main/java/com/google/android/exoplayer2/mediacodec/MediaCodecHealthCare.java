/*
 * Watches a MediaCodec feed for stalls and reports one by returning false. onQueueDecoder counts
 * calls since the last onDequeueDecoder and fails once more than 3 are pending for over 3000 ms.
 * onFailDequeueInputBuffer counts consecutive failed input-buffer requests since the last
 * onQueueDecoder. It fails once output has been processed, more than 14 requests have failed and
 * over 5200 ms have passed. Every callback does nothing unless start has run without a later stop;
 * reset clears the counters, while stop keeps them.
 */
package com.google.android.exoplayer2.mediacodec;

import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.DecoderCounters;

class MediaCodecHealthCare {
    private boolean started;
    private boolean processFirst;

    private long initializedTimestamp;

    private long startQueueTimestamp;
    private int queueBuffer;

    private int failQueueBuffer;
    private long startFailInputBufferTimestamp;

    private static final int MEDIA_CODEC_ERROR_QUEUE_BUFFER_COUNT = 3;
    private static final long MEDIA_CODEC_ERROR_DECODE_TIMEOUT = 3000;

    private static final int MEDIA_CODEC_ERROR_FAIL_QUEUE_BUFFER_COUNT = 14;
    private static final long MEDIA_CODEC_ERROR_INPUT_BUFFER_TIMEOUT = 5200;

    public void reset() {
        started = false;
        processFirst = false;

        queueBuffer = 0;
        failQueueBuffer = 0;
        startQueueTimestamp = 0;
        startFailInputBufferTimestamp = 0;
    }

    public void start(long _initTime) {
        initializedTimestamp = _initTime;
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean onQueueDecoder(DecoderCounters _decoderCounters) {
        if (started) {
            if (startQueueTimestamp == 0) {
                startQueueTimestamp = SystemClock.elapsedRealtime();
            }

            queueBuffer++;

            // A queued input ends any streak of failed input requests, restarting both the failure
            // count and its timer.
            failQueueBuffer = 0;
            startFailInputBufferTimestamp = 0;

            // The count is incremented before this check, so the fourth queue without a dequeue is
            // the first that can fail; times are elapsedRealtime milliseconds, and 0 means no
            // start time yet.
            if (queueBuffer > MEDIA_CODEC_ERROR_QUEUE_BUFFER_COUNT && (SystemClock.elapsedRealtime() - startQueueTimestamp) > MEDIA_CODEC_ERROR_DECODE_TIMEOUT) {
                C.debugLog("MediaCodec ERROR queue buffer(%d) elapsed time(%d)", queueBuffer, (SystemClock.elapsedRealtime() - startQueueTimestamp));
                return false;
            }
        }
        return true;
    }

    public boolean onFailDequeueInputBuffer() {
        if (started) {
            if (startFailInputBufferTimestamp == 0) {
                startFailInputBufferTimestamp = SystemClock.elapsedRealtime();
            }

            // The check runs before the increment, so the sixteenth consecutive failure is the
            // first that can return false, and a failing call does not count itself; processFirst
            // stays false until onProcessOutputBuffer and only reset clears it.
            if (processFirst && failQueueBuffer > MEDIA_CODEC_ERROR_FAIL_QUEUE_BUFFER_COUNT && (SystemClock.elapsedRealtime() - startFailInputBufferTimestamp) > MEDIA_CODEC_ERROR_INPUT_BUFFER_TIMEOUT) {
                C.debugLog("MediaCodec ERROR dequeue input elapsed time(%d)", (SystemClock.elapsedRealtime() - startFailInputBufferTimestamp));
                return false;
            }

            failQueueBuffer++;
        }
        return true;
    }

    public void onDequeueDecoder(DecoderCounters _decoderCounters) {
        if (started) {
            startQueueTimestamp = 0;
            queueBuffer = 0;
        }
    }

    public void onProcessOutputBuffer() {
        if (started) {
            processFirst = true;
        }
    }
}
