// Stand-in for the forked ExoPlayer: a boolean test of one value.
package com.google.android.exoplayer2.util;

public interface Predicate<T> {

    boolean evaluate(T t);
}
