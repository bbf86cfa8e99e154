/*
 * Checks how the translucent pass of one region is drawn from a shared index buffer. The first
 * test builds the index list the pass should issue, section by section in the region's render-list
 * order. Sections whose translucent data may be drawn in any order take a plain quad pattern from
 * their vertex offset, and sorted sections take the quad order of their own uploaded index. The
 * single draw must match that list. The second test turns draw-batch caching off after a cached
 * frame and checks that the refilled draw repeats the cached index list, with and without command
 * combining.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;

import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import tribes33.sodiumbackportpatch.api.BackportIndexedRegionResources;
import tribes33.sodiumbackportpatch.api.BackportTranslucentSection;
import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData.SortType;

class IndexedTranslucentDrawTest {
    @Test
    void theTranslucentPassDrawsSortedSectionsFromTheirIndexAndUnsortedOnesFromTheSharedIndex() {
        // Water (any order) and a glass box (sorted) in one region.
        Main client = TestWorld.client("loaded 0 0 0 1 1 1", "fill water 2 4 2 13 4 13", "fill glass 20 4 4 23 7 7", "camera 0 0 0 0 0 0");
        float[] camera = TestWorld.pose(16.5f, 24.5f, 16.5f, 0, 90);
        int frame = TestWorld.settleSeeingAll(client, 0, camera);
        RenderRegion region = client.sections.getSection(0, 0, 0).getRegion();

        List<RenderDevice.DrawCall> draws = TestWorld.frameSeeingAll(client, frame, camera);

        // Both sections land in one draw call, and its element buffer must be the region's index
        // arena buffer.
        assertEquals(1, draws.size());
        assertSame(((BackportIndexedRegionResources) region.getResources()).sodiumModernBackport$getIndexArena().getBufferObject(),
                draws.get(0).tessellation().getElementBuffer());
        IntArrayList expected = new IntArrayList();
        // The test expects the draw to join the sections in the order this iterator walks the
        // region's render list.
        ByteIterator sections = region.getRenderList().sectionsWithGeometryIterator(true);
        while (sections.hasNext()) {
            RenderSection section = region.getSection(sections.nextByteAsInt());
            long record = region.getStorage(DefaultTerrainRenderPasses.TRANSLUCENT).getDataPointer(section.getSectionIndex());
            // Indices are absolute vertex numbers, so each section's entries start at its first
            // vertex in the region's vertex buffer.
            int base = SectionRenderDataUnsafe.getVertexOffset(record, 0);
            if (((BackportTranslucentSection) section).sodiumModernBackport$getTranslucentData().sortType() == SortType.ANY_ORDER) {
                // The shared index walks the quads in mesh order; water only has tops.
                int quads = SectionRenderDataUnsafe.getElementCount(record, ModelQuadFacing.POS_Y.ordinal()) / 6;
                for (int quad = 0; quad < quads; quad++) {
                    // Each quad has four vertices, hence quad * 4, and its two triangles use
                    // corners 0, 1, 2 and 2, 3, 0.
                    for (int corner : new int[] {0, 1, 2, 2, 3, 0}) {
                        expected.add(base + quad * 4 + corner);
                    }
                }
            } else {
                for (int quad : TestWorld.uploadedQuadOrder(section)) {
                    for (int corner : new int[] {0, 1, 2, 2, 3, 0}) {
                        expected.add(base + quad * 4 + corner);
                    }
                }
            }
        }
        // The water fill spans 12 by 12 blocks of top faces, which is 144 quads. The 4 by 4 by 4
        // glass box has six faces of 16 quads each, which is 96 quads.
        assertEquals(144 + 96, expected.size() / 6);
        // Comparing the whole arrays also checks that the sections appear in render-list order.
        assertArrayEquals(expected.toIntArray(), draws.get(0).vertices());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void withoutCachingTheRenderersBatchDrawsTheNextPassFromTheStartOfTheSharedIndex(boolean combining) {
        // Caching is on at first, so the cached frame below is drawn with caching enabled.
        SodiumBackportPatch.CONFIG.drawBatchCaching = true;
        SodiumBackportPatch.CONFIG.drawCommandCombining = combining;
        // Two glass boxes (sorted) above stone in one region.
        Main client = TestWorld.client("loaded 0 0 0 1 1 1", "fill stone 2 3 2 29 3 13", "fill glass 4 4 4 7 7 7",
                "fill glass 20 4 4 23 7 7", "camera 0 0 0 0 0 0");
        float[] camera = TestWorld.pose(16.5f, 24.5f, 16.5f, 0, 90);
        int frame = TestWorld.settleSeeingAll(client, 0, camera);
        // The region's own batches never held an indexed fill.
        List<RenderDevice.DrawCall> cached = TestWorld.frameSeeingAll(client, frame++, camera);

        // Only the second frame after caching goes off is compared; post-incrementing frame gives
        // each of the three frames its own number.
        SodiumBackportPatch.CONFIG.drawBatchCaching = false;
        TestWorld.frameSeeingAll(client, frame++, camera);
        List<RenderDevice.DrawCall> refilled = TestWorld.frameSeeingAll(client, frame, camera);

        // The refilled frame must issue two draw calls, and the first must carry the same index
        // list as the cached frame's first.
        assertEquals(2, refilled.size());
        assertArrayEquals(cached.get(0).vertices(), refilled.get(0).vertices());
    }
}
