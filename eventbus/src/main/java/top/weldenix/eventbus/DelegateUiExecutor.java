/*
 * Supplies the executor for the "ui" thread mode by probing the classpath once, when the shared
 * instance is built, and forwarding every task to the backend it found. The Android Handler class
 * is tried first and the AWT EventQueue second. Both are reached only through reflection, so
 * neither platform is a compile-time dependency. If neither class loads, every task submitted in
 * this mode throws.
 */
package top.weldenix.eventbus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

class DelegateUiExecutor implements EventExecutor {
    static final DelegateUiExecutor INSTANCE = new DelegateUiExecutor();
    private static final String CLS_ANDROID_HANDLER = "android.os.Handler";
    private static final String CLS_ANDROID_LOOPER = "android.os.Looper";
    private static final String CLS_AWT_EVENT_QUEUE = "java.awt.EventQueue";

    private final Executor executor;

    private DelegateUiExecutor() {
        // The backend is fixed here and the platform checks never run again, so classes that
        // become loadable later make no difference.
        executor = newExecutor();
    }

    private Executor newExecutor() {
        // Android is probed before AWT, so a classpath that carries both picks the Android
        // main-thread handler.
        if (isAndroid()) {
            return new AndroidExecutor();
        }
        if (isAwt()) {
            return new AwtExecutor();
        }
        return new BadExecutor();
    }

    @Override
    public String threadMode() {
        return ThreadMode.UI;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    private boolean isAndroid() {
        try {
            Class.forName(CLS_ANDROID_HANDLER);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private boolean isAwt() {
        try {
            Class.forName(CLS_AWT_EVENT_QUEUE);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Fallback when no UI toolkit class loads: a task in the ui mode fails with
     * IllegalStateException instead of running on some other thread.
     */
    private static class BadExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            throw new IllegalStateException("Bad Executor");
        }
    }

    private static class AwtExecutor implements Executor {
        private Method invokeLaterMethod = null;

        /**
         * A reflection failure is printed and swallowed, which leaves invokeLaterMethod null, so
         * the problem only surfaces at the first execute call.
         */
        AwtExecutor() {
            try {
                final Class<?> clsEventQueue = Class.forName(CLS_AWT_EVENT_QUEUE);
                this.invokeLaterMethod = clsEventQueue.getMethod("invokeLater", Runnable.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void execute(Runnable command) {
            if (invokeLaterMethod == null) {
                throw new NullPointerException("invokeLaterMethod == null");
            } else {
                try {
                    // invokeLater is static, so the receiver is null; the task is queued for the
                    // AWT event dispatch thread and this call returns without waiting for it.
                    invokeLaterMethod.invoke(null, command);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static class AndroidExecutor implements Executor {
        private Object handler = null;
        private Method postMethod = null;

        /**
         * Builds a Handler bound to the main Looper, so posted tasks run on the Android main
         * thread whatever thread posts them. Any failure leaves handler or postMethod null, and
         * that is reported only when execute runs.
         */
        AndroidExecutor() {
            try {
                final Class<?> clsLooper = Class.forName(CLS_ANDROID_LOOPER);
                final Method getMainLooper = clsLooper.getDeclaredMethod("getMainLooper");
                final Object mainLooper = getMainLooper.invoke(null);
                final Class<?> clsHandler = Class.forName(CLS_ANDROID_HANDLER);
                final Constructor<?> handlerCtor = clsHandler.getConstructor(clsLooper);
                postMethod = clsHandler.getMethod("post",Runnable.class);
                handler = handlerCtor.newInstance(mainLooper);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void execute(Runnable command) {
            if (handler == null) {
                throw new NullPointerException("handler == null");
            }
            if (postMethod == null) {
                throw new NullPointerException("postMethod == null");
            }
            try {
                postMethod.invoke(handler, command);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
