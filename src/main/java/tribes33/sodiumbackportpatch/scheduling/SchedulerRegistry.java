/*
 * Maps each RenderRegionManager to its SchedulerState in a synchronized map with weak keys, so a
 * state can be found from its region manager and goes away when remove is called or the manager is
 * no longer otherwise reachable.
 */
package tribes33.sodiumbackportpatch.scheduling;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;

public final class SchedulerRegistry {
    private static final Map<RenderRegionManager, SchedulerState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private SchedulerRegistry() {
    }

    public static void register(RenderRegionManager regions, SchedulerState state) {
        STATES.put(regions, state);
    }

    public static SchedulerState get(RenderRegionManager regions) {
        return STATES.get(regions);
    }

    public static void remove(RenderRegionManager regions) {
        STATES.remove(regions);
    }
}
