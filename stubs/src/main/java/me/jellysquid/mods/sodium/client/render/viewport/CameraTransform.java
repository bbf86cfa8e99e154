package me.jellysquid.mods.sodium.client.render.viewport;

/**
 * Stand-in for Sodium's camera position, split into whole blocks and the fraction within.
 */
public final class CameraTransform {
    public final int intX;
    public final int intY;
    public final int intZ;
    public final float fracX;
    public final float fracY;
    public final float fracZ;

    public CameraTransform(double x, double y, double z) {
        this.intX = (int) Math.floor(x);
        this.intY = (int) Math.floor(y);
        this.intZ = (int) Math.floor(z);
        this.fracX = (float) (x - this.intX);
        this.fracY = (float) (y - this.intY);
        this.fracZ = (float) (z - this.intZ);
    }
}
