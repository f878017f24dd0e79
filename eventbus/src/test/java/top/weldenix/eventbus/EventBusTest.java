/*
 * Exercises the default bus end to end: delivery by exact event type, scanning across
 * superclasses, rejection of bad listeners, thread modes, once and sticky subscribers, dead
 * events, replaceable executors and the plugin hooks. Every test shares the one default bus, so
 * listeners go through a helper that remembers them, and an @After method unregisters them and
 * resets sticky events, plugins and the two built-in executors that tests replace. Several tests
 * race threads or wait on latches with a ten-second limit, because some modes deliver
 * asynchronously.
 */
package top.weldenix.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class EventBusTest {
    /**
     * The process-wide bus, so any state a test leaves behind leaks into later tests unless
     * restore undoes it.
     */
    private final EventBus bus = EventBus.getDefault();
    private final List<Object> listeners = new ArrayList<>();

    /**
     * Remembers each listener so restore can unregister it even when the test fails midway.
     */
    private <T> T register(T listener) {
        bus.register(listener);
        listeners.add(listener);
        return listener;
    }

    @After
    public void restore() {
        for (Object listener : listeners) {
            bus.unregister(listener);
        }
        bus.removeStickyEvents();
        EventBusPlugins.setOnExecuteAssembly(null);
        EventBusPlugins.setSubscriberExceptionHandler(null);
        // Puts back the built-in immediate and pool executors that ownExecutorsAddAndReplaceModes
        // and pooledExecutorTakesOverThreadPoolMode replace.
        EventBus.registerExecutors(EventExecutors.immediate(), EventExecutors.pool());
    }

    public static class Recorder {
        final List<Object> received = Collections.synchronizedList(new ArrayList<>());
    }

    public static class StringListener extends Recorder {
        @Subscribe
        public void onString(String event) {
            received.add(event);
        }

        /**
         * Never expected to fire for a String post: the next test asserts only the exact-type
         * subscriber received "a".
         */
        @Subscribe
        public void onObject(Object event) {
            received.add("object");
        }
    }

    @Test
    public void postReachesExactTypeSubscribersUntilUnregistered() {
        StringListener first = register(new StringListener());
        StringListener second = register(new StringListener());
        bus.post("a");
        bus.unregister(first);
        bus.post("b");
        // first got "a" but not "b", showing unregister stops later deliveries; neither list holds
        // "object".
        assertEquals(Collections.singletonList("a"), first.received);
        assertEquals(Arrays.asList("a", "b"), second.received);
    }

    public static class Parent extends Recorder {
        @Subscribe
        public void onString(String event) {
            received.add("parent " + event);
        }

        @Subscribe
        public void onInteger(Integer event) {
            received.add("parent " + event);
        }
    }

    public static class Child extends Parent {
        @Override
        @Subscribe
        public void onString(String event) {
            received.add("child " + event);
        }
    }

    @EventListener(stopClass = Parent.class)
    public static class StoppedChild extends Parent {
        @Subscribe
        public void onLong(Long event) {
            received.add("stopped " + event);
        }
    }

    /**
     * Child's override replaces Parent's String subscriber while Parent's Integer one is still
     * inherited. StoppedChild's stopClass of Parent keeps Parent's methods from being scanned, so
     * it gets only the Long.
     */
    @Test
    public void scanningTakesSuperclassesOverridesAndStopClass() {
        Child child = register(new Child());
        StoppedChild stopped = register(new StoppedChild());
        bus.post("s");
        bus.post(1);
        bus.post(2L);
        assertEquals(Arrays.asList("child s", "parent 1"), child.received);
        assertEquals(Collections.singletonList("stopped 2"), stopped.received);
    }

    public static class TwoParameters {
        @Subscribe
        public void on(String a, String b) {
        }
    }

    public static class Unserved {
        @Subscribe(thread = "nowhere")
        public void on(Short event) {
        }
    }

    @Test
    public void refusesBadListenersAndUnservedModes() {
        // A subscriber with two parameters and an object with no subscribers are both refused at
        // register.
        for (Object listener : Arrays.asList(new TwoParameters(), new Object())) {
            try {
                bus.register(listener);
                fail("registered " + listener);
            } catch (IllegalArgumentException expected) {
            }
        }
        // An unknown thread mode is accepted at register and refused only when an event reaches
        // it.
        register(new Unserved());
        try {
            bus.post((short) 1);
            fail("posted to an unserved mode");
        } catch (IllegalArgumentException expected) {
        }
    }

    public static class ModeListener {
        final Map<String, Thread> threads = new ConcurrentHashMap<>();
        final List<Integer> singleOrder = Collections.synchronizedList(new ArrayList<>());
        /**
         * Four String subscribers in different modes plus fifty Integer posts to the single-mode
         * subscriber.
         */
        final CountDownLatch latch = new CountDownLatch(4 + 50);

        private void record(String mode) {
            threads.put(mode, Thread.currentThread());
            latch.countDown();
        }

        @Subscribe
        public void immediate(String event) {
            record(ThreadMode.IMMEDIATE);
        }

        @Subscribe(thread = ThreadMode.NEW_THREAD)
        public void newThread(String event) {
            record(ThreadMode.NEW_THREAD);
        }

        @Subscribe(thread = ThreadMode.SINGLE)
        public void single(Integer event) {
            singleOrder.add(event);
            latch.countDown();
        }

        @Subscribe(thread = ThreadMode.THREAD_POOL)
        public void pool(String event) {
            record(ThreadMode.THREAD_POOL);
        }

        @Subscribe(thread = ThreadMode.UI)
        public void ui(String event) {
            // Records under another key off the dispatch thread, so the containsKey check below
            // fails.
            record(EventQueue.isDispatchThread() ? ThreadMode.UI : "not ui");
        }
    }

    @Test
    public void threadModesRunOnTheirThreads() throws InterruptedException {
        ModeListener listener = register(new ModeListener());
        List<Integer> posted = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            posted.add(i);
            bus.post(i);
        }
        bus.post("e");
        assertTrue(listener.latch.await(10, TimeUnit.SECONDS));
        // Immediate mode runs on the posting thread itself.
        assertSame(Thread.currentThread(), listener.threads.get(ThreadMode.IMMEDIATE));
        assertTrue(listener.threads.get(ThreadMode.NEW_THREAD).getName().startsWith("EventBusNewThread-"));
        assertTrue(listener.threads.get(ThreadMode.THREAD_POOL).getName().startsWith("EventBusPool-"));
        assertTrue(listener.threads.containsKey(ThreadMode.UI));
        // The single executor's one thread keeps all fifty events in posting order.
        assertEquals(posted, listener.singleOrder);
    }

    public static class OnceListener extends Recorder {
        @Subscribe(once = true)
        public void once(String event) {
            received.add(event);
        }
    }

    @Test
    public void onceSubscriberGetsOnlyTheFirstEvent() {
        OnceListener listener = register(new OnceListener());
        bus.post("first");
        bus.post("second");
        // A once subscriber is dropped after its first delivery, so "second" never arrives.
        assertEquals(Collections.singletonList("first"), listener.received);
    }

    public static class Note {
        final String text;

        Note(String text) {
            this.text = text;
        }
    }

    public static class StickyListener extends Recorder {
        @Subscribe(sticky = true)
        public void sticky(Note note) {
            received.add(note.text);
        }

        @Subscribe
        public void plain(Note note) {
            received.add("plain " + note.text);
        }
    }

    @Test
    public void stickyEventsReachLaterSubscribersUntilRemoved() {
        Note first = new Note("1");
        bus.postSticky(first);
        bus.postSticky(new Note("2"));
        List<Object> replayed = register(new StickyListener()).received;
        // Replay order of the two stickies is not fixed, so the test sorts before comparing.
        Collections.sort((List) replayed);
        assertEquals(Arrays.asList("1", "2"), replayed);
        // Returns true because first was still held; the next listener replays only "2".
        assertTrue(bus.removeStickyEvent(first));
        assertEquals(Collections.singletonList("2"), register(new StickyListener()).received);
        // Removing by class returns the removed events, here just Note "2".
        assertEquals(1, bus.removeStickyEvents(Note.class).size());
        assertTrue(register(new StickyListener()).received.isEmpty());
        bus.postSticky(new Note("3"));
        bus.removeStickyEvents();
        // false since first was already removed.
        assertFalse(bus.removeStickyEvent(first));
    }

    /**
     * The barrier releases both threads together; the calling thread is one of the two racers.
     */
    private static void raceTwoThreads(Runnable task) throws InterruptedException {
        CyclicBarrier barrier = new CyclicBarrier(2);
        Runnable raced = () -> {
            try {
                barrier.await();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            task.run();
        };
        Thread other = new Thread(raced);
        other.start();
        raced.run();
        other.join();
    }

    @Test
    public void concurrentFirstStickyPostsAndRegistrationsAreAllKept() throws InterruptedException {
        // Many rounds so that truly simultaneous first calls are likely to happen at least once.
        for (int round = 0; round < 2000; round++) {
            raceTwoThreads(() -> bus.postSticky(new Note("n")));
            // Both concurrent sticky posts of one class must be kept, not one overwriting the
            // other.
            assertEquals(2, bus.removeStickyEvents(Note.class).size());
            Registry registry = new Registry();
            raceTwoThreads(() -> registry.register(new StringListener(), subscriber -> {
            }));
            // Two distinct StringListener instances race to register, and each must end up with
            // its own String subscriber.
            assertEquals(2, registry.getSubscribers(String.class).size());
        }
    }

    public static class DeadListener extends Recorder {
        @Subscribe
        public void dead(DeadEvent event) {
            assertSame(EventBus.getDefault(), event.getEventBus());
            received.add(event.getEvent());
        }
    }

    @Test
    public void unheardEventComesBackAsDeadEvent() {
        DeadListener listener = register(new DeadListener());
        Note unheard = new Note("x");
        bus.post(unheard);
        // A sticky post nobody hears is not turned into a DeadEvent; only the plain post is.
        bus.postSticky(new Note("sticky"));
        assertEquals(Collections.singletonList(unheard), listener.received);
    }

    public static class LoadedExecutor implements EventExecutor {
        static final AtomicInteger RUNS = new AtomicInteger();
        private final String mode;

        /**
         * The no-argument form serves mode "loaded", which OwnModeListener subscribes to although
         * the test registers only an IMMEDIATE instance.
         */
        public LoadedExecutor() {
            this("loaded");
        }

        LoadedExecutor(String mode) {
            this.mode = mode;
        }

        @Override
        public String threadMode() {
            return mode;
        }

        @Override
        public void execute(Runnable command) {
            RUNS.incrementAndGet();
            command.run();
        }
    }

    public static class OwnModeListener extends Recorder {
        @Subscribe(thread = "loaded")
        public void loaded(String event) {
            received.add("loaded " + event);
        }

        @Subscribe
        public void immediate(String event) {
            received.add("immediate " + event);
        }
    }

    @Test
    public void ownExecutorsAddAndReplaceModes() {
        // Replaces the immediate mode with a counting executor that still runs tasks inline.
        EventBus.registerExecutors(new LoadedExecutor(ThreadMode.IMMEDIATE));
        OwnModeListener listener = register(new OwnModeListener());
        int before = LoadedExecutor.RUNS.get();
        bus.post("e");
        Collections.sort((List) listener.received);
        assertEquals(Arrays.asList("immediate e", "loaded e"), listener.received);
        // Two runs: one for the replaced immediate mode and one for the "loaded" mode.
        assertEquals(before + 2, LoadedExecutor.RUNS.get());
    }

    public static class PoolListener {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile Thread thread;

        @Subscribe(thread = ThreadMode.THREAD_POOL)
        public void pool(String event) {
            thread = Thread.currentThread();
            latch.countDown();
        }
    }

    @Test
    public void pooledExecutorTakesOverThreadPoolMode() throws InterruptedException {
        // Replaces the thread pool mode; its threads carry the prefix checked below.
        EventBus.registerExecutors(new PooledExecutor());
        PoolListener listener = register(new PoolListener());
        bus.post("e");
        assertTrue(listener.latch.await(10, TimeUnit.SECONDS));
        assertTrue(listener.thread.getName().startsWith("EventBusPooled-"));
    }

    public static class FailingListener {
        @Subscribe
        public void fail(String event) {
            throw new IllegalStateException("boom " + event);
        }
    }

    @Test
    public void pluginsWrapDeliveriesAndReceiveFailures() throws Exception {
        AtomicInteger wrapped = new AtomicInteger();
        List<Object> failures = new ArrayList<>();
        // The assembly wraps every task, so the counter shows how many deliveries went through it.
        EventBusPlugins.setOnExecuteAssembly(task -> () -> {
            wrapped.incrementAndGet();
            task.run();
        });
        EventBusPlugins.setSubscriberExceptionHandler((bus, event, subscriber, method, tr) ->
                failures.addAll(Arrays.asList(bus, event, subscriber, method.getName(), tr.getCause().getMessage())));
        FailingListener listener = register(new FailingListener());
        bus.post("a");
        assertEquals(1, wrapped.get());
        assertEquals(Arrays.asList(bus, "a", listener, "fail", "boom a"), failures);

        // null restores the default handler, which prints to standard output, so output is
        // captured around the post.
        EventBusPlugins.setSubscriberExceptionHandler(null);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            bus.post("b");
        } finally {
            System.setOut(out);
        }
        // The expected line shows the class, method, event and cause.
        assertTrue(printed.toString(), printed.toString().contains("FailingListener.fail(e = b) failed: java.lang.IllegalStateException: boom b"));
    }
}
