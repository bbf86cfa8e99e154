package me.jellysquid.mods.sodium.client.gl.attribute;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for Sodium's vertex format: the attributes of one vertex by name.
 */
public class GlVertexFormat<T extends Enum<T>> {
    private final Map<T, GlVertexAttribute> attributes;

    public GlVertexFormat(Class<T> type, Map<T, GlVertexAttribute> attributes) {
        this.attributes = new EnumMap<>(type);
        this.attributes.putAll(attributes);
    }

    public GlVertexAttribute getAttribute(T name) {
        GlVertexAttribute attribute = this.attributes.get(name);
        if (attribute == null) {
            throw new IllegalArgumentException("No attribute " + name + " in format");
        }
        return attribute;
    }
}
