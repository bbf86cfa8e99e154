package net.minecraft;

/**
 * Stand-in for Minecraft's camera (class_4184): where the player looks from, and where to.
 */
public class class_4184 {
    private class_243 position = new class_243(0.0, 0.0, 0.0);
    private float yaw;
    private float pitch;

    public class_243 method_19326() {
        return this.position;
    }

    public void update(class_243 position, float yaw, float pitch) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * Degrees; yaw 0 looks along +z, 90 along -x; pitch 90 looks down.
     */
    public float getYaw() {
        return this.yaw;
    }

    public float getPitch() {
        return this.pitch;
    }
}
