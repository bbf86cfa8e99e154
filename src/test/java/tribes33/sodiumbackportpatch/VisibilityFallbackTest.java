package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class VisibilityFallbackTest {
    @Test
    void withTheCameraOutsideTheGraphExactlyTheStoredSectionsInReachAndViewAreVisited() {
        // The camera stands west of the loaded area, looking east along it.
        Main client = TestWorld.client("render-distance 4", "loaded -2 0 -2 2 1 2", "fill stone -32 0 -32 47 0 47",
                "fill glass -20 20 -20 -20 20 40", "fill glass 30 20 8 30 20 8", "change 59 stone -24 5 8", "unload 60 -2 0 0 -2 0 0", "camera 0 -60 8.5 8.5 -90 0");
        int frame = TestWorld.settle(client, 0);
        RenderSection removed = client.sections.getSection(-2, 0, 0);
        for (; frame <= 60; frame++) {
            client.frame(frame);
        }
        float[] pose = client.scene.cameraAt(frame);
        Viewport viewport = Main.viewport(pose, 4);
        long leavesBefore = SodiumBackportPatch.VISIBILITY_TREE_VISIBLE.sum();

        client.frame(frame);

        Set<String> expected = new TreeSet<>();
        Set<String> visited = new TreeSet<>();
        int stored = 0;
        for (int x = -2; x <= 2; x++) {
            for (int y = 0; y <= 1; y++) {
                for (int z = -2; z <= 2; z++) {
                    RenderSection section = client.sections.getSection(x, y, z);
                    if (section == null) {
                        continue;
                    }
                    // The forest holds sections with geometry and those waiting for their first build.
                    boolean inForest = section.getFlags() != 0 || section.getPendingUpdate() != null;
                    stored += inForest ? 1 : 0;
                    if (inForest && OcclusionCuller.isWithinDistance(viewport, section, 64)
                            && viewport.isBoxVisible(x * 16, y * 16, z * 16, x * 16 + 16, y * 16 + 16, z * 16 + 16)) {
                        expected.add(x + "," + y + "," + z);
                    }
                    if (section.getLastVisibleFrame() == frame) {
                        visited.add(x + "," + y + "," + z);
                    }
                }
            }
        }
        // Distance and frustum each leave sections out.
        assertTrue(!expected.isEmpty() && expected.size() < stored && !expected.contains("1,0,0") && !expected.contains("0,0,2"), expected.toString());
        assertEquals(expected, visited);
        // Seen up to the frame that unloaded it, then no more.
        assertEquals(59, removed.getLastVisibleFrame());
        // Unloaded with its rebuild pending, it leaves the forest only through the removal hook.
        assertEquals(expected.size(), SodiumBackportPatch.VISIBILITY_TREE_VISIBLE.sum() - leavesBefore);
    }
}
