package tribes33.sodiumbackportpatch;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;

import net.minecraft.client.main.Main;
import net.minecraft.client.main.Scene;

import tribes33.sodiumbackportpatch.api.BackportJobState;

/**
 * Drives the mod as the example client does: a scene, its frames, and waiting for the builder.
 */
final class TestWorld {
    private TestWorld() {
    }

    static Main client(String... sceneLines) {
        return new Main(Scene.parse(List.of(sceneLines)));
    }

    static float[] pose(float x, float y, float z, float yaw, float pitch) {
        return new float[] {x, y, z, yaw, pitch};
    }

    /**
     * Until no job is queued and the build of every loaded section has finished.
     */
    static void awaitBuilds(Main client) {
        RenderSectionManager sections = client.sections;
        int[] area = client.scene.loaded;
        long deadline = System.nanoTime() + 10_000_000_000L;
        for (int x = area[0]; x <= area[3]; x++) {
            for (int y = area[1]; y <= area[4]; y++) {
                for (int z = area[2]; z <= area[5]; z++) {
                    RenderSection section = sections.getSection(x, y, z);
                    while (section.getBuildCancellationToken() instanceof BackportJobState job && !job.sodiumModernBackport$isFinished()
                            && !section.getBuildCancellationToken().isCancelled()) {
                        if (System.nanoTime() > deadline) {
                            throw new AssertionError("Builds did not finish");
                        }
                        LockSupport.parkNanos(100_000L);
                    }
                }
            }
        }
    }

    /**
     * Runs frames until no section waits for a build any more; returns the next frame number.
     */
    static int settle(Main client, int frame) {
        for (int i = 0; i < 4; i++) {
            client.frame(frame++);
            awaitBuilds(client);
        }
        client.frame(frame++);
        return frame;
    }

    /**
     * What the mod logs while the action runs.
     */
    static String log(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                captured.write(b);
                original.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
