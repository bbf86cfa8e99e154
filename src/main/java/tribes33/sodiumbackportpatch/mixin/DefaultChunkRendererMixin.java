/*
 * Patches Sodium's chunk renderer so each region's draw batch, its index buffer growth and its
 * tessellation can be chosen per region while render runs. Render's arguments are captured at its
 * head. At each fillCommandBuffer call the translucent pass may be set up with per-section index
 * buffers, and that choice is kept in a flag. The region's commands are then written into either
 * the renderer's own batch or a batch cached on the region for that pass. A redirect on render's
 * reads of the batch field hands back the chosen batch, and the flag decides whether shared index
 * growth is skipped and which tessellation is bound. The flag only describes the current region if
 * render fills before it reads the batch, grows the shared index buffer or prepares tessellation.
 * The three fields are reset when render returns.
 */
package tribes33.sodiumbackportpatch.mixin;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferArena;
import me.jellysquid.mods.sodium.client.gl.arena.GlBufferSegment;
import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexAttributeBinding;
import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexFormat;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlPrimitiveType;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;
import me.jellysquid.mods.sodium.client.gl.tessellation.TessellationBinding;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import me.jellysquid.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.LocalSectionIndex;
import me.jellysquid.mods.sodium.client.render.chunk.SharedQuadIndexBuffer;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshAttribute;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;
import me.jellysquid.mods.sodium.client.util.BitwiseMath;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportBatchState;
import tribes33.sodiumbackportpatch.api.BackportIndexedRegionResources;
import tribes33.sodiumbackportpatch.api.BackportRegionCache;
import tribes33.sodiumbackportpatch.api.BackportTranslucentStorage;
import tribes33.sodiumbackportpatch.translucency.TranslucencyManager;

@Mixin(value = DefaultChunkRenderer.class, remap = false)
public abstract class DefaultChunkRendererMixin {
    /**
     * The renderer's own batch, used directly when draw batch caching is off and as the fallback
     * whenever no other batch has been chosen.
     */
    @Shadow
    @Final
    private MultiDrawBatch batch;

    /**
     * Batch returned by the redirected field reads in render; it starts each call as the
     * renderer's own batch and is swapped for the region's cached batch during a cached fill.
     */
    @Unique
    private MultiDrawBatch sodiumModernBackport$currentBatch;

    /**
     * Command list of the render call in progress, kept only for that call; while it is null,
     * translucency preparation is skipped.
     */
    @Unique
    private CommandList sodiumModernBackport$currentCommandList;

    /**
     * True while the region most recently filled draws its translucent geometry through index
     * buffers owned by the region, not the shared quad index buffer.
     */
    @Unique
    private boolean sodiumModernBackport$currentIndexedRegion;

    /**
     * The renderer's own tessellation path, used for regions that are not indexed or that have no
     * index arena.
     */
    @Shadow
    private GlTessellation prepareTessellation(CommandList commandList, RenderRegion region) {
        throw new AssertionError();
    }

    /**
     * The renderer's own fill, used when draw command combining is off; it leaves element pointers
     * untouched, so callers zero them afterwards.
     */
    @Shadow
    private static void fillCommandBuffer(MultiDrawBatch batch, RenderRegion renderRegion, SectionRenderDataStorage renderDataStorage, ChunkRenderList renderList, CameraTransform camera, TerrainRenderPass pass, boolean useBlockFaceCulling) {
        throw new AssertionError();
    }


    /**
     * Clears state from any earlier call before the first region is filled, so no cached batch or
     * indexed flag carries over.
     */
    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$beginRender(final CallbackInfo ci) {
        this.sodiumModernBackport$currentBatch = this.batch;
        this.sodiumModernBackport$currentIndexedRegion = false;
    }

    /**
     * A separate HEAD injector is needed because it takes render's arguments, which beginRender
     * does not.
     */
    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$captureRenderContext(final ChunkRenderMatrices matrices,
                                                            final CommandList commandList,
                                                            final ChunkRenderListIterable renderLists,
                                                            final TerrainRenderPass renderPass,
                                                            final CameraTransform camera,
                                                            final CallbackInfo ci) {
        this.sodiumModernBackport$currentCommandList = commandList;
    }

    /**
     * Puts the fields back to their idle values so no command list is held between calls.
     */
    @Inject(method = "render", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$endRender(final CallbackInfo ci) {
        this.sodiumModernBackport$currentBatch = this.batch;
        this.sodiumModernBackport$currentCommandList = null;
        this.sodiumModernBackport$currentIndexedRegion = false;
    }

    /**
     * Every read of the batch field inside render goes through here, so render draws whichever
     * batch the fill chose; a null choice falls back to the renderer's own batch.
     */
    @Redirect(method = "render",
            at = @At(value = "FIELD",
                    target = "Lme/jellysquid/mods/sodium/client/render/chunk/DefaultChunkRenderer;batch:Lme/jellysquid/mods/sodium/client/gl/device/MultiDrawBatch;",
                    opcode = Opcodes.GETFIELD),
            remap = false)
    private MultiDrawBatch sodiumModernBackport$redirectBatch(final DefaultChunkRenderer instance) {
        return this.sodiumModernBackport$currentBatch != null ? this.sodiumModernBackport$currentBatch : this.batch;
    }

    /**
     * For an indexed region the draw uses the region's own element buffer, bound by the
     * tessellation redirect below, so the shared buffer need not grow to cover elementCount.
     */
    @Redirect(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lme/jellysquid/mods/sodium/client/render/chunk/SharedQuadIndexBuffer;ensureCapacity(Lme/jellysquid/mods/sodium/client/gl/device/CommandList;I)V"),
            remap = false)
    private void sodiumModernBackport$skipSharedIndexGrowth(final SharedQuadIndexBuffer shared,
                                                             final CommandList commandList,
                                                             final int elementCount) {
        if (!this.sodiumModernBackport$currentIndexedRegion) {
            shared.ensureCapacity(commandList, elementCount);
        }
    }

    @Redirect(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lme/jellysquid/mods/sodium/client/render/chunk/DefaultChunkRenderer;prepareTessellation(Lme/jellysquid/mods/sodium/client/gl/device/CommandList;Lme/jellysquid/mods/sodium/client/render/chunk/region/RenderRegion;)Lme/jellysquid/mods/sodium/client/gl/tessellation/GlTessellation;"),
            remap = false)
    private GlTessellation sodiumModernBackport$prepareIndexedTessellation(final DefaultChunkRenderer self,
                                                                            final CommandList commandList,
                                                                            final RenderRegion region) {
        // Regions that are not indexed keep the renderer's own tessellation.
        if (!this.sodiumModernBackport$currentIndexedRegion) {
            return this.prepareTessellation(commandList, region);
        }

        // The cast assumes the region's device resources implement the indexed resources
        // interface.
        RenderRegion.DeviceResources resources = region.getResources();
        BackportIndexedRegionResources indexed = (BackportIndexedRegionResources) resources;
        GlTessellation tessellation = indexed.sodiumModernBackport$getIndexedTessellation();
        // The tessellation is created once and stored on the region's resources, so later frames
        // reuse it until it is replaced there.
        if (tessellation == null) {
            GlBufferArena arena = indexed.sodiumModernBackport$getIndexArena();
            // Without an index arena there is no element buffer to bind, so the region falls back
            // to the shared-index tessellation.
            if (arena == null) {
                return this.prepareTessellation(commandList, region);
            }

            // Attributes 0 to 3 are bound as position, color, texture and light/material index in
            // the compact chunk vertex format, over the region's vertex buffer.
            GlVertexFormat<ChunkMeshAttribute> vertexFormat = ChunkMeshFormats.COMPACT.getVertexFormat();
            // Begin and complete are recorded around creation and storage, so a throw between them
            // leaves a begin with no matching complete.
            SodiumBackportPatch.recordIndexedTessellationCreateBegin();
            tessellation = commandList.createTessellation(GlPrimitiveType.TRIANGLES, new TessellationBinding[] {
                    TessellationBinding.forVertexBuffer(resources.getVertexBuffer(), new GlVertexAttributeBinding[] {
                            new GlVertexAttributeBinding(0, vertexFormat.getAttribute(ChunkMeshAttribute.POSITION)),
                            new GlVertexAttributeBinding(1, vertexFormat.getAttribute(ChunkMeshAttribute.COLOR)),
                            new GlVertexAttributeBinding(2, vertexFormat.getAttribute(ChunkMeshAttribute.TEXTURE)),
                            new GlVertexAttributeBinding(3, vertexFormat.getAttribute(ChunkMeshAttribute.LIGHT_MATERIAL_INDEX))
                    }),
                    TessellationBinding.forElementBuffer(arena.getBufferObject())
            });
            // The command list is passed along with the tessellation when it is stored on the
            // resources.
            indexed.sodiumModernBackport$setIndexedTessellation(commandList, tessellation);
            SodiumBackportPatch.recordIndexedTessellationCreateComplete();
        }

        return tessellation;
    }

    /**
     * Replaces render's fill call. It picks indexed translucency, combined commands or the
     * renderer's own fill, and the target is either the renderer's batch or a per-region cached
     * batch. The batch render passes in is ignored because the target is chosen here.
     */
    @Redirect(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lme/jellysquid/mods/sodium/client/render/chunk/DefaultChunkRenderer;fillCommandBuffer(Lme/jellysquid/mods/sodium/client/gl/device/MultiDrawBatch;Lme/jellysquid/mods/sodium/client/render/chunk/region/RenderRegion;Lme/jellysquid/mods/sodium/client/render/chunk/data/SectionRenderDataStorage;Lme/jellysquid/mods/sodium/client/render/chunk/lists/ChunkRenderList;Lme/jellysquid/mods/sodium/client/render/viewport/CameraTransform;Lme/jellysquid/mods/sodium/client/render/chunk/terrain/TerrainRenderPass;Z)V"),
            remap = false)
    private void sodiumModernBackport$fillCachedCommandBuffer(final MultiDrawBatch ignoredOriginalBatch,
                                                               final RenderRegion renderRegion,
                                                               final SectionRenderDataStorage renderDataStorage,
                                                               final ChunkRenderList renderList,
                                                               final CameraTransform camera,
                                                               final TerrainRenderPass pass,
                                                               final boolean useBlockFaceCulling) {
        boolean indexedTranslucency = false;
        // Indexed translucency is tried only for the translucent pass, only with modern
        // translucency enabled, and only while a render call's command list is captured.
        if (pass == DefaultTerrainRenderPasses.TRANSLUCENT && SodiumBackportPatch.isModernTranslucencyEnabled() && this.sodiumModernBackport$currentCommandList != null) {
            try {
                indexedTranslucency = TranslucencyManager.prepareRegion(this.sodiumModernBackport$currentCommandList, renderRegion, renderDataStorage, renderList, camera);
            } catch (final Throwable t) {
                SodiumBackportPatch.rethrowIfFatal(t);
                SodiumBackportPatch.disableModernTranslucency("prepareRegion", t);
                TranslucencyManager.disableRuntimeState();
                indexedTranslucency = false;
            }
        }
        // Set before any fill so the ensureCapacity and tessellation redirects later in render see
        // this region's mode.
        this.sodiumModernBackport$currentIndexedRegion = indexedTranslucency;

        // With caching off, the renderer's own batch is refilled for every region.
        if (!SodiumBackportPatch.CONFIG.drawBatchCaching) {
            this.sodiumModernBackport$currentBatch = this.batch;
            if (indexedTranslucency) {
                sodiumModernBackport$fillIndexedTranslucentCommandBuffer(this.batch, renderRegion, renderDataStorage, renderList, camera, useBlockFaceCulling);
            } else if (SodiumBackportPatch.CONFIG.drawCommandCombining) {
                sodiumModernBackport$fillCommandBuffer(this.batch, renderRegion, renderDataStorage, renderList, camera, pass, useBlockFaceCulling);
            } else {
                fillCommandBuffer(this.batch, renderRegion, renderDataStorage, renderList, camera, pass, useBlockFaceCulling);
                // The stock fill writes no element pointers, and this batch may still hold an
                // indexed fill's.
                MemoryUtil.memSet(this.batch.pElementPointer, 0, (long) this.batch.size * Pointer.POINTER_SIZE);
            }
            return;
        }

        // One cached batch is kept per region and per pass, so the opaque and translucent batches
        // of a region never overwrite each other.
        MultiDrawBatch cached = ((BackportRegionCache) renderRegion).sodiumModernBackport$getBatch(pass);
        this.sodiumModernBackport$currentBatch = cached;
        BackportBatchState state = (BackportBatchState) cached;
        // A filled batch is reused as it stands only if it was built in the same index mode. Here
        // only a cleared filled flag leads to a rebuild for the same mode.
        if (state.sodiumModernBackport$isFilled()) {
            if (state.sodiumModernBackport$isIndexedTranslucency() == indexedTranslucency) {
                SodiumBackportPatch.recordCacheHit();
                return;
            }
            // A mode change makes the cached commands point at the wrong element buffer, so the
            // batch is cleared and refilled.
            cached.clear();
            SodiumBackportPatch.recordCacheInvalidation("translucency-index-mode");
        }
        SodiumBackportPatch.recordCacheMiss();
        if (indexedTranslucency) {
            sodiumModernBackport$fillIndexedTranslucentCommandBuffer(cached, renderRegion, renderDataStorage, renderList, camera, useBlockFaceCulling);
        } else if (SodiumBackportPatch.CONFIG.drawCommandCombining) {
            sodiumModernBackport$fillCommandBuffer(cached, renderRegion, renderDataStorage, renderList, camera, pass, useBlockFaceCulling);
        } else {
            fillCommandBuffer(cached, renderRegion, renderDataStorage, renderList, camera, pass, useBlockFaceCulling);
            // Zeroed for the same reason as in the uncached path: the cached batch may hold
            // element pointers left by an earlier indexed fill.
            MemoryUtil.memSet(cached.pElementPointer, 0, (long) cached.size * Pointer.POINTER_SIZE);
        }
        // Mode and filled flag are set only after the fill returns, so a throw during the fill
        // leaves the batch marked unfilled.
        state.sodiumModernBackport$setIndexedTranslucency(indexedTranslucency);
        state.sodiumModernBackport$setFilled(true);
    }

    /**
     * Builds one translucent draw per section. A section with its own index allocation gets a
     * single draw covering the whole section. A section on the shared index gets one draw per
     * contiguous run of visible facings. Allocation offsets are in 4-byte units, so an offset of
     * 100 becomes an element pointer of 400 bytes.
     */
    @Unique
    private static void sodiumModernBackport$fillIndexedTranslucentCommandBuffer(final MultiDrawBatch batch,
                                                                                  final RenderRegion renderRegion,
                                                                                  final SectionRenderDataStorage renderDataStorage,
                                                                                  final ChunkRenderList renderList,
                                                                                  final CameraTransform camera,
                                                                                  final boolean useBlockFaceCulling) {
        batch.clear();

        // Always walks sections in reverse order, whatever the pass says.
        ByteIterator iterator = renderList.sectionsWithGeometryIterator(true);
        // With no sections the batch stays cleared and no translucency draw batch is recorded.
        if (iterator == null) {
            return;
        }

        BackportTranslucentStorage indexed = (BackportTranslucentStorage) renderDataStorage;
        final int originX = renderRegion.getChunkX();
        final int originY = renderRegion.getChunkY();
        final int originZ = renderRegion.getChunkZ();
        int size = 0;

        while (iterator.hasNext()) {
            final int sectionIndex = iterator.nextByteAsInt();
            final long mesh = renderDataStorage.getDataPointer(sectionIndex);
            final int sliceMask = SectionRenderDataUnsafe.getSliceMask(mesh);
            // A zero slice mask means the section has no geometry in any facing.
            if (sliceMask == 0) {
                continue;
            }

            // Sections on the shared index all draw from the single shared allocation; if that
            // allocation is absent, the section is skipped.
            if (indexed.sodiumModernBackport$isUsingSharedIndex(sectionIndex)) {
                GlBufferSegment shared = indexed.sodiumModernBackport$getSharedIndexAllocation();
                if (shared == null) {
                    continue;
                }

                // Without block face culling every facing is a candidate. Either way the mask is
                // narrowed to facings that actually hold geometry.
                int slices = ModelQuadFacing.ALL;
                if (useBlockFaceCulling) {
                    final int chunkX = originX + LocalSectionIndex.unpackX(sectionIndex);
                    final int chunkY = originY + LocalSectionIndex.unpackY(sectionIndex);
                    final int chunkZ = originZ + LocalSectionIndex.unpackZ(sectionIndex);
                    slices = sodiumModernBackport$getVisibleFaces(camera.intX, camera.intY, camera.intZ, chunkX, chunkY, chunkZ);
                }
                slices &= sliceMask;
                // The shared allocation's offset is scaled by 4 to give a byte pointer into the
                // index arena; this appends commands from slot size and returns the new count.
                size = sodiumModernBackport$addSharedIndexedCommands(batch, mesh, slices, shared.getOffset() * 4L, size);
                continue;
            }

            GlBufferSegment allocation = indexed.sodiumModernBackport$getIndexAllocation(sectionIndex);
            int elementCount = indexed.sodiumModernBackport$getIndexElementCount(sectionIndex);
            // A section with no allocation or no elements gets no draw.
            if (allocation == null || elementCount <= 0) {
                continue;
            }

            // The whole section is drawn in one command based at facing 0's vertex offset, and the
            // indices in its allocation are read relative to that base.
            final long baseVertex = SectionRenderDataUnsafe.getVertexOffset(mesh, 0);
            // Base vertex and element count slots are 4 bytes wide (size shifted left by 2), while
            // element pointer slots are Pointer.POINTER_SIZE wide.
            MemoryUtil.memPutInt(batch.pBaseVertex + ((long) size << 2), (int) baseVertex);
            MemoryUtil.memPutInt(batch.pElementCount + ((long) size << 2), elementCount);
            MemoryUtil.memPutAddress(batch.pElementPointer + ((long) size * Pointer.POINTER_SIZE), allocation.getOffset() * 4L);
            size++;
        }

        batch.size = size;
        SodiumBackportPatch.recordTranslucencyDrawBatch(size);
    }

    // Emits one draw per run of selected facings whose vertex ranges are contiguous, all using the shared index buffer.
    @Unique
    private static int sodiumModernBackport$addSharedIndexedCommands(final MultiDrawBatch batch,
                                                                      final long mesh,
                                                                      final int mask,
                                                                      final long elementPointerBytes,
                                                                      final int size) {
        // An empty mask appends nothing and returns the count unchanged.
        if (mask == 0) {
            return size;
        }

        boolean group = false;
        long groupBase = 0;
        long groupVertices = 0;
        long expectedNext = 0;
        int result = size;

        for (int facing = 0; facing < ModelQuadFacing.COUNT; ++facing) {
            final long vertexOffset = SectionRenderDataUnsafe.getVertexOffset(mesh, facing);
            final long elementCount = SectionRenderDataUnsafe.getElementCount(mesh, facing);
            // A quad has 6 indices and 4 vertices, so 18 elements give 3 quads, which is 12
            // vertices.
            final long vertexCount = (elementCount / 6L) * 4L;
            // A facing joins a run only if its bit is set and it holds at least one whole quad.
            final boolean selected = (((mask >>> facing) & 1) != 0) && vertexCount > 0;

            if (selected) {
                if (!group) {
                    group = true;
                    groupBase = vertexOffset;
                    groupVertices = vertexCount;
                    expectedNext = vertexOffset + vertexCount;
                } else if (vertexOffset == expectedNext) {
                    groupVertices += vertexCount;
                    expectedNext += vertexCount;
                } else {
                    result = sodiumModernBackport$writeSharedIndexedCommand(batch, result,
                            groupBase, groupVertices, elementPointerBytes);
                    groupBase = vertexOffset;
                    groupVertices = vertexCount;
                    expectedNext = vertexOffset + vertexCount;
                }
            } else if (group && vertexCount > 0) {
                result = sodiumModernBackport$writeSharedIndexedCommand(batch, result,
                        groupBase, groupVertices, elementPointerBytes);
                group = false;
                groupVertices = 0;
            }
        }

        // The run still open after the last facing is written out.
        if (group) {
            result = sodiumModernBackport$writeSharedIndexedCommand(batch, result,
                    groupBase, groupVertices, elementPointerBytes);
        }

        return result;
    }

    /**
     * Writes one shared-index draw at slot size and returns size + 1. Every command points at the
     * same start of the shared index data, and only the base vertex differs. The count is turned
     * back into elements: 20 vertices give 5 quads, which is 30 elements.
     */
    @Unique
    private static int sodiumModernBackport$writeSharedIndexedCommand(final MultiDrawBatch batch,
                                                                       final int size,
                                                                       final long baseVertex,
                                                                       final long vertexCount,
                                                                       final long elementPointerBytes) {
        MemoryUtil.memPutInt(batch.pBaseVertex + ((long) size << 2), (int) baseVertex);
        MemoryUtil.memPutInt(batch.pElementCount + ((long) size << 2), (int) ((vertexCount / 4L) * 6L));
        MemoryUtil.memPutAddress(batch.pElementPointer + ((long) size * Pointer.POINTER_SIZE), elementPointerBytes);
        return size + 1;
    }

    /**
     * Fills the batch with merged draw commands, walking sections in the pass's order. It records
     * how many per-facing commands the visible facings add up to against how many were written
     * after merging.
     */
    @Unique
    private static void sodiumModernBackport$fillCommandBuffer(final MultiDrawBatch batch,
                                                               final RenderRegion renderRegion,
                                                               final SectionRenderDataStorage renderDataStorage,
                                                               final ChunkRenderList renderList,
                                                               final CameraTransform camera,
                                                               final TerrainRenderPass pass,
                                                               final boolean useBlockFaceCulling) {
        batch.clear();

        final ByteIterator iterator = renderList.sectionsWithGeometryIterator(pass.isReverseOrder());
        if (iterator == null) {
            return;
        }

        final int originX = renderRegion.getChunkX();
        final int originY = renderRegion.getChunkY();
        final int originZ = renderRegion.getChunkZ();
        int commandsBefore = 0;
        // Read after clear, so the recorded difference counts only commands added by this call.
        final int startAfter = batch.size;

        while (iterator.hasNext()) {
            final int sectionIndex = iterator.nextByteAsInt();
            final int x = originX + LocalSectionIndex.unpackX(sectionIndex);
            final int y = originY + LocalSectionIndex.unpackY(sectionIndex);
            final int z = originZ + LocalSectionIndex.unpackZ(sectionIndex);
            final long pMeshData = renderDataStorage.getDataPointer(sectionIndex);

            final int slices;
            if (useBlockFaceCulling) {
                slices = sodiumModernBackport$getVisibleFaces(camera.intX, camera.intY, camera.intZ, x, y, z);
            } else {
                slices = ModelQuadFacing.ALL;
            }

            // Camera-visible facings are intersected with the facings that hold geometry; a
            // section with no overlap adds nothing.
            final int combined = slices & SectionRenderDataUnsafe.getSliceMask(pMeshData);
            if (combined != 0) {
                // One per visible facing holding geometry, which is the command count before any
                // merging.
                commandsBefore += Integer.bitCount(combined);
                sodiumModernBackport$addCombinedDrawCommands(batch, pMeshData, combined);
            }
        }

        SodiumBackportPatch.recordDraws(commandsBefore, batch.size - startAfter);
    }

    // Merges selected facings with contiguous vertex ranges into a single draw command.
    @Unique
    private static void sodiumModernBackport$addCombinedDrawCommands(final MultiDrawBatch batch,
                                                                      final long pMeshData,
                                                                      final int mask) {
        // Appends after the commands already in the batch and writes the new count back at the
        // end.
        final long pBaseVertex = batch.pBaseVertex;
        final long pElementCount = batch.pElementCount;
        final long pElementPointer = batch.pElementPointer;
        int size = batch.size;

        boolean hasGroup = false;
        long groupBaseVertex = 0;
        long groupElementCount = 0;
        long expectedNextVertex = 0;

        for (int facing = 0; facing < ModelQuadFacing.COUNT; ++facing) {
            final long vertexOffset = SectionRenderDataUnsafe.getVertexOffset(pMeshData, facing);
            final long elementCount = SectionRenderDataUnsafe.getElementCount(pMeshData, facing);
            final long vertexCount = (elementCount / 6L) * 4L;
            // Unlike the shared-index path, a facing is selected whenever its element count is
            // nonzero.
            final boolean selected = ((mask >>> facing) & 1) != 0 && elementCount != 0;

            if (selected) {
                if (!hasGroup) {
                    hasGroup = true;
                    groupBaseVertex = vertexOffset;
                    // Element counts are summed directly here, while the vertex total only tracks
                    // where the next contiguous facing must start.
                    groupElementCount = elementCount;
                    expectedNextVertex = vertexOffset + vertexCount;
                } else if (vertexOffset == expectedNextVertex) {
                    groupElementCount += elementCount;
                    expectedNextVertex += vertexCount;
                } else {
                    size = sodiumModernBackport$writeCombinedCommand(pBaseVertex, pElementCount, pElementPointer, size,
                            groupBaseVertex, groupElementCount);
                    groupBaseVertex = vertexOffset;
                    groupElementCount = elementCount;
                    expectedNextVertex = vertexOffset + vertexCount;
                }
            } else if (hasGroup && elementCount != 0) {
                size = sodiumModernBackport$writeCombinedCommand(pBaseVertex, pElementCount, pElementPointer, size,
                        groupBaseVertex, groupElementCount);
                hasGroup = false;
                groupElementCount = 0;
            }
        }

        if (hasGroup) {
            size = sodiumModernBackport$writeCombinedCommand(pBaseVertex, pElementCount, pElementPointer, size,
                    groupBaseVertex, groupElementCount);
        }

        // Commands exist in memory before this line, but render only sees them once size is
        // updated.
        batch.size = size;
    }

    /**
     * Returns the next free slot. The element pointer is written as 0, the same value the zeroing
     * after the renderer's own fill leaves.
     */
    @Unique
    private static int sodiumModernBackport$writeCombinedCommand(final long pBaseVertex,
                                                                  final long pElementCount,
                                                                  final long pElementPointer,
                                                                  final int size,
                                                                  final long baseVertex,
                                                                  final long elementCount) {
        // Base vertex and element count slots use 4 bytes each. The element pointer is written
        // too, because a batch reused from an indexed fill still holds that fill's pointers.
        MemoryUtil.memPutInt(pBaseVertex + ((long) size << 2), (int) baseVertex);
        MemoryUtil.memPutInt(pElementCount + ((long) size << 2), (int) elementCount);
        MemoryUtil.memPutAddress(pElementPointer + ((long) size * Pointer.POINTER_SIZE), 0L);
        return size + 1;
    }

    /**
     * Each facing's ordinal is its bit position in the visibility mask, so the mask lines up with
     * the section slice masks it is ANDed with.
     */
    @Unique
    private static final int SMB_MODEL_UNASSIGNED = ModelQuadFacing.UNASSIGNED.ordinal();
    @Unique
    private static final int SMB_MODEL_POS_X = ModelQuadFacing.POS_X.ordinal();
    @Unique
    private static final int SMB_MODEL_POS_Y = ModelQuadFacing.POS_Y.ordinal();
    @Unique
    private static final int SMB_MODEL_POS_Z = ModelQuadFacing.POS_Z.ordinal();
    @Unique
    private static final int SMB_MODEL_NEG_X = ModelQuadFacing.NEG_X.ordinal();
    @Unique
    private static final int SMB_MODEL_NEG_Y = ModelQuadFacing.NEG_Y.ordinal();
    @Unique
    private static final int SMB_MODEL_NEG_Z = ModelQuadFacing.NEG_Z.ordinal();

    /**
     * Converts chunk coordinates to block bounds 16 wide and sets a facing's bit when the camera
     * is on its side, with a 3-block margin. UNASSIGNED is always set. For chunkX 2 the bounds are
     * 32 to 48. A camera at x 30 is above 29, so POS_X is set, and below 51, so NEG_X is set. A
     * camera at x 20 clears POS_X.
     */
    @Unique
    private static int sodiumModernBackport$getVisibleFaces(final int cameraX,
                                                            final int cameraY,
                                                            final int cameraZ,
                                                            final int chunkX,
                                                            final int chunkY,
                                                            final int chunkZ) {
        final int boundsMinX = chunkX << 4;
        final int boundsMaxX = boundsMinX + 16;
        final int boundsMinY = chunkY << 4;
        final int boundsMaxY = boundsMinY + 16;
        final int boundsMinZ = chunkZ << 4;
        final int boundsMaxZ = boundsMinZ + 16;

        int planes = 1 << SMB_MODEL_UNASSIGNED;
        planes |= BitwiseMath.greaterThan(cameraX, (boundsMinX - 3)) << SMB_MODEL_POS_X;
        planes |= BitwiseMath.greaterThan(cameraY, (boundsMinY - 3)) << SMB_MODEL_POS_Y;
        planes |= BitwiseMath.greaterThan(cameraZ, (boundsMinZ - 3)) << SMB_MODEL_POS_Z;
        planes |= BitwiseMath.lessThan(cameraX, (boundsMaxX + 3)) << SMB_MODEL_NEG_X;
        planes |= BitwiseMath.lessThan(cameraY, (boundsMaxY + 3)) << SMB_MODEL_NEG_Y;
        planes |= BitwiseMath.lessThan(cameraZ, (boundsMaxZ + 3)) << SMB_MODEL_NEG_Z;
        return planes;
    }
}
