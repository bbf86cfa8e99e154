package me.jellysquid.mods.sodium.client.render.chunk.terrain;

/**
 * Stand-in for Sodium's terrain passes.
 */
public final class DefaultTerrainRenderPasses {
    public static final TerrainRenderPass SOLID = new TerrainRenderPass("solid", false);
    /**
     * Unlike Sodium's cutout pass, this one has no fragment-discard setting.
     */
    public static final TerrainRenderPass CUTOUT = new TerrainRenderPass("cutout", false);
    public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass("translucent", true);
    public static final TerrainRenderPass[] ALL = {SOLID, CUTOUT, TRANSLUCENT};

    private DefaultTerrainRenderPasses() {
    }
}
