import top.weldenix.eventbus.EventBus;
import top.weldenix.eventbus.Subscribe;
import top.weldenix.eventbus.ThreadMode;

/**
 * Registers one listener, posts a few events and prints each delivery with its thread.
 */
public class Example {

    public static class Listener {
        @Subscribe
        public void onImmediate(String event) {
            print("immediate", event);
        }

        @Subscribe(thread = ThreadMode.SINGLE)
        public void onSingle(String event) {
            print("single", event);
        }

        @Subscribe(thread = ThreadMode.UI)
        public void onUi(String event) {
            print("ui", event);
        }

        @Subscribe(once = true)
        public void onFirstNumber(Integer event) {
            print("once", event);
        }

        @Subscribe(sticky = true)
        public void onSticky(Long event) {
            print("sticky", event);
        }

        private static void print(String subscriber, Object event) {
            System.out.println(subscriber + " got " + event + " on " + Thread.currentThread().getName());
        }
    }

    public static void main(String[] args) throws InterruptedException {
        EventBus bus = EventBus.getDefault();
        bus.postSticky(42L);
        Listener listener = new Listener();
        bus.register(listener);
        bus.post("hello");
        bus.post(1);
        bus.post(2);
        // The single and ui subscribers run later on their own threads: give them a moment.
        Thread.sleep(500);
        bus.unregister(listener);
    }
}
