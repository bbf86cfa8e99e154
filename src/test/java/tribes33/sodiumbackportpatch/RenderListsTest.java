/*
 * Checks the order in which render lists, and the sections with geometry inside each list, come
 * out once the camera has settled. Single stone blocks are placed across several regions. The test
 * walks the lists, writes each section as its chunk x and z, and compares the grouped result with
 * the expected nearest-first order.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.render.chunk.LocalSectionIndex;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;
import me.jellysquid.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class RenderListsTest {
    @Test
    void regionsAndTheirSectionsComeNearestFirst() {
        // The camera is in section (7, 0, 4), at the east edge of region (0, 0, 0). Region
        // (-1, 0, 0) is one region away, but the graph search reaches it after (1, 0, 1).
        Main client = TestWorld.client("render-distance 16", "loaded -8 0 0 15 0 15",
                "block stone -104 8 72", "block stone -24 8 72", "block stone 40 8 72", "block stone 40 8 200",
                "block stone 88 8 72", "block stone 152 8 72", "block stone 152 8 152", "camera 0 0 0 0 0 0");
        float[] camera = TestWorld.pose(120.5f, 8.5f, 72.5f, 0, 0);
        TestWorld.settleSeeingAll(client, 0, camera);

        List<List<String>> order = new ArrayList<>();
        // Passing false walks the lists without reversing them.
        ReversibleObjectArrayIterator<ChunkRenderList> lists = client.sections.getRenderLists().iterator(false);
        while (lists.hasNext()) {
            ChunkRenderList list = lists.next();
            RenderRegion region = list.getRegion();
            List<String> sections = new ArrayList<>();
            ByteIterator iterator = list.sectionsWithGeometryIterator(false);
            // A null iterator is treated as a list without sections.
            while (iterator != null && iterator.hasNext()) {
                int index = iterator.nextByteAsInt();
                // The region's chunk coordinates plus the unpacked local offset give the section's
                // chunk. For the block at x -104, z 72, -104 / 16 floors to -7 and 72 / 16 to 4,
                // giving "-7,4".
                sections.add((region.getChunkX() + LocalSectionIndex.unpackX(index)) + "," + (region.getChunkZ() + LocalSectionIndex.unpackZ(index)));
            }
            // Lists without geometry are left out, so only the five regions holding stone appear.
            if (!sections.isEmpty()) {
                order.add(sections);
            }
        }

        // Regions one away keep the search's order among themselves; (1, 0, 1) is two away.
        assertEquals(List.of(List.of("5,4", "2,4"), List.of("9,4"), List.of("2,12"), List.of("-2,4", "-7,4"), List.of("9,9")), order);
    }
}
