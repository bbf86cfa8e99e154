/*
 * Checks that deleting a mapped staging buffer drains and deletes every fence still queued in it.
 * A hidden GLFW window with an OpenGL 3.3 core context is made once for the class. The test
 * enqueues and flushes three copies, then reads the fence sync ids from the buffer's private
 * queue. It deletes the buffer and checks both the drain counter and that each sync object is
 * gone.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.PriorityQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.gl.arena.staging.MappedStagingBuffer;
import me.jellysquid.mods.sodium.client.gl.buffer.GlMutableBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.gl.sync.GlFence;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

class StagingFenceDrainTest {
    /**
     * The GLFW window handle is shared by setup and teardown.
     */
    private static long window;

    @BeforeAll
    static void createContext() {
        assertTrue(GLFW.glfwInit(), "needs a display, as under xvfb-run");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        window = GLFW.glfwCreateWindow(16, 16, "test", MemoryUtil.NULL, MemoryUtil.NULL);
        GLFW.glfwMakeContextCurrent(window);
        // LWJGL needs the capabilities of the current context before any GL function is called on
        // this thread.
        GL.createCapabilities();
    }

    @AfterAll
    static void destroyContext() {
        // Teardown runs in reverse order: it clears the capabilities, destroys the window and
        // shuts GLFW down.
        GL.setCapabilities(null);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    @Test
    void deletingTheMappedStagingBufferDrainsEveryOutstandingFence() throws Exception {
        CommandList commands = RenderDevice.INSTANCE.createCommandList();
        MappedStagingBuffer staging = new MappedStagingBuffer(commands);
        GlMutableBuffer target = commands.createMutableBuffer();
        // The 4096 bytes fit the three 1024-byte copies at offsets 0, 1024 and 2048.
        commands.allocateStorage(target, 4096, null);
        NativeBuffer data = new NativeBuffer(1024);
        for (int i = 0; i < 3; i++) {
            staging.enqueueCopy(commands, data.getDirectBuffer(), target, i * 1024L);
            // Each copy gets its own flush, and the assertion below requires at least one fenced
            // region to remain queued.
            staging.flush(commands);
        }
        data.free();
        List<Long> syncs = outstandingSyncs(staging);
        // The counter is read as a difference because it is shared across tests.
        long drained = SodiumBackportPatch.STAGING_FENCES_DRAINED.sum();

        staging.delete(commands);

        // This guards against a pass with no fence to drain.
        assertFalse(syncs.isEmpty());
        assertEquals(syncs.size(), SodiumBackportPatch.STAGING_FENCES_DRAINED.sum() - drained);
        for (long sync : syncs) {
            // glIsSync returns false for a name that is not a live sync object.
            assertFalse(GL32C.glIsSync(sync), "every drained fence is deleted");
        }
    }

    private static List<Long> outstandingSyncs(MappedStagingBuffer staging) throws ReflectiveOperationException {
        // fencedRegions is a private field, so it is read through reflection.
        Field queue = MappedStagingBuffer.class.getDeclaredField("fencedRegions");
        queue.setAccessible(true);
        PriorityQueue<?> regions = (PriorityQueue<?>) queue.get(staging);
        Field id = GlFence.class.getDeclaredField("id");
        id.setAccessible(true);
        List<Long> syncs = new ArrayList<>();
        List<Object> taken = new ArrayList<>();
        // Each region is dequeued to reach its fence and then put back below, so delete finds the
        // same queue to drain.
        while (!regions.isEmpty()) {
            Object region = regions.dequeue();
            taken.add(region);
            // fence is looked up on the region's runtime class. It returns the GlFence whose
            // private id field holds the sync handle.
            Method fence = region.getClass().getDeclaredMethod("fence");
            fence.setAccessible(true);
            syncs.add(id.getLong(fence.invoke(region)));
        }
        @SuppressWarnings("unchecked")
        PriorityQueue<Object> refill = (PriorityQueue<Object>) regions;
        // Re-enqueuing restores every taken region, and the priority queue orders them again
        // itself.
        taken.forEach(refill::enqueue);
        return syncs;
    }
}
