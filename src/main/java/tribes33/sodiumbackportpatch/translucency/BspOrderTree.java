/*
 * Operations of a partition-based ordering structure: signs for a camera position, crossing counts
 * against saved signs, and quad order output.
 */
package tribes33.sodiumbackportpatch.translucency;

import java.nio.IntBuffer;

public interface BspOrderTree {
    int partitionCount();

    byte[] classifyCamera(float cameraX, float cameraY, float cameraZ);

    int countCrossings(byte[] cameraSigns, float cameraX, float cameraY, float cameraZ);

    void writeQuadOrder(IntBuffer output, float cameraX, float cameraY, float cameraZ);
}
