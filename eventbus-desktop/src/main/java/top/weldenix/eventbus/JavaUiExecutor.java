/*
 * Runs event handlers on the AWT event dispatch thread for the UI thread mode.
 */
package top.weldenix.eventbus;

import java.awt.EventQueue;

public class JavaUiExecutor implements EventExecutor {

    @Override
    public String threadMode() {
        return ThreadMode.UI;
    }

    @Override
    public void execute(Runnable runnable) {
        // Queues the task and returns at once, even when already on the dispatch thread.
        EventQueue.invokeLater(runnable);
    }

}
