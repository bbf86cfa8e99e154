package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import tribes33.sodiumbackportpatch.diagnostics.FrameTimeStatistics;
import tribes33.sodiumbackportpatch.scheduling.SchedulerState;

class DiagnosticsTest {
    private static final Pattern FRAME_TIMES = Pattern.compile("frameMs\\(p50/p98/p99.5,n\\)=([0-9.]+)/([0-9.]+)/([0-9.]+),(\\d+)");

    @Test
    void firstOccurrenceLinesAreLoggedOnceAndCountersKeepCounting() {
        SodiumBackportPatch.CONFIG.diagnostics = true;
        long before = SodiumBackportPatch.COMMANDS_BEFORE.sum();
        long after = SodiumBackportPatch.COMMANDS_AFTER.sum();

        String log = TestWorld.log(() -> {
            SodiumBackportPatch.recordDraws(4, 4);
            SodiumBackportPatch.recordDraws(6, 2);
            SodiumBackportPatch.recordDraws(8, 1);
        });

        assertEquals(1, log.split("\\[DRAW_COMBINE] active", -1).length - 1, log);
        assertTrue(log.contains("[DRAW_COMBINE] active: sample commands 6 -> 2"), log);
        assertEquals(before + 18, SodiumBackportPatch.COMMANDS_BEFORE.sum());
        assertEquals(after + 7, SodiumBackportPatch.COMMANDS_AFTER.sum());
    }

    @Test
    void periodicSummaryCarriesTheCountersAndFrameTimePercentiles() throws Exception {
        SodiumBackportPatch.CONFIG.diagnostics = true;
        SodiumBackportPatch.CONFIG.periodicDiagnostics = true;
        SchedulerState scheduler = new SchedulerState(63);
        for (int frame = 0; frame < 5; frame++) {
            Thread.sleep(2 + frame);
            scheduler.beginFrame();
        }
        SodiumBackportPatch.recordRadixSort(12);

        String log = TestWorld.log(() -> {
            SodiumBackportPatch.recordSchedulingFrame(16_000_000L, 1, 2, 2_000_000L, 1024L);
            SodiumBackportPatch.recordSchedulingFrame(16_000_000L, 1, 2, 2_000_000L, 1024L);
        });

        // One summary per period: the first scheduling frame logs it, the next does not.
        assertEquals(1, log.split("\\[SUMMARY]", -1).length - 1, log);
        assertTrue(log.contains("scheduler(frames/jobs/important)=1/2/0"), log);
        assertTrue(log.contains("radix(batches/items)=1/12"), log);
        FrameTimeStatistics.Snapshot expected = scheduler.frameTimeStatistics.snapshot();
        Matcher times = FRAME_TIMES.matcher(log);
        assertTrue(times.find(), log);
        assertEquals(5, Integer.parseInt(times.group(4)));
        assertEquals(String.format(Locale.ROOT, "%s/%s/%s", expected.p50() / 1_000_000.0, expected.p98() / 1_000_000.0, expected.p995() / 1_000_000.0),
                times.group(1) + "/" + times.group(2) + "/" + times.group(3));
    }
}
