package tribes33.sodiumbackportpatch.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EstimatorTest {
    @Test
    void exactLinearSamplesGiveTheirSlopeAndIntercept() {
        RegressionEstimator estimator = new RegressionEstimator();
        for (long effort = 1_000L; effort <= 4_000L; effort += 1_000L) {
            estimator.addSample(String.class, effort, 3L * effort + 500L);
        }

        assertEquals(500L, estimator.predict(String.class, 0L));
        assertEquals(15_500L, estimator.predict(String.class, 5_000L));
    }

    @Test
    void samplesOfOneTypeDoNotAffectAnother() {
        RegressionEstimator estimator = new RegressionEstimator();
        for (long effort = 1_000L; effort <= 3_000L; effort += 1_000L) {
            estimator.addSample(String.class, effort, 2L * effort);
            estimator.addSample(Integer.class, effort, 10L * effort + 7L);
        }

        assertEquals(2_000L, estimator.predict(String.class, 1_000L));
        assertEquals(10_007L, estimator.predict(Integer.class, 1_000L));
        assertEquals(RegressionEstimator.DEFAULT_DURATION, estimator.predict(Long.class, 1_000L));
    }

    @Test
    void fallingLineIsCutOffAtZero() {
        RegressionEstimator estimator = new RegressionEstimator();
        estimator.addSample(String.class, 1_000L, 5_000L);
        estimator.addSample(String.class, 2_000L, 3_000L);

        assertEquals(0L, estimator.predict(String.class, 10_000L));
    }

    @Test
    void samplesOfOneEffortGiveTheirFadedMeanForAnySize() {
        RegressionEstimator estimator = new RegressionEstimator();
        estimator.addSample(String.class, 4_097L, 1_000L);
        estimator.addSample(String.class, 4_097L, 3_000L);
        // The older sample keeps 0.98 of its weight.
        long mean = Math.round((0.98D * 1_000D + 3_000D) / 1.98D);

        assertEquals(mean, estimator.predict(String.class, 0L));
        assertEquals(mean, estimator.predict(String.class, 1_000_000L));
    }

    @Test
    void firstUploadReplacesTheDefaultCostAndLaterOnesMoveFivePercent() {
        UploadEstimator estimator = new UploadEstimator();
        assertEquals(1_000L, estimator.predict(1_000L));

        estimator.record(1_000L, 4_000L);
        assertEquals(4_000L, estimator.predict(1_000L));

        estimator.record(1_000L, 24_000L);
        assertEquals(5_000L, estimator.predict(1_000L));
    }

    @Test
    void uploadsWithoutSizeOrWithNegativeDurationAreIgnored() {
        UploadEstimator estimator = new UploadEstimator();
        estimator.record(0L, 9_000L);
        estimator.record(-10L, 9_000L);
        estimator.record(1_000L, -1L);
        assertEquals(1_000L, estimator.predict(1_000L));

        // Still the first real measurement, so it replaces the default outright.
        estimator.record(1_000L, 4_000L);
        assertEquals(4_000L, estimator.predict(1_000L));
    }
}
