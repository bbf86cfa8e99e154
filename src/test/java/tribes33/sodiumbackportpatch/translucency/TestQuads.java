package tribes33.sodiumbackportpatch.translucency;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

final class TestQuads {
    private TestQuads() {
    }

    /**
     * An axis-aligned rectangle flat along the facing's axis, spanning the box from (x0, y0, z0) to
     * (x1, y1, z1) on the other two.
     */
    static TranslucentQuad quad(int index, ModelQuadFacing facing, float x0, float y0, float z0, float x1, float y1, float z1) {
        float[] min = {x0, y0, z0}, max = {x1, y1, z1};
        int axis = facing.ordinal() % 3, u = (axis + 1) % 3, v = (axis + 2) % 3;
        float[][] corners = {{min[u], min[v]}, {max[u], min[v]}, {max[u], max[v]}, {min[u], max[v]}};
        float[] positions = new float[12];
        for (int i = 0; i < 4; i++) {
            positions[i * 3 + axis] = min[axis];
            positions[i * 3 + u] = corners[i][0];
            positions[i * 3 + v] = corners[i][1];
        }
        return new TranslucentQuad(index, facing, positions);
    }

    static TranslucentQuad floor(int index, float y) {
        return quad(index, ModelQuadFacing.POS_Y, 0, y, 0, 1, y, 1);
    }

    /**
     * A wall at x = 0.5 and a floor at y = 0.5 over the same unit square, cutting each other
     * through the middle.
     */
    static TranslucentQuad[] crossing() {
        return new TranslucentQuad[] {
                quad(0, ModelQuadFacing.POS_X, 0.5f, 0, 0, 0.5f, 1, 1),
                quad(1, ModelQuadFacing.POS_Y, 0, 0.5f, 0, 1, 0.5f, 1)};
    }

    static TranslucentQuad[] floors(int count) {
        TranslucentQuad[] quads = new TranslucentQuad[count];
        for (int i = 0; i < count; i++) quads[i] = floor(i, i);
        return quads;
    }
}
