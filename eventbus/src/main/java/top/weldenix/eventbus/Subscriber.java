/*
 * Holds one annotated method of one listener, with the annotation's settings read once at
 * construction. Sameness goes by the target's identity, not its equals, so two equal but distinct
 * listener objects give separate subscribers.
 */
package top.weldenix.eventbus;

import java.lang.reflect.Method;

/**
 * One @Subscribe method of one listener; equal when target and method are the same.
 */
final class Subscriber {
    final Object target;
    final Method method;
    final Class<?> eventType;
    final String threadMode;
    final boolean once;
    final boolean sticky;

    Subscriber(Object target, Method method) {
        // The method must carry @Subscribe, since the annotation is used without a null check.
        final Subscribe subscribe = method.getAnnotation(Subscribe.class);
        this.target = target;
        this.method = method;
        // The first parameter's type is the event type this subscriber receives.
        this.eventType = method.getParameterTypes()[0];
        this.threadMode = subscribe.thread();
        this.once = subscribe.once();
        this.sticky = subscribe.sticky();
    }

    @Override
    public int hashCode() {
        // Uses the identity hash to stay consistent with the == comparison in equals.
        return 31 * System.identityHashCode(target) + method.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Subscriber) {
            Subscriber other = (Subscriber) obj;
            return target == other.target && method.equals(other.method);
        } else {
            return false;
        }
    }
}
