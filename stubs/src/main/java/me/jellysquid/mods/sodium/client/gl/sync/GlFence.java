package me.jellysquid.mods.sodium.client.gl.sync;

import org.lwjgl.opengl.GL32C;

/**
 * Stand-in for Sodium's fence: a real sync object of the current GL context.
 */
public class GlFence {
    private final long id;
    private boolean disposed;

    public GlFence(long id) {
        this.id = id;
    }

    public boolean isCompleted() {
        this.checkDisposed();
        // No length buffer is passed here, so the count check that Sodium makes on the returned
        // values is skipped.
        return GL32C.glGetSynci(this.id, GL32C.GL_SYNC_STATUS, null) == GL32C.GL_SIGNALED;
    }

    public void sync() {
        this.checkDisposed();
        GL32C.glClientWaitSync(this.id, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, Long.MAX_VALUE);
    }

    public void delete() {
        this.checkDisposed();
        GL32C.glDeleteSync(this.id);
        this.disposed = true;
    }

    private void checkDisposed() {
        if (this.disposed) {
            throw new IllegalStateException("Fence was already deleted");
        }
    }
}
