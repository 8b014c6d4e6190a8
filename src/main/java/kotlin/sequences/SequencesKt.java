/*
 * Static entry point whose five methods each pass their receiver and arguments unchanged to
 * SequencesKt__SequencesKt or SequencesKt___SequencesKt, so Java callers reach these helpers
 * through one class.
 */
package kotlin.sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class SequencesKt extends SequencesKt___SequencesKt {
   /**
    * Per the Kotlin library, the returned sequence permits one iteration; a second iterator() call
    * throws IllegalStateException.
    */
   public static <T> Sequence<T> constrainOnce(Sequence<? extends T> $receiver) {
      return SequencesKt__SequencesKt.constrainOnce($receiver);
   }

   /**
    * Filtering is lazy: the predicate runs only as elements are pulled.
    */
   public static <T> Sequence<T> filter(Sequence<? extends T> $receiver, Function1<? super T, Boolean> predicate) {
      return SequencesKt___SequencesKt.filter($receiver, predicate);
   }

   public static <T> List<T> toList(Sequence<? extends T> $receiver) {
      return SequencesKt___SequencesKt.toList($receiver);
   }

   public static <T> Sequence<T> asSequence(Iterator<? extends T> $receiver) {
      return SequencesKt__SequencesKt.asSequence($receiver);
   }

   public static <T> Iterable<T> asIterable(Sequence<? extends T> $receiver) {
      return SequencesKt___SequencesKt.asIterable($receiver);
   }
}
