/*
 * Turns on diagnostics with a zero period, settles a small stone world while capturing the log,
 * and checks the last summary line. Its scheduler frame count must match the global counter. Its
 * frame-time percentiles and sample count must match the region scheduler's own statistics.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

import tribes33.sodiumbackportpatch.diagnostics.FrameTimeStatistics;
import tribes33.sodiumbackportpatch.scheduling.SchedulerRegistry;

class DiagnosticsTest {
    /**
     * Group 1 is the scheduler frame count. Groups 2 to 4 are p50, p98 and p99.5 in milliseconds,
     * and group 5 is the sample count n.
     */
    private static final Pattern SUMMARY = Pattern.compile("\\[SUMMARY] .*scheduler\\(frames/jobs/important\\)=(\\d+)/"
            + ".*frameMs\\(p50/p98/p99\\.5,n\\)=([0-9.]+)/([0-9.]+)/([0-9.]+),(\\d+)");

    @Test
    void theSummaryOfTheClientsFramesCarriesTheirCountAndFrameTimePercentiles() {
        SodiumBackportPatch.CONFIG.diagnostics = true;
        SodiumBackportPatch.CONFIG.periodicDiagnostics = true;
        // With no period every frame logs a summary, so the last one covers all the frames.
        SodiumBackportPatch.CONFIG.periodicDiagnosticsSeconds = 0;
        Main client = TestWorld.client("render-distance 2", "loaded 0 0 0 1 1 1", "fill stone 0 0 0 31 0 31",
                "camera 0 16.5 20.5 16.5 0 90");
        long framesBefore = SodiumBackportPatch.SCHEDULER_FRAMES.sum();
        int[] frames = new int[1];

        String log = TestWorld.log(() -> frames[0] = TestWorld.settle(client, 0));

        // Reducing to the later element keeps only the last summary. With no match, the assertion
        // message carries the whole log.
        MatchResult summary = SUMMARY.matcher(log).results().reduce((earlier, later) -> later).orElseThrow(() -> new AssertionError(log));
        FrameTimeStatistics.Snapshot expected = SchedulerRegistry.get(client.sections.getRegions()).frameTimeStatistics.snapshot();
        // The frame counter is a process-wide sum, so the expected value is the baseline plus the
        // frames this settle ran.
        assertEquals(framesBefore + frames[0], Long.parseLong(summary.group(1)));
        assertEquals(frames[0], Integer.parseInt(summary.group(5)));
        // The snapshot holds nanoseconds, divided by a million and printed with %s under the root
        // locale. The decimal text must match the log exactly.
        assertEquals(String.format(Locale.ROOT, "%s/%s/%s", expected.p50() / 1_000_000.0, expected.p98() / 1_000_000.0, expected.p995() / 1_000_000.0),
                summary.group(2) + "/" + summary.group(3) + "/" + summary.group(4));
    }
}
