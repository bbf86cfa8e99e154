/*
 * Holds the decoded positions of one translucent quad together with values derived for sorting.
 * These are an axis-aligned bounding box trimmed slightly on the axes in the quad's plane, the
 * vertex average as center, a unit normal, and the plane distance along that normal.
 * classifyAgainst uses the stored vertices to place the quad relative to any given plane.
 */
package tribes33.sodiumbackportpatch.translucency;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.joml.Vector3f;

public final class TranslucentQuad {
	public static final float EPSILON = 1.0e-4f;
	/**
	 * Equals 1/256, the amount trimmed from each side of the box on the axes the facing does not
	 * point along.
	 */
	static final float QUANTIZE_EPSILON = 1.0f / 256.0f;

	public final int meshQuadIndex;
	public final ModelQuadFacing facing;
	/**
	 * Twelve floats: x, y and z for each of the four vertices in order.
	 */
	public final float[] vertices;
	/**
	 * Layout is max x, y, z at indices 0-2 followed by min x, y, z at indices 3-5.
	 */
	public final float[] extents;
	public final Vector3f center;
	public final Vector3f normal;
	public final float planeDistance;

	public TranslucentQuad(int meshQuadIndex, ModelQuadFacing facing, float[] vertices) {
		this.meshQuadIndex = meshQuadIndex;
		this.facing = facing;
		this.vertices = vertices;

		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		float cx = 0.0f;
		float cy = 0.0f;
		float cz = 0.0f;

		for (int i = 0; i < 4; i++) {
			float x = vertices[i * 3];
			float y = vertices[i * 3 + 1];
			float z = vertices[i * 3 + 2];

			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			minZ = Math.min(minZ, z);

			cx += x;
			cy += y;
			cz += z;
		}

		// Example: a POS_Y quad spanning x 0..1 keeps x extents 0.00390625..0.99609375. A quad
		// with zero width on x at 0.5 would invert, so min is clamped to max, giving 0.49609375.
		if (facing != ModelQuadFacing.POS_X && facing != ModelQuadFacing.NEG_X) {
			maxX -= QUANTIZE_EPSILON;
			minX += QUANTIZE_EPSILON;
			if (minX > maxX) {
				minX = maxX;
			}
		}
		if (facing != ModelQuadFacing.POS_Y && facing != ModelQuadFacing.NEG_Y) {
			maxY -= QUANTIZE_EPSILON;
			minY += QUANTIZE_EPSILON;
			if (minY > maxY) {
				minY = maxY;
			}
		}
		if (facing != ModelQuadFacing.POS_Z && facing != ModelQuadFacing.NEG_Z) {
			maxZ -= QUANTIZE_EPSILON;
			minZ += QUANTIZE_EPSILON;
			if (minZ > maxZ) {
				minZ = maxZ;
			}
		}

		this.extents = new float[] { maxX, maxY, maxZ, minX, minY, minZ };
		this.center = new Vector3f(cx * 0.25f, cy * 0.25f, cz * 0.25f);
		this.normal = computeNormal(facing, vertices);
		this.planeDistance = this.normal.dot(this.center);
	}

	private static Vector3f computeNormal(ModelQuadFacing facing, float[] vertices) {
		Vector3f aligned = alignedNormal(facing);
		if (aligned != null) {
			return aligned;
		}

		// These are the two diagonals, vertex 2 minus vertex 0 and vertex 3 minus vertex 1; their
		// cross product gives the normal for quads without an aligned facing.
		float dx0 = vertices[6] - vertices[0];
		float dy0 = vertices[7] - vertices[1];
		float dz0 = vertices[8] - vertices[2];
		float dx1 = vertices[9] - vertices[3];
		float dy1 = vertices[10] - vertices[4];
		float dz1 = vertices[11] - vertices[5];
		Vector3f n = new Vector3f(dy0 * dz1 - dz0 * dy1, dz0 * dx1 - dx0 * dz1, dx0 * dy1 - dy0 * dx1);
		float len2 = n.lengthSquared();
		// Near-degenerate quads get an up normal instead of normalizing a near-zero vector.
		if (len2 < 1.0e-12f) {
			return new Vector3f(0.0f, 1.0f, 0.0f);
		}
		return n.normalize();
	}

	/**
	 * Returns a new vector on each call, so callers may modify it; UNASSIGNED and any other facing
	 * give null.
	 */
	public static Vector3f alignedNormal(ModelQuadFacing facing) {
		return switch (facing) {
			case POS_X -> new Vector3f(1.0f, 0.0f, 0.0f);
			case NEG_X -> new Vector3f(-1.0f, 0.0f, 0.0f);
			case POS_Y -> new Vector3f(0.0f, 1.0f, 0.0f);
			case NEG_Y -> new Vector3f(0.0f, -1.0f, 0.0f);
			case POS_Z -> new Vector3f(0.0f, 0.0f, 1.0f);
			case NEG_Z -> new Vector3f(0.0f, 0.0f, -1.0f);
			default -> null;
		};
	}

	public Side classifyAgainst(Vector3f planeNormal, float planeDistance) {
		boolean front = false;
		boolean back = false;

		// Vertices within EPSILON of the plane count as neither side, so a quad whose four
		// vertices are all within EPSILON is COPLANAR. The loop stops as soon as both sides have
		// been seen.
		for (int i = 0; i < 4; i++) {
			float d = planeNormal.dot(this.vertices[i * 3], this.vertices[i * 3 + 1], this.vertices[i * 3 + 2]) - planeDistance;
			if (d > TranslucentQuad.EPSILON) {
				front = true;
			} else if (d < -TranslucentQuad.EPSILON) {
				back = true;
			}
			if (front && back) {
				return Side.STRADDLING;
			}
		}

		if (front) {
			return Side.FRONT;
		}
		return back ? Side.BACK : Side.COPLANAR;
	}

	public enum Side {
		FRONT,
		BACK,
		COPLANAR,
		STRADDLING
	}
}
