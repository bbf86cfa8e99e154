package me.jellysquid.mods.sodium.client.render.chunk;

/**
 * Stand-in for Sodium's kinds of pending section update.
 */
public enum ChunkUpdateType {
    INITIAL_BUILD(false),
    REBUILD(false),
    IMPORTANT_REBUILD(true);

    private final boolean important;

    ChunkUpdateType(boolean important) {
        this.important = important;
    }

    public boolean isImportant() {
        return this.important;
    }

    /**
     * The update a section ends up with when another is asked for while one is pending.
     */
    public static ChunkUpdateType promote(ChunkUpdateType pending, ChunkUpdateType requested) {
        return pending == null || requested.important ? requested : pending;
    }
}
