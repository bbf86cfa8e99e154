/*
 * Checks InterpolatingBspSplitter, which builds a BSP tree from full quads and cuts any quad that
 * straddles a chosen plane into fragments. buildAttempt reports either a RejectReason or a Result,
 * while build returns the Result directly. The helpers turn the shared test quads into
 * FullTranslucentQuad inputs. They then measure the total area of the output fragments and read
 * the fragments' center heights in the order the tree draws them for a given camera.
 */
package tribes33.sodiumbackportpatch.translucency;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.IntBuffer;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import tribes33.sodiumbackportpatch.translucency.InterpolatingBspSplitter.Attempt;
import tribes33.sodiumbackportpatch.translucency.InterpolatingBspSplitter.RejectReason;
import tribes33.sodiumbackportpatch.translucency.InterpolatingBspSplitter.Result;

class InterpolatingBspSplitterTest {
    @Test
    void rejectsOneQuadAndMoreQuadsThanTheSourceLimit() {
        FullTranslucentQuad[] crossing = full(TestQuads.crossing());

        // The second argument is the source limit: one quad is refused even under a limit of 8,
        // and the two crossing quads are refused under a limit of 1.
        assertEquals(RejectReason.INVALID_INPUT, InterpolatingBspSplitter.buildAttempt(new FullTranslucentQuad[] {crossing[0]}, 8, 3.0).rejectReason());
        assertEquals(RejectReason.INVALID_INPUT, InterpolatingBspSplitter.buildAttempt(crossing, 1, 3.0).rejectReason());
    }

    @Test
    void rejectsATreeThatSplitNothing() {
        // The wall at x = 2 and the floor at y = 0 (x 0..1) only meet along the wall's bottom edge
        // at most. Neither plane passes through the other quad's interior, so nothing would be
        // cut.
        FullTranslucentQuad[] separate = full(TestQuads.quad(0, ModelQuadFacing.POS_X, 2, 0, 0, 2, 1, 1), TestQuads.floor(1, 0));

        assertEquals(RejectReason.NO_GEOMETRIC_SPLITS, InterpolatingBspSplitter.buildAttempt(separate, 8, 3.0).rejectReason());
    }

    /**
     * Each wall costs one split, so n walls turn n + 1 quads into 2n + 1. Two walls fit the two
     * extra quads always allowed; three need ceil(4 * 1.7) = 7.
     */
    @ParameterizedTest
    @CsvSource({"2, 1.0, true", "3, 1.0, false", "3, 1.7, true"})
    void limitsTheFragmentsToTheAmplificationBudget(int walls, double amplification, boolean accepted) {
        TranslucentQuad[] quads = new TranslucentQuad[walls + 1];
        // The back quad lies in z = 0, from x = 0 to walls + 1. Each wall i stands at x = i and
        // spans z from -1 to 1, so it passes through the back quad. For 2 walls, 3 quads become 5,
        // which is 3 + 2. For 3 walls, 4 quads become 7, which is more than 4 + 2.
        quads[0] = TestQuads.quad(0, ModelQuadFacing.POS_Z, 0, 0, 0, walls + 1, 1, 0);
        for (int i = 1; i <= walls; i++) quads[i] = TestQuads.quad(i, ModelQuadFacing.POS_X, i, 0, -1, i, 1, 1);

        // The source limit of 16 exceeds every input count here (at most 4 quads), so only the
        // amplification can cause a rejection.
        Attempt attempt = InterpolatingBspSplitter.buildAttempt(full(quads), 16, amplification);

        if (accepted) {
            assertEquals(2 * walls + 1, attempt.result().outputQuadCount());
        } else {
            assertEquals(RejectReason.AMPLIFICATION_LIMIT, attempt.rejectReason());
        }
    }

    /**
     * The floor's plane is preferred and halves the wall, whose fragments are centered at
     * y = 0.25 and y = 0.75.
     */
    @Test
    void splitsCrossingQuadsKeepingTheirAreaAndWritesTheFarFragmentFirst() {
        // A source limit of 2 equals the input count and is accepted, whereas a limit of 1 was
        // refused above, so the limit is inclusive.
        Result result = InterpolatingBspSplitter.build(full(TestQuads.crossing()), 2, 1.0);

        assertEquals(1, result.splitOperations());
        // The inputs are two unit squares, so a total of 2.0 shows that the wall's two halves, at
        // 0.5 each, plus the whole floor lose no area and overlap nowhere.
        assertEquals(2.0, area(result.geometryQuads()), 1.0E-5);
        // From y = 5 the lower wall half (0.25) is drawn first, then the floor (0.5), then the
        // upper half (0.75); from y = -5 the order reverses.
        assertArrayEquals(new float[] {0.25f, 0.5f, 0.75f}, centerYs(result, 5), 1.0E-5f);
        assertArrayEquals(new float[] {0.75f, 0.5f, 0.25f}, centerYs(result, -5), 1.0E-5f);
    }

    /**
     * Reads back the drawing order the tree writes for a camera at (0.5, cameraY, 0.5) and maps
     * each index to its fragment's center y. The buffer is sized to the output count, so each
     * absolute get reads a written slot.
     */
    private static float[] centerYs(Result result, float cameraY) {
        IntBuffer order = IntBuffer.allocate(result.outputQuadCount());
        result.tree().writeQuadOrder(order, 0.5f, cameraY, 0.5f);
        float[] ys = new float[order.capacity()];
        for (int i = 0; i < ys.length; i++) ys[i] = result.geometryQuads()[order.get(i)].center.y;
        return ys;
    }

    /**
     * Splits each quad along the diagonal from vertex 2 to vertex 0 into triangles 0-1-2 and
     * 2-3-0, then sums their areas. This assumes the four vertices are coplanar and listed in
     * perimeter order.
     */
    private static double area(TranslucentQuad[] quads) {
        double area = 0;
        for (TranslucentQuad quad : quads) {
            area += triangleArea(quad.vertices, 0, 1, 2) + triangleArea(quad.vertices, 2, 3, 0);
        }
        return area;
    }

    /**
     * The area of a triangle is half the length of the cross product of edges ab and ac. Vertex
     * k's coordinates sit at v[3k] to v[3k + 2]. For example, ab = (1, 0, 0) and ac = (0, 1, 0)
     * give the cross product (0, 0, 1) and an area of 0.5.
     */
    private static double triangleArea(float[] v, int a, int b, int c) {
        Vector3f ab = new Vector3f(v[b * 3] - v[a * 3], v[b * 3 + 1] - v[a * 3 + 1], v[b * 3 + 2] - v[a * 3 + 2]);
        Vector3f ac = new Vector3f(v[c * 3] - v[a * 3], v[c * 3 + 1] - v[a * 3 + 1], v[c * 3 + 2] - v[a * 3 + 2]);
        return 0.5 * ab.cross(ac).length();
    }

    /**
     * Copies each quad's twelve packed coordinates into four CompactTranslucentVertex objects. The
     * quad's array position q is passed as both of the last two constructor arguments.
     */
    private static FullTranslucentQuad[] full(TranslucentQuad... quads) {
        FullTranslucentQuad[] full = new FullTranslucentQuad[quads.length];
        for (int q = 0; q < quads.length; q++) {
            CompactTranslucentVertex[] vertices = new CompactTranslucentVertex[4];
            for (int i = 0; i < 4; i++) {
                vertices[i] = new CompactTranslucentVertex();
                vertices[i].x = quads[q].vertices[i * 3];
                vertices[i].y = quads[q].vertices[i * 3 + 1];
                vertices[i].z = quads[q].vertices[i * 3 + 2];
            }
            full[q] = new FullTranslucentQuad(vertices, quads[q].facing, q, q);
        }
        return full;
    }
}
