package me.jellysquid.mods.sodium.client.gl.tessellation;

import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;

/**
 * Stand-in for Sodium's tessellation (a vertex array object): the buffers its triangles are
 * drawn from.
 */
public class GlTessellation {
    private final TessellationBinding[] bindings;
    private boolean deleted;

    public GlTessellation(TessellationBinding[] bindings) {
        this.bindings = bindings;
    }

    public TessellationBinding getVertexBinding() {
        return this.find(false);
    }

    public GlBuffer getVertexBuffer() {
        return this.find(false).buffer();
    }

    public GlBuffer getElementBuffer() {
        return this.find(true).buffer();
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * No vertex array object is freed and the command list goes unused here, unlike Sodium, which
     * deletes the array through GL.
     */
    public void delete(CommandList commandList) {
        if (this.deleted) {
            throw new IllegalStateException("Tessellation was already deleted");
        }
        this.deleted = true;
    }

    private TessellationBinding find(boolean elements) {
        for (TessellationBinding binding : this.bindings) {
            if (binding.elements() == elements) {
                return binding;
            }
        }
        throw new IllegalStateException("Tessellation has no " + (elements ? "element" : "vertex") + " buffer");
    }
}
