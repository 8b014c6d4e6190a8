/*
 * Detects a fixed run of chunk hashes arriving back to back. hashTs hashes one chunk (by default
 * its first 188 bytes), and match takes one hash per call, walking through the expected array and
 * returning true once all hashCount entries have matched in order.
 */
package tv.solvinia.mytvonline.exolib.extractor;

import tv.solvinia.mytvonline.exolib.util.Utils;

public class SeamlessTs {
    public static final Utils.FNV64 hasher = new Utils.FNV64();
    public final long[] hashes;
    public final int hashCount;

    public int matchIndex;

    public SeamlessTs(final long[] hashes, int count) {
        this.hashes = hashes;
        this.hashCount = count;
        this.matchIndex = 0;
    }

    public static long hashTs(final byte[] data) {
        return hashTs(data, 0, 188);
    }

    public boolean match(final long hash) {
        if (hashes[matchIndex] == hash) {
            // Example with hashes {A,B,C} and count 3: feeding A, B, C returns false, false, true,
            // while A then X resets matchIndex to 0. After a full match matchIndex equals
            // hashCount and is not reset here.
            if (++matchIndex == hashCount) return true;
        } else {
            matchIndex = 0;
        }

        return false;
    }

    public static long hashTs(final byte[] data, int offset, int length) {
        // The hasher is shared by every caller, so the reset, update and read must run as one step
        // under its lock, or concurrent hashes would mix.
        synchronized (hasher) {
            hasher.reset();
            hasher.update(data, offset, length);
            return hasher.getValue();
        }
    }
}
