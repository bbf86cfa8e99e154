package me.jellysquid.mods.sodium.client.render.chunk.region;

import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferArena;
import me.jellysquid.mods.sodium.client.gl.arena.PendingUpload;
import me.jellysquid.mods.sodium.client.gl.arena.staging.FallbackStagingBuffer;
import me.jellysquid.mods.sodium.client.gl.arena.staging.MappedStagingBuffer;
import me.jellysquid.mods.sodium.client.gl.arena.staging.StagingBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/**
 * Stand-in for Sodium's region manager: regions created as sections arrive and deleted once
 * empty, the staging buffer they share, and the upload of build results into the regions' arenas.
 */
public class RenderRegionManager {
    private final Long2ReferenceOpenHashMap<RenderRegion> regions = new Long2ReferenceOpenHashMap<>();
    private final StagingBuffer stagingBuffer;

    public RenderRegionManager(CommandList commandList) {
        // This stub picks the mapped staging buffer whenever a GL context exists. Sodium's manager
        // picks it only when its advanced staging buffer option is on and the device supports
        // mapped buffers, and uses the fallback otherwise.
        this.stagingBuffer = RenderDevice.hasGlContext() ? new MappedStagingBuffer(commandList) : new FallbackStagingBuffer(commandList);
    }

    /**
     * In this stub, update only deletes empty regions, while Sodium's update also flips the shared
     * staging buffer on each call.
     */
    public void update() {
        try (CommandList commandList = RenderDevice.INSTANCE.createCommandList()) {
            var iterator = this.regions.values().iterator();
            while (iterator.hasNext()) {
                RenderRegion region = iterator.next();
                if (region.isEmpty()) {
                    region.delete(commandList);
                    iterator.remove();
                }
            }
        }
    }

    public void uploadMeshes(CommandList commandList, Collection<ChunkBuildOutput> results) {
        Map<RenderRegion, List<ChunkBuildOutput>> byRegion = new LinkedHashMap<>();
        for (ChunkBuildOutput result : results) {
            byRegion.computeIfAbsent(result.render.getRegion(), region -> new ArrayList<>()).add(result);
        }
        for (Map.Entry<RenderRegion, List<ChunkBuildOutput>> entry : byRegion.entrySet()) {
            this.uploadMeshes(commandList, entry.getKey(), entry.getValue());
        }
    }

    private record PendingSectionUpload(RenderSection section, TerrainRenderPass pass, BuiltSectionMeshParts mesh, PendingUpload upload) {
    }

    private void uploadMeshes(CommandList commandList, RenderRegion region, Collection<ChunkBuildOutput> results) {
        List<PendingSectionUpload> uploads = new ArrayList<>();
        for (ChunkBuildOutput result : results) {
            for (TerrainRenderPass pass : DefaultTerrainRenderPasses.ALL) {
                SectionRenderDataStorage storage = region.getStorage(pass);
                if (storage != null) {
                    storage.removeMeshes(result.render.getSectionIndex());
                }
                BuiltSectionMeshParts mesh = result.getMesh(pass);
                if (mesh != null) {
                    uploads.add(new PendingSectionUpload(result.render, pass, mesh, new PendingUpload(mesh.getVertexData())));
                }
            }
        }
        if (uploads.isEmpty()) {
            return;
        }
        GlBufferArena arena = region.createResources(commandList).getGeometryArena();
        if (arena.upload(commandList, uploads.stream().map(PendingSectionUpload::upload))) {
            region.refresh(commandList);
        }
        for (PendingSectionUpload upload : uploads) {
            region.createStorage(upload.pass()).setMeshes(upload.section().getSectionIndex(), upload.upload().getResult(), upload.mesh().getVertexRanges());
        }
    }

    public RenderRegion createForChunk(int chunkX, int chunkY, int chunkZ) {
        int x = Math.floorDiv(chunkX, RenderRegion.REGION_WIDTH);
        int y = Math.floorDiv(chunkY, RenderRegion.REGION_HEIGHT);
        int z = Math.floorDiv(chunkZ, RenderRegion.REGION_LENGTH);
        return this.regions.computeIfAbsent(RenderRegion.key(x, y, z), key -> new RenderRegion(x, y, z, this.stagingBuffer));
    }

    public Collection<RenderRegion> getLoadedRegions() {
        return this.regions.values();
    }

    public StagingBuffer getStagingBuffer() {
        return this.stagingBuffer;
    }

    public void delete(CommandList commandList) {
        for (RenderRegion region : this.regions.values()) {
            region.delete(commandList);
        }
        this.regions.clear();
        this.stagingBuffer.delete(commandList);
    }
}
