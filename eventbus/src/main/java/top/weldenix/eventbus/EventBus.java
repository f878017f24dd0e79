/*
 * Delivers posted events to the subscriber methods that Registry finds on registered objects,
 * running each call on the executor named by that subscriber's thread mode. A static table maps
 * thread-mode names to executors. The built-in executors are added first and ServiceLoader entries
 * after them, so a provider that uses an existing name replaces the built-in one. Sticky events
 * are stored per exact runtime class and replayed when a sticky subscriber registers. An event
 * with no subscribers is posted again wrapped in a DeadEvent, unless it was sticky or is already a
 * DeadEvent.
 */
package top.weldenix.eventbus;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

public class EventBus {
    private static volatile EventBus DEFAULT;

    /**
     * Double-checked lazy creation; the volatile field makes the fully built instance visible to
     * threads that skip the lock.
     */
    public static EventBus getDefault() {
        if (DEFAULT == null) {
            synchronized (EventBus.class) {
                if (DEFAULT == null) {
                    DEFAULT = new EventBus();
                }
            }
        }
        return DEFAULT;
    }

    // === Executors ===
    private static final Map<String, Executor> EXECUTOR_MAP = new ConcurrentHashMap<>();

    public static void registerExecutors(EventExecutor... executors) {
        for (EventExecutor instance : executors) {
            // Registering again under the same thread mode replaces the earlier executor for that
            // name.
            EXECUTOR_MAP.put(instance.threadMode(), instance);
            System.out.println("EventBus.Executor[" + instance.threadMode() + "] = " + instance.getClass().getName());
        }
    }

    static {
        registerExecutors(EventExecutors.immediate());
        registerExecutors(EventExecutors.newThread());
        registerExecutors(EventExecutors.single());
        registerExecutors(EventExecutors.pool());
        registerExecutors(EventExecutors.ui());
        for (EventExecutor instance : ServiceLoader.load(EventExecutor.class)) {
            EXECUTOR_MAP.put(instance.threadMode(), instance);
            System.out.println("EventBus.executor[" + instance.threadMode() + "] = " + instance.getClass().getName());
        }
    }

    // === Events ===
    private final Registry registry = new Registry();
    // <eventType, <event1,event2,...>>
    private final Map<Class<?>, CopyOnWriteArraySet<Object>> stickyEvents = new ConcurrentHashMap<>();

    private EventBus() {
    }

    public void register(Object target) {
        registry.register(target, this::subscribeOnSticky);
    }

    public void unregister(Object target) {
        registry.unregister(target);
    }

    /**
     * Registry calls this only for a sticky subscriber it newly added. It replays every stored
     * event whose class is exactly the subscriber's event type; events stored under subclasses are
     * not replayed.
     */
    private void subscribeOnSticky(final Subscriber subscriber) {
        final CopyOnWriteArraySet<Object> events = stickyEvents.get(subscriber.eventType);
        if (events != null) {
            for (Object event : events) {
                execute(event, subscriber);
            }
        }
    }

    public void postSticky(Object event) {
        final Class<?> type = event.getClass();
        // Get, create, then putIfAbsent keeps a single set per type when several threads post the
        // first sticky event of a type at once; a thread that loses the race adopts the winning
        // set.
        CopyOnWriteArraySet<Object> events = stickyEvents.get(type);
        if (events == null) {
            events = new CopyOnWriteArraySet<>();
            CopyOnWriteArraySet<Object> origin = stickyEvents.get(type);
            if (origin == null) {
                origin = stickyEvents.putIfAbsent(type, events);
            }
            if (origin != null) {
                events = origin;
            }
        }
        // The store is a set compared by equals, so posting an equal sticky event twice keeps one
        // copy but still delivers both posts.
        events.add(event);
        post(event, true);
    }

    public boolean removeStickyEvent(Object event) {
        final Class<?> type = event.getClass();
        CopyOnWriteArraySet<Object> events = stickyEvents.get(type);
        if (events == null) {
            return false;
        } else {
            return events.remove(event);
        }
    }

    public Set<Object> removeStickyEvents(Class<?> type) {
        // Returns the removed set, or null when nothing was stored for that exact class.
        return stickyEvents.remove(type);
    }

    public void removeStickyEvents() {
        stickyEvents.clear();
    }

    public void post(Object event) {
        post(event, false);
    }

    private void post(Object event, boolean sticky) {
        // Matching uses only the event's exact runtime class, so subscribers to a superclass or
        // interface are not called. The returned set is a copy, so a once subscriber removed
        // inside the loop does not disturb it.
        final Set<Subscriber> subscribers = registry.getSubscribers(event.getClass());
        if (subscribers.isEmpty()) {
            if (!(event instanceof DeadEvent)) {
                if (!sticky) {
                    // The DeadEvent check ends the recursion: a DeadEvent that has no subscribers
                    // is simply dropped.
                    post(new DeadEvent(this, event));
                }
            }
        } else {
            for (Subscriber subscriber : subscribers) {
                execute(event, subscriber);
            }
        }
    }

    private void execute(final Object event, final Subscriber subscriber) {
        final Method method = subscriber.method;
        final Object target = subscriber.target;
        final Executor executor = findExecutorByThreadMode(subscriber.threadMode);
        // The task passes through EventBusPlugins.onExecute before reaching the executor. Only
        // reflective failures go to onError, and these include InvocationTargetException, which
        // wraps anything the subscriber method itself throws.
        final Runnable task = EventBusPlugins.onExecute(() -> {
            try {
                // A failure here is ignored; a public method still invokes, while an inaccessible
                // one then fails with IllegalAccessException and reaches onError.
                method.setAccessible(true);
            } catch (Throwable ignore) {
            }
            try {
                method.invoke(target, event);
            } catch (ReflectiveOperationException e) {
                EventBusPlugins.onError(this, event, target, method, e);
            }
        });
        executor.execute(task);
        // Removal happens as soon as the task is handed over, not after it runs, so with an
        // asynchronous mode it does not wait for the call to finish.
        if (subscriber.once) {
            registry.unsubscribe(subscriber);
        }
    }

    private Executor findExecutorByThreadMode(String threadMode) {
        final Executor executor = EXECUTOR_MAP.get(threadMode);
        if (executor == null) {
            // Thrown on the posting or registering thread before any task is created, when no
            // executor is registered for that name.
            throw new IllegalArgumentException("Cant execute in: " + threadMode);
        } else {
            return executor;
        }
    }
}
