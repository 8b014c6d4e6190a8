package tv.solvinia.mytvonline.exolib.util;

/**
 * 평균계산 클래스. averageCustom()은 평균을 계산 한 뒤 평균보다 큰 첫 번째 미리 정해 놓은 integer 값을 리턴 함.
 */
public final class SequenceAverageCalc {

    public final int[] thresholds;
    public long sum;
    public int count;

    public SequenceAverageCalc(int... thresholds) {
        this.thresholds = thresholds;
        this.sum = 0;
        this.count = 0;
    }

    public final void add(long value) {
        sum += value;
        count += 1;
    }

    public final int average() {
        // Fewer than 5 samples returns Integer.MIN_VALUE as "not ready".
        if (count < 5) {
            return Integer.MIN_VALUE; //not ready
        }

        return (int) (sum / count);
    }

    public final int averageCustom() {
        // count must be above zero, or sum / count throws ArithmeticException.
        int average = (int) (sum / count);

        // thresholds are scanned in order. With 100, 200, 400: average 150 gives 200, and average
        // 500 gives the last value, 400.
        for (int t : thresholds) {
            if (t > average) {
                return t;
            }
        }

        return thresholds[thresholds.length - 1];
    }

}
