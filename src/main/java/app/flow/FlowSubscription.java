package app.flow;

/**
 * Link between a subscriber and its source.
 * request() asks for at most the given number of items; cancel() stops further delivery.
 */
public interface FlowSubscription {

    /**
     * The count is a long, so demand beyond the int range can be requested.
     */
    void request(long count);

    void cancel();

}
