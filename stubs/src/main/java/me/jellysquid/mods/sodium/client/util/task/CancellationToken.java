package me.jellysquid.mods.sodium.client.util.task;

/**
 * Stand-in for Sodium's cancellation flag that a running task polls.
 */
public interface CancellationToken {
    boolean isCancelled();

    void setCancelled();
}
