package me.jellysquid.mods.sodium.client.render.chunk.compile.tasks;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ReferenceOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.util.VertexRange;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionInfo;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;
import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection;

import net.minecraft.class_638.Block;

/**
 * Stand-in for Sodium's meshing task: turns a section's blocks into compact-format quads, one mesh
 * per pass with geometry, the quads of each facing stored together in facing order. Faces against
 * an opaque block, or against the same translucent block, are hidden.
 */
public class ChunkBuilderMeshingTask extends ChunkBuilderTask<ChunkBuildOutput> {
    private static final float[] UVS = {0, 0, 1, 0, 1, 1, 0, 1};
    /**
     * Every vertex in this stub gets this fixed full light value, unlike Sodium, which computes
     * light for each vertex from the world.
     */
    private static final int FULL_LIGHT = 0xF0F0;
    /**
     * Per axis facing: the normal's axis and the two in-plane axes, ordered so that u x v is the
     * facing's direction; corners go counter-clockwise seen from the front.
     */
    private static final int[][] AXES = {{0, 1, 2}, {1, 2, 0}, {2, 0, 1}, {0, 2, 1}, {1, 0, 2}, {2, 1, 0}};

    private final RenderSection render;
    private final ClonedChunkSection blocks;
    private final int buildTime;

    public ChunkBuilderMeshingTask(RenderSection render, ClonedChunkSection blocks, int buildTime) {
        this.render = render;
        this.blocks = blocks;
        this.buildTime = buildTime;
    }

    @Override
    public ChunkBuildOutput execute(ChunkBuildContext context, CancellationToken cancellationToken) {
        if (cancellationToken.isCancelled()) {
            return null;
        }
        MeshBuilder solid = new MeshBuilder(0);
        MeshBuilder translucent = new MeshBuilder(1);
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    Block block = this.blocks.getBlock(x, y, z);
                    switch (block) {
                        case AIR -> {
                        }
                        // Each block kind gets one fixed colour and a plain cube or plane in this
                        // stub, unlike Sodium, which meshes the block's baked model with its
                        // textures.
                        case STONE -> this.cube(solid, block, x, y, z, 0xFF7F7F7F);
                        case GLASS -> this.cube(translucent, block, x, y, z, 0x80DDEEFF);
                        case WATER -> {
                            Block above = this.blocks.getBlock(x, y + 1, z);
                            if (above != Block.WATER && !above.opaque) {
                                translucent.face(1, x, y + 0.875f - 1, z, 0xB03F76E4);
                            }
                        }
                        case PANE_X -> this.paneX(translucent, x, y, z);
                        case PANE_Z -> this.paneZ(translucent, x, y, z);
                        case CROSS -> {
                            this.paneX(translucent, x, y, z);
                            this.paneZ(translucent, x, y, z);
                        }
                        case DIAGONAL -> {
                            float[] ramp = {x, y, z, x + 1, y, z, x + 1, y + 1, z + 1, x, y + 1, z + 1};
                            float[] back = {x, y, z, x, y + 1, z + 1, x + 1, y + 1, z + 1, x + 1, y, z};
                            translucent.quad(ModelQuadFacing.UNASSIGNED.ordinal(), ramp, 0x80E0A040);
                            translucent.quad(ModelQuadFacing.UNASSIGNED.ordinal(), back, 0x80E0A040);
                        }
                    }
                }
            }
        }
        Map<TerrainRenderPass, BuiltSectionMeshParts> meshes = new Reference2ReferenceOpenHashMap<>();
        solid.build(DefaultTerrainRenderPasses.SOLID, meshes);
        translucent.build(DefaultTerrainRenderPasses.TRANSLUCENT, meshes);
        if (cancellationToken.isCancelled()) {
            meshes.values().forEach(mesh -> mesh.getVertexData().free());
            return null;
        }
        return new ChunkBuildOutput(this.render, new BuiltSectionInfo(meshes.isEmpty() ? 0 : BuiltSectionInfo.HAS_GEOMETRY), meshes, this.buildTime);
    }

    private void cube(MeshBuilder mesh, Block block, int x, int y, int z, int color) {
        for (int facing = 0; facing < 6; facing++) {
            int axis = facing % 3;
            int step = facing < 3 ? 1 : -1;
            Block neighbour = this.blocks.getBlock(x + (axis == 0 ? step : 0), y + (axis == 1 ? step : 0), z + (axis == 2 ? step : 0));
            if (!neighbour.opaque && neighbour != block) {
                mesh.face(facing, x, y, z, color);
            }
        }
    }

    private void paneX(MeshBuilder mesh, int x, int y, int z) {
        mesh.face(ModelQuadFacing.POS_Z.ordinal(), x, y, z - 0.5f, 0x80A0C0E0);
        mesh.face(ModelQuadFacing.NEG_Z.ordinal(), x, y, z + 0.5f, 0x80A0C0E0);
    }

    private void paneZ(MeshBuilder mesh, int x, int y, int z) {
        mesh.face(ModelQuadFacing.POS_X.ordinal(), x - 0.5f, y, z, 0x80A0C0E0);
        mesh.face(ModelQuadFacing.NEG_X.ordinal(), x + 0.5f, y, z, 0x80A0C0E0);
    }

    private final class MeshBuilder {
        private final List<List<float[]>> quads = new ArrayList<>();
        private final List<IntArrayList> colors = new ArrayList<>();
        private final int material;

        private MeshBuilder(int material) {
            this.material = material;
            for (int i = 0; i < ModelQuadFacing.COUNT; i++) {
                this.quads.add(new ArrayList<>());
                this.colors.add(new IntArrayList());
            }
        }

        /**
         * The face of the unit cube at x, y, z that points along the facing.
         */
        void face(int facing, float x, float y, float z, int color) {
            int[] axes = AXES[facing];
            float[] origin = {x, y, z};
            if (facing < 3) {
                origin[axes[0]] += 1;
            }
            float[] quad = new float[12];
            for (int corner = 0; corner < 4; corner++) {
                for (int axis = 0; axis < 3; axis++) {
                    quad[corner * 3 + axis] = origin[axis];
                }
                quad[corner * 3 + axes[1]] += UVS[corner * 2];
                quad[corner * 3 + axes[2]] += UVS[corner * 2 + 1];
            }
            this.quad(facing, quad, color);
        }

        void quad(int facing, float[] quad, int color) {
            this.quads.get(facing).add(quad);
            this.colors.get(facing).add(color);
        }

        void build(TerrainRenderPass pass, Map<TerrainRenderPass, BuiltSectionMeshParts> meshes) {
            int total = 0;
            for (List<float[]> list : this.quads) {
                total += list.size();
            }
            if (total == 0) {
                return;
            }
            NativeBuffer buffer = new NativeBuffer(total * 4 * ChunkMeshFormats.STRIDE);
            ByteBuffer data = buffer.getDirectBuffer();
            VertexRange[] ranges = new VertexRange[ModelQuadFacing.COUNT];
            int light = FULL_LIGHT | this.material << 16 | ChunkBuilderMeshingTask.this.render.getSectionIndex() << 24;
            int vertex = 0;
            for (int facing = 0; facing < ModelQuadFacing.COUNT; facing++) {
                List<float[]> list = this.quads.get(facing);
                if (list.isEmpty()) {
                    continue;
                }
                ranges[facing] = new VertexRange(vertex, list.size() * 4);
                for (int quad = 0; quad < list.size(); quad++) {
                    ChunkMeshFormats.COMPACT.writeQuad(data, vertex * ChunkMeshFormats.STRIDE, list.get(quad), UVS, this.colors.get(facing).getInt(quad), light);
                    vertex += 4;
                }
            }
            meshes.put(pass, new BuiltSectionMeshParts(buffer, ranges));
        }
    }
}
