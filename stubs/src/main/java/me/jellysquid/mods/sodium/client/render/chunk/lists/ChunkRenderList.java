package me.jellysquid.mods.sodium.client.render.chunk.lists;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionInfo;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.util.iterator.ByteArrayIterator;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;

/**
 * Stand-in for Sodium's per-region list of the sections visible this frame, by local index: those
 * with geometry, with animated sprites and with block entities, in the order they were seen.
 */
public class ChunkRenderList {
    private final RenderRegion region;
    private final byte[] sectionsWithGeometry = new byte[RenderRegion.REGION_SIZE];
    private int sectionsWithGeometryCount;
    /**
     * The sprite and block-entity arrays are filled by add, but nothing in this stub reads them
     * out, unlike Sodium's list, which has iterators over both.
     */
    private final byte[] sectionsWithSprites = new byte[RenderRegion.REGION_SIZE];
    private int sectionsWithSpritesCount;
    private final byte[] sectionsWithEntities = new byte[RenderRegion.REGION_SIZE];
    private int sectionsWithEntitiesCount;
    private int size;
    private int lastVisibleFrame = -1;

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    public void reset(int frame) {
        this.sectionsWithGeometryCount = 0;
        this.sectionsWithSpritesCount = 0;
        this.sectionsWithEntitiesCount = 0;
        this.size = 0;
        this.lastVisibleFrame = frame;
    }

    public void add(RenderSection render) {
        if (this.size >= RenderRegion.REGION_SIZE) {
            throw new ArrayIndexOutOfBoundsException("Render list is full");
        }
        this.size++;
        int index = render.getSectionIndex();
        int flags = render.getFlags();
        if ((flags & BuiltSectionInfo.HAS_GEOMETRY) != 0) {
            this.sectionsWithGeometry[this.sectionsWithGeometryCount++] = (byte) index;
        }
        if ((flags & BuiltSectionInfo.HAS_ANIMATED_SPRITES) != 0) {
            this.sectionsWithSprites[this.sectionsWithSpritesCount++] = (byte) index;
        }
        if ((flags & BuiltSectionInfo.HAS_BLOCK_ENTITIES) != 0) {
            this.sectionsWithEntities[this.sectionsWithEntitiesCount++] = (byte) index;
        }
    }

    /**
     * Null when no section with geometry was added.
     */
    public ByteIterator sectionsWithGeometryIterator(boolean reverse) {
        return this.sectionsWithGeometryCount == 0 ? null : new ByteArrayIterator(this.sectionsWithGeometry, this.sectionsWithGeometryCount, reverse);
    }

    public RenderRegion getRegion() {
        return this.region;
    }

    public int getLastVisibleFrame() {
        return this.lastVisibleFrame;
    }
}
