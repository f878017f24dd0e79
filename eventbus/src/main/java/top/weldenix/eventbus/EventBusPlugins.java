package top.weldenix.eventbus;

import java.lang.reflect.Method;

/**
 * Hooks into every delivery: an {@link OnExecuteAssembly} that wraps each task, and the
 * {@link SubscriberExceptionHandler} that receives each subscriber failure.
 */
public final class EventBusPlugins {
    private static volatile OnExecuteAssembly onExecuteAssembly;
    private static volatile SubscriberExceptionHandler subscriberExceptionHandler = ConsoleSubscriberExceptionHandler.INSTANCE;

    private EventBusPlugins() {
    }

    /**
     * null removes the assembly, so tasks run as they are.
     */
    public static void setOnExecuteAssembly(OnExecuteAssembly assembly) {
        onExecuteAssembly = assembly;
    }

    /**
     * null puts back the default, which prints to standard output.
     */
    public static void setSubscriberExceptionHandler(SubscriberExceptionHandler handler) {
        subscriberExceptionHandler = handler == null ? ConsoleSubscriberExceptionHandler.INSTANCE : handler;
    }

    static Runnable onExecute(Runnable task) {
        final OnExecuteAssembly assembly = onExecuteAssembly;
        return assembly == null ? task : assembly.apply(task);
    }

    static void onError(EventBus bus, Object event, Object subscriber, Method method, Throwable tr) {
        subscriberExceptionHandler.handleException(bus, event, subscriber, method, tr);
    }
}
