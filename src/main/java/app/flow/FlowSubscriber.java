package app.flow;

/**
 * Receives the items, errors and completion signal of a stream.
 * onSubscribe() hands over the FlowSubscription through which items are requested.
 */
public interface FlowSubscriber {

    void onSubscribe(FlowSubscription subscription);

    /**
     * Items arrive as plain Object, so implementations must cast them before using them.
     */
    void onNext(Object item);

    void onError(Throwable throwable);

    void onComplete();

}
