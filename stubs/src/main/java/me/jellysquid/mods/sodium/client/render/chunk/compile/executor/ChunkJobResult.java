package me.jellysquid.mods.sodium.client.render.chunk.compile.executor;

/**
 * Stand-in for Sodium's outcome of a job: its output, or what it threw.
 */
public class ChunkJobResult<OUTPUT> {
    private final OUTPUT output;
    private final Throwable throwable;

    private ChunkJobResult(OUTPUT output, Throwable throwable) {
        this.output = output;
        this.throwable = throwable;
    }

    public static <OUTPUT> ChunkJobResult<OUTPUT> exceptionally(Throwable throwable) {
        return new ChunkJobResult<>(null, throwable);
    }

    public static <OUTPUT> ChunkJobResult<OUTPUT> successfully(OUTPUT output) {
        return new ChunkJobResult<>(output, null);
    }

    public OUTPUT unwrap() {
        // Any runtime exception is rethrown unwrapped here, while Sodium does that only for
        // crash-report exceptions and wraps the rest.
        if (this.throwable instanceof RuntimeException e) {
            throw e;
        } else if (this.throwable != null) {
            throw new RuntimeException("Exception thrown while executing job", this.throwable);
        }
        return this.output;
    }
}
