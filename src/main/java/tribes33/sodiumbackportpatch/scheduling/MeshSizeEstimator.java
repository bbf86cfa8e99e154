/*
 * Predicts a section's mesh size in bytes. It uses the last size recorded for that section if
 * there is one, otherwise a running average for the section's height band relative to sea level,
 * floored at 4_096. record updates both sources. Sections are weak keys, so their entries drop
 * once a section is otherwise unreachable.
 */
package tribes33.sodiumbackportpatch.scheduling;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

public final class MeshSizeEstimator {
    private static final double NEW_DATA_RATIO = 0.02D;
    private final int seaLevelSection;
    private final Map<Category, Double> categoryAverages = new EnumMap<>(Category.class);
    private final Map<RenderSection, Long> lastSizes = new WeakHashMap<>();

    public MeshSizeEstimator(int seaLevel) {
        // Converts block Y to section Y, e.g. a sea level of 63 gives section 3.
        this.seaLevelSection = seaLevel >> 4;
        for (Category category : Category.values()) this.categoryAverages.put(category, 16_384.0D);
    }

    public synchronized long estimate(RenderSection section) {
        Long last = this.lastSizes.get(section);
        if (last != null) return last;
        return Math.max(4_096L, this.categoryAverages.get(this.category(section)).longValue());
    }

    public synchronized void record(RenderSection section, long bytes) {
        if (bytes <= 0L) return;
        this.lastSizes.put(section, bytes);
        Category category = this.category(section);
        double old = this.categoryAverages.get(category);
        // Exponential moving average that moves 2% toward each sample, e.g. an old average of
        // 16_384 and a 65_536-byte mesh give 17_367.04.
        this.categoryAverages.put(category, old + NEW_DATA_RATIO * (bytes - old));
    }

    private Category category(RenderSection section) {
        int y = section.getChunkY();
        // With sea section S, the bands are: below S-4 is LOW, S-4 to S-1 is UNDERGROUND, S is
        // WATER_LEVEL, S+1 to S+2 is SURFACE, and S+3 upward is HIGH.
        if (y == this.seaLevelSection) return Category.WATER_LEVEL;
        if (y < this.seaLevelSection - 4) return Category.LOW;
        if (y < this.seaLevelSection) return Category.UNDERGROUND;
        if (y < this.seaLevelSection + 3) return Category.SURFACE;
        return Category.HIGH;
    }

    private enum Category { LOW, UNDERGROUND, WATER_LEVEL, SURFACE, HIGH }
}
