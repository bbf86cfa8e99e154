/*
 * Checks which SortType TranslucentSectionData picks for a section's quads and the index buffer it
 * writes. The section helper builds a BSP tree only when CONFIG.translucencyBsp is set. quadOrder
 * commits a sort through createIndexBuffer and decodes the buffer back into quad indices, and
 * shouldResort is then probed against the last committed camera. Several tests change the global
 * CONFIG switches, so every test saves them first and puts them back afterwards.
 */
package tribes33.sodiumbackportpatch.translucency;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tribes33.sodiumbackportpatch.SodiumBackportPatch.CONFIG;
import static tribes33.sodiumbackportpatch.translucency.TestQuads.floor;
import static tribes33.sodiumbackportpatch.translucency.TestQuads.quad;

import java.nio.IntBuffer;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData.DetachedSort;
import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData.ResortDecision;
import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData.SortType;

class TranslucentSectionDataTest {
    private boolean bsp;
    private boolean topology;

    @BeforeEach
    void rememberConfig() {
        bsp = CONFIG.translucencyBsp;
        topology = CONFIG.translucencyTopology;
    }

    @AfterEach
    void restoreConfig() {
        CONFIG.translucencyBsp = bsp;
        CONFIG.translucencyTopology = topology;
    }

    @Test
    void oneQuadOrQuadsInOnePlaneNeedNoOrder() {
        assertEquals(SortType.ANY_ORDER, section(floor(0, 1)).sortType());
        // Opposite facings in one plane are still a single plane.
        assertEquals(SortType.ANY_ORDER, section(floor(0, 1), quad(1, ModelQuadFacing.NEG_Y, 2, 1, 0, 3, 1, 1)).sortType());
    }

    @Test
    void parallelQuadsAreWrittenFarToNearAlongTheirNormal() {
        // Negative plane distances exercise the float-to-int key mapping below zero.
        TranslucentSectionData data = section(floor(0, 0.5f), floor(1, -1), floor(2, -3), floor(3, 2));

        // The camera at y = 10 is above every floor, so drawing farthest first gives y = -3 (quad
        // 2), y = -1 (quad 1), y = 0.5 (quad 0), then y = 2 (quad 3).
        assertEquals(SortType.STATIC_NORMAL_RELATIVE, data.sortType());
        assertArrayEquals(new int[] {2, 1, 0, 3}, quadOrder(data, 0.5, 10, 0.5, 0, 0, 0));
    }

    @ParameterizedTest
    @CsvSource({"true, BSP", "false, STATIC_TOPO"})
    void separableQuadsUseTheBspTreeOrElseAStaticTopologicalOrder(boolean bspEnabled, SortType expected) {
        // This must be set before section() is called, because that helper reads the switch to
        // decide whether to build a tree.
        CONFIG.translucencyBsp = bspEnabled;
        TranslucentSectionData data = section(quad(0, ModelQuadFacing.POS_X, 2, 0, 0, 2, 1, 1), floor(1, 0));

        assertEquals(expected, data.sortType());
        // From the camera at (3, 2, 0.5) the floor lies behind the wall's plane at x = 2, so the
        // floor (1) is drawn before the wall (0).
        assertArrayEquals(new int[] {1, 0}, quadOrder(data, 3, 2, 0.5, 0, 0, 0));
    }

    @ParameterizedTest
    @CsvSource({"true, DYNAMIC_TOPO", "false, DISTANCE_FALLBACK"})
    void crossingQuadsNeedAPerCameraSort(boolean topologyEnabled, SortType expected) {
        // Only the topology switch varies here. Every plane of the crossing pair cuts the other
        // quad, so no BSP tree is built whatever the BSP switch holds.
        CONFIG.translucencyTopology = topologyEnabled;

        assertEquals(expected, section(TestQuads.crossing()).sortType());
    }

    @Test
    void distanceFallbackWritesFarToNearFromTheSectionRelativeCamera() {
        TranslucentSectionData data = distanceSorted();

        assertEquals(SortType.DISTANCE_FALLBACK, data.sortType());
        // Subtracting the origin puts the camera at (0.5, 0, 0.5) in section space. The floors at
        // y = 1 and y = 3 are then 1 and 3 away, and the wall at x = 5 about 4.5 away, so the
        // order is wall, high floor, low floor.
        assertArrayEquals(new int[] {1, 2, 0}, quadOrder(data, 16.5, -64, 32.5, 16, -64, 32));
    }

    @Test
    void staticOrderAsksForTheInitialSortAndNeverAgain() {
        TranslucentSectionData data = section(floor(0, 0), floor(1, 1));

        // The decision records whether a sort is needed, the number of planes crossed and a
        // reason; the last argument is the fallback distance. After one commit, even a move from y
        // = 5 to y = -50 asks for nothing for this order.
        assertEquals(new ResortDecision(true, 0, "initial"), data.shouldResort(0.5, 5, 0.5, 0, 0, 0, 0.5));
        quadOrder(data, 0.5, 5, 0.5, 0, 0, 0);
        assertFalse(data.shouldResort(0.5, -50, 0.5, 0, 0, 0, 0.5).needed());
    }

    /**
     * Seven floors and a ceiling level with the middle floor give the planes y = 3, y = 1 and
     * y = 5; floor i has mesh index i + 1 and the ceiling mesh index 0.
     */
    @Test
    void bspResortsOnlyWhenTheCameraCrossesPlanesAndWritesMeshIndices() {
        TranslucentQuad[] quads = new TranslucentQuad[8];
        // The index given to each quad, not its array slot, is what the index buffer refers to.
        // Floor i therefore decodes as i + 1, and the ceiling in slot 7 decodes as 0.
        for (int i = 0; i < 7; i++) quads[i] = floor(i + 1, i);
        quads[7] = quad(0, ModelQuadFacing.NEG_Y, 0, 3, 0, 1, 3, 1);
        TranslucentSectionData data = section(quads);
        assertEquals(SortType.BSP, data.sortType());
        // From y = 10 the floors run upward from y = 0. On y = 3 the floor (mesh 4) comes out
        // before the ceiling (mesh 0), and y = 4 to 6 follow.
        assertArrayEquals(new int[] {1, 2, 3, 4, 0, 5, 6, 7}, quadOrder(data, 0.5, 10, 0.5, 0, 0, 0));

        // Commits from y = 6.5, which is above all three planes.
        quadOrder(data, 0.5, 6.5, 0.5, 0, 0, 0);

        // Moving to 5.5 stays above y = 5, 3 and 1, so no plane is crossed. Moving to 2 crosses y
        // = 5 and y = 3, which gives a count of 2.
        assertFalse(data.shouldResort(0.5, 5.5, 0.5, 0, 0, 0, 0.5).needed());
        assertEquals(new ResortDecision(true, 2, "bsp-plane"), data.shouldResort(0.5, 2, 0.5, 0, 0, 0, 0.5));
    }

    @Test
    void distanceFallbackResortsAtExactlyTheFallbackDistance() {
        TranslucentSectionData data = distanceSorted();
        // Commits from the origin, so the next two moves are measured from (0, 0, 0).
        quadOrder(data, 0, 0, 0, 0, 0, 0);

        // A move of 0.49 stays under the distance of 0.5 passed last; the next check shows that a
        // move of exactly 0.5 triggers a resort.
        assertFalse(data.shouldResort(0.49, 0, 0, 0, 0, 0, 0.5).needed());
        assertEquals(new ResortDecision(true, 0, "distance"), data.shouldResort(0, 0.5, 0, 0, 0, 0, 0.5));
    }

    @Test
    void detachedSortIsRejectedOnceAnotherSortWasCommitted() {
        TranslucentSectionData data = distanceSorted();
        // Computed before anything is committed, so the normal commit made in between makes it
        // stale.
        DetachedSort stale = data.createDetachedIndexBuffer(0, 0, 0, 0, 0, 0);
        DetachedSort fresh = null;
        try {
            // A detached sort must leave the section as if it had never been sorted.
            assertEquals("initial", data.shouldResort(0, 0, 0, 0, 0, 0, 0.5).reason());
            quadOrder(data, 0, 0, 0, 0, 0, 0);
            assertFalse(data.acceptDetachedSort(stale, 0, 0, 0, 0, 0, 0));

            // Created after that commit, for a camera at x = 4, so no newer sort has been
            // committed by the time it is accepted.
            fresh = data.createDetachedIndexBuffer(4, 0, 0, 0, 0, 0);
            assertTrue(data.acceptDetachedSort(fresh, 4, 0, 0, 0, 0, 0));
            // Measured from the accepted camera; from the committed one this would be 4.1.
            assertFalse(data.shouldResort(4.1, 0, 0, 0, 0, 0, 0.5).needed());
        } finally {
            // The test frees both detached buffers itself, the accepted one included, and does so
            // in finally so a failed assertion still releases them.
            stale.buffer().free();
            if (fresh != null) fresh.buffer().free();
        }
    }

    private TranslucentSectionData distanceSorted() {
        // With both switches off, the floors at y = 1 and y = 3 and the wall at x = 5 end in
        // DISTANCE_FALLBACK; restoreConfig undoes the change after the test.
        CONFIG.translucencyBsp = false;
        CONFIG.translucencyTopology = false;
        return section(floor(0, 1), quad(1, ModelQuadFacing.POS_X, 5, 0, 0, 5, 1, 1), floor(2, 3));
    }

    /**
     * Wires the BSP tree the way the mesh analyzer does.
     */
    private static TranslucentSectionData section(TranslucentQuad... quads) {
        // CONFIG.translucencyMaxBspQuads caps the tree. Where build gives no tree,
        // TranslucentSectionData receives null and chooses another sort type.
        TranslucentBspTree tree = CONFIG.translucencyBsp ? TranslucentBspTree.build(quads, CONFIG.translucencyMaxBspQuads) : null;
        return new TranslucentSectionData(quads, tree);
    }

    /**
     * Commits a sort and returns the mesh quad indices in drawing order, checking that each quad
     * is drawn as its two triangles.
     */
    private static int[] quadOrder(TranslucentSectionData data, double x, double y, double z, int originX, int originY, int originZ) {
        // Each quad takes six ints forming the triangles v, v+1, v+2 and v+2, v+3, v, and v / 4
        // recovers the quad. For example, first vertex 12 reads 12, 13, 14, 14, 15, 12 and decodes
        // to 3. The native buffer is freed in finally even when a check fails.
        NativeBuffer buffer = data.createIndexBuffer(x, y, z, originX, originY, originZ);
        try {
            IntBuffer ints = buffer.getDirectBuffer().asIntBuffer();
            int[] order = new int[data.quadCount()];
            for (int q = 0; q < order.length; q++) {
                int v = ints.get(q * 6);
                int[] actual = new int[6];
                ints.get(q * 6, actual);
                assertArrayEquals(new int[] {v, v + 1, v + 2, v + 2, v + 3, v}, actual);
                order[q] = v / 4;
            }
            return order;
        } finally {
            buffer.free();
        }
    }
}
