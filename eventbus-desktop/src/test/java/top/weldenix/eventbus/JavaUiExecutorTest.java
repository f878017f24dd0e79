/*
 * Checks that, on desktop, the service-loaded JavaUiExecutor delivers a UI-mode subscriber on the
 * AWT event dispatch thread.
 */
package top.weldenix.eventbus;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JavaUiExecutorTest {
    private final CountDownLatch delivered = new CountDownLatch(1);
    /**
     * Written on the dispatch thread and read on the test thread, hence volatile.
     */
    private volatile boolean onDispatchThread;

    @Subscribe(thread = ThreadMode.UI)
    public void onEvent(String event) {
        onDispatchThread = EventQueue.isDispatchThread();
        delivered.countDown();
    }

    @Test
    public void uiSubscriberRunsOnAwtEventThreadThroughJavaUiExecutor() throws InterruptedException {
        assertTrue(ServiceLoader.load(EventExecutor.class).iterator().next() instanceof JavaUiExecutor);
        EventBus.getDefault().register(this);
        try {
            EventBus.getDefault().post("e");
            // Delivery is asynchronous, so the test waits up to ten seconds and fails if the latch
            // never reaches zero.
            assertTrue(delivered.await(10, TimeUnit.SECONDS));
            assertTrue(onDispatchThread);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
