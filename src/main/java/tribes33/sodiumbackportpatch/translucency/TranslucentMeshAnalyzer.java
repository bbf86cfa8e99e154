/*
 * Decodes a built translucent section mesh into per-quad geometry and builds the section's sort
 * data from it. When that data needs dynamic topological sorting and splitting is enabled, it also
 * tries to replace the mesh with a split version. analyzeForOutput does the work and returns both
 * the sort data and any re-encoded mesh. analyze is for callers that need only the data, and it
 * frees the replacement buffer itself. Vertex data is read as 20-byte records, four per quad,
 * grouped by facing range, and each failure is recorded through SodiumBackportPatch and returns
 * null instead of throwing.
 */
package tribes33.sodiumbackportpatch.translucency;

import java.nio.ByteBuffer;

import me.jellysquid.mods.sodium.client.gl.util.VertexRange;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;

public final class TranslucentMeshAnalyzer {
	/**
	 * Bytes per encoded vertex are five 4-byte words, so vertex v starts at byte v * 20 and one
	 * quad spans 80 bytes.
	 */
	static final int STRIDE = 5 * 4;

	private TranslucentMeshAnalyzer() {
	}

	/**
	 * The replacement mesh's native buffer is freed here at once, so only the sort data survives;
	 * this returns null whenever analyzeForOutput does.
	 */
	public static TranslucentSectionData analyze(BuiltSectionMeshParts mesh) {
		Analysis analysis = analyzeForOutput(mesh);
		if (analysis == null) {
			return null;
		}

		if (analysis.replacementMesh() != null) {
			analysis.replacementMesh().getVertexData().free();
		}
		return analysis.data();
	}

	/**
	 * When replacementMesh is non-null, the caller owns its native buffer and must free it or hand
	 * it on.
	 */
	public static Analysis analyzeForOutput(BuiltSectionMeshParts mesh) {
		if (mesh == null || mesh.getVertexData() == null) {
			return null;
		}

		VertexRange[] ranges = mesh.getVertexRanges();
		// Example: 480 bytes of vertex data give 24 vertices, which pass the multiple-of-four
		// check as 6 quads.
		int totalVertices = mesh.getVertexData().getLength() / STRIDE;
		if ((totalVertices & 3) != 0) {
			SodiumBackportPatch.recordTranslucencyAnalysisFailure("non-quad vertex count=" + totalVertices);
			return null;
		}

		int quadCount = totalVertices >>> 2;
		TranslucentQuad[] quads = new TranslucentQuad[quadCount];
		FullTranslucentQuad[] fullQuads = new FullTranslucentQuad[quadCount];
		ByteBuffer buffer = mesh.getVertexData().getDirectBuffer();
		int out = 0;
		// Ranges are walked in facing ordinal order, so quads and fullQuads are filled grouped by
		// facing rather than by buffer position, and both arrays share the index out.
		for (int facingIndex = 0; facingIndex < ModelQuadFacing.COUNT; facingIndex++) {
			VertexRange range = ranges[facingIndex];
			if (range == null || range.vertexCount() == 0) {
				continue;
			}
			// A range that starts or ends mid-quad would split one quad's four vertices across
			// facings, so the whole section is rejected.
			if ((range.vertexStart() & 3) != 0 || (range.vertexCount() & 3) != 0) {
				SodiumBackportPatch.recordTranslucencyAnalysisFailure("facing range not quad aligned");
				return null;
			}

			ModelQuadFacing facing = ModelQuadFacing.VALUES[facingIndex];
			int end = range.vertexStart() + range.vertexCount();
			for (int vertex = range.vertexStart(); vertex < end; vertex += 4) {
				float[] positions = new float[12];
				CompactTranslucentVertex[] fullVertices = new CompactTranslucentVertex[4];
				for (int i = 0; i < 4; i++) {
					CompactTranslucentVertex decoded = CompactTranslucentVertex.decode(buffer, (vertex + i) * STRIDE);
					fullVertices[i] = decoded;
					positions[i * 3] = decoded.x;
					positions[i * 3 + 1] = decoded.y;
					positions[i * 3 + 2] = decoded.z;
				}
				// meshQuadIndex is the quad's position in the vertex buffer, not its slot in the
				// array; for example, a quad starting at vertex 8 gets index 2.
				quads[out] = new TranslucentQuad(vertex >>> 2, facing, positions);
				fullQuads[out] = new FullTranslucentQuad(fullVertices, facing, out, out);
				out++;
			}
		}

		// Rejects sections whose facing ranges cover fewer quads than the buffer holds, which
		// would otherwise leave null slots in both arrays.
		if (out != quadCount) {
			SodiumBackportPatch.recordTranslucencyAnalysisFailure("range coverage " + out + "/" + quadCount);
			return null;
		}

		TranslucentBspTree bsp = SodiumBackportPatch.CONFIG.translucencyBsp
				? TranslucentBspTree.build(quads, SodiumBackportPatch.CONFIG.translucencyMaxBspQuads)
				: null;
		TranslucentSectionData data = new TranslucentSectionData(quads, bsp);
		BuiltSectionMeshParts replacement = null;
		// Splitting is tried only for sections that already need dynamic topological sorting and
		// hold no more than the split quad limit; a null split result records the reject reason
		// and keeps the unsplit data.
		if (data.sortType() == TranslucentSectionData.SortType.DYNAMIC_TOPO
				&& SodiumBackportPatch.CONFIG.translucencyInterpolatingSplitting
				&& quadCount <= SodiumBackportPatch.CONFIG.translucencySplitMaxQuads) {
			SodiumBackportPatch.recordInterpolatingSplitAttempt();
			InterpolatingBspSplitter.Attempt splitAttempt = InterpolatingBspSplitter.buildAttempt(fullQuads,
					SodiumBackportPatch.CONFIG.translucencySplitMaxQuads,
					SodiumBackportPatch.CONFIG.translucencySplitMaxAmplification);
			InterpolatingBspSplitter.Result split = splitAttempt.result();
			if (split != null) {
				BuiltSectionMeshParts rewritten = createModifiedMesh(split.meshQuads());
				// If re-encoding fails, the split is dropped and the original data and mesh stay
				// in use.
				if (rewritten != null) {
					data = new TranslucentSectionData(split.geometryQuads(), split.tree());
					replacement = rewritten;
					SodiumBackportPatch.recordInterpolatingSplitSuccess(split.sourceQuadCount(), split.outputQuadCount(),
							split.splitOperations(), split.intersectionVertices(), split.tree().partitionCount());
				}
			} else {
				SodiumBackportPatch.recordInterpolatingSplitReject(String.valueOf(splitAttempt.rejectReason()), quadCount);
			}
		}
		SodiumBackportPatch.recordTranslucencyAnalyzed(data.sortType(), data.quadCount(), data.bspPartitions());
		SodiumBackportPatch.recordTranslucencyTopologyAnalysis(data.topologyEdgeTests());
		return new Analysis(data, replacement);
	}

	private static BuiltSectionMeshParts createModifiedMesh(FullTranslucentQuad[] quads) {
		if (quads.length == 0) {
			return null;
		}
		// Example: 3 quads need 3 * 4 * 20 = 240 bytes, with quad i written at byte offset i * 80.
		NativeBuffer nativeBuffer = new NativeBuffer(quads.length * 4 * STRIDE);
		try {
			ByteBuffer dst = nativeBuffer.getDirectBuffer();
			for (int i = 0; i < quads.length; i++) {
				CompactTranslucentVertex.encodeQuad(dst, i * 4 * STRIDE, quads[i].vertices);
			}
			VertexRange[] ranges = new VertexRange[ModelQuadFacing.COUNT];
			// All rewritten quads go into the single UNASSIGNED range starting at vertex 0, and
			// every per-facing range stays null.
			ranges[ModelQuadFacing.UNASSIGNED.ordinal()] = new VertexRange(0, quads.length * 4);
			return new BuiltSectionMeshParts(nativeBuffer, ranges);
		} catch (Throwable t) {
			nativeBuffer.free();
			SodiumBackportPatch.rethrowIfFatal(t);
			SodiumBackportPatch.recordTranslucencyAnalysisFailure("split mesh encode failed: " + t.getClass().getSimpleName());
			return null;
		}
	}

	public record Analysis(TranslucentSectionData data, BuiltSectionMeshParts replacementMesh) {
	}
}
