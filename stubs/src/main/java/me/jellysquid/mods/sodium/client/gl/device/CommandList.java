package me.jellysquid.mods.sodium.client.gl.device;

import java.nio.ByteBuffer;

import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexAttributeBinding;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBufferUsage;
import me.jellysquid.mods.sodium.client.gl.buffer.GlMutableBuffer;
import me.jellysquid.mods.sodium.client.gl.sync.GlFence;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlPrimitiveType;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;
import me.jellysquid.mods.sodium.client.gl.tessellation.TessellationBinding;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;

/**
 * Stand-in for Sodium's command list. Buffers live in memory, so buffer commands are memory
 * copies; a multi-draw resolves each command's elements into vertex indices, checking them
 * against the bound buffers as the driver would; fences are real sync objects of the current
 * context.
 */
public class CommandList implements AutoCloseable {
    private final RenderDevice device;

    CommandList(RenderDevice device) {
        this.device = device;
    }

    public GlMutableBuffer createMutableBuffer() {
        return new GlMutableBuffer();
    }

    /**
     * The usage is ignored here and in uploadData, while Sodium passes it to the driver as the
     * hint for the buffer's storage.
     */
    public void allocateStorage(GlMutableBuffer buffer, long bytes, GlBufferUsage usage) {
        buffer.allocate(bytes);
    }

    public void uploadData(GlMutableBuffer buffer, ByteBuffer data, GlBufferUsage usage) {
        buffer.allocate(data.remaining());
        buffer.view(0, data.remaining()).put(data.duplicate());
    }

    public void copyBufferSubData(GlBuffer src, GlBuffer dst, long readOffset, long writeOffset, long bytes) {
        dst.view(writeOffset, bytes).put(src.view(readOffset, bytes));
    }

    public void deleteBuffer(GlBuffer buffer) {
        buffer.delete();
    }

    /**
     * The primitive type is dropped and no vertex array object is created, unlike Sodium, which
     * makes one and attaches these bindings to it.
     */
    public GlTessellation createTessellation(GlPrimitiveType primitiveType, TessellationBinding[] bindings) {
        return new GlTessellation(bindings);
    }

    public GlFence createFence() {
        return new GlFence(GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0));
    }

    /**
     * Nothing reaches a framebuffer in this stub: each command's indices are only checked and
     * recorded on the device, where Sodium issues one GL multi-draw call.
     */
    public void multiDrawElementsBaseVertex(GlTessellation tessellation, MultiDrawBatch batch) {
        if (tessellation.isDeleted()) {
            throw new IllegalStateException("Draw with a deleted tessellation");
        }
        GlBuffer elements = tessellation.getElementBuffer();
        GlBuffer vertices = tessellation.getVertexBuffer();
        int stride = stride(tessellation);
        long vertexCount = vertices.getSize() / stride;
        int total = 0;
        for (int i = 0; i < batch.size; i++) {
            total += MemoryUtil.memGetInt(batch.pElementCount + (long) i * Integer.BYTES);
        }
        int[] drawn = new int[total];
        int out = 0;
        for (int i = 0; i < batch.size; i++) {
            int baseVertex = MemoryUtil.memGetInt(batch.pBaseVertex + (long) i * Integer.BYTES);
            int count = MemoryUtil.memGetInt(batch.pElementCount + (long) i * Integer.BYTES);
            long pointer = MemoryUtil.memGetAddress(batch.pElementPointer + (long) i * Pointer.POINTER_SIZE);
            ByteBuffer indices = elements.view(pointer, (long) count * Integer.BYTES);
            for (int e = 0; e < count; e++) {
                int vertex = indices.getInt(e * Integer.BYTES) + baseVertex;
                if (vertex < 0 || vertex >= vertexCount) {
                    throw new IndexOutOfBoundsException("Draw command " + i + " names vertex " + vertex + " of " + vertexCount);
                }
                drawn[out++] = vertex;
            }
        }
        this.device.record(new RenderDevice.DrawCall(tessellation, drawn));
    }

    private static int stride(GlTessellation tessellation) {
        for (GlVertexAttributeBinding binding : tessellation.getVertexBinding().attributeBindings()) {
            return binding.attribute().stride();
        }
        throw new IllegalStateException("Tessellation has no vertex attributes");
    }

    public void flush() {
        GL11C.glFlush();
    }

    @Override
    public void close() {
    }
}
