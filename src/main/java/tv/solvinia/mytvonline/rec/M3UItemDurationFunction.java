package tv.solvinia.mytvonline.rec;

import java.util.function.ToDoubleFunction;

import tv.solvinia.mytvonline.exolib.metadata.M3UItem;

public final class M3UItemDurationFunction
        implements ToDoubleFunction {
    public static final M3UItemDurationFunction INSTANCE = new M3UItemDurationFunction();

    private M3UItemDurationFunction() {
    }

    @Override
    public final double applyAsDouble(Object item) {
        // A non-M3UItem argument throws ClassCastException. The duration is widened to double.
        return ((M3UItem) item).getItemDuration();
    }
}
