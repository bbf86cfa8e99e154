/*
 * Checks three behaviours of the buffer arena: growing when uploads exceed capacity, compacting in
 * place when free space is fragmented, and pooling the buffers of deleted arenas for reuse. The
 * arena, resize, compaction and reuse counters are process-wide sums, so each test takes a
 * baseline first and asserts only on the difference. Every uploaded segment is filled with a known
 * int per element. After a segment moves, assertContent reads the arena's buffer back to show its
 * data went with it.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferArena;
import me.jellysquid.mods.sodium.client.gl.arena.GlBufferSegment;
import me.jellysquid.mods.sodium.client.gl.arena.PendingUpload;
import me.jellysquid.mods.sodium.client.gl.arena.staging.FallbackStagingBuffer;
import me.jellysquid.mods.sodium.client.gl.arena.staging.StagingBuffer;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class AdaptiveArenaTest {
    /**
     * Bytes per element, matching the single int written per element. Element offsets become byte
     * offsets by multiplying by 4.
     */
    private static final int STRIDE = 4;

    private final CommandList commands = RenderDevice.INSTANCE.createCommandList();
    private final StagingBuffer staging = new FallbackStagingBuffer(this.commands);

    @Test
    void uploadsPastCapacityGrowTheArenaByTheEstimate() {
        GlBufferArena arena = new GlBufferArena(this.commands, 100, STRIDE, this.staging);
        long resizes = SodiumBackportPatch.ARENA_RESIZES.sum();

        // 150 elements into an arena of 100 cannot fit without growing.
        List<GlBufferSegment> segments = upload(arena, 50, 50, 50);

        // Below 16 segments the estimate is 1.5 times what is needed, rounded up to 4: 225 -> 228.
        assertEquals(228, arena.getCapacity());
        // One resize for all three uploads: the arena grew once for the whole batch, not once per
        // segment.
        assertEquals(1, SodiumBackportPatch.ARENA_RESIZES.sum() - resizes);
        // Segment i was filled with i + 1, so this shows each segment's data survived the copy
        // into the larger buffer.
        for (int i = 0; i < 3; i++) {
            assertContent(arena, segments.get(i), 50, i + 1);
        }
    }

    @Test
    void aFragmentedArenaCompactsInPlace() {
        GlBufferArena arena = new GlBufferArena(this.commands, 100, STRIDE, this.staging);
        // 40 + 40 + 20 fills the arena exactly. Deleting the first and third leaves holes at
        // elements 0 to 39 and 80 to 99.
        List<GlBufferSegment> first = upload(arena, 40, 40, 20);
        first.get(0).delete();
        first.get(2).delete();
        long compactions = SodiumBackportPatch.ARENA_COMPACTIONS.sum();
        long resizes = SodiumBackportPatch.ARENA_RESIZES.sum();

        // 60 elements are free, but in holes of 40 and 20.
        GlBufferSegment late = upload(arena, 50).get(0);

        // The arena compacted instead of growing: no resize, and capacity stays 100.
        assertEquals(1, SodiumBackportPatch.ARENA_COMPACTIONS.sum() - compactions);
        assertEquals(0, SodiumBackportPatch.ARENA_RESIZES.sum() - resizes);
        assertEquals(100, arena.getCapacity());
        // The surviving middle segment was moved down to the start. That leaves 60 contiguous free
        // elements for the 50-element upload.
        assertEquals(0, first.get(1).getOffset());
        assertContent(arena, first.get(1), 40, 2);
        // The late segment holds value 1 because it was the first size in its own upload call.
        assertContent(arena, late, 50, 1);
    }

    @Test
    void anUnloadedRegionsBufferIsPooledAndReused() {
        // The camera turns west as the client unloads region 0 and loads ground into region -1,
        // which had none and so no arena yet.
        Main client = TestWorld.client("loaded -1 0 0 0 0 0", "fill stone 0 0 0 15 0 15", "fill stone -32 0 0 -17 0 15",
                "unload 40 0 0 0 0 0 0", "load 40 -2 0 0 -2 0 0", "camera 39 -8 8 8 -90 0", "camera 40 -8 8 8 90 0");
        // Continues from the frame number settle returns. The region's vertex buffer is taken now,
        // before region 0 is unloaded.
        int frame = TestWorld.settle(client, 0);
        GlBuffer vertices = client.sections.getSection(0, 0, 0).getRegion().getResources().getVertexBuffer();
        long reuses = SodiumBackportPatch.ARENA_REUSES.sum();
        // Advances through frame 39. The settle below then carries the client on through the later
        // scripted steps.
        for (; frame < 40; frame++) {
            client.frame(frame);
        }

        TestWorld.settle(client, frame);

        // The buffer is still live: it went to the pool on unload rather than being deleted, and
        // was handed out again at least once.
        assertFalse(vertices.isDeleted());
        assertTrue(SodiumBackportPatch.ARENA_REUSES.sum() - reuses >= 1);
    }

    @Test
    void aFullPoolEvictsItsLargestBuffer() {
        List<GlBuffer> buffers = new ArrayList<>();
        // Buffer i has capacity 1001 + i, so index 11 holds 1012, the largest pooled once the
        // thirteenth arena is deleted. Each arena is deleted right after creation, which moves its
        // buffer into the pool.
        for (int i = 1; i <= 13; i++) {
            GlBufferArena arena = new GlBufferArena(this.commands, 1000 + i, STRIDE, this.staging);
            buffers.add(arena.getBufferObject());
            arena.delete(this.commands);
        }

        // Twelve slots: the last buffer takes the place of the largest one pooled, which is deleted.
        assertTrue(buffers.get(11).isDeleted());
        // Asking for capacity 1013 returns the buffer pooled from the thirteenth arena rather than
        // allocating a new one.
        assertSame(buffers.get(12), new GlBufferArena(this.commands, 1013, STRIDE, this.staging).getBufferObject());
    }

    /**
     * Uploads one buffer per size, in elements, filled with its position in the call plus one.
     */
    private List<GlBufferSegment> upload(GlBufferArena arena, int... sizes) {
        List<PendingUpload> uploads = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            NativeBuffer data = new NativeBuffer(sizes[i] * STRIDE);
            for (int e = 0; e < sizes[i]; e++) {
                // Writes the int at byte offset e * STRIDE. The first size in a call gets 1, the
                // second 2, and so on.
                data.getDirectBuffer().putInt(e * STRIDE, i + 1);
            }
            uploads.add(new PendingUpload(data));
        }
        arena.upload(this.commands, uploads.stream());
        List<GlBufferSegment> segments = new ArrayList<>();
        for (PendingUpload upload : uploads) {
            // Each upload's segment is only available after arena.upload has run. The data buffers
            // are freed afterwards, and the content checks read the arena's buffer instead.
            segments.add(upload.getResult());
            upload.getDataBuffer().free();
        }
        return segments;
    }

    private static void assertContent(GlBufferArena arena, GlBufferSegment segment, int length, int value) {
        assertEquals(length, segment.getLength());
        for (int e = 0; e < length; e++) {
            // The cast applies to the offset sum, so the multiplication by STRIDE is done in long.
            assertEquals(value, arena.getBufferObject().view((long) (segment.getOffset() + e) * STRIDE, STRIDE).getInt(0));
        }
    }

}
