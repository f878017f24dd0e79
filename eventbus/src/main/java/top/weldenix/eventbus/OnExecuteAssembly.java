/*
 * Hook that takes a task and returns the Runnable to execute in its place.
 */
package top.weldenix.eventbus;

public interface OnExecuteAssembly {
    Runnable apply(Runnable task);
}
