package tribes33.sodiumbackportpatch.visibility;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import net.minecraft.class_4076;

/**
 * Section positions grouped into trees of nested boxes: a tree covers a cube of 8 sections a side,
 * each node halves its box down to single sections. Traversal drops a whole subtree as soon as
 * its box lies outside the frustum or beyond the search distance.
 */
public final class VisibilityForest {
    private static final int TREE_SHIFT = 3;
    private static final int TREE_SIZE = 1 << TREE_SHIFT;
    /**
     * Levels below the root: boxes of 4 and 2 sections, then single sections.
     */
    private static final int LEAF_LEVEL = 3;

    private Long2ObjectOpenHashMap<Tree> trees = new Long2ObjectOpenHashMap<>();

    /**
     * Sizes the tree map for the trees that cover a square of the render distance around the
     * camera, four trees high.
     */
    public void ensureCapacity(int renderDistance) {
        int treesPerAxis = ((2 * Math.max(0, renderDistance) + 1) >> TREE_SHIFT) + 2;
        if (this.trees.isEmpty()) {
            this.trees = new Long2ObjectOpenHashMap<>(treesPerAxis * treesPerAxis * 4);
        }
    }

    public void add(int x, int y, int z) {
        this.trees.computeIfAbsent(class_4076.method_18685(x >> TREE_SHIFT, y >> TREE_SHIFT, z >> TREE_SHIFT),
                key -> new Tree(x >> TREE_SHIFT, y >> TREE_SHIFT, z >> TREE_SHIFT)).set(x & (TREE_SIZE - 1), y & (TREE_SIZE - 1), z & (TREE_SIZE - 1));
    }

    public void remove(int x, int y, int z) {
        long key = class_4076.method_18685(x >> TREE_SHIFT, y >> TREE_SHIFT, z >> TREE_SHIFT);
        Tree tree = this.trees.get(key);
        if (tree != null && tree.clear(x & (TREE_SIZE - 1), y & (TREE_SIZE - 1), z & (TREE_SIZE - 1)) && tree.isEmpty()) {
            this.trees.remove(key);
        }
    }

    public void clear() {
        this.trees.clear();
    }

    /**
     * searchDistance is in blocks from the camera to the nearest point of a box.
     */
    public ForestTraversalStats traverse(Visitor visitor, Viewport viewport, float searchDistance) {
        Traversal traversal = new Traversal(visitor, viewport, searchDistance);
        for (Tree tree : this.trees.values()) {
            traversal.node(tree, 0, 0, 0, 0);
        }
        return new ForestTraversalStats(traversal.trees, traversal.nodeTests, traversal.leafTests, traversal.leavesVisited);
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(int x, int y, int z);
    }

    public record ForestTraversalStats(int trees, long nodeTests, long leafTests, long leavesVisited) {
    }

    private static final class Traversal {
        private final Visitor visitor;
        private final Viewport viewport;
        private final double cameraX;
        private final double cameraY;
        private final double cameraZ;
        private final double searchDistanceSquared;
        private int trees;
        private long nodeTests;
        private long leafTests;
        private long leavesVisited;

        private Traversal(Visitor visitor, Viewport viewport, float searchDistance) {
            CameraTransform camera = viewport.getTransform();
            this.visitor = visitor;
            this.viewport = viewport;
            this.cameraX = camera.intX + (double) camera.fracX;
            this.cameraY = camera.intY + (double) camera.fracY;
            this.cameraZ = camera.intZ + (double) camera.fracZ;
            this.searchDistanceSquared = (double) searchDistance * searchDistance;
        }

        /**
         * A node at a level has coordinates in units of its own size within the tree.
         */
        private void node(Tree tree, int level, int x, int y, int z) {
            if (tree.occupancy(level, x, y, z) == 0) {
                return;
            }
            int size = TREE_SIZE >> level;
            int sectionX = (tree.x << TREE_SHIFT) + x * size;
            int sectionY = (tree.y << TREE_SHIFT) + y * size;
            int sectionZ = (tree.z << TREE_SHIFT) + z * size;
            boolean inside = this.isInside(sectionX << 4, sectionY << 4, sectionZ << 4, size << 4);
            if (level == LEAF_LEVEL) {
                this.leafTests++;
                if (inside) {
                    this.leavesVisited++;
                    this.visitor.visit(sectionX, sectionY, sectionZ);
                }
                return;
            }
            this.nodeTests++;
            if (!inside) {
                return;
            }
            if (level == 0) {
                this.trees++;
            }
            for (int child = 0; child < 8; child++) {
                this.node(tree, level + 1, x * 2 + (child & 1), y * 2 + (child >> 1 & 1), z * 2 + (child >> 2));
            }
        }

        private boolean isInside(int minX, int minY, int minZ, int size) {
            double dx = Math.max(0.0, Math.max(minX - this.cameraX, this.cameraX - (minX + size)));
            double dy = Math.max(0.0, Math.max(minY - this.cameraY, this.cameraY - (minY + size)));
            double dz = Math.max(0.0, Math.max(minZ - this.cameraZ, this.cameraZ - (minZ + size)));
            return dx * dx + dy * dy + dz * dz <= this.searchDistanceSquared
                    && this.viewport.isBoxVisible(minX, minY, minZ, minX + size, minY + size, minZ + size);
        }
    }

    /**
     * Counts of stored positions per node at each level, so an empty subtree is skipped untested.
     */
    private static final class Tree {
        private final int x;
        private final int y;
        private final int z;
        private final int[][] counts = {new int[1], new int[8], new int[64], new int[512]};

        private Tree(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        int occupancy(int level, int x, int y, int z) {
            return this.counts[level][index(level, x, y, z)];
        }

        void set(int x, int y, int z) {
            if (this.occupancy(LEAF_LEVEL, x, y, z) == 0) {
                this.change(x, y, z, 1);
            }
        }

        /**
         * Returns whether the position was stored.
         */
        boolean clear(int x, int y, int z) {
            if (this.occupancy(LEAF_LEVEL, x, y, z) == 0) {
                return false;
            }
            this.change(x, y, z, -1);
            return true;
        }

        boolean isEmpty() {
            return this.counts[0][0] == 0;
        }

        private void change(int x, int y, int z, int delta) {
            for (int level = 0; level <= LEAF_LEVEL; level++) {
                int shift = LEAF_LEVEL - level;
                this.counts[level][index(level, x >> shift, y >> shift, z >> shift)] += delta;
            }
        }

        /**
         * A level has 2^level nodes per axis.
         */
        private static int index(int level, int x, int y, int z) {
            int perAxis = 1 << level;
            return (y * perAxis + z) * perAxis + x;
        }
    }
}
