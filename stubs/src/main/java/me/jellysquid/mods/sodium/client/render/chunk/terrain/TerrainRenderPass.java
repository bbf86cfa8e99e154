package me.jellysquid.mods.sodium.client.render.chunk.terrain;

/**
 * Stand-in for Sodium's terrain pass; a translucent pass draws far to near.
 */
public class TerrainRenderPass {
    private final String name;
    private final boolean translucent;

    public TerrainRenderPass(String name, boolean translucent) {
        this.name = name;
        this.translucent = translucent;
    }

    public boolean isReverseOrder() {
        return this.translucent;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
