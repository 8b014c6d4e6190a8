/*
 * Declares a single test that reports whether a value matches.
 */
package tv.solvinia.mytvonline.exolib.util;

public interface Predicate<T> {
    boolean apply(T t);
}
