package tribes33.sodiumbackportpatch.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class FrameTimeStatisticsTest {
    @Test
    void percentilesReadTheFlooredIndexOfTheSortedSamples() {
        // With 376 samples the indices are 187.5, 367.5 and 373.125, so floor differs from round and ceil.
        List<Long> durations = new ArrayList<>();
        for (long i = 1; i <= 376; i++) {
            durations.add(i * 1_000L);
        }
        Collections.shuffle(durations, new Random(1));
        FrameTimeStatistics statistics = new FrameTimeStatistics();
        durations.forEach(statistics::record);

        assertEquals(new FrameTimeStatistics.Snapshot(376, 188_000L, 368_000L, 374_000L), statistics.snapshot());
    }

    @Test
    void onlyTheLastThousandSamplesAreKept() {
        FrameTimeStatistics statistics = new FrameTimeStatistics();
        for (int i = 0; i < 500; i++) {
            statistics.record(4_000_000_000L);
        }
        for (long i = 1; i <= 1_000; i++) {
            statistics.record(i * 1_000_000L);
        }

        assertEquals(new FrameTimeStatistics.Snapshot(1_000, 500_000_000L, 980_000_000L, 995_000_000L), statistics.snapshot());
    }

    @Test
    void durationsOutsideZeroToFiveSecondsAreIgnored() {
        FrameTimeStatistics statistics = new FrameTimeStatistics();
        statistics.record(0L);
        statistics.record(-1L);
        statistics.record(5_000_000_001L);
        statistics.record(5_000_000_000L);
        statistics.record(1L);

        assertEquals(new FrameTimeStatistics.Snapshot(2, 1L, 1L, 1L), statistics.snapshot());
    }
}
