/*
 * Copies an array of translucent quads into flat per-quad arrays (mesh index, facing ordinal, 12
 * vertex floats, 6 extent floats, normal, plane distance, center) that callers address by quad
 * position. The same data can be read as quads or as triangle primitives, where primitive id is
 * quad * 2 + triangle and a quad splits into vertices 0-1-2 and 2-3-0. Plane distances of quads
 * with facing ordinal below 6 are also grouped by ordinal and sorted, so camera-movement checks
 * find crossed planes by binary search, while the remaining quads are tested one by one. A lazily
 * allocated pair of bitsets caches a three-state relation per ordered quad pair and can be read
 * and written from several threads.
 */
package tribes33.sodiumbackportpatch.translucency;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

public final class TopologyGeometry {
    /**
     * Element handle for long[] so cache words can be read with acquire and updated with release
     * ordering without a lock.
     */
    private static final VarHandle LONG_ARRAY = MethodHandles.arrayElementVarHandle(long[].class);
    private final int quadCount;
    private final int[] meshQuadIndices;
    private final byte[] facings;
    private final float[] vertices;
    private final float[] extents;
    private final float[] normals;
    private final float[] planeDistances;
    private final float[] centers;
    /**
     * One sorted array per facing ordinal 0..5, each sized to the number of quads with that
     * ordinal; quads with any other ordinal go to unalignedQuadIndices instead.
     */
    private final float[][] alignedPlaneDistances;
    private final int[] unalignedQuadIndices;
    // Pairwise relation bitsets indexed by a * quadCount + b
    private volatile long[] dynamicBaseKnown;
    /**
     * A bit here only counts where the matching dynamicBaseKnown bit is set. Both arrays stay null
     * until ensureDynamicBaseRelationCache allocates them.
     */
    private volatile long[] dynamicBaseVisible;

    public TopologyGeometry(TranslucentQuad[] quads) {
        this.quadCount = quads.length;
        this.meshQuadIndices = new int[quadCount];
        this.facings = new byte[quadCount];
        this.vertices = new float[quadCount * 12];
        this.extents = new float[quadCount * 6];
        this.normals = new float[quadCount * 3];
        this.planeDistances = new float[quadCount];
        this.centers = new float[quadCount * 3];
        this.alignedPlaneDistances = new float[6][];

        // The first pass only counts quads per facing, so each per-facing array and the unaligned
        // index array can be allocated at its final size.
        var alignedCounts = new int[6];
        var unalignedCount = 0;
        for (var q : quads) {
            if (q.facing.ordinal() < 6) {
                alignedCounts[q.facing.ordinal()]++;
            } else {
                unalignedCount++;
            }
        }
        for (var i = 0; i < 6; i++) {
            alignedPlaneDistances[i] = new float[alignedCounts[i]];
        }
        this.unalignedQuadIndices = new int[unalignedCount];
        // Per-facing write cursors for the second pass; each ends equal to its alignedCounts
        // entry.
        var alignedWrite = new int[6];
        var unalignedWrite = 0;

        for (var i = 0; i < quadCount; i++) {
            var q = quads[i];
            meshQuadIndices[i] = q.meshQuadIndex;
            facings[i] = (byte) q.facing.ordinal();
            // Each quad holds 4 vertices of 3 axes, so quad i occupies vertices[i*12] through
            // vertices[i*12+11].
            System.arraycopy(q.vertices, 0, vertices, i * 12, 12);
            System.arraycopy(q.extents, 0, extents, i * 6, 6);
            normals[i * 3] = q.normal.x;
            normals[i * 3 + 1] = q.normal.y;
            normals[i * 3 + 2] = q.normal.z;
            planeDistances[i] = q.planeDistance;
            if (q.facing.ordinal() < 6) {
                alignedPlaneDistances[q.facing.ordinal()][alignedWrite[q.facing.ordinal()]++] = q.planeDistance;
            } else {
                unalignedQuadIndices[unalignedWrite++] = i;
            }
            centers[i * 3] = q.center.x;
            centers[i * 3 + 1] = q.center.y;
            centers[i * 3 + 2] = q.center.z;
        }
        // upperBound and Arrays.binarySearch below need sorted input; after sorting, these arrays
        // tell where planes lie but no longer which quad owns each one.
        for (var distances : alignedPlaneDistances) {
            Arrays.sort(distances);
        }
    }

    public int quadCount() {
        return quadCount;
    }

    public int meshQuadIndex(final int quad) {
        return meshQuadIndices[quad];
    }

    public ModelQuadFacing facing(final int quad) {
        // Masking turns the stored byte back into a non-negative index into VALUES.
        return ModelQuadFacing.VALUES[facings[quad] & 0xFF];
    }

    public float planeDistance(final int quad) {
        return planeDistances[quad];
    }

    public float normalX(final int quad) {
        return normals[quad * 3];
    }

    public float normalY(final int quad) {
        return normals[quad * 3 + 1];
    }

    public float normalZ(final int quad) {
        return normals[quad * 3 + 2];
    }

    public float centerX(final int quad) {
        return centers[quad * 3];
    }

    public float centerY(final int quad) {
        return centers[quad * 3 + 1];
    }

    public float centerZ(final int quad) {
        return centers[quad * 3 + 2];
    }

    public float vertex(final int quad, final int vertex, final int axis) {
        return vertices[quad * 12 + vertex * 3 + axis];
    }

    public float extent(final int quad, final int direction) {
        return extents[quad * 6 + direction];
    }

    /**
     * Directions 0..2 ask for the maximum on axis 0..2 and 3..5 for the minimum on axis direction
     * - 3. Triangle 0 uses vertices 0, 1, 2 and triangle 1 uses 2, 3, 0, the same split as
     * primitiveVertex.
     */
    public float triangleExtent(final int quad, final int triangle, final int direction) {
        final var axis = direction % 3;
        final var wantMax = direction < 3;
        final var a = triangle == 0 ? 0 : 2;
        final var b = triangle == 0 ? 1 : 3;
        final var c = triangle == 0 ? 2 : 0;
        var max = Math.max(vertex(quad, a, axis), Math.max(vertex(quad, b, axis), vertex(quad, c, axis)));
        var min = Math.min(vertex(quad, a, axis), Math.min(vertex(quad, b, axis), vertex(quad, c, axis)));
        final var facing = facing(quad);
        // UNASSIGNED gets -1, so no axis counts as the normal axis and all three are shrunk.
        final var normalAxis = facing == ModelQuadFacing.UNASSIGNED ? -1 : facing.ordinal() % 3;
        if (axis != normalAxis) {
            // Shrink in-plane extents slightly so touching triangles don't count as overlapping
            max -= TranslucentQuad.QUANTIZE_EPSILON;
            min += TranslucentQuad.QUANTIZE_EPSILON;
            // A span narrower than twice the epsilon inverts after shrinking, so both bounds
            // collapse to the midpoint: min 0.5 and max 0.5 with epsilon e become 0.5+e and 0.5-e,
            // then both 0.5.
            if (min > max) {
                max = min = (min + max) * 0.5F;
            }
        }
        return wantMax ? max : min;
    }

    public float primitiveVertex(final int primitiveId, final boolean triangles, final int primitiveVertex, final int axis) {
        if (!triangles) {
            return vertex(primitiveId, primitiveVertex, axis);
        }
        // Triangle primitives interleave: id 7 is quad 3, triangle 1, whose vertices 0, 1, 2 map
        // to quad vertices 2, 3, 0.
        final var quad = primitiveId >>> 1;
        final var triangle = primitiveId & 1;
        final var vertex = switch (triangle) {
            case 0 -> switch (primitiveVertex) { case 0 -> 0; case 1 -> 1; default -> 2; };
            default -> switch (primitiveVertex) { case 0 -> 2; case 1 -> 3; default -> 0; };
        };
        return vertex(quad, vertex, axis);
    }

    public int primitiveVertexCount(final boolean triangles) {
        return triangles ? 3 : 4;
    }

    public int primitiveCount(final boolean triangles) {
        return triangles ? quadCount * 2 : quadCount;
    }

    public int primitiveQuad(final int primitiveId, final boolean triangles) {
        return triangles ? primitiveId >>> 1 : primitiveId;
    }

    public int primitiveTriangle(final int primitiveId, final boolean triangles) {
        // -1 means quad primitives have no triangle half.
        return triangles ? primitiveId & 1 : -1;
    }

    public ModelQuadFacing primitiveFacing(final int primitiveId, final boolean triangles) {
        return facing(primitiveQuad(primitiveId, triangles));
    }

    public int primitiveFacingOrdinal(final int primitiveId, final boolean triangles) {
        return facings[primitiveQuad(primitiveId, triangles)] & 0xFF;
    }

    public float primitiveNormal(final int primitiveId, final boolean triangles, final int axis) {
        final var q = primitiveQuad(primitiveId, triangles);
        return normals[q * 3 + axis];
    }

    public float primitivePlaneDistance(final int primitiveId, final boolean triangles) {
        return planeDistances[primitiveQuad(primitiveId, triangles)];
    }

    public float primitiveExtent(final int primitiveId, final boolean triangles, final int direction) {
        final var q = primitiveQuad(primitiveId, triangles);
        return triangles ? triangleExtent(q, primitiveTriangle(primitiveId, true), direction) : extent(q, direction);
    }

    /**
     * For direction d, the coordinate on axis d % 3 is negated when d >= 3, and the facing-d
     * planes counted are those with distance in (min, max], taken as a difference of two upper
     * bounds: planes {1, 2, 2, 5} and a coordinate going from 1.5 to 2.0 give 3 - 1 = 2. Unaligned
     * quads are tested against their full plane, where a point exactly on the plane counts as the
     * non-negative side.
     */
    public int countTriggerCrossings(float oldX, float oldY, float oldZ, float newX, float newY, float newZ) {
        var n = 0;
        for (var direction = 0; direction < 6; direction++) {
            final var axis = direction % 3;
            final var sign = direction < 3 ? 1 : -1;
            final var oldDot = sign * (axis == 0 ? oldX : axis == 1 ? oldY : oldZ);
            final var newDot = sign * (axis == 0 ? newX : axis == 1 ? newY : newZ);
            // An unchanged coordinate cannot cross any plane on this axis, so both searches are
            // skipped.
            if (oldDot != newDot) {
                final var min = Math.min(oldDot, newDot);
                final var max = Math.max(oldDot, newDot);
                final var planes = alignedPlaneDistances[direction];
                final var first = upperBound(planes, min);
                final var afterLast = upperBound(planes, max);
                n += Math.max(0, afterLast - first);
            }
        }
        for (var q : unalignedQuadIndices) {
            final var oldSide = normalX(q) * oldX + normalY(q) * oldY + normalZ(q) * oldZ - planeDistance(q) >= 0.0F;
            final var newSide = normalX(q) * newX + normalY(q) * newY + normalZ(q) * newZ - planeDistance(q) >= 0.0F;
            if (oldSide != newSide) {
                n++;
            }
        }
        return n;
    }

    /**
     * Runs the same tests as countTriggerCrossings but returns at the first crossing found.
     */
    public boolean hasTriggerCrossing(float oldX, float oldY, float oldZ, float newX, float newY, float newZ) {
        for (var direction = 0; direction < 6; direction++) {
            final var axis = direction % 3;
            final var sign = direction < 3 ? 1 : -1;
            final var oldDot = sign * (axis == 0 ? oldX : axis == 1 ? oldY : oldZ);
            final var newDot = sign * (axis == 0 ? newX : axis == 1 ? newY : newZ);
            if (oldDot != newDot) {
                final var min = Math.min(oldDot, newDot);
                final var max = Math.max(oldDot, newDot);
                final var planes = alignedPlaneDistances[direction];
                if (upperBound(planes, max) > upperBound(planes, min)) {
                    return true;
                }
            }
        }
        for (var q : unalignedQuadIndices) {
            final var oldSide = normalX(q) * oldX + normalY(q) * oldY + normalZ(q) * oldZ - planeDistance(q) >= 0.0F;
            final var newSide = normalX(q) * newX + normalY(q) * newY + normalZ(q) * newZ - planeDistance(q) >= 0.0F;
            if (oldSide != newSide) {
                return true;
            }
        }
        return false;
    }

    // Index of the first element greater than key in a sorted array
    private static int upperBound(final float[] values, final float key) {
        // Values {1, 2, 2, 5} with key 2 give 3; a key below every value gives 0, and one at or
        // above every value gives the length.
        var lo = 0;
        var hi = values.length;
        while (lo < hi) {
            final var mid = (lo + hi) >>> 1;
            if (values[mid] <= key) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Returns false without allocating when the limit is non-positive, there are fewer than two
     * quads, or quadCount exceeds maxQuads. Otherwise it allocates one bit per ordered pair in
     * each array: 10 quads give 100 bits, rounded up to 2 words.
     */
    public boolean ensureDynamicBaseRelationCache(final int maxQuads) {
        if (maxQuads <= 0 || quadCount <= 1 || quadCount > maxQuads) {
            return false;
        }
        // This lock-free check works because the field is volatile, so a non-null read sees a
        // fully built array.
        if (dynamicBaseKnown != null) {
            return true;
        }
        synchronized (this) {
            // The recheck under the lock keeps racing callers from allocating twice. known is
            // assigned before visible, so readers can briefly see only known, which is why they
            // treat a null in either field as no cache.
            if (dynamicBaseKnown == null) {
                final var pairCount = (long) quadCount * quadCount;
                final var words = (int) ((pairCount + 63L) >>> 6);
                dynamicBaseKnown = new long[words];
                dynamicBaseVisible = new long[words];
            }
        }
        return true;
    }

    /**
     * Returns -1 when there is no cache or (a, b) has not been stored, 1 when it was stored as
     * visible, and 0 otherwise; (a, b) and (b, a) are separate bits.
     */
    public int dynamicBaseRelation(final int a, final int b) {
        final var known = dynamicBaseKnown;
        // Reading both fields into locals once means a concurrent release cannot null them between
        // the checks and the reads.
        final var values = dynamicBaseVisible;
        if (known == null || values == null) {
            return -1;
        }
        final var bit = a * quadCount + b;
        final var word = bit >>> 6;
        final var mask = 1L << (bit & 63);
        // The known bit is read first with acquire. That pairs with the release that sets it after
        // the visible bit, so a set known bit guarantees the visible bit is already visible here.
        if ((((long) LONG_ARRAY.getAcquire(known, word)) & mask) == 0L) {
            return -1;
        }
        return (((long) LONG_ARRAY.getAcquire(values, word)) & mask) != 0L ? 1 : 0;
    }

    /**
     * Does nothing when there is no cache. Bits are only ever set, so a pair stored as visible
     * keeps reading as visible until the cache is released.
     */
    public void cacheDynamicBaseRelation(final int a, final int b, final boolean visible) {
        final var known = dynamicBaseKnown;
        final var values = dynamicBaseVisible;
        if (known == null || values == null) {
            return;
        }
        final var bit = a * quadCount + b;
        final var word = bit >>> 6;
        final var mask = 1L << (bit & 63);
        // The visible bit has to land before the known bit, or a reader could see known alone and
        // report 0 for a visible pair.
        if (visible) {
            LONG_ARRAY.getAndBitwiseOrRelease(values, word, mask);
        }
        LONG_ARRAY.getAndBitwiseOrRelease(known, word, mask);
    }

    /**
     * Readers already holding the old arrays in locals finish on them, and a later
     * ensureDynamicBaseRelationCache call allocates an empty cache.
     */
    public void releaseDynamicBaseRelationCache() {
        dynamicBaseKnown = null;
        dynamicBaseVisible = null;
    }

    /**
     * Returns true when some plane of this facing has a distance in [start, end], either as an
     * exact hit on start or as the next larger distance not past end. With distances {1, 3}, start
     * 2 and end 3.5, the insertion point is 1 and 3 <= 3.5 gives true; end 2.5 gives false.
     */
    public boolean hasAlignedSeparator(final int facingOrdinal, final float start, final float end) {
        final var distances = alignedPlaneDistances[facingOrdinal];
        if (distances.length == 0) {
            return false;
        }
        final var result = Arrays.binarySearch(distances, start);
        if (result >= 0) {
            return true;
        }
        final var insertion = -result - 1;
        return insertion < distances.length && distances[insertion] <= end;
    }
}
