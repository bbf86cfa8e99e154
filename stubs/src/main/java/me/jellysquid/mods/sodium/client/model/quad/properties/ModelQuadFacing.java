package me.jellysquid.mods.sodium.client.model.quad.properties;

/**
 * Stand-in for Sodium's quad facings: the six axis directions, positive ones first, and the
 * facing of quads that point along no axis.
 */
public enum ModelQuadFacing {
    POS_X, POS_Y, POS_Z, NEG_X, NEG_Y, NEG_Z, UNASSIGNED;

    public static final ModelQuadFacing[] VALUES = values();
    public static final int COUNT = VALUES.length;
    public static final int ALL = (1 << COUNT) - 1;
}
