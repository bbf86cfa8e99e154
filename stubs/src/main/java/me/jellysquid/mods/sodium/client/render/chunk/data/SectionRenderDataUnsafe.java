package me.jellysquid.mods.sodium.client.render.chunk.data;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for Sodium's native per-section draw record, read by address: the mask of facings
 * with geometry, then per facing the first vertex in the arena and the element count.
 */
public final class SectionRenderDataUnsafe {
    public static final int STRIDE = 4 + ModelQuadFacing.COUNT * 8;

    private SectionRenderDataUnsafe() {
    }

    public static int getSliceMask(long ptr) {
        return MemoryUtil.memGetInt(ptr);
    }

    public static void setSliceMask(long ptr, int mask) {
        MemoryUtil.memPutInt(ptr, mask);
    }

    public static int getVertexOffset(long ptr, int facing) {
        return MemoryUtil.memGetInt(ptr + 4 + facing * 8L);
    }

    public static void setVertexOffset(long ptr, int facing, int offset) {
        MemoryUtil.memPutInt(ptr + 4 + facing * 8L, offset);
    }

    public static int getElementCount(long ptr, int facing) {
        return MemoryUtil.memGetInt(ptr + 8 + facing * 8L);
    }

    public static void setElementCount(long ptr, int facing, int count) {
        MemoryUtil.memPutInt(ptr + 8 + facing * 8L, count);
    }
}
