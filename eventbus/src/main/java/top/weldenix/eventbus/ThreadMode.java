/*
 * Thread-mode names; each one is the key EventBus uses to look up an executor.
 */
package top.weldenix.eventbus;

public interface ThreadMode {
    String IMMEDIATE = "immediate";
    String THREAD_POOL = "threadPool";
    String UI = "ui";
    String NEW_THREAD = "newThread";
    String SINGLE = "single";
}
