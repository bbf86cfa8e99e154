/*
 * Orders a section's translucent primitives, as quads or as triangles taken from a
 * TopologyGeometry, by a depth-first topological sort over a pairwise visible-through relation.
 * When a camera position is given, primitives whose plane the camera is not in front of are
 * emitted first without ordering. The remaining primitives form the graph, and an edge is also
 * dropped when an aligned separator lies between the pair and the camera. Each primitive is
 * appended only after every primitive it has an edge to, and reaching a primitive still on the DFS
 * stack means a cycle, which ends the sort with an unsuccessful Result. Working arrays come from a
 * per-thread Scratch when the config enables reuse.
 */
package tribes33.sodiumbackportpatch.translucency;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;

public final class TranslucentTopoGraphSorter {
	private static final int[] EMPTY_ORDER = new int[0];
	/**
	 * One Scratch per thread, so concurrent sorts on different threads never share arrays.
	 */
	private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

	private TranslucentTopoGraphSorter() {
	}

	/**
	 * Camera coordinates are boxed: if any one is null, both camera filtering and separator checks
	 * are off. failOnIntersection is passed on as intersectionsVisible, so overlapping orthogonal
	 * pairs that pass the basic test get an edge without the extra depth check.
	 */
	public static Result sortQuads(TopologyGeometry geometry, Float cameraX, Float cameraY, Float cameraZ, boolean failOnIntersection) {
		return sort(geometry, false, cameraX, cameraY, cameraZ, failOnIntersection);
	}

	public static Result sortTriangles(TopologyGeometry geometry, Float cameraX, Float cameraY, Float cameraZ, boolean failOnIntersection) {
		return sort(geometry, true, cameraX, cameraY, cameraZ, failOnIntersection);
	}

	private static Result sort(TopologyGeometry geometry, boolean triangles, Float cameraX, Float cameraY, Float cameraZ, boolean failOnIntersection) {
		int primitiveCount = geometry.primitiveCount(triangles);
		int[] output = new int[primitiveCount];
		int out = 0;
		int edgeTests = 0;
		Scratch scratch = SodiumBackportPatch.CONFIG.topologyScratchReuse ? SCRATCH.get() : null;
		// active maps a graph index to a primitive. state is indexed by graph index, stack and
		// nextEdge by DFS depth, and all may be longer than primitiveCount when they come from
		// Scratch.
		int[] active;
		int[] stack;
		int[] nextEdge;
		byte[] state;
		if (scratch != null) {
			if (scratch.ensure(primitiveCount)) {
				SodiumBackportPatch.recordTopologyScratchReuse();
			}
			active = scratch.active;
			stack = scratch.stack;
			nextEdge = scratch.nextEdge;
			state = scratch.state;
		} else {
			active = new int[primitiveCount];
			stack = new int[primitiveCount];
			nextEdge = new int[primitiveCount];
			state = new byte[primitiveCount];
		}
		int activeCount = 0;
		boolean cameraFiltered = cameraX != null && cameraY != null && cameraZ != null;
		// Example: with the camera at y=5, a quad with normal (0,1,0) and plane distance 6 gives
		// 5, which is not greater than 6. So it goes straight to output ahead of all graph-ordered
		// primitives.
		for (int p = 0; p < primitiveCount; p++) {
			if (cameraFiltered && !cameraOutsidePlane(geometry, p, triangles, cameraX, cameraY, cameraZ)) {
				output[out++] = p;
			} else {
				active[activeCount++] = p;
			}
		}
		// With no active primitives, every primitive is already in output; with one, the last slot
		// is filled directly, skipping the graph and its edge tests.
		if (activeCount == 0) {
			return new Result(true, output, primitiveCount, triangles, 0);
		}
		if (activeCount == 1) {
			output[out] = active[0];
			return new Result(true, output, primitiveCount, triangles, 0);
		}

		// Only the first activeCount entries are cleared, because scratch arrays may be longer and
		// hold stale states from an earlier sort.
		Arrays.fill(state, 0, activeCount, (byte) 0);
		int finished = 0;
		int rootCursor = 0;
		while (finished < activeCount) {
			// State 0 is unvisited, 1 is on the current DFS path and 2 is finished. Entries before
			// rootCursor never return to 0, so the cursor only moves forward.
			while (rootCursor < activeCount && state[rootCursor] != 0) {
				rootCursor++;
			}
			if (rootCursor >= activeCount) {
				break;
			}
			int root = rootCursor++;
			int sp = 0;
			stack[0] = root;
			nextEdge[0] = 0;
			state[root] = 1;
			// The DFS is iterative: nextEdge[sp] records the next candidate to test for the frame
			// at depth sp. After a child finishes, its parent resumes where it stopped instead of
			// retesting earlier candidates.
			while (sp >= 0) {
				int currentActive = stack[sp];
				int currentPrimitive = active[currentActive];
				int currentFacingOrdinal = geometry.primitiveFacingOrdinal(currentPrimitive, triangles);
				int edge = nextEdge[sp];
				boolean descended = false;
				while (edge < activeCount) {
					nextEdge[sp] = edge + 1;
					int candidateActive = edge++;
					// Finished candidates are skipped because they are already in output ahead of
					// the current primitive.
					if (candidateActive == currentActive || state[candidateActive] == 2) {
						continue;
					}
					int candidatePrimitive = active[candidateActive];
					int candidateFacingOrdinal = geometry.primitiveFacingOrdinal(candidatePrimitive, triangles);
					// Ordinals below 6 are the six aligned facings. Opposite-facing pairs never
					// get an edge, and skipping them here avoids both the visibility test and the
					// edge count.
					if (currentFacingOrdinal < 6 && candidateFacingOrdinal < 6
							&& oppositeOrdinal(currentFacingOrdinal) == candidateFacingOrdinal) {
						continue;
					}
					edgeTests++;
					boolean visible;
					// The camera-independent part of the quad relation is cached in the geometry
					// when the cache is available within the quad limit. A cached value below zero
					// means not yet computed and zero means not visible. The separator check still
					// runs each time because it depends on the camera.
					if (!triangles && cameraFiltered && !failOnIntersection
							&& geometry.ensureDynamicBaseRelationCache(SodiumBackportPatch.CONFIG.translucencyTopoRelationCacheMaxQuads)) {
						int cached = geometry.dynamicBaseRelation(currentPrimitive, candidatePrimitive);
						boolean baseVisible;
						if (cached >= 0) {
							SodiumBackportPatch.recordTopoRelationCacheHit();
							baseVisible = cached != 0;
						} else {
							SodiumBackportPatch.recordTopoRelationCacheMiss();
							baseVisible = baseVisibleThrough(geometry, currentPrimitive, candidatePrimitive, false, false);
							geometry.cacheDynamicBaseRelation(currentPrimitive, candidatePrimitive, baseVisible);
						}
						visible = baseVisible && !hasSeparator(geometry, currentPrimitive, candidatePrimitive, false, cameraX, cameraY, cameraZ);
					} else {
						visible = visibleThrough(geometry, currentPrimitive, candidatePrimitive, triangles, failOnIntersection, cameraX, cameraY, cameraZ);
					}
					if (!visible) {
						continue;
					}
					// Reaching a candidate still on the stack closes a cycle, so no valid order
					// exists and an empty result is returned.
					if (state[candidateActive] == 1) {
						return new Result(false, EMPTY_ORDER, 0, triangles, edgeTests);
					}
					state[candidateActive] = 1;
					stack[++sp] = candidateActive;
					nextEdge[sp] = 0;
					descended = true;
					break;
				}
				// Post-order: the primitive is emitted only after all its visible candidates have
				// been emitted, and then its frame is popped.
				if (!descended) {
					state[currentActive] = 2;
					finished++;
					output[out++] = currentPrimitive;
					sp--;
				}
			}
		}
		// success requires every primitive, whether filtered or graph-ordered, to have been
		// placed.
		return new Result(out == primitiveCount, output, out, triangles, edgeTests);
	}

	/**
	 * True only when the camera lies strictly on the front side of the primitive's plane, that is,
	 * normal · camera > plane distance.
	 */
	private static boolean cameraOutsidePlane(TopologyGeometry geometry, int primitive, boolean triangles, float x, float y, float z) {
		float dot = geometry.primitiveNormal(primitive, triangles, 0) * x
				+ geometry.primitiveNormal(primitive, triangles, 1) * y
				+ geometry.primitiveNormal(primitive, triangles, 2) * z;
		return dot > geometry.primitivePlaneDistance(primitive, triangles);
	}

	private static boolean visibleThrough(TopologyGeometry geometry, int first, int second, boolean triangles, boolean intersectionsVisible,
			Float cameraX, Float cameraY, Float cameraZ) {
		return baseVisibleThrough(geometry, first, second, triangles, intersectionsVisible)
				&& !hasSeparator(geometry, first, second, triangles, cameraX, cameraY, cameraZ);
	}

	/**
	 * For two aligned facings the answer comes from extents alone. Otherwise second needs a vertex
	 * more than HALF_SPACE_EPSILON behind first's plane, and first needs one more than that in
	 * front of second's plane. Example: if first's plane is y = 1 with normal (0,1,0) and second
	 * has a vertex at y = 0.5, then 0.5 + 0.001 < 1 and the first check passes.
	 */
	private static boolean baseVisibleThrough(TopologyGeometry geometry, int first, int second, boolean triangles, boolean intersectionsVisible) {
		if (first == second) {
			return false;
		}

		ModelQuadFacing firstFacing = geometry.primitiveFacing(first, triangles);
		ModelQuadFacing secondFacing = geometry.primitiveFacing(second, triangles);
		if (firstFacing != ModelQuadFacing.UNASSIGNED && secondFacing != ModelQuadFacing.UNASSIGNED) {
			if (opposite(firstFacing) == secondFacing) {
				return false;
			}
			// For the same facing, sign flips negative facings so that larger means further along
			// the facing; for example, two POS_Y quads with extents 2 and 1 give true when first
			// is the one at 2.
			if (firstFacing == secondFacing) {
				int dir = firstFacing.ordinal();
				int sign = sign(firstFacing);
				return sign * geometry.primitiveExtent(first, triangles, dir) > sign * geometry.primitiveExtent(second, triangles, dir);
			}
			return orthogonalVisible(geometry, first, second, triangles, intersectionsVisible);
		}

		float aPlane = geometry.primitivePlaneDistance(first, triangles);
		float anx = geometry.primitiveNormal(first, triangles, 0);
		float any = geometry.primitiveNormal(first, triangles, 1);
		float anz = geometry.primitiveNormal(first, triangles, 2);
		int bVertices = geometry.primitiveVertexCount(triangles);
		boolean bInsideA = false;
		for (int vertex = 0; vertex < bVertices; vertex++) {
			float distance = anx * geometry.primitiveVertex(second, triangles, vertex, 0)
					+ any * geometry.primitiveVertex(second, triangles, vertex, 1)
					+ anz * geometry.primitiveVertex(second, triangles, vertex, 2);
			if (distance + HALF_SPACE_EPSILON < aPlane) {
				bInsideA = true;
				break;
			}
		}
		if (!bInsideA) {
			return false;
		}

		float bPlane = geometry.primitivePlaneDistance(second, triangles);
		float bnx = geometry.primitiveNormal(second, triangles, 0);
		float bny = geometry.primitiveNormal(second, triangles, 1);
		float bnz = geometry.primitiveNormal(second, triangles, 2);
		int aVertices = geometry.primitiveVertexCount(triangles);
		for (int vertex = 0; vertex < aVertices; vertex++) {
			float distance = bnx * geometry.primitiveVertex(first, triangles, vertex, 0)
					+ bny * geometry.primitiveVertex(first, triangles, vertex, 1)
					+ bnz * geometry.primitiveVertex(first, triangles, vertex, 2);
			if (distance - HALF_SPACE_EPSILON > bPlane) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each of the six directions, the gap runs from second's extent on that side to first's
	 * extent on the opposite side, both scaled by the direction's sign, and there is no gap when
	 * start exceeds end. The camera coordinate on the matching axis (ordinal mod 3) must not lie
	 * beyond end. The geometry is then asked for an aligned separator between that camera
	 * coordinate and end.
	 */
	private static boolean hasSeparator(TopologyGeometry geometry, int first, int second, boolean triangles, Float cameraX, Float cameraY, Float cameraZ) {
		if (cameraX == null || cameraY == null || cameraZ == null) {
			return false;
		}

		for (int direction = 0; direction < 6; direction++) {
			ModelQuadFacing facing = ModelQuadFacing.VALUES[direction];
			int oppositeDirection = opposite(facing).ordinal();
			int sign = sign(facing);
			float start = sign * geometry.primitiveExtent(second, triangles, direction);
			float end = sign * geometry.primitiveExtent(first, triangles, oppositeDirection);
			if (start > end) {
				continue;
			}
			float cameraDistance = switch (direction % 3) {
				case 0 -> sign * cameraX;
				case 1 -> sign * cameraY;
				default -> sign * cameraZ;
			};
			if (cameraDistance > end) {
				continue;
			}
			start = cameraDistance;
			if (geometry.hasAlignedSeparator(direction, start, end)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * bIntoA is how far first's extent along its own facing lies past second's opposite extent,
	 * and aOutsideB is how far first lies past second along second's facing; both must be
	 * positive. When the boxes also overlap, intersectionsVisible accepts the pair, otherwise the
	 * sum must exceed 1. For example, bIntoA 0.3 and aOutsideB 0.5 sum to 0.8, which rejects the
	 * pair.
	 */
	private static boolean orthogonalVisible(TopologyGeometry geometry, int first, int second, boolean triangles, boolean intersectionsVisible) {
		ModelQuadFacing firstFacing = geometry.primitiveFacing(first, triangles);
		ModelQuadFacing secondFacing = geometry.primitiveFacing(second, triangles);
		int aDir = firstFacing.ordinal();
		int aOpposite = opposite(firstFacing).ordinal();
		int bDir = secondFacing.ordinal();
		int aSign = sign(firstFacing);
		int bSign = sign(secondFacing);
		float bIntoA = aSign * geometry.primitiveExtent(first, triangles, aDir)
				- aSign * geometry.primitiveExtent(second, triangles, aOpposite);
		float aOutsideB = bSign * geometry.primitiveExtent(first, triangles, bDir)
				- bSign * geometry.primitiveExtent(second, triangles, bDir);
		boolean visible = bIntoA > 0.0f && aOutsideB > 0.0f;
		if (visible && extentsIntersect(geometry, first, second, triangles)) {
			if (intersectionsVisible) {
				return true;
			}
			return bIntoA + aOutsideB > 1.0f;
		}
		return visible;
	}

	private static boolean extentsIntersect(TopologyGeometry geometry, int first, int second, boolean triangles) {
		return extentIntersects(geometry, first, second, triangles, 0)
				&& extentIntersects(geometry, first, second, triangles, 1)
				&& extentIntersects(geometry, first, second, triangles, 2);
	}

	/**
	 * Max extents sit at the axis index and mins at axis + 3. Overlap is strict, so boxes that
	 * only touch, such as x ranges 0..1 and 1..2 where 1 <= 1, do not intersect.
	 */
	private static boolean extentIntersects(TopologyGeometry geometry, int first, int second, boolean triangles, int axis) {
		int min = axis + 3;
		return !(geometry.primitiveExtent(first, triangles, axis) <= geometry.primitiveExtent(second, triangles, min)
				|| geometry.primitiveExtent(second, triangles, axis) <= geometry.primitiveExtent(first, triangles, min));
	}

	/**
	 * Maps 0-2 to 3-5 and back, for example 1 to 4; its caller checks first that both ordinals are
	 * below 6.
	 */
	private static int oppositeOrdinal(int ordinal) {
		return ordinal < 3 ? ordinal + 3 : ordinal - 3;
	}

	/**
	 * Ordinals 0-2 count as positive directions and give +1; all others give -1.
	 */
	private static int sign(ModelQuadFacing facing) {
		return facing.ordinal() < 3 ? 1 : -1;
	}

	/**
	 * Ordinals of 6 or more, such as UNASSIGNED, have no opposite and map to UNASSIGNED.
	 */
	private static ModelQuadFacing opposite(ModelQuadFacing facing) {
		int ordinal = facing.ordinal();
		if (ordinal < 3) {
			return ModelQuadFacing.VALUES[ordinal + 3];
		}
		if (ordinal < 6) {
			return ModelQuadFacing.VALUES[ordinal - 3];
		}
		return ModelQuadFacing.UNASSIGNED;
	}

	private static final float HALF_SPACE_EPSILON = 1.0e-3f;

	private static final class Scratch {
		int[] active = new int[0];
		int[] stack = new int[0];
		int[] nextEdge = new int[0];
		byte[] state = new byte[0];
		boolean usedBefore;

		// Returns true when previously allocated buffers are large enough to be reused as-is.
		boolean ensure(int count) {
			// The first call never counts as reuse, even when the requested count is zero.
			boolean reused = this.usedBefore && this.active.length >= count;
			this.usedBefore = true;
			// Arrays grow to the next power of two of at least 16, so a count of 40 allocates 64;
			// the new arrays start zeroed and old contents are dropped.
			if (this.active.length < count) {
				int size = 16;
				while (size < count) {
					size <<= 1;
				}
				this.active = new int[size];
				this.stack = new int[size];
				this.nextEdge = new int[size];
				this.state = new byte[size];
			}
			return reused;
		}
	}

	/**
	 * order holds count filled entries. On a cycle it is empty with count 0, but edgeTests still
	 * reports the tests made.
	 */
	public record Result(boolean success, int[] order, int count, boolean triangles, int edgeTests) {
	}
}
