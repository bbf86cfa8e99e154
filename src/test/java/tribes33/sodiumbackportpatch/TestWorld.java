package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntConsumer;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferSegment;
import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;


import net.minecraft.client.main.Main;
import net.minecraft.client.main.Scene;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import tribes33.sodiumbackportpatch.api.BackportIndexedRegionResources;
import tribes33.sodiumbackportpatch.api.BackportJobState;
import tribes33.sodiumbackportpatch.api.BackportTranslucentStorage;
import tribes33.sodiumbackportpatch.translucency.CompactTranslucentVertex;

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
        long deadline = System.nanoTime() + 10_000_000_000L;
        for (RenderSection section : loadedSections(client)) {
            while (section.getBuildCancellationToken() instanceof BackportJobState job && !job.sodiumModernBackport$isFinished()
                    && !section.getBuildCancellationToken().isCancelled()) {
                if (System.nanoTime() > deadline) {
                    throw new AssertionError("Builds did not finish");
                }
                LockSupport.parkNanos(100_000L);
            }
        }
    }

    /**
     * The sections of the loaded area and of the scene's later loads that are in range now.
     */
    private static List<RenderSection> loadedSections(Main client) {
        RenderSectionManager sections = client.sections;
        List<RenderSection> loaded = new ArrayList<>();
        Main.SectionAction add = (x, y, z) -> {
            RenderSection section = sections.getSection(x, y, z);
            if (section != null) {
                loaded.add(section);
            }
        };
        Main.forEachSection(client.scene.loaded, 0, add);
        for (int[] load : client.scene.loads) {
            Main.forEachSection(load, 1, add);
        }
        return loaded;
    }

    /**
     * Runs frames until no section waits for a build any more; returns the next frame number.
     */
    static int settle(Main client, int frame) {
        return settle(client, frame, client::frame);
    }

    static int settleSeeingAll(Main client, int frame, float[] pose) {
        return settle(client, frame, next -> frameSeeingAll(client, next, pose));
    }

    /**
     * The scheduler's budget may leave sections queued past the first frames, so frames go on
     * while the last one queued any; one more uploads the results.
     */
    private static int settle(Main client, int frame, IntConsumer frames) {
        for (int i = 0; i < 4 || queued(client, frame - 1); i++) {
            frames.accept(frame++);
            awaitBuilds(client);
        }
        frames.accept(frame++);
        return frame;
    }

    private static boolean queued(Main client, int frame) {
        return loadedSections(client).stream().anyMatch(section -> section.getPendingUpdate() != null && section.getLastVisibleFrame() == frame);
    }

    /**
     * A frame as the example client runs it, from a camera that sees every direction.
     */
    static List<RenderDevice.DrawCall> frameSeeingAll(Main client, int frame, float[] pose) {
        return client.frame(frame, pose, seeingAll(pose));
    }

    static Viewport seeingAll(float[] pose) {
        return new Viewport(new Matrix4f().ortho(-1000, 1000, -1000, 1000, -1000, 1000), pose[0], pose[1], pose[2]);
    }

    /**
     * The mesh quads of a section's translucent geometry in the order of its uploaded sorted
     * index, each quad checked to be drawn as its two triangles.
     */
    static int[] uploadedQuadOrder(RenderSection section) {
        BackportTranslucentStorage storage = (BackportTranslucentStorage) section.getRegion().getStorage(DefaultTerrainRenderPasses.TRANSLUCENT);
        GlBufferSegment allocation = storage.sodiumModernBackport$getIndexAllocation(section.getSectionIndex());
        int elements = storage.sodiumModernBackport$getIndexElementCount(section.getSectionIndex());
        ByteBuffer indices = ((BackportIndexedRegionResources) section.getRegion().getResources()).sodiumModernBackport$getIndexArena()
                .getBufferObject().view(allocation.getOffset() * 4L, elements * 4L);
        int[] quads = new int[elements / 6];
        for (int q = 0; q < quads.length; q++) {
            int v = indices.getInt(q * 24);
            for (int i = 0; i < 6; i++) {
                assertEquals(v + new int[] {0, 1, 2, 2, 3, 0}[i], indices.getInt(q * 24 + i * 4));
            }
            quads[q] = v / 4;
        }
        return quads;
    }

    /**
     * The center of a translucent mesh quad, in blocks from the section's origin.
     */
    static Vector3f quadCenter(RenderSection section, int quad) {
        long record = section.getRegion().getStorage(DefaultTerrainRenderPasses.TRANSLUCENT).getDataPointer(section.getSectionIndex());
        int base = SectionRenderDataUnsafe.getVertexOffset(record, 0);
        ByteBuffer vertices = section.getRegion().getResources().getVertexBuffer()
                .view((base + quad * 4L) * ChunkMeshFormats.STRIDE, 4L * ChunkMeshFormats.STRIDE);
        Vector3f center = new Vector3f();
        for (int i = 0; i < 4; i++) {
            CompactTranslucentVertex vertex = CompactTranslucentVertex.decode(vertices, i * ChunkMeshFormats.STRIDE);
            center.add(vertex.x / 4, vertex.y / 4, vertex.z / 4);
        }
        return center;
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
