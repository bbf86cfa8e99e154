package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class ZeroFrameSortTest {
    @Test
    void aNearbySectionsSortFinishesWithinTheFrameThatScheduledIt() {
        Main client = TestWorld.client("loaded -1 0 0 1 0 0", "fill glass 4 4 4 7 7 7", "camera 0 0 0 0 0 0");
        TestWorld.settleSeeingAll(client, 0, TestWorld.pose(14.5f, 6.5f, 6.5f, 90, 0));
        RenderSection box = client.sections.getSection(0, 0, 0);
        long waited = SodiumBackportPatch.PARITY_NEARBY_ZERO_FRAME_WAIT_JOBS.sum();
        long uploads = SodiumBackportPatch.PARITY_NEARBY_ZERO_FRAME_UPLOADS.sum();

        // The camera crosses to the box's west side, within 25 blocks of it. Before this frame's
        // graph update and drawing, the sort must be done and uploaded.
        Main.camera(TestWorld.pose(-2.5f, 6.5f, 6.5f, -90, 0));
        client.sections.updateChunks(false);
        client.sections.uploadChunks();

        assertEquals(1, SodiumBackportPatch.PARITY_NEARBY_ZERO_FRAME_WAIT_JOBS.sum() - waited);
        assertEquals(1, SodiumBackportPatch.PARITY_NEARBY_ZERO_FRAME_UPLOADS.sum() - uploads);
        int[] order = TestWorld.uploadedQuadOrder(box);
        // Seen from the west, the box's east faces (mesh quads 0 to 15) are behind it.
        for (int i = 0; i < 16; i++) {
            assertTrue(order[i] < 16, "east faces first");
        }
    }
}
