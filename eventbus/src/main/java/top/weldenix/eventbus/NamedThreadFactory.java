package top.weldenix.eventbus;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads name-1, name-2, ...; they are daemons, so an idle bus never keeps the program alive.
 */
class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger counter = new AtomicInteger();

    NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable command) {
        final Thread thread = new Thread(command, name + "-" + counter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
