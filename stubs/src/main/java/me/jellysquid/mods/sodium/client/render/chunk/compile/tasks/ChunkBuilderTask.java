package me.jellysquid.mods.sodium.client.render.chunk.compile.tasks;

import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;

/**
 * Stand-in for Sodium's builder task: work run on a builder thread; null means cancelled.
 */
public abstract class ChunkBuilderTask<OUTPUT> {
    public abstract OUTPUT execute(ChunkBuildContext context, CancellationToken cancellationToken);
}
