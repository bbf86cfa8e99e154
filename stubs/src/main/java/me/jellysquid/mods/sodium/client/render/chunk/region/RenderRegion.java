package me.jellysquid.mods.sodium.client.render.chunk.region;

import it.unimi.dsi.fastutil.objects.Reference2ReferenceOpenHashMap;

import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferArena;
import me.jellysquid.mods.sodium.client.gl.arena.staging.StagingBuffer;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;

/**
 * Stand-in for Sodium's region: 8 x 4 x 8 sections sharing one vertex arena, their draw records
 * per pass, and the region's render list.
 */
public class RenderRegion {
    public static final int REGION_WIDTH = 8;
    public static final int REGION_HEIGHT = 4;
    public static final int REGION_LENGTH = 8;
    public static final int REGION_SIZE = REGION_WIDTH * REGION_HEIGHT * REGION_LENGTH;

    private final int x;
    private final int y;
    private final int z;
    private final StagingBuffer stagingBuffer;
    private final RenderSection[] sections = new RenderSection[REGION_SIZE];
    private final Map<TerrainRenderPass, SectionRenderDataStorage> sectionRenderData = new Reference2ReferenceOpenHashMap<>();
    private final ChunkRenderList renderList;
    private int sectionCount;
    private DeviceResources resources;

    public RenderRegion(int x, int y, int z, StagingBuffer stagingBuffer) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.stagingBuffer = stagingBuffer;
        this.renderList = new ChunkRenderList(this);
    }

    /**
     * Region coordinates: section coordinates divided by the region's size, rounding down.
     */
    public static long key(int x, int y, int z) {
        return net.minecraft.class_4076.method_18685(x, y, z);
    }

    public int getChunkX() {
        return this.x * REGION_WIDTH;
    }

    public int getChunkY() {
        return this.y * REGION_HEIGHT;
    }

    public int getChunkZ() {
        return this.z * REGION_LENGTH;
    }

    public boolean isEmpty() {
        return this.sectionCount == 0;
    }

    public void addSection(RenderSection section) {
        if (this.sections[section.getSectionIndex()] != null) {
            throw new IllegalStateException("Section already in region");
        }
        this.sections[section.getSectionIndex()] = section;
        this.sectionCount++;
    }

    public void removeSection(RenderSection section) {
        int index = section.getSectionIndex();
        if (this.sections[index] != section) {
            throw new IllegalStateException("Section not in region");
        }
        for (SectionRenderDataStorage storage : this.sectionRenderData.values()) {
            storage.removeMeshes(index);
        }
        this.sections[index] = null;
        this.sectionCount--;
    }

    public RenderSection getSection(int index) {
        return this.sections[index];
    }

    public SectionRenderDataStorage getStorage(TerrainRenderPass pass) {
        return this.sectionRenderData.get(pass);
    }

    public SectionRenderDataStorage createStorage(TerrainRenderPass pass) {
        return this.sectionRenderData.computeIfAbsent(pass, ignored -> new SectionRenderDataStorage());
    }

    public DeviceResources getResources() {
        return this.resources;
    }

    public DeviceResources createResources(CommandList commandList) {
        if (this.resources == null) {
            this.resources = new DeviceResources(commandList, this.stagingBuffer);
        }
        return this.resources;
    }

    public ChunkRenderList getRenderList() {
        return this.renderList;
    }

    /**
     * The vertex arena moved to another buffer, so what was bound to the old one is dropped.
     */
    public void refresh(CommandList commandList) {
        if (this.resources != null) {
            this.resources.deleteTessellation(commandList);
        }
    }

    public void delete(CommandList commandList) {
        for (SectionRenderDataStorage storage : this.sectionRenderData.values()) {
            storage.delete();
        }
        this.sectionRenderData.clear();
        if (this.resources != null) {
            this.resources.delete(commandList);
            this.resources = null;
        }
    }

    /**
     * Stand-in for Sodium's GPU side of a region: its vertex arena and the tessellation drawing
     * from it.
     */
    public static class DeviceResources {
        /**
         * At first the arena is sized for 16 vertices per section, where Sodium starts at 756 per
         * section.
         */
        private static final int INITIAL_VERTICES = REGION_SIZE * 16;

        private final GlBufferArena geometryArena;
        private GlTessellation tessellation;

        public DeviceResources(CommandList commandList, StagingBuffer stagingBuffer) {
            this.geometryArena = new GlBufferArena(commandList, INITIAL_VERTICES, ChunkMeshFormats.STRIDE, stagingBuffer);
        }

        public GlBufferArena getGeometryArena() {
            return this.geometryArena;
        }

        public GlBuffer getVertexBuffer() {
            return this.geometryArena.getBufferObject();
        }

        public GlTessellation getTessellation() {
            return this.tessellation;
        }

        public void updateTessellation(CommandList commandList, GlTessellation tessellation) {
            this.deleteTessellation(commandList);
            this.tessellation = tessellation;
        }

        public void deleteTessellation(CommandList commandList) {
            if (this.tessellation != null) {
                this.tessellation.delete(commandList);
                this.tessellation = null;
            }
        }

        public void delete(CommandList commandList) {
            this.deleteTessellation(commandList);
            this.geometryArena.delete(commandList);
        }
    }
}
