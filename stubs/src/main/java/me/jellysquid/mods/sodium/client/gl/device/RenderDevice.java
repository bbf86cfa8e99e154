package me.jellysquid.mods.sodium.client.gl.device;

import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;

import org.lwjgl.opengl.GL;

/**
 * Stand-in for Sodium's render device. It keeps what was drawn since the host last took it, as a
 * frame capture would: for each draw, the tessellation and the vertex indices its elements named.
 */
public final class RenderDevice {
    public static final RenderDevice INSTANCE = new RenderDevice();

    private final List<DrawCall> draws = new ArrayList<>();

    private RenderDevice() {
    }

    public CommandList createCommandList() {
        return new CommandList(this);
    }

    public static boolean hasGlContext() {
        try {
            GL.getCapabilities();
            return true;
        } catch (IllegalStateException | LinkageError e) {
            return false;
        }
    }

    synchronized void record(DrawCall draw) {
        this.draws.add(draw);
    }

    public synchronized List<DrawCall> takeDraws() {
        List<DrawCall> taken = new ArrayList<>(this.draws);
        this.draws.clear();
        return taken;
    }

    /**
     * Vertices in draw order, three per triangle.
     */
    public record DrawCall(GlTessellation tessellation, int[] vertices) {
    }
}
