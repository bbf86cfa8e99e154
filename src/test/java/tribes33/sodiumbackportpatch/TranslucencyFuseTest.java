/*
 * Checks that a failure in a section's translucent sort data trips the modern translucency fuse
 * exactly once and that drawing then matches the stock path. The test settles the client while it
 * sees the glass box from the east. It then installs section data whose tree throws when asked to
 * count crossings and runs three frames from the west with the log captured. Last, it compares the
 * next frame's draws with a frame drawn with draw batch caching switched off.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.nio.IntBuffer;
import java.util.List;

import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

import tribes33.sodiumbackportpatch.api.BackportIndexedRegionResources;
import tribes33.sodiumbackportpatch.api.BackportTranslucentSection;
import tribes33.sodiumbackportpatch.translucency.BspOrderTree;
import tribes33.sodiumbackportpatch.translucency.TranslucentQuad;
import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData;

class TranslucencyFuseTest {
    /**
     * The two poses sit on opposite sides of the glass box at blocks 4 to 7 of section 0,0,0, both
     * at its mid height of 6.5.
     */
    private static final float[] EAST = TestWorld.pose(40.5f, 6.5f, 6.5f, 90, 0);
    private static final float[] WEST = TestWorld.pose(-30.5f, 6.5f, 6.5f, -90, 0);

    private final Main client = TestWorld.client("loaded -2 0 0 2 0 0", "fill glass 4 4 4 7 7 7", "fill water 18 4 2 29 4 13",
            "camera 0 0 0 0 0 0");
    private final RenderSection box = this.client.sections.getSection(0, 0, 0);
    private int frame;

    @Test
    void aFailureInPrepareRegionTripsTheFuseOnceAndTheStockPathStays() {
        this.frame = TestWorld.settleSeeingAll(this.client, 0, EAST);
        // Two quads with four x, y, z corners each: quad 0 lies on the plane x = 8 facing +X, and
        // quad 1 lies on y = 8 facing +Y.
        TranslucentSectionData failing = new TranslucentSectionData(new TranslucentQuad[] {
                new TranslucentQuad(0, ModelQuadFacing.POS_X, new float[] {8, 4, 4, 8, 5, 4, 8, 5, 5, 8, 4, 5}),
                new TranslucentQuad(1, ModelQuadFacing.POS_Y, new float[] {4, 8, 4, 4, 8, 5, 5, 8, 5, 5, 8, 4})}, new FailingTree());
        failing.createIndexBuffer(EAST[0], EAST[1], EAST[2], 0, 0, 0).free();
        ((BackportTranslucentSection) this.box).sodiumModernBackport$setTranslucentData(failing);

        // The fuse count and the single FAIL_OPEN line are checked over all three frames, so the
        // failure must be reported once and not once per frame.
        String log = TestWorld.log(() -> {
            for (int i = 0; i < 3; i++) {
                TestWorld.frameSeeingAll(this.client, this.frame++, WEST);
            }
        });
        List<RenderDevice.DrawCall> draws = TestWorld.frameSeeingAll(this.client, this.frame++, WEST);
        // The renderer's own batch never held sorted draws: what it draws is the stock result.
        SodiumBackportPatch.CONFIG.drawBatchCaching = false;
        List<RenderDevice.DrawCall> stock = TestWorld.frameSeeingAll(this.client, this.frame, WEST);

        assertEquals(1, SodiumBackportPatch.HARDENING_TRANSLUCENCY_RUNTIME_FUSES.sum());
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of FAIL_OPEN markers; the whole log is the failure message.
        assertEquals(1, log.split("\\[FAIL_OPEN]", -1).length - 1, log);
        assertFalse(SodiumBackportPatch.isModernTranslucencyEnabled());
        // The drawn element buffer is not the sorted index arena's buffer.
        assertNotSame(((BackportIndexedRegionResources) this.box.getRegion().getResources()).sodiumModernBackport$getIndexArena().getBufferObject(),
                draws.get(0).tessellation().getElementBuffer());
        assertArrayEquals(stock.get(0).vertices(), draws.get(0).vertices());
    }

    /**
     * Orders and classifies like a tree of one plane, but cannot count crossings.
     */
    private static final class FailingTree implements BspOrderTree {
        @Override
        public int partitionCount() {
            // One partition, matching the one sign byte that classifyCamera returns.
            return 1;
        }

        @Override
        public byte[] classifyCamera(float x, float y, float z) {
            return new byte[1];
        }

        @Override
        public int countCrossings(byte[] cameraSigns, float x, float y, float z) {
            throw new IllegalStateException("broken tree");
        }

        @Override
        public void writeQuadOrder(IntBuffer output, float x, float y, float z) {
            // Writes quad 0 then quad 1, the two quads of the failing data.
            output.put(0).put(1);
        }
    }
}
