/*
 * Checks that a section rebuilt after the frame's graph update still appears in that frame's
 * render list once its build is uploaded, and is drawn. Section 0, 0, 0 starts empty and a block
 * is placed in it. The graph is updated before the build finishes, so the section is absent from
 * the list at first. After the upload it is listed, the presentation counter rises by one, and the
 * solid pass draws both blocks.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;

import net.minecraft.class_638.Block;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class ImmediatePresentationTest {
    @Test
    void aSectionBuiltAfterTheGraphUpdateIsInThatFramesRenderList() {
        // The initial block at x 24 lies in section x 1, so section 0 has no geometry until the
        // block at 8, 8, 8 is set.
        Main client = TestWorld.client("loaded 0 0 0 1 0 1", "block stone 24 4 4", "camera 0 0 0 0 0 0");
        float[] pose = TestWorld.pose(8.5f, 12.5f, 20.5f, 180, 30);
        int frame = TestWorld.settleSeeingAll(client, 0, pose);
        RenderSection section = client.sections.getSection(0, 0, 0);
        client.world.setBlock(8, 8, 8, Block.STONE);
        client.sections.scheduleRebuild(0, 0, 0, false);
        TestWorld.frameSeeingAll(client, frame++, pose);
        long presented = SodiumBackportPatch.PARITY_IMMEDIATE_PRESENT_SECTIONS.sum();

        client.sections.updateChunks(false);
        client.sections.update(Main.camera(pose), TestWorld.seeingAll(pose), frame, false);
        // The graph update ran before this section's build completed, so the section is not yet in
        // the list.
        assertFalse(listed(section));
        TestWorld.awaitBuilds(client);
        client.sections.uploadChunks();

        // Present right after the upload, with no further graph update in between.
        assertTrue(listed(section));
        assertEquals(1, SodiumBackportPatch.PARITY_IMMEDIATE_PRESENT_SECTIONS.sum() - presented);
        client.sections.renderLayer(Main.matrices(pose, 4), DefaultTerrainRenderPasses.SOLID, pose[0], pose[1], pose[2]);
        List<RenderDevice.DrawCall> draws = RenderDevice.INSTANCE.takeDraws();
        // Faces are culled by section bounds: the new block draws five faces, the old one four.
        assertEquals(54, draws.stream().mapToInt(draw -> draw.vertices().length).sum());
    }

    /**
     * Walks the region's list of sections with geometry. The iterator may be null when the region
     * has none, which reads as not listed.
     */
    private static boolean listed(RenderSection section) {
        ByteIterator iterator = section.getRegion().getRenderList().sectionsWithGeometryIterator(false);
        while (iterator != null && iterator.hasNext()) {
            if (iterator.nextByteAsInt() == section.getSectionIndex()) {
                return true;
            }
        }
        return false;
    }
}
