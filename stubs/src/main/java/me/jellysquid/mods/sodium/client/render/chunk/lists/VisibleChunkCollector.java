package me.jellysquid.mods.sodium.client.render.chunk.lists;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;

/**
 * Stand-in for Sodium's visitor of the graph search: each visible section goes into its region's
 * render list, and each section waiting for an update into the rebuild queue of that kind.
 */
public class VisibleChunkCollector implements OcclusionCuller.Visitor {
    private final SortedRenderLists.Builder renderLists = new SortedRenderLists.Builder();
    private final Map<ChunkUpdateType, ArrayDeque<RenderSection>> rebuildLists = new EnumMap<>(ChunkUpdateType.class);
    private final int frame;

    public VisibleChunkCollector(int frame) {
        this.frame = frame;
        for (ChunkUpdateType type : ChunkUpdateType.values()) {
            this.rebuildLists.put(type, new ArrayDeque<>());
        }
    }

    @Override
    public void visit(RenderSection section, boolean visible) {
        RenderRegion region = section.getRegion();
        ChunkRenderList renderList = region.getRenderList();
        if (renderList.getLastVisibleFrame() != this.frame) {
            renderList.reset(this.frame);
            this.renderLists.add(renderList);
        }
        if (visible) {
            section.setLastVisibleFrame(this.frame);
            if (section.getFlags() != 0) {
                renderList.add(section);
            }
        }
        // Unlike Sodium, which queues a section only while no build task is running for it and
        // only up to a queue limit for each update kind, this stub queues every pending section
        // that is not disposed.
        ChunkUpdateType update = section.getPendingUpdate();
        if (update != null && !section.isDisposed()) {
            this.rebuildLists.get(update).add(section);
        }
    }

    public SortedRenderLists createRenderLists() {
        return this.renderLists.build();
    }

    public Map<ChunkUpdateType, ArrayDeque<RenderSection>> getRebuildLists() {
        return this.rebuildLists;
    }
}
