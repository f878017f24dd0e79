/*
 * Callback that receives a failed dispatch's bus, event, subscriber, method and throwable.
 */
package top.weldenix.eventbus;

import java.lang.reflect.Method;

public interface SubscriberExceptionHandler {
    void handleException(EventBus bus, Object event, Object subscriber, Method method, Throwable tr);
}
