package me.jellysquid.mods.sodium.client.render.chunk;

import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexAttributeBinding;
import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexFormat;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlPrimitiveType;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;
import me.jellysquid.mods.sodium.client.gl.tessellation.TessellationBinding;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshAttribute;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;
import me.jellysquid.mods.sodium.client.util.BitwiseMath;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;
import me.jellysquid.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;

import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for Sodium's terrain renderer: per region of the pass, one draw command per visible
 * facing of each listed section, all reading the shared quad index buffer, drawn as one
 * multi-draw. A fill writes no element pointers: those of a new batch are zero.
 */
public class DefaultChunkRenderer {
    private final MultiDrawBatch batch;
    private final SharedQuadIndexBuffer sharedIndexBuffer;

    public DefaultChunkRenderer(CommandList commandList) {
        this.batch = new MultiDrawBatch(ModelQuadFacing.COUNT * RenderRegion.REGION_SIZE + 1);
        this.sharedIndexBuffer = new SharedQuadIndexBuffer(commandList, SharedQuadIndexBuffer.IndexType.INTEGER);
    }

    /**
     * The matrices are unused and no shader program is bound or given uniforms here, unlike
     * Sodium, which binds the pass's program and sets its projection, model-view and region offset
     * uniforms before drawing.
     */
    public void render(ChunkRenderMatrices matrices, CommandList commandList, ChunkRenderListIterable renderLists, TerrainRenderPass renderPass, CameraTransform camera) {
        // Fixed to true in this stub, whereas Sodium reads it from its block-face-culling
        // performance option.
        boolean useBlockFaceCulling = true;
        ReversibleObjectArrayIterator<ChunkRenderList> iterator = renderLists.iterator(renderPass.isReverseOrder());
        while (iterator.hasNext()) {
            ChunkRenderList renderList = iterator.next();
            RenderRegion region = renderList.getRegion();
            SectionRenderDataStorage storage = region.getStorage(renderPass);
            if (storage == null) {
                continue;
            }
            fillCommandBuffer(this.batch, region, storage, renderList, camera, renderPass, useBlockFaceCulling);
            if (this.batch.isEmpty()) {
                continue;
            }
            this.sharedIndexBuffer.ensureCapacity(commandList, this.batch.getIndexBufferSize());
            GlTessellation tessellation = this.prepareTessellation(commandList, region);
            commandList.multiDrawElementsBaseVertex(tessellation, this.batch);
        }
    }

    private static void fillCommandBuffer(MultiDrawBatch batch, RenderRegion renderRegion, SectionRenderDataStorage renderDataStorage, ChunkRenderList renderList, CameraTransform camera, TerrainRenderPass pass, boolean useBlockFaceCulling) {
        batch.clear();
        ByteIterator iterator = renderList.sectionsWithGeometryIterator(pass.isReverseOrder());
        if (iterator == null) {
            return;
        }
        while (iterator.hasNext()) {
            int sectionIndex = iterator.nextByteAsInt();
            long pMeshData = renderDataStorage.getDataPointer(sectionIndex);
            int slices = ModelQuadFacing.ALL;
            if (useBlockFaceCulling) {
                slices = getVisibleFaces(camera, renderRegion.getChunkX() + LocalSectionIndex.unpackX(sectionIndex),
                        renderRegion.getChunkY() + LocalSectionIndex.unpackY(sectionIndex), renderRegion.getChunkZ() + LocalSectionIndex.unpackZ(sectionIndex));
            }
            slices &= SectionRenderDataUnsafe.getSliceMask(pMeshData);
            for (int facing = 0; facing < ModelQuadFacing.COUNT; facing++) {
                if ((slices & (1 << facing)) == 0) {
                    continue;
                }
                MemoryUtil.memPutInt(batch.pBaseVertex + (long) batch.size * Integer.BYTES, SectionRenderDataUnsafe.getVertexOffset(pMeshData, facing));
                MemoryUtil.memPutInt(batch.pElementCount + (long) batch.size * Integer.BYTES, SectionRenderDataUnsafe.getElementCount(pMeshData, facing));
                batch.size++;
            }
        }
    }

    /**
     * Facings whose faces the camera can see: it lies on the positive side of a section's lower
     * bound, or on the negative side of its upper bound. Quads along no axis always count.
     */
    private static int getVisibleFaces(CameraTransform camera, int chunkX, int chunkY, int chunkZ) {
        int minX = chunkX << 4;
        int minY = chunkY << 4;
        int minZ = chunkZ << 4;
        int planes = 1 << ModelQuadFacing.UNASSIGNED.ordinal();
        planes |= BitwiseMath.greaterThan(camera.intX, minX - 3) << ModelQuadFacing.POS_X.ordinal();
        planes |= BitwiseMath.greaterThan(camera.intY, minY - 3) << ModelQuadFacing.POS_Y.ordinal();
        planes |= BitwiseMath.greaterThan(camera.intZ, minZ - 3) << ModelQuadFacing.POS_Z.ordinal();
        planes |= BitwiseMath.lessThan(camera.intX, minX + 16 + 3) << ModelQuadFacing.NEG_X.ordinal();
        planes |= BitwiseMath.lessThan(camera.intY, minY + 16 + 3) << ModelQuadFacing.NEG_Y.ordinal();
        planes |= BitwiseMath.lessThan(camera.intZ, minZ + 16 + 3) << ModelQuadFacing.NEG_Z.ordinal();
        return planes;
    }

    private GlTessellation prepareTessellation(CommandList commandList, RenderRegion region) {
        RenderRegion.DeviceResources resources = region.getResources();
        GlTessellation tessellation = resources.getTessellation();
        if (tessellation == null) {
            GlVertexFormat<ChunkMeshAttribute> format = ChunkMeshFormats.COMPACT.getVertexFormat();
            tessellation = commandList.createTessellation(GlPrimitiveType.TRIANGLES, new TessellationBinding[] {
                    TessellationBinding.forVertexBuffer(resources.getVertexBuffer(), new GlVertexAttributeBinding[] {
                            new GlVertexAttributeBinding(0, format.getAttribute(ChunkMeshAttribute.POSITION)),
                            new GlVertexAttributeBinding(1, format.getAttribute(ChunkMeshAttribute.COLOR)),
                            new GlVertexAttributeBinding(2, format.getAttribute(ChunkMeshAttribute.TEXTURE)),
                            new GlVertexAttributeBinding(3, format.getAttribute(ChunkMeshAttribute.LIGHT_MATERIAL_INDEX))
                    }),
                    TessellationBinding.forElementBuffer(this.sharedIndexBuffer.getBufferObject())
            });
            resources.updateTessellation(commandList, tessellation);
        }
        return tessellation;
    }

    public void delete(CommandList commandList) {
        this.sharedIndexBuffer.delete(commandList);
        this.batch.delete();
    }
}
