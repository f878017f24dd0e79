/*
 * Keeps a set of Subscriber entries for each event type and finds @Subscribe methods on registered
 * objects by reflection. Discovery walks a class and its superclasses up to a stop class named by
 * @EventListener. The result is cached per class in a static map that every Registry instance
 * shares. register and unregister both build new Subscriber values from the cached methods, so
 * removal relies on Subscriber equality matching the entry that was added. A class with no
 * @Subscribe method, or with such a method whose parameter count is not one, is rejected with
 * IllegalArgumentException.
 */
package top.weldenix.eventbus;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

final class Registry {
    /**
     * Shared by all instances and never evicted.
     */
    private static final Map<Class<?>, List<Method>> METHOD_CACHE = new ConcurrentHashMap<>();

    // <eventType, <subscriber>>
    private final Map<Class<?>, CopyOnWriteArraySet<Subscriber>> subscriberMap = new ConcurrentHashMap<>();

    Set<Subscriber> getSubscribers(Class<?> eventType) {
        final CopyOnWriteArraySet<Subscriber> subscribers = subscriberMap.get(eventType);
        if (subscribers == null) {
            return Collections.emptySet();
        } else {
            // A snapshot, so callers can iterate while other threads subscribe or unsubscribe.
            return new HashSet<>(subscribers);
        }
    }

    void register(Object listener, StickySubscribeHandler handler) {
        final Class<?> subscriberType = listener.getClass();
        for (Method method : getCachingSubscriberMethods(subscriberType)) {
            Subscriber subscriber = new Subscriber(listener, method);
            // Replay runs only when add reports a new entry, so registering an object again while
            // an equal Subscriber is stored does not replay sticky events a second time.
            boolean absent = subscribe(subscriber);
            if (subscriber.sticky && absent) {
                handler.call(subscriber);
            }
        }
    }

    void unregister(Object listener) {
        final Class<?> subscriberType = listener.getClass();
        for (final Method method : getCachingSubscriberMethods(subscriberType)) {
            unsubscribe(listener, method);
        }
    }

    boolean subscribe(Subscriber subscriber) {
        final Class<?> eventType = subscriber.eventType;
        CopyOnWriteArraySet<Subscriber> subscribers = subscriberMap.get(eventType);
        // Same get, create, putIfAbsent pattern as sticky storage, so racing first subscriptions
        // to one event type share a single set.
        if (subscribers == null) {
            subscribers = new CopyOnWriteArraySet<>();
            CopyOnWriteArraySet<Subscriber> origin = subscriberMap.get(eventType);
            if (origin == null) {
                origin = subscriberMap.putIfAbsent(eventType, subscribers);
            }
            if (origin != null) {
                subscribers = origin;
            }
        }
        return subscribers.add(subscriber);
    }

    void unsubscribe(Subscriber subscriber) {
        final Class<?> eventType = subscriber.eventType;
        final CopyOnWriteArraySet<Subscriber> subscribers = subscriberMap.get(eventType);
        if (subscribers != null) {
            subscribers.remove(subscriber);
        }
    }

    void unsubscribe(Object listener, Method method) {
        unsubscribe(new Subscriber(listener, method));
    }

    static List<Method> getCachingSubscriberMethods(Class<?> type) {
        // The check, scan and put are not atomic, so two threads may both scan a class; the later
        // put overwrites the earlier one with an equivalent list.
        if (METHOD_CACHE.containsKey(type)) {
            return METHOD_CACHE.get(type);
        } else {
            final List<Method> methods = getAnnotatedSubscriberMethods(type);
            METHOD_CACHE.put(type, methods);
            return methods;
        }
    }

    private static Class<?> getStopClass(Class<?> type, Class<?> childStop) {
        if (childStop != null) {
            return childStop;
        } else {
            final EventListener listener = type.getAnnotation(EventListener.class);
            return listener == null ? null : listener.stopClass();
        }
    }

    private static List<Method> getAnnotatedSubscriberMethods(Class<?> type) {
        final Map<MethodIdentifier, Method> identifiers = new HashMap<>();
        Class<?> stop = getStopClass(type, null);
        // The step moves c to the superclass first and then reads that class's annotation.
        // Example: B extends A, and B carries @EventListener(stopClass = A.class). stop is A, so B
        // is scanned, c becomes A, which equals stop, and A's methods are skipped. A bare
        // @EventListener defaults to Object, so the walk goes to the top.
        for (Class<?> c = type; c != stop && c != Object.class; c = c.getSuperclass(), stop = getStopClass(c, stop)) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    final Class<?>[] argTypes = method.getParameterTypes();
                    if (argTypes.length != 1) {
                        throw new IllegalArgumentException(String.format("@Subscribe " +
                                "method %s must have exactly 1 parameter", method.getName()));
                    } else {
                        final MethodIdentifier identifier = new MethodIdentifier(method);
                        // Subclasses are scanned first, so for an override with the same name and
                        // parameter type the subclass's Method is kept and the superclass copy is
                        // skipped.
                        if (!identifiers.containsKey(identifier)) {
                            identifiers.put(identifier, method);
                        }
                    }
                }
            }
        }
        if (identifiers.isEmpty()) {
            throw new IllegalArgumentException("@Subscribe method required in class" +
                    ": " + type.getSimpleName());
        } else {
            // HashMap value order is unspecified, so the order of subscription does not follow
            // declaration order.
            return new LinkedList<>(identifiers.values());
        }
    }

    /**
     * Override key made of the name plus the single parameter type; return type and modifiers are
     * ignored.
     */
    private static final class MethodIdentifier {
        private final String name;
        private final Class<?> eventType;

        MethodIdentifier(Method method) {
            this.name = method.getName();
            this.eventType = method.getParameterTypes()[0];
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + name.hashCode();
            result = prime * result + eventType.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MethodIdentifier) {
                MethodIdentifier other = (MethodIdentifier) obj;
                return name.equals(other.name) && eventType.equals(other.eventType);
            } else {
                return false;
            }
        }
    }
}
