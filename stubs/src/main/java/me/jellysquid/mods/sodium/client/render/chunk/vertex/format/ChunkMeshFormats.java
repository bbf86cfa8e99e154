package me.jellysquid.mods.sodium.client.render.chunk.vertex.format;

import java.nio.ByteBuffer;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexAttribute;
import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexFormat;

/**
 * Stand-in for Sodium's compact chunk vertex: 20 bytes. Two words hold the position, its three
 * 20-bit coordinates split into high and low 10 bits (-8 to 24 blocks from the section origin);
 * then the color, the texture coordinates (15 bits each, plus a flag for the direction the value
 * was nudged towards the quad's center) and light, material and section index.
 */
public final class ChunkMeshFormats {
    public static final ChunkMeshFormats COMPACT = new ChunkMeshFormats();
    public static final int STRIDE = 20;

    private final GlVertexFormat<ChunkMeshAttribute> vertexFormat = new GlVertexFormat<>(ChunkMeshAttribute.class, Map.of(
            ChunkMeshAttribute.POSITION, new GlVertexAttribute(STRIDE),
            ChunkMeshAttribute.COLOR, new GlVertexAttribute(STRIDE),
            ChunkMeshAttribute.TEXTURE, new GlVertexAttribute(STRIDE),
            ChunkMeshAttribute.LIGHT_MATERIAL_INDEX, new GlVertexAttribute(STRIDE)));

    private ChunkMeshFormats() {
    }

    public GlVertexFormat<ChunkMeshAttribute> getVertexFormat() {
        return this.vertexFormat;
    }

    /**
     * Writes four vertices; positions are x, y, z per vertex relative to the section origin,
     * texture coordinates u, v per vertex.
     */
    public void writeQuad(ByteBuffer dst, int offset, float[] positions, float[] uvs, int color, int lightMaterialIndex) {
        float centerU = (uvs[0] + uvs[2] + uvs[4] + uvs[6]) * 0.25f;
        float centerV = (uvs[1] + uvs[3] + uvs[5] + uvs[7]) * 0.25f;
        for (int i = 0; i < 4; i++) {
            int x = position(positions[i * 3]);
            int y = position(positions[i * 3 + 1]);
            int z = position(positions[i * 3 + 2]);
            int base = offset + i * STRIDE;
            dst.putInt(base, (x >>> 10) | (y >>> 10) << 10 | (z >>> 10) << 20);
            dst.putInt(base + 4, (x & 0x3FF) | (y & 0x3FF) << 10 | (z & 0x3FF) << 20);
            dst.putInt(base + 8, color);
            dst.putInt(base + 12, texture(uvs[i * 2], centerU) | texture(uvs[i * 2 + 1], centerV) << 16);
            dst.putInt(base + 16, lightMaterialIndex);
        }
    }

    private static int position(float value) {
        return Math.round((value + 8.0f) / 32.0f * (1 << 20)) & 0xFFFFF;
    }

    private static int texture(float value, float center) {
        int nudge = value < center ? 1 : -1;
        int stored = Math.round(value * (1 << 15)) + nudge;
        return (stored & 0x7FFF) | (nudge < 0 ? 0x8000 : 0);
    }
}
