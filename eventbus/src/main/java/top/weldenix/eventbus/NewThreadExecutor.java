/*
 * Runs each task on a newly started thread from a named factory: one thread per task, with no
 * queue and no reuse.
 */
package top.weldenix.eventbus;

import java.util.concurrent.ThreadFactory;

enum NewThreadExecutor implements EventExecutor {
    INSTANCE;
    private static final ThreadFactory factory;

    static {
        factory = new NamedThreadFactory("EventBusNewThread");
    }

    @Override
    public String threadMode() {
        return ThreadMode.NEW_THREAD;
    }

    @Override
    public void execute(Runnable command) {
        factory.newThread(command).start();
    }
}
