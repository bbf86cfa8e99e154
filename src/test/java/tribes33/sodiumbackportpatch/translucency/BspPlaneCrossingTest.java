package tribes33.sodiumbackportpatch.translucency;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.IntBuffer;
import java.util.Arrays;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BspPlaneCrossingTest {
    /**
     * Floors at y = 0 to 6; the balance score forces the planes y = 3, then y = 1 and y = 5.
     */
    private static final TranslucentBspTree STACK = TranslucentBspTree.build(TestQuads.floors(7), 16);

    @ParameterizedTest
    @CsvSource({"5, 0", "2, 2"})
    void countsThePlanesCrossedSinceTheSnapshot(float cameraY, int crossings) {
        byte[] sides = STACK.classifyCamera(0.5f, 6.5f, 0.5f);

        assertEquals(crossings, STACK.countCrossings(sides, 0.5f, cameraY, 0.5f));
    }

    @Test
    void aMissingOrMismatchedSnapshotCountsAsOneCrossing() {
        assertEquals(3, STACK.partitionCount());
        assertEquals(1, STACK.countCrossings(null, 0.5f, 6.5f, 0.5f));
        // Every entry matches the camera's side, so only the length can make this a crossing.
        assertEquals(1, STACK.countCrossings(new byte[] {1, 1, 1, 1}, 0.5f, 6.5f, 0.5f));
    }

    @Test
    void refusesToBuildWhenEveryPlaneCutsAQuad() {
        assertNull(TranslucentBspTree.build(TestQuads.crossing(), 16));
    }

    /**
     * Faces made of several quads leave sets that share one plane; each becomes a leaf.
     */
    @Test
    void buildsWhenQuadsShareAPlane() {
        TranslucentQuad[] quads = {TestQuads.floor(0, 0), TestQuads.quad(1, ModelQuadFacing.POS_Y, 1, 0, 0, 2, 0, 1),
                TestQuads.floor(2, 1), TestQuads.quad(3, ModelQuadFacing.POS_Y, 1, 1, 0, 2, 1, 1)};
        TranslucentBspTree tree = TranslucentBspTree.build(quads, 16);
        IntBuffer order = IntBuffer.allocate(4);

        tree.writeQuadOrder(order, 0.5f, 5, 0.5f);

        assertEquals(1, tree.partitionCount());
        assertArrayEquals(new int[] {0, 1, 2, 3}, order.array());
    }

    @Test
    void refusesToBuildForMoreQuadsThanTheLimit() {
        assertNull(TranslucentBspTree.build(TestQuads.floors(7), 6));
        assertNotNull(TranslucentBspTree.build(TestQuads.floors(7), 7));
    }

    /**
     * A camera exactly on a plane counts as in front of it.
     */
    @ParameterizedTest
    @CsvSource({"10, 0 1 2 3 4 5 6", "2.5, 6 5 4 3 0 1 2", "3, 0 1 2 3 6 5 4"})
    void writesTheFarSideOfEachPlaneFirst(float cameraY, String expected) {
        IntBuffer order = IntBuffer.allocate(7);

        STACK.writeQuadOrder(order, 0.5f, cameraY, 0.5f);

        assertArrayEquals(Arrays.stream(expected.split(" ")).mapToInt(Integer::parseInt).toArray(), order.array());
    }
}
