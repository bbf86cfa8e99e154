/*
 * Replaces parts of Sodium's GlBufferArena when adaptiveArena is enabled: how uploads grow the
 * arena, how segments move into a new buffer, and what happens to buffers the arena gives up. One
 * static pool of up to 12 GPU buffers is shared by every arena. Its array, count and byte total
 * change only under poolLock. Buffers enter the pool from transferSegments and delete, and leave
 * it through transferSegments and the constructor. Upload sizing uses a per-arena live segment
 * count kept by the alloc and free hooks. In the constructor, the createMutableBuffer redirect
 * sets a flag that the allocateStorage redirect reads next, so their order matters.
 */
package tribes33.sodiumbackportpatch.mixin;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferArena;
import me.jellysquid.mods.sodium.client.gl.arena.GlBufferSegment;
import me.jellysquid.mods.sodium.client.gl.arena.PendingUpload;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBufferUsage;
import me.jellysquid.mods.sodium.client.gl.buffer.GlMutableBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tribes33.sodiumbackportpatch.ArenaContext;
import tribes33.sodiumbackportpatch.SodiumBackportPatch;

@Mixin(value = GlBufferArena.class, remap = false)
public abstract class GlBufferArenaMixin {
    /**
     * At 16 or more live-plus-queued segments the capacity estimate uses the average-segment
     * model. Below that it grows the required size by 1.5x.
     */
    @Unique private static final int SMB_MIN_SEGMENTS_FOR_AVG = 16;
    @Unique private static final float SMB_FEW_SEGMENTS_GROWTH_FACTOR = 1.5f;
    @Unique private static final float SMB_EXPECTED_SIZE_TARGET_FACTOR = 1.5f;
    /**
     * A pooled buffer is accepted for a transfer if it is no more than 1.4x the requested bytes.
     * For example, a 10 MiB request accepts pooled buffers from 10 to 14 MiB.
     */
    @Unique private static final float SMB_MAX_BUFFER_REUSE_SIZE_FACTOR = 1.4f;
    @Unique private static final GlBufferUsage SMB_BUFFER_USAGE = GlBufferUsage.STATIC_DRAW;
    @Unique private static final int SODIUM_MODERN_ARENA_POOL_CAPACITY = 12;
    /**
     * Static, so one arena's released buffer can back any other arena. Null slots are empty, and a
     * full pool holds 12 non-null entries.
     */
    @Unique private static final GlMutableBuffer[] sodiumModernBackport$freeBuffers =
            new GlMutableBuffer[SODIUM_MODERN_ARENA_POOL_CAPACITY];
    @Unique private static final Object sodiumModernBackport$poolLock = new Object();
    /**
     * Number of non-null slots in freeBuffers. pooledBytes is the sum of their getSize values, and
     * both are kept in step under poolLock.
     */
    @Unique private static int sodiumModernBackport$freeBufferCount;
    @Unique private static long sodiumModernBackport$pooledBytes;
    /**
     * Single-entry cache of reflective getters for one pending-copy command class. It is volatile
     * so a record published by one thread is seen whole by another, and it is replaced when a
     * different class shows up.
     */
    @Unique private static volatile CopyCommandAccess sodiumModernBackport$copyCommandAccess;
    /**
     * Live segments in this arena: incremented on each non-null alloc and decremented on free,
     * never below zero. Only estimateNewCapacity reads it.
     */
    @Unique private int sodiumModernBackport$segmentCount;
    /**
     * Set by the createMutableBuffer redirect when it returns a pooled buffer, and consumed and
     * cleared by the allocateStorage redirect that follows in the constructor.
     */
    @Unique private boolean sodiumModernBackport$constructorBufferReused;

    @Unique
    private record CopyCommandAccess(Class<?> type, Method readOffset, Method writeOffset, Method length) {
        long read(Object command) throws ReflectiveOperationException { return ((Number) readOffset.invoke(command)).longValue(); }
        long write(Object command) throws ReflectiveOperationException { return ((Number) writeOffset.invoke(command)).longValue(); }
        long length(Object command) throws ReflectiveOperationException { return ((Number) length.invoke(command)).longValue(); }
    }

    @Shadow private GlMutableBuffer arenaBuffer;
    @Shadow private long capacity;
    @Shadow private long used;
    @Shadow private int stride;
    @Shadow private void resize(CommandList commandList, long len) { throw new AssertionError(); }
    @Shadow private void tryUploads(CommandList commandList, List<PendingUpload> uploadQueue) { throw new AssertionError(); }

    /**
     * capacity and stride are already set when this runs, so capacity * stride is the byte size
     * the constructor will allocate. Passing it as both minimum and maximum accepts only an
     * exact-size pooled buffer, which makes skipping allocateStorage valid.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/gl/device/CommandList;createMutableBuffer()Lme/jellysquid/mods/sodium/client/gl/buffer/GlMutableBuffer;"), remap = false)
    private GlMutableBuffer sodiumModernBackport$reuseInitialArenaBuffer(CommandList commandList) {
        if (SodiumBackportPatch.CONFIG.adaptiveArena && SodiumBackportPatch.CONFIG.arenaRecycleOnDelete) {
            long identitySize = capacity * stride;
            GlMutableBuffer reused = sodiumModernBackport$takeRecycledBuffer(identitySize, identitySize);
            if (reused != null) { sodiumModernBackport$constructorBufferReused = true; return reused; }
        }
        return commandList.createMutableBuffer();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/gl/device/CommandList;allocateStorage(Lme/jellysquid/mods/sodium/client/gl/buffer/GlMutableBuffer;JLme/jellysquid/mods/sodium/client/gl/buffer/GlBufferUsage;)V"), remap = false)
    private void sodiumModernBackport$skipStorageAllocationForRecycledBuffer(CommandList commandList, GlMutableBuffer buffer, long bytes, GlBufferUsage usage) {
        // The allocation is skipped only for a reused buffer whose size equals the requested
        // bytes. The flag is cleared on both paths so it cannot leak into a later allocateStorage
        // call.
        if (sodiumModernBackport$constructorBufferReused && buffer.getSize() == bytes) {
            sodiumModernBackport$constructorBufferReused = false;
            return;
        }
        sodiumModernBackport$constructorBufferReused = false;
        commandList.allocateStorage(buffer, bytes, usage);
    }

    @Inject(method = "alloc", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$countAlloc(int size, CallbackInfoReturnable<GlBufferSegment> cir) {
        // A null return means no segment was handed out, so it is not counted.
        if (cir.getReturnValue() != null) sodiumModernBackport$segmentCount++;
    }

    @Inject(method = "free", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$countFree(GlBufferSegment segment, CallbackInfo ci) {
        if (segment != null) sodiumModernBackport$segmentCount = Math.max(0, sodiumModernBackport$segmentCount - 1);
    }

    /**
     * Takes over upload entirely; the cancel comes from setReturnValue at the end. Steps: fit the
     * queue into free space, then resize at unchanged capacity, then grow. Each step retries
     * tryUploads on what is left, and an empty queue counts as all uploaded.
     */
    @Inject(method = "upload", at = @At("HEAD"), cancellable = true, remap = false)
    private void sodiumModernBackport$adaptiveUpload(CommandList commandList, Stream<PendingUpload> stream, CallbackInfoReturnable<Boolean> cir) {
        if (!SodiumBackportPatch.CONFIG.adaptiveArena) return;
        GlBuffer oldBuffer = this.arenaBuffer;
        // The stream is drained once into a list, because the queue is read several times and its
        // leftovers decide each next step.
        long lenSum = 0; List<PendingUpload> queue = new LinkedList<>();
        for (PendingUpload upload : (Iterable<PendingUpload>) stream::iterator) {
            lenSum += upload.getDataBuffer().getLength(); queue.add(upload);
        }
        // Free space in bytes is (capacity - used) * stride. For example, capacity 1000, used 900
        // and stride 16 give 1600 bytes, so 1600 queued bytes are tried right away.
        if (lenSum <= (this.capacity - this.used) * this.stride) tryUploads(commandList, queue);
        if (!queue.isEmpty()) {
            long remainingElements = sodiumModernBackport$getRemainingElements(queue);
            long requiredTotalSize = this.used + remainingElements;
            // If used plus the leftover elements fits the current capacity, resize is called with
            // the same capacity, recorded as a compaction, and uploads are retried before any
            // growth.
            if (SodiumBackportPatch.CONFIG.arenaFragmentationCompaction && requiredTotalSize <= this.capacity) {
                long compactCapacity = this.capacity;
                this.resize(commandList, compactCapacity); SodiumBackportPatch.recordArenaCompaction(compactCapacity, this.used, remainingElements); tryUploads(commandList, queue);
            }
            if (!queue.isEmpty()) {
                long oldCapacity = this.capacity;
                long newCapacity = sodiumModernBackport$estimateNewCapacity(ArenaContext.getRegionFillFractionInv(), queue);
                long stillNeeded = sodiumModernBackport$getRemainingElements(queue);
                long required = this.used + stillNeeded;
                // The estimate is raised to at least used plus what is still queued, so the new
                // capacity can never be too small for the leftovers.
                newCapacity = Math.max(required, newCapacity); if (required > oldCapacity && newCapacity <= oldCapacity) newCapacity = oldCapacity + Math.max(4L, required - oldCapacity);
                // A resize is recorded only when the capacity really changed.
                this.resize(commandList, newCapacity); if (this.capacity != oldCapacity) SodiumBackportPatch.recordArenaResize(oldCapacity, this.capacity); tryUploads(commandList, queue);
                if (!queue.isEmpty()) throw new RuntimeException("Failed to upload all buffers after adaptive arena resize");
            }
        }
        // Reports whether the arena now holds a different buffer object than it did at entry.
        cir.setReturnValue(this.arenaBuffer != oldBuffer);
    }

    /**
     * Copies live ranges into a buffer of at least requestedCapacity elements. Any non-fatal
     * failure before the swap returns without cancelling, so Sodium's own transferSegments runs
     * instead.
     */
    @Inject(method = "transferSegments", at = @At("HEAD"), cancellable = true, remap = false)
    private void sodiumModernBackport$reuseBuffers(CommandList commandList, Collection<?> list, long requestedCapacity, CallbackInfo ci) {
        if (!SodiumBackportPatch.CONFIG.adaptiveArena) return;
        long bufferSize = requestedCapacity * stride;
        // A requested size of 2^32 bytes or more throws. For example, 268435456 elements at stride
        // 16 is exactly 4 GiB and is rejected.
        if (bufferSize >= 0x100000000L) throw new IllegalArgumentException("Maximum arena buffer size is 4 GiB");
        CopyCommandAccess access = null;
        // All reflection is checked before any GPU work: every command must be non-null and of the
        // first command's class, and each getter is called once on the first command. An empty
        // list skips this and just swaps in a new buffer.
        if (!list.isEmpty()) {
            Object first = list.iterator().next();
            try {
                access = sodiumModernBackport$getCopyCommandAccess(first.getClass());
                for (Object command : list) if (command == null || command.getClass() != access.type()) throw new ReflectiveOperationException("heterogeneous Sodium pending-copy command list");
                access.read(first); access.write(first); access.length(first);
            } catch (Throwable t) { SodiumBackportPatch.rethrowIfFatal(t); SodiumBackportPatch.recordArenaReflectionFallback(t); return; }
        }
        // dst may be a pooled buffer up to 1.4x bufferSize, or a new STATIC_DRAW buffer of exactly
        // bufferSize.
        GlMutableBuffer src = this.arenaBuffer; GlMutableBuffer dst = sodiumModernBackport$getBufferOfSizeAtLeast(commandList, bufferSize);
        try {
            // Command offsets and lengths are in elements, so each is multiplied by stride to get
            // byte offsets.
            if (access != null) for (Object cmd : list) commandList.copyBufferSubData(src, dst, access.read(cmd) * stride, access.write(cmd) * stride, access.length(cmd) * stride);
        } catch (Throwable t) {
            // On a failed copy, dst goes back to the pool (or is deleted) and the arena keeps src.
            // The original method then redoes the transfer.
            SodiumBackportPatch.rethrowIfFatal(t); sodiumModernBackport$releaseBufferForReuse(commandList, dst); SodiumBackportPatch.recordArenaReflectionFallback(t); return;
        }
        // Capacity is derived from dst's real size. A larger pooled buffer therefore gives extra
        // room; for example, a 14 MiB buffer at stride 16 yields 917504 elements.
        sodiumModernBackport$releaseBufferForReuse(commandList, src); this.arenaBuffer = dst; this.capacity = dst.getSize() / stride; ci.cancel();
    }

    @Inject(method = "delete", at = @At("HEAD"), cancellable = true, remap = false)
    private void sodiumModernBackport$recycleDestroyedArena(CommandList commandList, CallbackInfo ci) {
        // The original delete runs unless both adaptiveArena and arenaRecycleOnDelete are on.
        if (!SodiumBackportPatch.CONFIG.adaptiveArena || !SodiumBackportPatch.CONFIG.arenaRecycleOnDelete) return;
        GlMutableBuffer buffer = this.arenaBuffer;
        if (buffer == null) { ci.cancel(); return; }
        // The field is nulled first so the arena no longer refers to a buffer that may now belong
        // to the pool or be deleted.
        this.arenaBuffer = null; boolean retained = sodiumModernBackport$releaseBufferForReuse(commandList, buffer);
        // Counted only when the pool kept the buffer; otherwise release already deleted it.
        if (retained) SodiumBackportPatch.recordArenaRecycleRelease(buffer.getSize());
        ci.cancel();
    }

    @Unique private long sodiumModernBackport$getRemainingElements(List<PendingUpload> queue) {
        long bytes = 0L; for (PendingUpload upload : queue) bytes += upload.getDataBuffer().getLength();
        // Ceiling division from bytes to elements. For example, 33 bytes at stride 16 needs 3
        // elements.
        return (bytes + this.stride - 1L) / this.stride;
    }

    /**
     * The cache holds one class. A different class triggers a new lookup, and setAccessible is
     * applied to the getDeclaredMethod results, which may be non-public.
     */
    @Unique private static CopyCommandAccess sodiumModernBackport$getCopyCommandAccess(Class<?> type) throws ReflectiveOperationException {
        CopyCommandAccess access = sodiumModernBackport$copyCommandAccess;
        if (access != null && access.type() == type) return access;
        Method read = type.getDeclaredMethod("getReadOffset"); Method write = type.getDeclaredMethod("getWriteOffset"); Method length = type.getDeclaredMethod("getLength");
        read.setAccessible(true); write.setAccessible(true); length.setAccessible(true); access = new CopyCommandAccess(type, read, write, length); sodiumModernBackport$copyCommandAccess = access; return access;
    }

    @Unique private long sodiumModernBackport$estimateNewCapacity(float regionFillFractionInv, List<PendingUpload> queue) {
        long remainingUploadBytes = 0; for (PendingUpload upload : queue) remainingUploadBytes += upload.getDataBuffer().getLength();
        // Worked example: used 900, 1600 queued bytes at stride 16 gives 100 elements, so
        // requiredTotalSize is 1000. With 20 live segments plus 4 queued, newSegmentCount is 24.
        long remainingElements = (remainingUploadBytes + this.stride - 1) / this.stride; long requiredTotalSize = remainingElements + this.used; int newSegmentCount = sodiumModernBackport$segmentCount + queue.size(); long newCapacity;
        if (newSegmentCount >= SMB_MIN_SEGMENTS_FOR_AVG) {
            // Continuing the example: average = 1000/24 + 1 = 42, fill inverse 2 gives 48 expected
            // segments, and 42 * 48 * 1.5 = 3024. A fill inverse below 1 is treated as 1.
            long averageNewSegmentSize = (requiredTotalSize / newSegmentCount) + 1; float expectedSegmentCount = newSegmentCount * Math.max(1.0f, regionFillFractionInv); newCapacity = (long) (averageNewSegmentSize * expectedSegmentCount * SMB_EXPECTED_SIZE_TARGET_FACTOR);
        } else newCapacity = (long) (requiredTotalSize * SMB_FEW_SEGMENTS_GROWTH_FACTOR);
        // Never below the requirement, then rounded up to a multiple of 4. For example, 1501
        // becomes 1504.
        newCapacity = Math.max(requiredTotalSize, newCapacity); return (newCapacity + 3) & ~3L;
    }

    @Unique private static GlMutableBuffer sodiumModernBackport$getBufferOfSizeAtLeast(CommandList commandList, long size) {
        long maxAcceptable = (long) (size * SMB_MAX_BUFFER_REUSE_SIZE_FACTOR); GlMutableBuffer reused = sodiumModernBackport$takeRecycledBuffer(size, maxAcceptable);
        if (reused != null) return reused;
        GlMutableBuffer buffer = commandList.createMutableBuffer(); commandList.allocateStorage(buffer, size, SMB_BUFFER_USAGE); return buffer;
    }

    /**
     * Best fit: the smallest pooled buffer within [minSize, maxSize]. The scan is skipped when the
     * pool is empty, and null means nothing fit.
     */
    @Unique private static GlMutableBuffer sodiumModernBackport$takeRecycledBuffer(long minSize, long maxSize) {
        synchronized (sodiumModernBackport$poolLock) {
            GlMutableBuffer best = null; int bestIndex = -1;
            if (sodiumModernBackport$freeBufferCount > 0) for (int i = 0; i < sodiumModernBackport$freeBuffers.length; i++) {
                GlMutableBuffer buffer = sodiumModernBackport$freeBuffers[i]; if (buffer == null) continue; long size = buffer.getSize();
                if (size >= minSize && size <= maxSize && (best == null || size < best.getSize())) { best = buffer; bestIndex = i; }
            }
            // The chosen slot is cleared and the count and byte total are reduced before the
            // buffer is returned to the caller, who now owns it.
            if (best == null) return null; sodiumModernBackport$freeBuffers[bestIndex] = null; sodiumModernBackport$freeBufferCount--; sodiumModernBackport$pooledBytes -= best.getSize(); SodiumBackportPatch.recordArenaReuse(best.getSize()); return best;
        }
    }

    /**
     * Returns true if the buffer stays pooled, false if it was deleted. The caller must not use
     * the buffer afterwards in either case.
     */
    @Unique private static boolean sodiumModernBackport$releaseBufferForReuse(CommandList commandList, GlMutableBuffer buffer) {
        // The byte limit comes from arenaRecyclePoolMiB. At zero or below, pooling is off, and a
        // single buffer larger than the limit is deleted immediately.
        if (buffer == null) return false; long maxPoolBytes = SodiumBackportPatch.CONFIG.arenaRecyclePoolMiB * 1024L * 1024L;
        if (maxPoolBytes <= 0L || buffer.getSize() > maxPoolBytes) { commandList.deleteBuffer(buffer); return false; }
        synchronized (sodiumModernBackport$poolLock) {
            int freeSlot = -1; for (int i = 0; i < sodiumModernBackport$freeBuffers.length; i++) if (sodiumModernBackport$freeBuffers[i] == null) { freeSlot = i; break; }
            // No empty slot means all 12 are occupied, so the largest is deleted and its slot
            // reused. The count stays the same because one buffer replaces another.
            if (freeSlot < 0) {
                int largestIndex = 0; for (int i = 1; i < sodiumModernBackport$freeBuffers.length; i++) if (sodiumModernBackport$freeBuffers[i].getSize() > sodiumModernBackport$freeBuffers[largestIndex].getSize()) largestIndex = i;
                GlMutableBuffer evicted = sodiumModernBackport$freeBuffers[largestIndex]; sodiumModernBackport$pooledBytes -= evicted.getSize(); commandList.deleteBuffer(evicted); SodiumBackportPatch.recordArenaPoolEviction(evicted.getSize()); freeSlot = largestIndex;
            } else sodiumModernBackport$freeBufferCount++;
            sodiumModernBackport$freeBuffers[freeSlot] = buffer; sodiumModernBackport$pooledBytes += buffer.getSize();
            // The pool is trimmed largest-first until the byte total is within the limit. If the
            // incoming buffer is itself evicted, the call reports it as not retained.
            while (sodiumModernBackport$pooledBytes > maxPoolBytes && sodiumModernBackport$freeBufferCount > 0) {
                int largestIndex = -1; for (int i = 0; i < sodiumModernBackport$freeBuffers.length; i++) if (sodiumModernBackport$freeBuffers[i] != null && (largestIndex < 0 || sodiumModernBackport$freeBuffers[i].getSize() > sodiumModernBackport$freeBuffers[largestIndex].getSize())) largestIndex = i;
                if (largestIndex < 0) break; GlMutableBuffer evicted = sodiumModernBackport$freeBuffers[largestIndex]; sodiumModernBackport$freeBuffers[largestIndex] = null; sodiumModernBackport$freeBufferCount--; sodiumModernBackport$pooledBytes -= evicted.getSize(); commandList.deleteBuffer(evicted); SodiumBackportPatch.recordArenaPoolEviction(evicted.getSize()); if (evicted == buffer) return false;
            }
            // The buffer is in the pool and the byte total is within the limit.
            return true;
        }
    }
}
