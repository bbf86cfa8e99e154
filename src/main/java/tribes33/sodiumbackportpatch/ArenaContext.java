package tribes33.sodiumbackportpatch;

/**
 * Thread-local context variables for render arena management.
 */
public final class ArenaContext {

    private ArenaContext() {
    }

    /**
     * The current inverse region fill fraction; defaults to 1.0.
     */
    private static final ThreadLocal<Float> REGION_FILL_FRACTION_INV = ThreadLocal.withInitial(() -> 1.0f);

    /**
     * Stores a value for the calling thread only; other threads keep their own value.
     */
    public static void setRegionFillFractionInv(float value) {
        REGION_FILL_FRACTION_INV.set(value);
    }

    public static float getRegionFillFractionInv() {
        return REGION_FILL_FRACTION_INV.get();
    }

    /**
     * Removes this thread's value, so the next get on this thread returns 1.0 again.
     */
    public static void clear() {
        REGION_FILL_FRACTION_INV.remove();
    }
}
