package me.jellysquid.mods.sodium.client.render.chunk.occlusion;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayDeque;
import java.util.Set;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

/**
 * Stand-in for Sodium's graph search: breadth first from the camera's section through neighbouring
 * sections, visiting those within the search distance and inside the viewport. The stand-in keeps
 * no occlusion data. A camera whose section is not loaded finds nothing.
 */
public class OcclusionCuller {
    private final Long2ReferenceMap<RenderSection> sections;

    public OcclusionCuller(Long2ReferenceMap<RenderSection> sections) {
        this.sections = sections;
    }

    /**
     * The occlusion flag and the frame are ignored in this stub, which walks every neighbour in
     * range and in view; Sodium's culler uses the flag to decide whether each section's visibility
     * data may stop the search from passing through it.
     */
    public void findVisible(Visitor visitor, Viewport viewport, float searchDistance, boolean useOcclusionCulling, int frame) {
        RenderSection origin = this.sections.get(viewport.getChunkCoord().method_18694());
        if (origin == null) {
            return;
        }
        Set<RenderSection> seen = new ReferenceOpenHashSet<>();
        ArrayDeque<RenderSection> queue = new ArrayDeque<>();
        seen.add(origin);
        queue.add(origin);
        while (!queue.isEmpty()) {
            RenderSection section = queue.poll();
            visitor.visit(section, true);
            for (RenderSection neighbour : new RenderSection[] {section.adjacentDown, section.adjacentUp, section.adjacentNorth,
                    section.adjacentSouth, section.adjacentWest, section.adjacentEast}) {
                if (neighbour != null && seen.add(neighbour) && isWithinDistance(viewport, neighbour, searchDistance)
                        && viewport.isBoxVisible(neighbour.getOriginX(), neighbour.getOriginY(), neighbour.getOriginZ(),
                        neighbour.getOriginX() + 16, neighbour.getOriginY() + 16, neighbour.getOriginZ() + 16)) {
                    queue.add(neighbour);
                }
            }
        }
    }

    /**
     * Whether the section's nearest point lies within the distance of the camera.
     */
    public static boolean isWithinDistance(Viewport viewport, RenderSection section, float distance) {
        CameraTransform camera = viewport.getTransform();
        double dx = axisDistance(camera.intX + camera.fracX, section.getOriginX());
        double dy = axisDistance(camera.intY + camera.fracY, section.getOriginY());
        double dz = axisDistance(camera.intZ + camera.fracZ, section.getOriginZ());
        return dx * dx + dy * dy + dz * dz <= (double) distance * distance;
    }

    private static double axisDistance(double camera, int min) {
        return Math.max(0.0, Math.max(min - camera, camera - (min + 16)));
    }

    public interface Visitor {
        void visit(RenderSection section, boolean visible);
    }
}
