package tribes33.sodiumbackportpatch.scheduling;

import java.util.HashMap;
import java.util.Map;

/**
 * Per task type, a least-squares line of build duration in ns against effort in bytes. Each new
 * sample fades the older ones a little, so the line follows costs as they change.
 */
public final class RegressionEstimator {
    /**
     * Prediction for a task type with no samples yet: 1 ms.
     */
    public static final long DEFAULT_DURATION = 1_000_000L;
    /**
     * Weight the earlier samples keep each time a sample arrives.
     */
    private static final double RETAINED_WEIGHT = 0.98D;

    private final Map<Class<?>, Fit> fits = new HashMap<>();

    public synchronized long predict(Class<?> taskType, long size) {
        Fit fit = this.fits.get(taskType);
        return fit == null ? DEFAULT_DURATION : fit.predict(size);
    }

    public synchronized void addSample(Class<?> taskType, long effort, long duration) {
        this.fits.computeIfAbsent(taskType, type -> new Fit()).add(effort, duration);
    }

    private static final class Fit {
        private double weight;
        private double sumX;
        private double sumY;
        private double sumXX;
        private double sumXY;

        void add(double x, double y) {
            this.weight = this.weight * RETAINED_WEIGHT + 1.0D;
            this.sumX = this.sumX * RETAINED_WEIGHT + x;
            this.sumY = this.sumY * RETAINED_WEIGHT + y;
            this.sumXX = this.sumXX * RETAINED_WEIGHT + x * x;
            this.sumXY = this.sumXY * RETAINED_WEIGHT + x * y;
        }

        /**
         * Samples that all share one effort give no slope, so their mean duration stands for any
         * size. A falling line is cut off at zero.
         */
        long predict(long size) {
            double meanX = this.sumX / this.weight;
            double meanY = this.sumY / this.weight;
            double varianceX = this.sumXX / this.weight - meanX * meanX;
            if (varianceX < 1.0D) {
                return Math.max(0L, Math.round(meanY));
            }
            double slope = (this.sumXY / this.weight - meanX * meanY) / varianceX;
            return Math.max(0L, Math.round(meanY + slope * (size - meanX)));
        }
    }
}
