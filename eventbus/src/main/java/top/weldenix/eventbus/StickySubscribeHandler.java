/*
 * Callback Registry uses to replay stored sticky events to a newly added sticky subscriber.
 */
package top.weldenix.eventbus;

interface StickySubscribeHandler {
    /**
     * 调用该订阅粘性事件
     */
    void call(Subscriber subscriber);
}
