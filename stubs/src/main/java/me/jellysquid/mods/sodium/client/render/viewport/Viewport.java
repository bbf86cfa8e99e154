package me.jellysquid.mods.sodium.client.render.viewport;

import net.minecraft.class_4076;

import org.joml.FrustumIntersection;
import org.joml.Matrix4fc;

/**
 * Stand-in for Sodium's viewport: the view frustum, taken relative to the camera, and the camera
 * position.
 */
public final class Viewport {
    private final FrustumIntersection frustum;
    private final CameraTransform transform;
    private final class_4076 chunkCoord;

    /**
     * projectionView maps camera-relative world coordinates to clip space.
     */
    public Viewport(Matrix4fc projectionView, double x, double y, double z) {
        this.frustum = new FrustumIntersection(projectionView);
        this.transform = new CameraTransform(x, y, z);
        this.chunkCoord = new class_4076(this.transform.intX >> 4, this.transform.intY >> 4, this.transform.intZ >> 4);
    }

    /**
     * Whether any of the box, in world block coordinates, lies inside the frustum.
     */
    public boolean isBoxVisible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double x = this.transform.intX + (double) this.transform.fracX;
        double y = this.transform.intY + (double) this.transform.fracY;
        double z = this.transform.intZ + (double) this.transform.fracZ;
        return this.frustum.testAab((float) (minX - x), (float) (minY - y), (float) (minZ - z),
                (float) (maxX - x), (float) (maxY - y), (float) (maxZ - z));
    }

    public CameraTransform getTransform() {
        return this.transform;
    }

    public class_4076 getChunkCoord() {
        return this.chunkCoord;
    }
}
