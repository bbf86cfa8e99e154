/*
 * Builds a binary space partition over translucent quads using only the quads' own planes,
 * rejecting any plane that would cut a quad, then walks it to emit quad indices ordered far to
 * near for a camera position. Each partition plane is stored in creation order and also serves as
 * a trigger plane, so callers can keep the camera's side of every plane and count how many sides
 * flipped. build returns null, not a partial tree, when some set cannot be partitioned without a
 * straddling quad or recursion reaches depth 48.
 */
package tribes33.sodiumbackportpatch.translucency;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public final class TranslucentBspTree implements BspOrderTree {
    /**
     * Caps choosePartition at 24 classification passes over a node's quads.
     */
    private static final int MAX_CANDIDATE_PLANES = 24;

    private final Node root;
    private final Plane[] triggerPlanes;

    private TranslucentBspTree(Node root, List<Plane> planes) {
        this.root = root;
        this.triggerPlanes = planes.toArray(Plane[]::new);
    }

    /**
     * Returns null for 0 or 1 quads, for more than maxQuads, or when any node fails. Indices
     * written later are positions in quads.
     */
    public static TranslucentBspTree build(TranslucentQuad[] quads, int maxQuads) {
        if (quads.length <= 1 || quads.length > maxQuads) {
            return null;
        }
        var indices = new IntArrayList(quads.length);
        for (var i = 0; i < quads.length; i++) {
            indices.add(i);
        }
        var planes = new ArrayList<Plane>();
        var root = buildNode(quads, indices, planes, 0);
        return root == null ? null : new TranslucentBspTree(root, planes);
    }

    /**
     * A null result means either an empty set, which is a valid empty child, or failure; callers
     * tell these apart by checking whether the child's list was empty.
     */
    private static Node buildNode(TranslucentQuad[] quads, IntArrayList indices, List<Plane> planes, int depth) {
        if (indices.isEmpty()) {
            return null;
        }
        if (indices.size() == 1) {
            return new Leaf(indices.toIntArray());
        }
        // Reaching depth 48 fails the whole build.
        if (depth >= 48) {
            return null;
        }

        var best = choosePartition(quads, indices);
        if (best == null) {
            return null;
        }

        var front = new IntArrayList();
        var back = new IntArrayList();
        var coplanar = new IntArrayList();
        for (var i = 0; i < indices.size(); i++) {
            var idx = indices.getInt(i);
            var side = quads[idx].classifyAgainst(best.normal, best.distance);
            switch (side) {
                case FRONT -> front.add(idx);
                case BACK -> back.add(idx);
                case COPLANAR -> coplanar.add(idx);
                // A quad across the chosen plane cannot stay whole, so this subtree fails.
                case STRADDLING -> {
                    return null;
                }
            }
        }
        if (front.isEmpty() && back.isEmpty()) {
            return new Leaf(indices.toIntArray());
        }
        // A branch is only formed when its plane holds at least one quad; otherwise the build
        // fails.
        if (coplanar.isEmpty()) {
            return null;
        }

        // The index is taken before recursing, so a parent's plane comes before its children's
        // planes in the trigger list.
        var planeIndex = planes.size();
        // The normal is copied so the stored plane does not share the quad's vector.
        planes.add(new Plane(new Vector3f(best.normal), best.distance));

        var backNode = buildNode(quads, back, planes, depth + 1);
        if (!back.isEmpty() && backNode == null) {
            return null;
        }
        var frontNode = buildNode(quads, front, planes, depth + 1);
        if (!front.isEmpty() && frontNode == null) {
            return null;
        }
        return new Branch(planeIndex, coplanar.toIntArray(), backNode, frontNode);
    }

    // Samples up to MAX_CANDIDATE_PLANES quad planes and picks the most balanced one that splits nothing
    private static Candidate choosePartition(TranslucentQuad[] quads, IntArrayList indices) {
        Candidate best = null;
        var count = indices.size();
        // Samples are evenly spaced: 100 quads give step 4 and test positions 0, 4, ..., 92.
        var step = Math.max(1, count / MAX_CANDIDATE_PLANES);
        var tested = 0;
        for (var p = 0; p < count && tested < MAX_CANDIDATE_PLANES; p += step, tested++) {
            var candidateQuad = quads[indices.getInt(p)];
            var normal = candidateQuad.normal;
            var distance = candidateQuad.planeDistance;
            int front = 0;
            int back = 0;
            int coplanar = 0;
            int split = 0;
            for (var i = 0; i < count; i++) {
                switch (quads[indices.getInt(i)].classifyAgainst(normal, distance)) {
                    case FRONT -> front++;
                    case BACK -> back++;
                    case COPLANAR -> coplanar++;
                    case STRADDLING -> split++;
                }
                // A single straddling quad already rules out this plane, so the scan stops early.
                if (split != 0) {
                    break;
                }
            }
            if (split != 0) {
                continue;
            }
            if (coplanar == count) {
                // Every quad lies in this plane, so the set becomes one leaf.
                return new Candidate(normal, distance, 0);
            }

            // Lower scores are better. Imbalance weighs four times as much as each quad on the
            // plane: 3 front, 3 back and 2 coplanar score -2, which ends the search at once.
            var score = Math.abs(front - back) * 4 - coplanar;
            if (best == null || score < best.score) {
                best = new Candidate(normal, distance, score);
                if (score <= -2) {
                    break;
                }
            }
        }
        // This is null when every tested plane straddled some quad.
        return best;
    }

    @Override
    public int partitionCount() {
        return triggerPlanes.length;
    }

    @Override
    public byte[] classifyCamera(float x, float y, float z) {
        var sides = new byte[triggerPlanes.length];
        for (var i = 0; i < triggerPlanes.length; i++) {
            var d = triggerPlanes[i].normal.dot(x, y, z) - triggerPlanes[i].distance;
            // A camera exactly on a plane counts as side 1, as in Branch.write.
            sides[i] = d >= 0.0f ? (byte) 1 : (byte) -1;
        }
        return sides;
    }

    @Override
    public int countCrossings(byte[] oldSides, float x, float y, float z) {
        // Missing or wrong-length old sides report one crossing whenever the tree has planes, so
        // the result is non-zero without any comparison.
        if (oldSides == null || oldSides.length != triggerPlanes.length) {
            return triggerPlanes.length == 0 ? 0 : 1;
        }
        var crossings = 0;
        for (var i = 0; i < triggerPlanes.length; i++) {
            var p = triggerPlanes[i];
            var d = p.normal.dot(x, y, z) - p.distance;
            var side = d >= 0.0f ? (byte) 1 : (byte) -1;
            if (side != oldSides[i]) {
                crossings++;
            }
        }
        return crossings;
    }

    @Override
    public void writeQuadOrder(IntBuffer dst, float cameraX, float cameraY, float cameraZ) {
        this.root.write(dst, this.triggerPlanes, cameraX, cameraY, cameraZ);
    }

    private sealed interface Node permits Leaf, Branch {
        void write(IntBuffer dst, Plane[] planes, float cx, float cy, float cz);
    }

    private record Leaf(int[] indices) implements Node {
        @Override
        public void write(IntBuffer dst, Plane[] planes, float cx, float cy, float cz) {
            // Quads in a leaf either share one plane or are a single quad, so they are written in
            // stored order.
            for (var idx : indices) {
                dst.put(idx);
            }
        }
    }

    private record Branch(int planeIndex, int[] coplanar, Node back, Node front) implements Node {
        // Writes the side away from the camera first, then the plane's quads, then the near side
        @Override
        public void write(IntBuffer dst, Plane[] planes, float cx, float cy, float cz) {
            var p = planes[planeIndex];
            var side = p.normal.dot(cx, cy, cz) - p.distance;
            // When the camera is on or in front of the plane, the back subtree is farther away, so
            // it is written first.
            if (side >= 0.0f) {
                if (back != null) {
                    back.write(dst, planes, cx, cy, cz);
                }
                for (var idx : coplanar) {
                    dst.put(idx);
                }
                if (front != null) {
                    front.write(dst, planes, cx, cy, cz);
                }
            } else {
                if (front != null) {
                    front.write(dst, planes, cx, cy, cz);
                }
                for (var idx : coplanar) {
                    dst.put(idx);
                }
                if (back != null) {
                    back.write(dst, planes, cx, cy, cz);
                }
            }
        }
    }

    private record Plane(Vector3f normal, float distance) {
    }

    private record Candidate(Vector3f normal, float distance, int score) {
    }
}
