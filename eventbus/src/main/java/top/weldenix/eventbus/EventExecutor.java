/*
 * An Executor that names the thread mode EventBus stores it under.
 */
package top.weldenix.eventbus;

import java.util.concurrent.Executor;

public interface EventExecutor extends Executor {
    String threadMode();
}
