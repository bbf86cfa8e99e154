package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;
import me.jellysquid.mods.sodium.client.util.sorting.VertexSorters;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4076;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for the game's client: it plays the game's part towards the mod, and nothing more.
 * It opens a hidden window with a GL 3.3 core context, runs the mods' client entrypoints, builds
 * the world of a scene file, hands its loaded sections to the section manager and runs the scene's
 * frames, in which sections leave and come into range, then destroys the manager.
 */
public final class Main {
    private static final float FOV = 70.0f;
    private static final float ASPECT = 16.0f / 9.0f;
    /**
     * Frames are paced at 60 per second, as with vertical sync.
     */
    private static final long FRAME_NANOS = 16_666_667L;

    public final Scene scene;
    public final class_638 world;
    public final RenderSectionManager sections;

    public Main(Scene scene) {
        this.scene = scene;
        this.world = scene.createWorld();
        try (CommandList commandList = RenderDevice.INSTANCE.createCommandList()) {
            this.sections = new RenderSectionManager(this.world, scene.renderDistance, commandList);
        }
        forEachSection(scene.loaded, 0, this.sections::onSectionAdded);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: Main <scene file>");
            System.exit(2);
        }
        Scene scene = Scene.read(Path.of(args[0]));
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start; is a display (DISPLAY, Xvfb) there?");
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        long window = GLFW.glfwCreateWindow(854, 480, "Minecraft", MemoryUtil.NULL, MemoryUtil.NULL);
        if (window == MemoryUtil.NULL) {
            throw new IllegalStateException("No GL 3.3 core context");
        }
        try {
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
            FabricLoader.getInstance().invokeClientEntrypoints();
            Main client = new Main(scene);
            long start = System.nanoTime();
            long drawnVertices = 0;
            for (int frame = 0; frame < scene.frames; frame++) {
                for (RenderDevice.DrawCall draw : client.frame(frame)) {
                    drawnVertices += draw.vertices().length;
                }
                long wait = start + (frame + 1) * FRAME_NANOS - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
            client.sections.destroy();
            System.out.printf("Ran %d frames in %d ms, drawing %d vertices%n", scene.frames, (System.nanoTime() - start) / 1_000_000L, drawnVertices);
        } finally {
            GL.setCapabilities(null);
            GLFW.glfwDestroyWindow(window);
            GLFW.glfwTerminate();
        }
    }

    /**
     * One frame as the game runs it; returns what it drew. Builds that finish while the graph is
     * searched are taken in once more before the passes draw.
     */
    public List<RenderDevice.DrawCall> frame(int frame) {
        float[] pose = this.scene.cameraAt(frame);
        this.applyRangeChanges(frame);
        this.applyChanges(frame, pose);
        return this.frame(frame, pose, viewport(pose, this.scene.renderDistance));
    }

    /**
     * The frame's work from the camera's pose, with what it sees given by the viewport.
     */
    public List<RenderDevice.DrawCall> frame(int frame, float[] pose, Viewport viewport) {
        class_4184 camera = camera(pose);
        this.sections.updateChunks(false);
        this.sections.uploadChunks();
        this.sections.update(camera, viewport, frame, false);
        this.sections.uploadChunks();
        ChunkRenderMatrices matrices = matrices(pose, this.scene.renderDistance);
        for (TerrainRenderPass pass : DefaultTerrainRenderPasses.ALL) {
            this.sections.renderLayer(matrices, pass, pose[0], pose[1], pose[2]);
        }
        this.sortImmediateQuads(new Vector3f(pose[0], pose[1], pose[2]));
        return RenderDevice.INSTANCE.takeDraws();
    }

    /**
     * Places the game's camera at the pose's position; where it looks goes into the viewport.
     */
    public static class_4184 camera(float[] pose) {
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        camera.update(new class_243(pose[0], pose[1], pose[2]));
        return camera;
    }

    public static ChunkRenderMatrices matrices(float[] pose, int renderDistance) {
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(FOV), ASPECT, 0.05f, renderDistance * 32.0f);
        Matrix4f modelView = new Matrix4f().rotateX((float) Math.toRadians(pose[4])).rotateY((float) Math.toRadians(pose[3] + 180.0f));
        return new ChunkRenderMatrices(projection, modelView);
    }

    public static Viewport viewport(float[] pose, int renderDistance) {
        ChunkRenderMatrices matrices = matrices(pose, renderDistance);
        return new Viewport(new Matrix4f(matrices.projection()).mul(matrices.modelView()), pose[0], pose[1], pose[2]);
    }

    /**
     * Sections leave and come into range as the player moves; the game tells the manager of each.
     */
    private void applyRangeChanges(int frame) {
        for (int[] unload : this.scene.unloads) {
            if (unload[0] == frame) {
                forEachSection(unload, 1, this.sections::onSectionRemoved);
            }
        }
        for (int[] load : this.scene.loads) {
            if (load[0] == frame) {
                forEachSection(load, 1, this.sections::onSectionAdded);
            }
        }
    }

    /**
     * Each section of the box whose corners, in section coordinates, start at box[from].
     */
    public static void forEachSection(int[] box, int from, SectionAction action) {
        for (int x = box[from]; x <= box[from + 3]; x++) {
            for (int y = box[from + 1]; y <= box[from + 4]; y++) {
                for (int z = box[from + 2]; z <= box[from + 5]; z++) {
                    action.accept(x, y, z);
                }
            }
        }
    }

    public interface SectionAction {
        void accept(int x, int y, int z);
    }

    /**
     * The game marks a change important when the player made it, here when it is within 16
     * blocks of the camera; sections whose faces touch the block are rebuilt too.
     */
    private void applyChanges(int frame, float[] pose) {
        for (int i = 0; i < this.scene.changes.size(); i++) {
            int[] change = this.scene.changes.get(i);
            if (change[0] != frame) {
                continue;
            }
            int x = change[1];
            int y = change[2];
            int z = change[3];
            this.world.setBlock(x, y, z, this.scene.changeBlocks.get(i));
            double dx = x + 0.5 - pose[0];
            double dy = y + 0.5 - pose[1];
            double dz = z + 0.5 - pose[2];
            boolean important = dx * dx + dy * dy + dz * dz < 16 * 16;
            Set<Long> rebuilt = new HashSet<>();
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        int sx = (x + ox) >> 4;
                        int sy = (y + oy) >> 4;
                        int sz = (z + oz) >> 4;
                        if (rebuilt.add(class_4076.method_18685(sx, sy, sz))) {
                            this.sections.scheduleRebuild(sx, sy, sz, important);
                        }
                    }
                }
            }
        }
    }

    /**
     * Immediate-mode translucent quads draw far to near: the sorter orders their centers.
     */
    private void sortImmediateQuads(Vector3f camera) {
        Vector3f[] centers = new Vector3f[this.scene.quads.size()];
        for (int i = 0; i < centers.length; i++) {
            Vector3f center = new Vector3f();
            for (Vector3f corner : this.scene.quads.get(i)) {
                center.add(corner);
            }
            centers[i] = center.mul(0.25f);
        }
        VertexSorters.sortByDistance(camera).sort(centers);
    }
}
