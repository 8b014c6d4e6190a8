// Stand-in for the forked ExoPlayer: where to read from to play from a time.
package com.google.android.exoplayer2.extractor;

public interface SeekMap {

    boolean isSeekable();

    long getDurationUs();

    /** The byte position to read from when seeking to timeUs. */
    long getSeekPosition(long timeUs);

    class Unseekable implements SeekMap {

        private final long durationUs;

        public Unseekable(long durationUs) {
            this.durationUs = durationUs;
        }

        @Override
        public boolean isSeekable() {
            return false;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }

        @Override
        public long getSeekPosition(long timeUs) {
            return 0;
        }
    }
}
