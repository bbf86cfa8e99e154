package tribes33.sodiumbackportpatch.translucency;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tribes33.sodiumbackportpatch.translucency.TestQuads.floor;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.junit.jupiter.api.Test;

import tribes33.sodiumbackportpatch.translucency.TranslucentTopoGraphSorter.Result;

class TopologySortTest {
    @Test
    void crossingQuadsSeeEachOtherAndFailTheSort() {
        Result result = TranslucentTopoGraphSorter.sortQuads(new TopologyGeometry(TestQuads.crossing()), null, null, null, true);

        assertFalse(result.success());
        assertEquals(0, result.count());
    }

    /**
     * Both floors lie behind the wall's plane and the low floor lies behind the high one, so the
     * only valid order is low floor, high floor, wall.
     */
    @Test
    void everyQuadComesAfterTheQuadsVisibleThroughIt() {
        TranslucentQuad[] quads = {
                TestQuads.quad(0, ModelQuadFacing.POS_X, 2, 0, 0, 2, 1, 1), floor(1, 0), floor(2, 0.5f)};

        Result result = TranslucentTopoGraphSorter.sortQuads(new TopologyGeometry(quads), null, null, null, true);

        assertTrue(result.success());
        assertArrayEquals(new int[] {1, 2, 0}, Arrays.copyOf(result.order(), result.count()));
    }

    /**
     * The camera at y = 1.5 is behind the floor at y = 2 and exactly on the floor at y = 1.5;
     * neither counts as in front.
     */
    @Test
    void quadsTheCameraIsNotInFrontOfComeFirstInIndexOrder() {
        TranslucentQuad[] quads = {floor(0, 1), floor(1, 2), floor(2, 0), floor(3, 1.5f)};

        Result result = TranslucentTopoGraphSorter.sortQuads(new TopologyGeometry(quads), 0.5f, 1.5f, 0.5f, false);

        assertTrue(result.success());
        assertArrayEquals(new int[] {1, 3, 2, 0}, Arrays.copyOf(result.order(), result.count()));
    }
}
