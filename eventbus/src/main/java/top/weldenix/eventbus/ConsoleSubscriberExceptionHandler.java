/*
 * Reports a failed subscriber dispatch by printing the thread, subscriber method, event and stack
 * trace to standard output.
 */
package top.weldenix.eventbus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

enum ConsoleSubscriberExceptionHandler implements SubscriberExceptionHandler {
    /**
     * Single shared instance; the enum holds no state.
     */
    INSTANCE;

    @Override
    public void handleException(EventBus bus, Object event, Object subscriber, Method method, Throwable tr) {
        // Only one level of wrapping is stripped: a direct cause is reported if present, otherwise
        // the throwable itself.
        Throwable cause = tr.getCause() == null ? tr : tr.getCause();

        String message = new StringBuilder()
                .append("[").append(Thread.currentThread().getName()).append("] ")
                .append("Dispatch ").append(subscriber.getClass().getSimpleName()).append(".")
                .append(method.getName()).append("(e = ").append(event).append(")")
                .append(" failed: ").append(getStackTrace(cause))
                .toString();
        System.out.println(message);
    }

    private String getStackTrace(Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        // Flush so the whole trace reaches the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }
}
