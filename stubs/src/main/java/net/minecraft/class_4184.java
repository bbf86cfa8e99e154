package net.minecraft;

/**
 * Stand-in for Minecraft's camera (class_4184): where the player looks from. The direction it
 * looks in reaches the renderer through the viewport.
 */
public class class_4184 {
    private class_243 position = new class_243(0.0, 0.0, 0.0);

    public class_243 method_19326() {
        return this.position;
    }

    public void update(class_243 position) {
        this.position = position;
    }
}
