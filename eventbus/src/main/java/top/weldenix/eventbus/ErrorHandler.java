/*
 * Callback that receives a failed subscriber call with its event, target and method.
 */
package top.weldenix.eventbus;

import java.lang.reflect.Method;

public interface ErrorHandler {
    void onError(EventBus eventBus,Object event, Object subscribeObject, Method subscribeMethod, Throwable cause);
}
