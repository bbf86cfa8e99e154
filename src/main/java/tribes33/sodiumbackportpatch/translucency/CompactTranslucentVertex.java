/*
 * Reads and writes a vertex record: two ints holding three 20-bit fixed-point positions, a color
 * int, two 16-bit texture coordinates and a light/material int. The texture encoding adds a ±1
 * rounding bias chosen against the quad's UV centroid and records its sign in bit 15; decode
 * removes it. For that reason quads are encoded four vertices at a time. interpolate blends two
 * vertices but refuses to mix different upper light/material halves.
 */
package tribes33.sodiumbackportpatch.translucency;

import java.nio.ByteBuffer;

public final class CompactTranslucentVertex {
    private static final float INV_POSITION = 1.0f / (1 << 20);
    private static final int POSITION_MASK = (1 << 20) - 1;
    private static final int TEXTURE_MASK = (1 << 15) - 1;

    public float x;
    public float y;
    public float z;
    public int color;
    public float u;
    public float v;
    public int lightMaterialSection;

    public CompactTranslucentVertex() {
    }

    public CompactTranslucentVertex(CompactTranslucentVertex other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        this.color = other.color;
        this.u = other.u;
        this.v = other.v;
        this.lightMaterialSection = other.lightMaterialSection;
    }

    public static CompactTranslucentVertex decode(ByteBuffer buffer, int offset) {
        CompactTranslucentVertex out = new CompactTranslucentVertex();
        int hi = buffer.getInt(offset);
        int lo = buffer.getInt(offset + 4);
        // Each axis keeps its upper 10 bits in hi and lower 10 bits in lo, rejoined here into 20
        // bits.
        int px = (((hi >>> 0) & 0x3ff) << 10) | ((lo >>> 0) & 0x3ff);
        int py = (((hi >>> 10) & 0x3ff) << 10) | ((lo >>> 10) & 0x3ff);
        int pz = (((hi >>> 20) & 0x3ff) << 10) | ((lo >>> 20) & 0x3ff);
        // Maps 0..2^20 onto -8..24, so px = 2^19 gives 0.5 * 32 - 8 = 8.0.
        out.x = ((px * INV_POSITION) * 32.0f) - 8.0f;
        out.y = ((py * INV_POSITION) * 32.0f) - 8.0f;
        out.z = ((pz * INV_POSITION) * 32.0f) - 8.0f;
        out.color = buffer.getInt(offset + 8);
        int texture = buffer.getInt(offset + 12);
        out.u = decodeTexture(texture & 0xffff);
        out.v = decodeTexture((texture >>> 16) & 0xffff);
        out.lightMaterialSection = buffer.getInt(offset + 16);
        return out;
    }

    private static float decodeTexture(int encoded) {
        int stored = encoded & TEXTURE_MASK;
        // A clear bit 15 means +1 was added on encode. So u = 0.25 with centroid 0.5 stores 8193,
        // and 8193 - 1 = 8192 decodes to 0.25.
        int bias = (encoded & 0x8000) == 0 ? 1 : -1;
        int quantized = stored - bias;
        // Clamping keeps the result within 0..1.
        quantized = Math.max(0, Math.min(32768, quantized));
        return quantized / 32768.0f;
    }

    public static void encodeQuad(ByteBuffer dst, int byteOffset, CompactTranslucentVertex[] vertices) {
        float centroidU = 0f;
        float centroidV = 0f;
        for (int i = 0; i < 4; i++) {
            centroidU += vertices[i].u;
            centroidV += vertices[i].v;
        }
        // The four-vertex average is the centroid that picks each vertex's bias direction.
        centroidU *= 0.25f;
        centroidV *= 0.25f;
        for (int i = 0; i < 4; i++) {
            encode(dst, byteOffset + i * TranslucentMeshAnalyzer.STRIDE, vertices[i], centroidU, centroidV);
        }
    }

    private static void encode(ByteBuffer dst, int offset, CompactTranslucentVertex vertex, float centroidU, float centroidV) {
        int x = quantizePosition(vertex.x);
        int y = quantizePosition(vertex.y);
        int z = quantizePosition(vertex.z);
        int u = encodeTexture(centroidU, vertex.u);
        int v = encodeTexture(centroidV, vertex.v);
        dst.putInt(offset, packPositionHi(x, y, z));
        dst.putInt(offset + 4, packPositionLo(x, y, z));
        dst.putInt(offset + 8, vertex.color);
        dst.putInt(offset + 12, (u & 0xffff) | ((v & 0xffff) << 16));
        dst.putInt(offset + 16, vertex.lightMaterialSection);
    }

    public static CompactTranslucentVertex interpolate(CompactTranslucentVertex a, CompactTranslucentVertex b, float t) {
        // Endpoints return plain copies, so the payload check below runs only for interior t.
        if (t <= 0.0f) {
            return new CompactTranslucentVertex(a);
        }
        if (t >= 1.0f) {
            return new CompactTranslucentVertex(b);
        }
        CompactTranslucentVertex out = new CompactTranslucentVertex();
        out.x = lerp(a.x, b.x, t);
        out.y = lerp(a.y, b.y, t);
        out.z = lerp(a.z, b.z, t);
        out.u = lerp(a.u, b.u, t);
        out.v = lerp(a.v, b.v, t);
        out.color = mixBytes(a.color, b.color, t);

        // Only the low 16 light bits are blended; the upper halves must match exactly.
        int aUpper = a.lightMaterialSection & 0xffff0000;
        int bUpper = b.lightMaterialSection & 0xffff0000;
        if (aUpper != bUpper) {
            throw new IllegalArgumentException("cannot interpolate vertices with different material/section payloads");
        }
        int aLight = a.lightMaterialSection & 0xffff;
        int bLight = b.lightMaterialSection & 0xffff;
        // Block light is the low byte and sky light the next byte; the int cast truncates, so 10
        // and 15 at t = 0.5 give 12.
        int block = (int) lerp(aLight & 0xff, bLight & 0xff, t);
        int sky = (int) lerp((aLight >>> 8) & 0xff, (bLight >>> 8) & 0xff, t);
        out.lightMaterialSection = aUpper | (block & 0xff) | ((sky & 0xff) << 8);
        return out;
    }

    private static int mixBytes(int a, int b, float t) {
        int result = 0;
        // Blends each of the four bytes separately with rounding, so 0x00 and 0xFF at 0.5 give
        // 128.
        for (int shift = 0; shift < 32; shift += 8) {
            int av = (a >>> shift) & 0xff;
            int bv = (b >>> shift) & 0xff;
            int cv = Math.round(lerp(av, bv, t));
            result |= (cv & 0xff) << shift;
        }
        return result;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static int quantizePosition(float p) {
        // Inverse of the decode mapping: -8 gives 0 and 8.0 gives 524288. The mask keeps the low
        // 20 bits.
        return ((int) (((p + 8.0f) / 32.0f) * (1 << 20))) & POSITION_MASK;
    }

    private static int packPositionHi(int x, int y, int z) {
        return ((x >>> 10) & 0x3ff) << 0
                | ((y >>> 10) & 0x3ff) << 10
                | ((z >>> 10) & 0x3ff) << 20;
    }

    private static int packPositionLo(int x, int y, int z) {
        return (x & 0x3ff) << 0
                | (y & 0x3ff) << 10
                | (z & 0x3ff) << 20;
    }

    private static int encodeTexture(float center, float x) {
        int bias = x < center ? 1 : -1;
        int quantized = Math.round(x * (1 << 15)) + bias;
        // Bit 15 is set when the bias is -1, because bias >>> 31 is 1 only for a negative bias.
        return (quantized & TEXTURE_MASK) | ((bias >>> 31) << 15);
    }
}
