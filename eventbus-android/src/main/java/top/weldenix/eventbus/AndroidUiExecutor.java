/*
 * Runs commands on the Android main thread by posting them to a main-Looper Handler, and reports
 * ThreadMode.UI as its mode.
 */
package top.weldenix.eventbus;

import android.os.Handler;
import android.os.Looper;

/**
 * 使用主线程Handler的Executor
 */
public class AndroidUiExecutor implements EventExecutor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public String threadMode() {
        return ThreadMode.UI;
    }

    @Override
    public void execute(Runnable command) {
        // Posting queues the command and returns at once, so it runs later even when called from
        // the main thread.
        handler.post(command);
    }

    @Override
    public String toString() {
        return "AndroidUiExecutor";
    }
}
