package me.jellysquid.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Semaphore;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJob;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionInfo;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import me.jellysquid.mods.sodium.client.render.chunk.lists.VisibleChunkCollector;
import me.jellysquid.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;
import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection;
import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSectionCache;

import net.minecraft.class_4076;
import net.minecraft.class_4184;
import net.minecraft.class_638;

/**
 * Stand-in for Sodium's render section manager, which the game drives each frame: updateChunks
 * hands pending section builds to the builder, uploadChunks takes finished builds into the
 * regions, update searches the section graph for this frame's render lists and rebuild queues,
 * renderLayer draws a pass.
 */
public class RenderSectionManager {
    private final ChunkBuilder builder;
    private final RenderRegionManager regions;
    private final ClonedChunkSectionCache sectionCache;
    private final Long2ReferenceMap<RenderSection> sectionByPosition = new Long2ReferenceOpenHashMap<>();
    private final ConcurrentLinkedDeque<ChunkJobResult<ChunkBuildOutput>> buildResults = new ConcurrentLinkedDeque<>();
    private final DefaultChunkRenderer chunkRenderer;
    private final class_638 world;
    private final int renderDistance;
    private final OcclusionCuller occlusionCuller;

    private SortedRenderLists renderLists = SortedRenderLists.empty();
    private Map<ChunkUpdateType, ArrayDeque<RenderSection>> rebuildLists = new EnumMap<>(ChunkUpdateType.class);
    private int lastUpdatedFrame;

    public RenderSectionManager(class_638 world, int renderDistance, CommandList commandList) {
        this.world = world;
        this.renderDistance = renderDistance;
        this.builder = new ChunkBuilder(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        this.regions = new RenderRegionManager(commandList);
        this.sectionCache = new ClonedChunkSectionCache(world);
        this.chunkRenderer = new DefaultChunkRenderer(commandList);
        this.occlusionCuller = new OcclusionCuller(this.sectionByPosition);
        for (ChunkUpdateType type : ChunkUpdateType.values()) {
            this.rebuildLists.put(type, new ArrayDeque<>());
        }
    }

    public void update(class_4184 camera, Viewport viewport, int frame, boolean spectator) {
        this.lastUpdatedFrame = frame;
        this.createTerrainRenderList(camera, viewport, frame, spectator);
    }

    private void createTerrainRenderList(class_4184 camera, Viewport viewport, int frame, boolean spectator) {
        float searchDistance = this.renderDistance * 16.0f;
        // Here spectator mode alone turns occlusion culling off, unlike Sodium, which turns it off
        // for a spectator only when the camera sits inside an opaque full block and otherwise
        // follows the game's chunk culling setting.
        boolean useOcclusionCulling = !spectator;
        VisibleChunkCollector visitor = new VisibleChunkCollector(frame);
        this.occlusionCuller.findVisible(visitor, viewport, searchDistance, useOcclusionCulling, frame);
        this.renderLists = visitor.createRenderLists();
        this.rebuildLists = visitor.getRebuildLists();
    }

    public void onSectionAdded(int x, int y, int z) {
        long key = class_4076.method_18685(x, y, z);
        if (this.sectionByPosition.containsKey(key)) {
            return;
        }
        RenderRegion region = this.regions.createForChunk(x, y, z);
        RenderSection section = new RenderSection(region, x, y, z);
        region.addSection(section);
        this.sectionByPosition.put(key, section);
        this.link(section);
        if (this.world.isSectionEmpty(x, y, z)) {
            this.updateSectionInfo(section, BuiltSectionInfo.EMPTY);
        } else {
            section.setPendingUpdate(ChunkUpdateType.INITIAL_BUILD);
        }
    }

    public void onSectionRemoved(int x, int y, int z) {
        RenderSection section = this.sectionByPosition.remove(class_4076.method_18685(x, y, z));
        if (section == null) {
            return;
        }
        this.unlink(section);
        section.getRegion().removeSection(section);
        this.updateSectionInfo(section, null);
        section.delete();
    }

    public void scheduleRebuild(int x, int y, int z, boolean important) {
        RenderSection section = this.sectionByPosition.get(class_4076.method_18685(x, y, z));
        if (section != null) {
            section.setPendingUpdate(ChunkUpdateType.promote(section.getPendingUpdate(),
                    important ? ChunkUpdateType.IMPORTANT_REBUILD : ChunkUpdateType.REBUILD));
        }
    }

    private void updateSectionInfo(RenderSection render, BuiltSectionInfo info) {
        render.setInfo(info);
    }

    private void link(RenderSection section) {
        int x = section.getChunkX();
        int y = section.getChunkY();
        int z = section.getChunkZ();
        section.adjacentDown = this.sectionByPosition.get(class_4076.method_18685(x, y - 1, z));
        section.adjacentUp = this.sectionByPosition.get(class_4076.method_18685(x, y + 1, z));
        section.adjacentNorth = this.sectionByPosition.get(class_4076.method_18685(x, y, z - 1));
        section.adjacentSouth = this.sectionByPosition.get(class_4076.method_18685(x, y, z + 1));
        section.adjacentWest = this.sectionByPosition.get(class_4076.method_18685(x - 1, y, z));
        section.adjacentEast = this.sectionByPosition.get(class_4076.method_18685(x + 1, y, z));
        if (section.adjacentDown != null) section.adjacentDown.adjacentUp = section;
        if (section.adjacentUp != null) section.adjacentUp.adjacentDown = section;
        if (section.adjacentNorth != null) section.adjacentNorth.adjacentSouth = section;
        if (section.adjacentSouth != null) section.adjacentSouth.adjacentNorth = section;
        if (section.adjacentWest != null) section.adjacentWest.adjacentEast = section;
        if (section.adjacentEast != null) section.adjacentEast.adjacentWest = section;
    }

    private void unlink(RenderSection section) {
        if (section.adjacentDown != null) section.adjacentDown.adjacentUp = null;
        if (section.adjacentUp != null) section.adjacentUp.adjacentDown = null;
        if (section.adjacentNorth != null) section.adjacentNorth.adjacentSouth = null;
        if (section.adjacentSouth != null) section.adjacentSouth.adjacentNorth = null;
        if (section.adjacentWest != null) section.adjacentWest.adjacentEast = null;
        if (section.adjacentEast != null) section.adjacentEast.adjacentWest = null;
    }

    public void renderLayer(ChunkRenderMatrices matrices, TerrainRenderPass pass, double x, double y, double z) {
        try (CommandList commandList = RenderDevice.INSTANCE.createCommandList()) {
            this.chunkRenderer.render(matrices, commandList, this.renderLists, pass, new CameraTransform(x, y, z));
        }
    }

    public void uploadChunks() {
        ArrayList<ChunkBuildOutput> results = new ArrayList<>();
        ChunkJobResult<ChunkBuildOutput> result;
        while ((result = this.buildResults.poll()) != null) {
            results.add(result.unwrap());
        }
        if (results.isEmpty()) {
            return;
        }
        this.processChunkBuildResults(results);
        for (ChunkBuildOutput output : results) {
            output.delete();
        }
    }

    private void processChunkBuildResults(ArrayList<ChunkBuildOutput> results) {
        ArrayList<ChunkBuildOutput> current = new ArrayList<>();
        for (ChunkBuildOutput output : results) {
            if (!output.render.isDisposed() && output.buildTime >= output.render.getLastBuiltFrame()) {
                current.add(output);
            }
        }
        try (CommandList commandList = RenderDevice.INSTANCE.createCommandList()) {
            this.regions.uploadMeshes(commandList, current);
        }
        for (ChunkBuildOutput output : current) {
            this.updateSectionInfo(output.render, output.info);
            if (output.buildTime >= output.render.getLastSubmittedFrame()) {
                output.render.setBuildCancellationToken(null);
            }
            output.render.setLastBuiltFrame(output.buildTime);
        }
    }

    public void updateChunks(boolean updateImmediately) {
        this.sectionCache.cleanup();
        this.regions.update();
        int budget = updateImmediately ? Integer.MAX_VALUE : this.builder.getSchedulingBudget();
        Semaphore finished = new Semaphore(0);
        ArrayList<ChunkJob> blocking = new ArrayList<>();
        for (ChunkUpdateType type : new ChunkUpdateType[] {ChunkUpdateType.IMPORTANT_REBUILD, ChunkUpdateType.REBUILD, ChunkUpdateType.INITIAL_BUILD}) {
            ArrayDeque<RenderSection> queue = this.rebuildLists.get(type);
            while (!queue.isEmpty() && budget > 0) {
                RenderSection section = queue.remove();
                if (section.isDisposed()) {
                    continue;
                }
                ChunkBuilderMeshingTask task = this.createRebuildTask(section, this.lastUpdatedFrame);
                if (task != null) {
                    ChunkJob job = this.builder.scheduleTask(task, type.isImportant(), output -> {
                        this.buildResults.add(output);
                        finished.release();
                    });
                    if (updateImmediately) {
                        blocking.add(job);
                    }
                    section.setBuildCancellationToken(job);
                    budget--;
                } else {
                    this.buildResults.add(ChunkJobResult.successfully(new ChunkBuildOutput(section, BuiltSectionInfo.EMPTY, Collections.emptyMap(), this.lastUpdatedFrame)));
                    section.setBuildCancellationToken(null);
                }
                section.setLastSubmittedFrame(this.lastUpdatedFrame);
                section.setPendingUpdate(null);
            }
        }
        for (ChunkJob job : blocking) {
            this.builder.tryStealTask(job);
        }
        finished.acquireUninterruptibly(blocking.size());
    }

    /**
     * Null when the section holds no blocks; it then gets an empty result without a build.
     */
    public ChunkBuilderMeshingTask createRebuildTask(RenderSection render, int frame) {
        ClonedChunkSection blocks = this.sectionCache.acquire(render.getChunkX(), render.getChunkY(), render.getChunkZ());
        return blocks.isEmpty() ? null : new ChunkBuilderMeshingTask(render, blocks, frame);
    }

    public SortedRenderLists getRenderLists() {
        return this.renderLists;
    }

    public ChunkBuilder getBuilder() {
        return this.builder;
    }

    public RenderRegionManager getRegions() {
        return this.regions;
    }

    public RenderSection getSection(int x, int y, int z) {
        return this.sectionByPosition.get(class_4076.method_18685(x, y, z));
    }

    public void destroy() {
        this.builder.shutdown();
        ChunkJobResult<ChunkBuildOutput> result;
        while ((result = this.buildResults.poll()) != null) {
            result.unwrap().delete();
        }
        for (RenderSection section : this.sectionByPosition.values()) {
            section.delete();
        }
        this.sectionByPosition.clear();
        try (CommandList commandList = RenderDevice.INSTANCE.createCommandList()) {
            this.regions.delete(commandList);
            this.chunkRenderer.delete(commandList);
        }
    }
}
