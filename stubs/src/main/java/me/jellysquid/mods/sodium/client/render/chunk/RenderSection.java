package me.jellysquid.mods.sodium.client.render.chunk;

import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionInfo;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;

/**
 * Stand-in for Sodium's render state of one 16-block section: its place in its region, its
 * neighbours, its render flags, the update it waits for and the frames it was last built, handed
 * to the builder and seen in.
 */
public class RenderSection {
    private final RenderRegion region;
    private final int sectionIndex;
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;

    public RenderSection adjacentDown;
    public RenderSection adjacentUp;
    public RenderSection adjacentNorth;
    public RenderSection adjacentSouth;
    public RenderSection adjacentWest;
    public RenderSection adjacentEast;

    private int flags;
    private ChunkUpdateType pendingUpdate;
    private CancellationToken buildCancellationToken;
    private int lastBuiltFrame = -1;
    private int lastSubmittedFrame = -1;
    private int lastVisibleFrame = -1;
    private boolean disposed;

    public RenderSection(RenderRegion region, int chunkX, int chunkY, int chunkZ) {
        this.region = region;
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
        this.sectionIndex = LocalSectionIndex.pack(chunkX & (RenderRegion.REGION_WIDTH - 1),
                chunkY & (RenderRegion.REGION_HEIGHT - 1), chunkZ & (RenderRegion.REGION_LENGTH - 1));
    }

    public RenderRegion getRegion() {
        return this.region;
    }

    public int getSectionIndex() {
        return this.sectionIndex;
    }

    public int getChunkX() {
        return this.chunkX;
    }

    public int getChunkY() {
        return this.chunkY;
    }

    public int getChunkZ() {
        return this.chunkZ;
    }

    public int getOriginX() {
        return this.chunkX << 4;
    }

    public int getOriginY() {
        return this.chunkY << 4;
    }

    public int getOriginZ() {
        return this.chunkZ << 4;
    }

    /**
     * From the section's center.
     */
    public float getSquaredDistance(float x, float y, float z) {
        float dx = x - (this.getOriginX() + 8.0f);
        float dy = y - (this.getOriginY() + 8.0f);
        float dz = z - (this.getOriginZ() + 8.0f);
        return dx * dx + dy * dy + dz * dz;
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * Only the flags are kept here, while Sodium also stores the built section's visibility data,
     * block entities and animated sprites.
     */
    public void setInfo(BuiltSectionInfo info) {
        this.flags = info != null ? info.flags : 0;
    }

    public ChunkUpdateType getPendingUpdate() {
        return this.pendingUpdate;
    }

    public void setPendingUpdate(ChunkUpdateType pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    public CancellationToken getBuildCancellationToken() {
        return this.buildCancellationToken;
    }

    public void setBuildCancellationToken(CancellationToken token) {
        this.buildCancellationToken = token;
    }

    public int getLastBuiltFrame() {
        return this.lastBuiltFrame;
    }

    public void setLastBuiltFrame(int frame) {
        this.lastBuiltFrame = frame;
    }

    public int getLastSubmittedFrame() {
        return this.lastSubmittedFrame;
    }

    public void setLastSubmittedFrame(int frame) {
        this.lastSubmittedFrame = frame;
    }

    public int getLastVisibleFrame() {
        return this.lastVisibleFrame;
    }

    public void setLastVisibleFrame(int frame) {
        this.lastVisibleFrame = frame;
    }

    public boolean isDisposed() {
        return this.disposed;
    }

    /**
     * Unlike Sodium, this delete clears no render state, so the flags and the other fields keep
     * their values.
     */
    public void delete() {
        if (this.buildCancellationToken != null) {
            this.buildCancellationToken.setCancelled();
            this.buildCancellationToken = null;
        }
        this.disposed = true;
    }
}
