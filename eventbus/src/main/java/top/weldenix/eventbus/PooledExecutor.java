/*
 * Runs submitted event tasks on a thread pool of named threads, capped at the processor count, and
 * reports itself as thread-pool mode.
 */
package top.weldenix.eventbus;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PooledExecutor extends ThreadPoolExecutor implements EventExecutor {

    public PooledExecutor () {
        // With a core size of zero, every thread may end after 60 idle seconds; the queue holds at
        // most 32767 waiting tasks.
        super(0, Runtime.getRuntime().availableProcessors(), 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(Short.MAX_VALUE),
                new NamedThreadFactory("EventBusPooled"));
    }

    @Override
    public String threadMode() {
        return ThreadMode.THREAD_POOL;
    }
}
