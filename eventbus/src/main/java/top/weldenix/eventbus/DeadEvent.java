package top.weldenix.eventbus;

/**
 * Posted in place of an event that no subscriber received.
 */
public class DeadEvent {
    private final EventBus eventBus;
    private final Object event;

    DeadEvent(EventBus eventBus, Object event) {
        this.eventBus = eventBus;
        this.event = event;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Object getEvent() {
        return event;
    }
}
