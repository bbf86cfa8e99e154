/*
 * Checks that one section's visible faces in consecutive facings merge into a single draw command.
 * One stone block is drawn once with combining on and once with it off. The counters must go from
 * three commands to one, and both draws must cover the same 18 vertices.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class DrawCommandCombiningTest {
    @Test
    void contiguousVisibleFacingsOfASectionBecomeOneCommandOverTheSameElements() {
        // Batch caching is off so the second frame is not served from a batch filled by the first.
        SodiumBackportPatch.CONFIG.drawBatchCaching = false;
        // Seen from above its +x, +y, +z corner, a block shows the faces of facings 0, 1 and 2,
        // stored one after the other.
        Main client = TestWorld.client("render-distance 2", "loaded 0 0 0 1 1 1", "block stone 8 8 8",
                "camera 0 20.5 20.5 20.5 135 35");
        int frame = TestWorld.settle(client, 0);
        long before = SodiumBackportPatch.COMMANDS_BEFORE.sum();
        long after = SodiumBackportPatch.COMMANDS_AFTER.sum();

        List<RenderDevice.DrawCall> combined = client.frame(frame++);
        SodiumBackportPatch.CONFIG.drawCommandCombining = false;
        List<RenderDevice.DrawCall> stock = client.frame(frame);

        // Three facing commands before combining and one after. The 18 vertices are those three
        // faces at six vertices each.
        assertEquals(3, SodiumBackportPatch.COMMANDS_BEFORE.sum() - before);
        assertEquals(1, SodiumBackportPatch.COMMANDS_AFTER.sum() - after);
        assertEquals(1, combined.size());
        assertEquals(18, combined.get(0).vertices().length);
        assertArrayEquals(stock.get(0).vertices(), combined.get(0).vertices());
    }
}
