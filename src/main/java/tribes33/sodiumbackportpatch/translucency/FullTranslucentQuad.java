/*
 * Holds one translucent quad: its four vertices, facing, source quad index and serial. It also
 * derives a TranslucentQuad from the vertex positions, tagged with the serial.
 */
package tribes33.sodiumbackportpatch.translucency;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

public final class FullTranslucentQuad {
    public final CompactTranslucentVertex[] vertices;
    public final ModelQuadFacing facing;
    public final int sourceQuad;
    public final int serial;
    public final TranslucentQuad geometry;

    public FullTranslucentQuad(CompactTranslucentVertex[] vertices, ModelQuadFacing facing, int sourceQuad, int serial) {
        if (vertices.length != 4) {
            throw new IllegalArgumentException("quad must have four storage vertices");
        }
        this.vertices = vertices;
        this.facing = facing;
        this.sourceQuad = sourceQuad;
        this.serial = serial;
        // Positions are flattened as x, y, z for each vertex in order.
        float[] positions = new float[12];
        for (int i = 0; i < 4; i++) {
            positions[i * 3] = vertices[i].x;
            positions[i * 3 + 1] = vertices[i].y;
            positions[i * 3 + 2] = vertices[i].z;
        }
        this.geometry = new TranslucentQuad(serial, facing, positions);
    }

    /**
     * Deep-copies the vertices so the new quad shares no mutable vertex objects with this one. The
     * index becomes the new serial and the geometry is rebuilt with it.
     */
    public FullTranslucentQuad withFinalIndex(int index) {
        CompactTranslucentVertex[] copy = new CompactTranslucentVertex[4];
        for (int i = 0; i < 4; i++) {
            copy[i] = new CompactTranslucentVertex(this.vertices[i]);
        }
        return new FullTranslucentQuad(copy, this.facing, this.sourceQuad, index);
    }
}
