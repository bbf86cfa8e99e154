package me.jellysquid.mods.sodium.client.render.chunk.compile.executor;

import java.util.function.Consumer;

import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;

/**
 * Stand-in for Sodium's job around one task: runs it once unless cancelled, and hands its result
 * to the consumer. A task that returns null was cancelled and hands nothing on.
 */
public class ChunkJobTyped<TASK extends ChunkBuilderTask<OUTPUT>, OUTPUT> implements ChunkJob {
    private final TASK task;
    private final Consumer<ChunkJobResult<OUTPUT>> consumer;
    private volatile boolean cancelled;
    private volatile boolean started;

    ChunkJobTyped(TASK task, Consumer<ChunkJobResult<OUTPUT>> consumer) {
        this.task = task;
        this.consumer = consumer;
    }

    @Override
    public void execute(ChunkBuildContext context) {
        if (this.cancelled) {
            return;
        }
        this.started = true;
        ChunkJobResult<OUTPUT> result;
        try {
            OUTPUT output = this.task.execute(context, this);
            if (output == null) {
                return;
            }
            result = ChunkJobResult.successfully(output);
        } catch (Throwable throwable) {
            // Unlike Sodium, this stub does not log the failed build.
            result = ChunkJobResult.exceptionally(throwable);
        }
        this.consumer.accept(result);
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled() {
        this.cancelled = true;
    }
}
