/*
 * Orders translucent quads back to front for any camera position by building a binary space
 * partitioning tree whose planes are taken from the quads themselves, cutting each quad that
 * straddles a chosen plane into fragments. buildAttempt runs the recursive build with one shared
 * BuildState that hands out fragment serials and counts splits, intersection vertices and live
 * quads. Any failure deep in the recursion is thrown as SplitAbort and returned as a RejectReason.
 * A successful tree is frozen into index arrays plus a flat plane list, and SplitTree answers
 * camera queries from them.
 */
package tribes33.sodiumbackportpatch.translucency;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.joml.Vector3f;

/**
 * Builds a BSP ordering tree for translucent quads, splitting quads that straddle a partition plane.
 *
 * <p>Quads that are planar are clipped as a polygon and emitted as the resulting quads or triangles.
 * Non-planar quads are clipped as their two triangles instead.</p>
 *
 * <p>Intersection vertices are interpolated on the edges crossing the split plane.</p>
 */
public final class InterpolatingBspSplitter
{
    /**
     * Depth is 0 at the root, so a node at depth 64 that still holds two or more quads aborts the
     * whole build with DEPTH_LIMIT instead of returning a partial tree.
     */
    private static final int MAX_DEPTH = 64;
    /**
     * At most this many quads per node are tried as partition planes; longer lists are sampled at
     * a stride in choosePartition.
     */
    private static final int MAX_CANDIDATES = 32;
    /**
     * Vertices within this signed distance of the plane count as inside for both the front and the
     * back clip, so they appear in both fragments.
     */
    private static final float SPLIT_EPSILON = 0.00001F;
    /**
     * Largest distance of the fourth vertex from the plane through the first three for a quad to
     * be clipped as one polygon rather than as two triangles.
     */
    private static final float PLANAR_EPSILON = 0.00025F;
    /**
     * Compared against the squared cross-product length, which equals four times the squared
     * triangle area; at or below it a triangle or quad counts as degenerate.
     */
    private static final float DEGENERATE_AREA2 = 1.0E-10F;

    private InterpolatingBspSplitter()
    {
    }

    public static Result build(FullTranslucentQuad[] input, int maxSourceQuads, double maxAmplification)
    {
        // Drops the reject reason: a rejected build yields null here.
        return buildAttempt(input, maxSourceQuads, maxAmplification).result();
    }

    public static Attempt buildAttempt(FullTranslucentQuad[] input, int maxSourceQuads,
            double maxAmplification)
    {
        // A single quad needs no ordering, so fewer than two quads is rejected along with null
        // input and lists over the caller's cap.
        if (input == null || input.length <= 1 || input.length > maxSourceQuads)
        {
            return new Attempt(null, RejectReason.INVALID_INPUT);
        }

        // Fragment budget, for example 10 quads with amplification 1.5 gives max(12, 15) = 15, and
        // with 1.0 gives max(12, 10) = 12, so at least two extra quads are always allowed.
        final int maxFinalQuads = Math.max(input.length + 2,
                (int) Math.ceil(input.length * maxAmplification));
        final BuildState state = new BuildState(input.length, maxFinalQuads);

        final List<FullTranslucentQuad> rootInput = new ArrayList<>(input.length);
        for (final FullTranslucentQuad q : input)
        {
            rootInput.add(q);
        }

        final SplitNode root;
        try
        {
            // Every SplitAbort thrown anywhere in the recursion unwinds to here, and its reason
            // becomes the rejection; the partial tree and counters are discarded.
            root = buildNode(rootInput, state, 0);
        }
        catch (final SplitAbort abort)
        {
            return new Attempt(null, abort.reason);
        }
        if (root == null)
        {
            return new Attempt(null, RejectReason.NO_PARTITION);
        }
        // A tree that never cut a quad is rejected, so a Result always contains at least one
        // geometric split.
        if (state.splitOperations == 0)
        {
            return new Attempt(null, RejectReason.NO_GEOMETRIC_SPLITS);
        }

        // Membership is by object identity, so each distinct quad or fragment object counts once,
        // whatever FullTranslucentQuad's equals does.
        final Set<FullTranslucentQuad> activeSet = Collections.newSetFromMap(new IdentityHashMap<>());
        root.collect(activeSet);
        if (activeSet.isEmpty())
        {
            return new Attempt(null, RejectReason.EMPTY_RESULT);
        }
        // Rechecks the budget against the quads actually reachable from the tree, not the running
        // count kept during the build.
        if (activeSet.size() > maxFinalQuads)
        {
            return new Attempt(null, RejectReason.AMPLIFICATION_LIMIT);
        }

        final List<FullTranslucentQuad> active = new ArrayList<>(activeSet);
        // Fragments carry serials counting up from the input count in creation order, so sorting
        // by serial makes the final index order independent of identity-set iteration.
        active.sort(Comparator.comparingInt(q -> q.serial));

        final Map<FullTranslucentQuad, Integer> remap = new IdentityHashMap<>();
        final FullTranslucentQuad[] finalQuads = new FullTranslucentQuad[active.size()];
        final TranslucentQuad[] geometry = new TranslucentQuad[active.size()];
        for (int i = 0; i < active.size(); i++)
        {
            final FullTranslucentQuad q = active.get(i);
            // The remap is keyed by the tree's own quad objects, which freeze looks up, while
            // finalQuads and geometry hold what withFinalIndex returns for the same position.
            remap.put(q, i);
            finalQuads[i] = q.withFinalIndex(i);
            geometry[i] = finalQuads[i].geometry;
        }

        final List<Plane> planes = new ArrayList<>();
        // freeze appends one plane per branch in preorder (node, back subtree, front subtree), and
        // each frozen branch keeps its index into this list.
        final FrozenNode frozen = root.freeze(remap, planes);
        if (frozen == null)
        {
            return new Attempt(null, RejectReason.FREEZE_FAILED);
        }

        final SplitTree tree = new SplitTree(frozen, planes.toArray(Plane[]::new));
        return new Attempt(new Result(tree, finalQuads, geometry, state.splitOperations,
                state.intersectionVertices, input.length, finalQuads.length), null);
    }

    /**
     * Partitions one node's quads and recurses on the back list and then the front list, updating
     * the shared state as straddling quads are cut; an empty list yields null and a single quad a
     * leaf.
     */
    private static SplitNode buildNode(List<FullTranslucentQuad> quads, BuildState state, int depth)
    {
        if (quads.isEmpty())
        {
            return null;
        }
        if (quads.size() == 1)
        {
            return new SplitLeaf(List.of(quads.get(0)));
        }
        if (depth >= MAX_DEPTH)
        {
            throw new SplitAbort(RejectReason.DEPTH_LIMIT);
        }

        // A null candidate means every tested plane had all quads coplanar with it, so the whole
        // list becomes one unordered leaf.
        final Candidate candidate = choosePartition(quads);
        if (candidate == null)
        {
            return new SplitLeaf(List.copyOf(quads));
        }

        final List<FullTranslucentQuad> front = new ArrayList<>();
        final List<FullTranslucentQuad> back = new ArrayList<>();
        final List<FullTranslucentQuad> coplanar = new ArrayList<>();

        for (final FullTranslucentQuad quad : quads)
        {
            // Each quad goes to exactly one list; a straddling quad is replaced by its fragments,
            // which go to the front and back lists instead.
            switch (quad.geometry.classifyAgainst(candidate.normal, candidate.distance))
            {
                case FRONT -> front.add(quad);
                case BACK -> back.add(quad);
                case COPLANAR -> coplanar.add(quad);
                case STRADDLING ->
                {
                    final SplitPair pair = splitQuad(quad, candidate.normal, candidate.distance, state);
                    // A cut that leaves nothing on one side means classification and clipping
                    // disagreed, and the build is abandoned.
                    if (pair.front.isEmpty() || pair.back.isEmpty())
                    {
                        throw new SplitAbort(RejectReason.EMPTY_SPLIT_SIDE);
                    }
                    final int replacementCount = pair.front.size() + pair.back.size();
                    // Replacing one quad with k fragments adds k - 1 live quads; a cut into one
                    // front and two back pieces raises the count by 2 before the budget check.
                    state.activeQuadCount += replacementCount - 1;
                    if (state.activeQuadCount > state.maxFinalQuads)
                    {
                        throw new SplitAbort(RejectReason.AMPLIFICATION_LIMIT);
                    }
                    state.splitOperations++;
                    front.addAll(pair.front);
                    back.addAll(pair.back);
                }
            }
        }

        // The plane comes from a quad in this list, so an empty coplanar list means that quad was
        // not classified as lying on its own plane.
        if (coplanar.isEmpty())
        {
            throw new SplitAbort(RejectReason.NO_COPLANAR);
        }
        if (front.isEmpty() && back.isEmpty())
        {
            return new SplitLeaf(List.copyOf(coplanar));
        }

        // Back is built before front, so fragments cut inside the back subtree get lower serials
        // than those cut in the front subtree.
        final SplitNode backNode = buildNode(back, state, depth + 1);
        final SplitNode frontNode = buildNode(front, state, depth + 1);
        // The normal is copied into a new vector so the stored plane does not share the source
        // quad's normal object.
        return new SplitBranch(new Plane(new Vector3f(candidate.normal), candidate.distance),
                List.copyOf(coplanar), backNode, frontNode);
    }

    /**
     * Scores candidate planes taken from the quads' own planes and returns the lowest score; any
     * cut is weighted 4096, far above side imbalance (16 per quad) and the small bonuses, so
     * planes with fewer splits nearly always win.
     */
    private static Candidate choosePartition(List<FullTranslucentQuad> quads)
    {
        final int count = quads.size();
        Candidate best = null;
        // With 100 quads the stride is 100 / 32 = 3, so indices 0, 3, ..., 93 are tried and the
        // tested counter stops the loop after 32.
        final int step = count <= MAX_CANDIDATES ? 1 : Math.max(1, count / MAX_CANDIDATES);
        int tested = 0;
        for (int i = 0; i < count && tested < MAX_CANDIDATES; i += step, tested++)
        {
            final TranslucentQuad planeQuad = quads.get(i).geometry;
            final Vector3f normal = planeQuad.normal;
            final float distance = planeQuad.planeDistance;
            int front = 0;
            int back = 0;
            int coplanar = 0;
            int split = 0;
            for (final FullTranslucentQuad q : quads)
            {
                switch (q.geometry.classifyAgainst(normal, distance))
                {
                    case FRONT -> front++;
                    case BACK -> back++;
                    case COPLANAR -> coplanar++;
                    case STRADDLING -> split++;
                }
            }
            // A plane that every quad lies on cannot divide the list, so it is skipped.
            if (coplanar == count)
            {
                continue;
            }
            // Lower is better: two splits, three front, one back and two coplanar give 2 * 4096 +
            // 2 * 16 - 2 = 8222.
            int score = split * 4096 + Math.abs(front - back) * 16 - coplanar;
            // Prefer planes of quads that have an assigned facing.
            if (planeQuad.facing != ModelQuadFacing.UNASSIGNED)
            {
                score -= 2;
            }
            // Slightly prefer horizontal planes.
            if (planeQuad.facing == ModelQuadFacing.POS_Y || planeQuad.facing == ModelQuadFacing.NEG_Y)
            {
                score -= 1;
            }
            // Strict comparison keeps the earliest candidate on a tie.
            if (best == null || score < best.score)
            {
                best = new Candidate(normal, distance, score);
            }
        }
        return best;
    }

    private static SplitPair splitQuad(FullTranslucentQuad quad, Vector3f normal, float distance,
            BuildState state)
    {
        // Degenerate first triangles also fail the planarity test, so such quads go through the
        // two-triangle path.
        return isPlanarRasterQuad(quad) ? splitPlanarQuad(quad, normal, distance, state)
                : splitRasterTriangles(quad, normal, distance, state);
    }

    private static SplitPair splitPlanarQuad(FullTranslucentQuad quad, Vector3f normal,
            float distance, BuildState state)
    {
        final List<CompactTranslucentVertex> source = List.of(quad.vertices[0], quad.vertices[1],
                quad.vertices[2], quad.vertices[3]);
        // Both sides clip the same source vertices, and each call copies its own output vertices.
        final List<CompactTranslucentVertex> clippedFront = clipPolygon(source, normal, distance, true, state);
        final List<CompactTranslucentVertex> clippedBack = clipPolygon(source, normal, distance, false, state);

        final List<FullTranslucentQuad> front = new ArrayList<>(3);
        final List<FullTranslucentQuad> back = new ArrayList<>(3);
        emitPolygon(clippedFront, quad, front, state);
        emitPolygon(clippedBack, quad, back, state);
        // Throws AREA_MISMATCH, aborting the build, when the fragments do not add back up to the
        // source area.
        verifyAreaConservation(quad, front, back);
        return new SplitPair(front, back);
    }

    private static SplitPair splitRasterTriangles(FullTranslucentQuad quad, Vector3f normal,
            float distance, BuildState state)
    {
        final List<FullTranslucentQuad> front = new ArrayList<>(4);
        final List<FullTranslucentQuad> back = new ArrayList<>(4);
        // The diagonals 0-1-2 and 2-3-0 match the split used by quadArea, so area conservation
        // compares like with like.
        clipRasterTriangle(quad, quad.vertices[0], quad.vertices[1], quad.vertices[2], normal,
                distance, front, back, state);
        clipRasterTriangle(quad, quad.vertices[2], quad.vertices[3], quad.vertices[0], normal,
                distance, front, back, state);
        verifyAreaConservation(quad, front, back);
        return new SplitPair(front, back);
    }

    private static void clipRasterTriangle(FullTranslucentQuad sourceQuad, CompactTranslucentVertex a,
            CompactTranslucentVertex b, CompactTranslucentVertex c, Vector3f normal, float distance,
            List<FullTranslucentQuad> front, List<FullTranslucentQuad> back, BuildState state)
    {
        final List<CompactTranslucentVertex> triangle = List.of(a, b, c);
        emitPolygon(clipPolygon(triangle, normal, distance, true, state), sourceQuad, front, state);
        emitPolygon(clipPolygon(triangle, normal, distance, false, state), sourceQuad, back, state);
    }

    private static void verifyAreaConservation(FullTranslucentQuad source,
            List<FullTranslucentQuad> front, List<FullTranslucentQuad> back)
    {
        // Degenerate fragments dropped by emitPolygon add nothing to splitArea, so dropping too
        // much shows up here.
        final double sourceArea = quadArea(source);
        double splitArea = 0.0;
        for (final FullTranslucentQuad q : front)
        {
            splitArea += quadArea(q);
        }
        for (final FullTranslucentQuad q : back)
        {
            splitArea += quadArea(q);
        }
        // Tolerance is 0.03% of the source area with a floor of 1.0E-5; a source area of 2.0
        // allows a difference of 0.0006.
        final double tolerance = Math.max(1.0E-5, sourceArea * 0.0003);
        if (!Double.isFinite(splitArea) || Math.abs(sourceArea - splitArea) > tolerance)
        {
            throw new SplitAbort(RejectReason.AREA_MISMATCH);
        }
    }

    private static boolean isPlanarRasterQuad(FullTranslucentQuad quad)
    {
        final CompactTranslucentVertex a = quad.vertices[0];
        final CompactTranslucentVertex b = quad.vertices[1];
        final CompactTranslucentVertex c = quad.vertices[2];
        final CompactTranslucentVertex d = quad.vertices[3];
        final float abx = b.x - a.x;
        final float aby = b.y - a.y;
        final float abz = b.z - a.z;
        final float acx = c.x - a.x;
        final float acy = c.y - a.y;
        final float acz = c.z - a.z;
        final float nx = aby * acz - abz * acy;
        final float ny = abz * acx - abx * acz;
        final float nz = abx * acy - aby * acx;
        final float len2 = nx * nx + ny * ny + nz * nz;
        // A near-zero normal from the first three vertices cannot define a plane, so the quad is
        // handled as triangles.
        if (len2 <= DEGENERATE_AREA2)
        {
            return false;
        }
        final float invLen = (float) (1.0 / Math.sqrt(len2));
        // Distance of vertex d from the plane through a, b and c, found by projecting d - a onto
        // the unit normal.
        final float deviation = Math.abs((nx * (d.x - a.x) + ny * (d.y - a.y) + nz * (d.z - a.z)) * invLen);
        return deviation <= PLANAR_EPSILON;
    }

    private static List<CompactTranslucentVertex> clipPolygon(List<CompactTranslucentVertex> input,
            Vector3f normal, float distance, boolean keepFront, BuildState state)
    {
        final List<CompactTranslucentVertex> output = new ArrayList<>(4);
        // Starting from the last vertex makes the first loop step process the closing edge from
        // the last vertex back to the first.
        CompactTranslucentVertex a = input.get(input.size() - 1);
        float da = signedDistance(a, normal, distance);
        // Inside means on the kept side or within the tolerance band, so a vertex on the plane is
        // kept by both passes.
        boolean aInside = keepFront ? da >= -SPLIT_EPSILON : da <= SPLIT_EPSILON;

        for (final CompactTranslucentVertex b : input)
        {
            final float db = signedDistance(b, normal, distance);
            final boolean bInside = keepFront ? db >= -SPLIT_EPSILON : db <= SPLIT_EPSILON;

            if (aInside != bInside)
            {
                // Endpoints on opposite sides of the band make denom non-zero, but a near-zero
                // value would blow up t, so it aborts instead.
                final float denom = da - db;
                if (Math.abs(denom) <= 1.0E-12F)
                {
                    throw new SplitAbort(RejectReason.NUMERIC_DEGENERACY);
                }
                // t runs from a to b: da = 0.3 and db = -0.1 give t = 0.3 / 0.4 = 0.75, three
                // quarters of the way along the edge.
                final float t = da / denom;
                try
                {
                    output.add(CompactTranslucentVertex.interpolate(a, b, t));
                }
                catch (final IllegalArgumentException ex)
                {
                    // Interpolation failing with IllegalArgumentException is reported as
                    // ATTRIBUTE_PAYLOAD_MISMATCH.
                    throw new SplitAbort(RejectReason.ATTRIBUTE_PAYLOAD_MISMATCH);
                }
                // An edge with one endpoint clearly on each side is cut in both the front and the
                // back pass, so it adds two to this counter.
                state.intersectionVertices++;
            }
            if (bInside)
            {
                // Copy inside vertices so fragments never share vertex instances.
                output.add(new CompactTranslucentVertex(b));
            }
            a = b;
            da = db;
            aInside = bInside;
        }

        // Tolerance-band vertices and intersections can land on the same point, so coincident
        // neighbours are merged before emitting.
        return deduplicateConsecutive(output);
    }

    private static List<CompactTranslucentVertex> deduplicateConsecutive(List<CompactTranslucentVertex> input)
    {
        // Lists of zero or one vertex are returned unchanged.
        if (input.size() < 2)
        {
            return input;
        }
        final List<CompactTranslucentVertex> out = new ArrayList<>(input.size());
        CompactTranslucentVertex previous = null;
        for (final CompactTranslucentVertex v : input)
        {
            // Positions within 1e-6 on every axis count as equal, so [A, A, B, C, A] becomes [A,
            // B, C] once the closing duplicate is removed.
            if (previous != null && samePosition(previous, v))
            {
                continue;
            }
            out.add(v);
            previous = v;
        }
        if (out.size() > 1 && samePosition(out.get(0), out.get(out.size() - 1)))
        {
            out.remove(out.size() - 1);
        }
        return out;
    }

    private static void emitPolygon(List<CompactTranslucentVertex> polygon, FullTranslucentQuad source,
            List<FullTranslucentQuad> output, BuildState state)
    {
        // Fewer than three vertices enclose no area, so nothing is emitted for that side.
        if (polygon.size() < 3)
        {
            return;
        }
        if (polygon.size() == 3)
        {
            final CompactTranslucentVertex a = polygon.get(0);
            final CompactTranslucentVertex b = polygon.get(1);
            final CompactTranslucentVertex c = polygon.get(2);
            if (triangleAreaSquared(a, b, c) <= DEGENERATE_AREA2)
            {
                return;
            }
            // A triangle is stored as a four-vertex quad with its last vertex repeated, so the
            // second half-triangle used by quadArea has zero area.
            output.add(new FullTranslucentQuad(new CompactTranslucentVertex[] {
                    new CompactTranslucentVertex(a), new CompactTranslucentVertex(b),
                    new CompactTranslucentVertex(c), new CompactTranslucentVertex(c) }, source.facing,
                    source.sourceQuad, state.nextSerial++));
            return;
        }
        if (polygon.size() == 4)
        {
            final CompactTranslucentVertex[] storage = new CompactTranslucentVertex[4];
            for (int i = 0; i < 4; i++)
            {
                storage[i] = new CompactTranslucentVertex(polygon.get(i));
            }
            // Degenerate split quads are dropped.
            if (triangleAreaSquared(storage[0], storage[1], storage[2])
                    + triangleAreaSquared(storage[2], storage[3], storage[0]) <= DEGENERATE_AREA2)
            {
                return;
            }
            // The fragment keeps the source's facing and sourceQuad and takes the next serial.
            output.add(new FullTranslucentQuad(storage, source.facing, source.sourceQuad, state.nextSerial++));
            return;
        }

        // Larger polygons are fan-triangulated; each triangle is checked for degeneracy on its own.
        final CompactTranslucentVertex root = polygon.get(0);
        // Fan from vertex 0: a five-vertex polygon yields triangles (0,1,2), (0,2,3) and (0,3,4).
        for (int i = 1; i + 1 < polygon.size(); i++)
        {
            final CompactTranslucentVertex b = polygon.get(i);
            final CompactTranslucentVertex c = polygon.get(i + 1);
            if (triangleAreaSquared(root, b, c) <= DEGENERATE_AREA2)
            {
                continue;
            }
            output.add(new FullTranslucentQuad(new CompactTranslucentVertex[] {
                    new CompactTranslucentVertex(root), new CompactTranslucentVertex(b),
                    new CompactTranslucentVertex(c), new CompactTranslucentVertex(c) }, source.facing,
                    source.sourceQuad, state.nextSerial++));
        }
    }

    private static double quadArea(FullTranslucentQuad q)
    {
        // Sum of the two halves split along the 2-0 diagonal; for a non-planar quad this depends
        // on which diagonal is used.
        return triangleArea(q.vertices[0], q.vertices[1], q.vertices[2])
                + triangleArea(q.vertices[2], q.vertices[3], q.vertices[0]);
    }

    private static double triangleArea(CompactTranslucentVertex a, CompactTranslucentVertex b,
            CompactTranslucentVertex c)
    {
        // Half the cross-product length, computed in double from the float squared value.
        return 0.5 * Math.sqrt(triangleAreaSquared(a, b, c));
    }

    private static float triangleAreaSquared(CompactTranslucentVertex a, CompactTranslucentVertex b,
            CompactTranslucentVertex c)
    {
        final float abx = b.x - a.x;
        final float aby = b.y - a.y;
        final float abz = b.z - a.z;
        final float acx = c.x - a.x;
        final float acy = c.y - a.y;
        final float acz = c.z - a.z;
        final float nx = aby * acz - abz * acy;
        final float ny = abz * acx - abx * acz;
        final float nz = abx * acy - aby * acx;
        return nx * nx + ny * ny + nz * nz;
    }

    private static float signedDistance(CompactTranslucentVertex v, Vector3f n, float distance)
    {
        // Positive on the side the normal points to, zero on the plane.
        return n.x * v.x + n.y * v.y + n.z * v.z - distance;
    }

    private static boolean samePosition(CompactTranslucentVertex a, CompactTranslucentVertex b)
    {
        return Math.abs(a.x - b.x) <= 0.000001F
                && Math.abs(a.y - b.y) <= 0.000001F
                && Math.abs(a.z - b.z) <= 0.000001F;
    }

    /**
     * meshQuads and geometryQuads are parallel arrays indexed by final quad index, and the tree
     * writes those indices.
     */
    public record Result(BspOrderTree tree, FullTranslucentQuad[] meshQuads,
            TranslucentQuad[] geometryQuads, int splitOperations, int intersectionVertices,
            int sourceQuadCount, int outputQuadCount)
    {
    }

    /**
     * buildAttempt fills exactly one of the two components: a Result with a null reason, or a null
     * Result with its reason.
     */
    public record Attempt(Result result, RejectReason rejectReason)
    {
    }

    public enum RejectReason
    {
        INVALID_INPUT,
        NO_PARTITION,
        NO_GEOMETRIC_SPLITS,
        EMPTY_RESULT,
        AMPLIFICATION_LIMIT,
        FREEZE_FAILED,
        DEPTH_LIMIT,
        EMPTY_SPLIT_SIDE,
        NO_COPLANAR,
        NUMERIC_DEGENERACY,
        ATTRIBUTE_PAYLOAD_MISMATCH,
        AREA_MISMATCH
    }

    private record Candidate(Vector3f normal, float distance, int score)
    {
    }

    private record SplitPair(List<FullTranslucentQuad> front, List<FullTranslucentQuad> back)
    {
    }

    private record Plane(Vector3f normal, float distance)
    {
    }

    /**
     * Mutable counters shared by the whole recursion of one build; each build creates its own
     * instance.
     */
    private static final class BuildState
    {
        final int maxFinalQuads;
        int activeQuadCount;
        int nextSerial;
        int splitOperations;
        int intersectionVertices;

        BuildState(int inputCount, int maxFinalQuads)
        {
            this.maxFinalQuads = maxFinalQuads;
            // Starts at the input size and grows by k - 1 per cut, checked against maxFinalQuads
            // after each cut.
            this.activeQuadCount = inputCount;
            // New fragments take serials from here upward.
            this.nextSerial = inputCount;
        }
    }

    private static final class SplitAbort extends RuntimeException
    {
        final RejectReason reason;
        private SplitAbort(RejectReason reason)
        {
            // The Throwable constructor with stack-trace writing disabled makes each abort cheap,
            // since only the reason is needed.
            super(null, null, false, false);
            this.reason = reason;
        }
    }

    private sealed interface SplitNode permits SplitLeaf, SplitBranch
    {
        void collect(Set<FullTranslucentQuad> active);
        /**
         * Converts to index form using the final-index map, appending branch planes to the shared
         * list; null reports a quad missing from the map.
         */
        FrozenNode freeze(Map<FullTranslucentQuad, Integer> remap, List<Plane> planes);
    }

    private record SplitLeaf(List<FullTranslucentQuad> quads) implements SplitNode
    {
        @Override public void collect(Set<FullTranslucentQuad> active) { active.addAll(this.quads); }
        @Override public FrozenNode freeze(Map<FullTranslucentQuad, Integer> remap, List<Plane> planes)
        {
            final int[] indices = new int[this.quads.size()];
            for (int i = 0; i < this.quads.size(); i++)
            {
                final Integer mapped = remap.get(this.quads.get(i));
                if (mapped == null)
                {
                    return null;
                }
                indices[i] = mapped;
            }
            return new FrozenLeaf(indices);
        }
    }

    private record SplitBranch(Plane plane, List<FullTranslucentQuad> coplanar,
            SplitNode back, SplitNode front) implements SplitNode
    {
        @Override public void collect(Set<FullTranslucentQuad> active)
        {
            active.addAll(this.coplanar);
            if (this.back != null) this.back.collect(active);
            if (this.front != null) this.front.collect(active);
        }

        @Override public FrozenNode freeze(Map<FullTranslucentQuad, Integer> remap, List<Plane> planes)
        {
            // The index is taken before recursing, so this node's plane precedes every plane of
            // its subtrees.
            final int planeIndex = planes.size();
            planes.add(this.plane);
            final int[] cp = new int[this.coplanar.size()];
            for (int i = 0; i < this.coplanar.size(); i++)
            {
                final Integer mapped = remap.get(this.coplanar.get(i));
                if (mapped == null) return null;
                cp[i] = mapped;
            }
            // Back is frozen before front, giving back-subtree planes lower indices.
            final FrozenNode b = this.back == null ? null : this.back.freeze(remap, planes);
            final FrozenNode f = this.front == null ? null : this.front.freeze(remap, planes);
            return new FrozenBranch(planeIndex, cp, b, f);
        }
    }

    private sealed interface FrozenNode permits FrozenLeaf, FrozenBranch
    {
        /**
         * Appends quad indices to dst in draw order for a camera at (cx, cy, cz).
         */
        void write(IntBuffer dst, Plane[] planes, float cx, float cy, float cz);
    }

    private record FrozenLeaf(int[] indices) implements FrozenNode
    {
        @Override public void write(IntBuffer dst, Plane[] planes, float cx, float cy, float cz)
        {
            for (final int i : this.indices) dst.put(i);
        }
    }

    private record FrozenBranch(int planeIndex, int[] coplanar, FrozenNode back, FrozenNode front) implements FrozenNode
    {
        @Override public void write(IntBuffer dst, Plane[] planes, float cx, float cy, float cz)
        {
            final Plane p = planes[this.planeIndex];
            // Signed distance of the camera from this node's plane; a camera exactly on the plane
            // counts as front.
            final float side = p.normal.dot(cx, cy, cz) - p.distance;
            if (side >= 0.0F)
            {
                // With the camera on the front side, the back subtree is farther away and is
                // written first, coplanar quads next and the front subtree last; the else branch
                // mirrors this.
                if (this.back != null) this.back.write(dst, planes, cx, cy, cz);
                for (final int i : this.coplanar) dst.put(i);
                if (this.front != null) this.front.write(dst, planes, cx, cy, cz);
            }
            else
            {
                if (this.front != null) this.front.write(dst, planes, cx, cy, cz);
                for (final int i : this.coplanar) dst.put(i);
                if (this.back != null) this.back.write(dst, planes, cx, cy, cz);
            }
        }
    }

    private static final class SplitTree implements BspOrderTree
    {
        private final FrozenNode root;
        private final Plane[] planes;

        private SplitTree(FrozenNode root, Plane[] planes)
        {
            this.root = root;
            this.planes = planes;
        }

        /**
         * One plane per branch of the frozen tree.
         */
        @Override public int partitionCount() { return this.planes.length; }

        @Override public byte[] classifyCamera(float x, float y, float z)
        {
            final byte[] sides = new byte[this.planes.length];
            for (int i = 0; i < this.planes.length; i++)
            {
                final Plane p = this.planes[i];
                // Uses the same non-negative test as FrozenBranch.write, so a side of 1 means that
                // branch writes its back subtree first.
                sides[i] = p.normal.dot(x, y, z) - p.distance >= 0.0F ? (byte) 1 : (byte) -1;
            }
            return sides;
        }

        @Override public int countCrossings(byte[] oldSides, float x, float y, float z)
        {
            if (oldSides == null || oldSides.length != this.planes.length)
            {
                // With no comparable earlier sides, any tree with planes reports 1 so the caller
                // sees a change, not an exact count.
                return this.planes.length == 0 ? 0 : 1;
            }
            int crossings = 0;
            for (int i = 0; i < this.planes.length; i++)
            {
                final Plane p = this.planes[i];
                final byte side = p.normal.dot(x, y, z) - p.distance >= 0.0F ? (byte) 1 : (byte) -1;
                // Counts planes whose side changed, each telling one branch to reverse its order.
                if (side != oldSides[i]) crossings++;
            }
            return crossings;
        }

        @Override public void writeQuadOrder(IntBuffer dst, float cameraX, float cameraY, float cameraZ)
        {
            // Walks from the root, writing one entry per quad reached in the frozen tree.
            this.root.write(dst, this.planes, cameraX, cameraY, cameraZ);
        }
    }
}
