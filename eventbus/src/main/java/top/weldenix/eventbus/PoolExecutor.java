/*
 * Shared, bounded thread pool for the threadPool mode. With 8 processors the core size is 8 and
 * the maximum is 16; with 4 processors or fewer they are 4 and 8.
 */
package top.weldenix.eventbus;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class PoolExecutor extends ThreadPoolExecutor implements EventExecutor {
    private static final int CORE_POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors());
    private static final int MAX_POOL_SIZE = CORE_POOL_SIZE * 2;

    static final PoolExecutor INSTANCE = new PoolExecutor();

    private PoolExecutor() {
        // ThreadPoolExecutor fills the core threads first, then the queue of 64, and only then
        // grows toward the maximum. Past that, the default abort policy throws
        // RejectedExecutionException on the posting thread.
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(64), new NamedThreadFactory("EventBusPool"));
        // Even core threads exit after 30 idle seconds, so an idle bus keeps no pool threads
        // alive.
        allowCoreThreadTimeOut(true);
        System.out.println("EventBus.PoolExecutor: corePoolSize=" + CORE_POOL_SIZE + ", maxPoolSize=" + MAX_POOL_SIZE);
    }

    @Override
    public String threadMode() {
        return ThreadMode.THREAD_POOL;
    }
}
