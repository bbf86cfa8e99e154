/*
 * Builds sections holding translucent shapes of known kinds and checks the sort type each one
 * gets. It also checks the interpolation-split and resort counters and the uploaded index order.
 * With the camera above, the two water levels must be drawn lowest first. In the glass box, every
 * face turned away from the camera must come before any face turned towards it.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

import net.minecraft.client.main.Main;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import tribes33.sodiumbackportpatch.api.BackportTranslucentSection;
import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData.SortType;

class TranslucencyAnalysisTest {
    @Test
    void sectionsOfKnownShapesGetTheirSortTypeAndAnInitialBackToFrontIndex() {
        Main client = TestWorld.client("loaded 0 0 0 1 2 1",
                "fill water 2 4 2 13 4 13",                           // one plane
                "fill water 18 4 2 23 4 13", "fill water 24 4 2 29 5 13", // two parallel planes
                "fill glass 4 4 20 7 7 23",                           // a box
                "fill cross 24 4 24 24 6 24",                         // panes cutting each other
                "camera 0 0 0 0 0 0");
        float[] camera = TestWorld.pose(16.5f, 40.5f, 16.5f, 0, 90);
        // The counter is read before settling because it is shared.
        long splits = SodiumBackportPatch.TRANSLUCENCY_INTERP_SPLIT_SECTIONS.sum();
        TestWorld.settleSeeingAll(client, 0, camera);

        Map<String, SortType> types = new TreeMap<>();
        // Sections are named as x, y, z. The water plane falls in 0,0,0, the stepped water in
        // 1,0,0, the box in 0,0,1 and the panes in 1,0,1.
        for (String at : new String[] {"0,0,0", "1,0,0", "0,0,1", "1,0,1"}) {
            String[] xyz = at.split(",");
            RenderSection section = client.sections.getSection(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            types.put(at, ((BackportTranslucentSection) section).sodiumModernBackport$getTranslucentData().sortType());
        }
        assertEquals(Map.of("0,0,0", SortType.ANY_ORDER, "1,0,0", SortType.STATIC_NORMAL_RELATIVE, "0,0,1", SortType.BSP,
                "1,0,1", SortType.BSP), types);
        // The crossing panes only get a tree once split where they cut each other.
        assertEquals(1, SodiumBackportPatch.TRANSLUCENCY_INTERP_SPLIT_SECTIONS.sum() - splits);
        // The camera never moves, so no section is resorted after its initial index.
        assertEquals(0, SodiumBackportPatch.TRANSLUCENCY_RESORTS.sum());

        RenderSection steps = client.sections.getSection(1, 0, 0);
        float lastHeight = Float.NEGATIVE_INFINITY;
        for (int quad : TestWorld.uploadedQuadOrder(steps)) {
            float height = TestWorld.quadCenter(steps, quad).y;
            assertTrue(height >= lastHeight, "From above, the lower water is drawn first");
            lastHeight = height;
        }
        assertBackFacesFirst(client.sections.getSection(0, 0, 1), camera);
    }

    /**
     * For a convex box, every face turned away from the camera lies behind every face turned
     * towards it.
     */
    private static void assertBackFacesFirst(RenderSection box, float[] pose) {
        // This puts the camera in the section's own block coordinates, the same frame quadCenter
        // uses.
        Vector3f camera = new Vector3f(pose[0] - box.getOriginX(), pose[1] - box.getOriginY(), pose[2] - box.getOriginZ());
        // The box fills blocks 4 to 7 on each axis within its section, so its faces lie at 4 and 8
        // and its center at 6.
        Vector3f middle = new Vector3f(6, 6, 6);
        boolean front = false;
        for (int quad : TestWorld.uploadedQuadOrder(box)) {
            Vector3f center = TestWorld.quadCenter(box, quad);
            // A face of the box lies on the box's bound along its normal's axis.
            Vector3f offset = new Vector3f(center).sub(middle);
            // Only an axis at distance 2 from the center gives the normal. The top quad over block
            // (4, 7, 4) has center (4.5, 8, 4.5), offset (-1.5, 2, -1.5) and normal (0, 2, 0).
            Vector3f normal = new Vector3f(Math.abs(offset.x) == 2 ? offset.x : 0, Math.abs(offset.y) == 2 ? offset.y : 0, Math.abs(offset.z) == 2 ? offset.z : 0);
            // A positive dot product with the vector from the face to the camera means the face is
            // turned towards the camera.
            boolean facesCamera = normal.dot(new Vector3f(camera).sub(center)) > 0;
            assertTrue(facesCamera || !front, "A back face follows a front face");
            // front stays true once any camera-facing face has been seen, so any later back face
            // fails the check above.
            front |= facesCamera;
        }
        // At least one face must face the camera, or the ordering check would pass with nothing to
        // compare.
        assertTrue(front);
    }
}
