/*
 * Checks under Robolectric that UI-mode work is handed to the Android main looper instead of
 * running where it was posted. Both tests record the running thread in one list and share a helper
 * that asserts nothing ran before the main looper is drained and exactly one run happened on its
 * thread afterwards.
 */
package top.weldenix.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUiExecutorTest {
    private final List<Thread> ran = Collections.synchronizedList(new ArrayList<>());

    @Subscribe(thread = ThreadMode.UI)
    public void onEvent(String event) {
        ran.add(Thread.currentThread());
    }

    private void assertRunsOnlyWhenMainLooperRuns() {
        assertTrue(ran.isEmpty());
        // Robolectric holds tasks posted to the main looper until it is idled, so this drains
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), ran);
    }

    @Test
    public void uiSubscriberRunsOnMainLooperThroughAndroidUiExecutor() throws InterruptedException {
        // The first service-loaded EventExecutor must be the Android one, or the bus would route
        // UI mode elsewhere.
        assertTrue(ServiceLoader.load(EventExecutor.class).iterator().next() instanceof AndroidUiExecutor);
        EventBus.getDefault().register(this);
        try {
            // Posting from another thread makes delivery hop to the main looper; join ensures post
            // has returned before the check.
            Thread poster = new Thread(() -> EventBus.getDefault().post("e"));
            poster.start();
            poster.join();
            assertRunsOnlyWhenMainLooperRuns();
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void delegateUiExecutorPostsToMainLooper() {
        DelegateUiExecutor.INSTANCE.execute(() -> ran.add(Thread.currentThread()));
        assertRunsOnlyWhenMainLooperRuns();
    }
}
