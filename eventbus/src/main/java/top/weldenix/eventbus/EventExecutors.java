package top.weldenix.eventbus;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The built-in executors, one for each {@link ThreadMode}.
 */
final class EventExecutors {
    private EventExecutors() {
    }

    static EventExecutor immediate() {
        return ImmediateExecutor.INSTANCE;
    }

    static EventExecutor newThread() {
        return NewThreadExecutor.INSTANCE;
    }

    static EventExecutor single() {
        return SingleExecutor.INSTANCE;
    }

    static EventExecutor pool() {
        return PoolExecutor.INSTANCE;
    }

    static EventExecutor ui() {
        return DelegateUiExecutor.INSTANCE;
    }

    private enum ImmediateExecutor implements EventExecutor {
        INSTANCE;

        @Override
        public String threadMode() {
            return ThreadMode.IMMEDIATE;
        }

        @Override
        public void execute(Runnable command) {
            // Runs in the posting thread before post returns.
            command.run();
        }
    }

    private static class SingleExecutor extends ThreadPoolExecutor implements EventExecutor {
        static final SingleExecutor INSTANCE = new SingleExecutor();

        private SingleExecutor() {
            // One thread and an unbounded queue, so tasks run one at a time in posting order.
            super(1, 1, 30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new NamedThreadFactory("EventBusSingle"));
            allowCoreThreadTimeOut(true);
        }

        @Override
        public String threadMode() {
            return ThreadMode.SINGLE;
        }
    }
}
