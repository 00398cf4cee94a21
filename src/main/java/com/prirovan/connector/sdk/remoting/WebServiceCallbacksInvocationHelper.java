package com.prirovan.connector.sdk.remoting;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Web service callbacks invocation helper.
 *
 * @param <T> the type parameter
 */
public class WebServiceCallbacksInvocationHelper<T> {

    /**
     * The listener gets these lists themselves, not copies, so later adds change what it holds.
     */
    private List<T> successes;
    private List<Exception> failures;
    private int cancelCount;
    private int expectedCount;
    private OnInvocationsDoneListener listener;

    /**
     * Instantiates a new Web service callbacks invocation helper.
     *
     * @param expectedCount the expected count
     * @param listener      the listener
     */
    public WebServiceCallbacksInvocationHelper(int expectedCount, OnInvocationsDoneListener<T> listener) {
        this.expectedCount = expectedCount;
        this.listener = listener;

        this.successes = new ArrayList<>();
        this.failures = new ArrayList<>();
    }

    /**
     * Callers already hold this lock, so the counts cannot change during the check.
     */
    private synchronized void notifyIfDone() {
        // Results are counted after each add. The listener runs while this object's lock is held,
        // so it blocks the add methods until it returns.
        if (successes.size() == expectedCount || cancelCount == expectedCount || (successes.size() + failures.size() + cancelCount) == expectedCount) {
            listener.onInvocationsDone(expectedCount, successes, failures, cancelCount);
        }
    }

    /**
     * Add on cancel.
     */
    public synchronized void addOnCancel() {
        cancelCount++;
        notifyIfDone();
    }

    /**
     * Add on failure.
     *
     * @param e the e
     */
    public synchronized void addOnFailure(Exception e) {
        failures.add(e);
        notifyIfDone();
    }

    /**
     * Add on success.
     *
     * @param response the response
     */
    public synchronized void addOnSuccess(T response) {
        successes.add(response);
        notifyIfDone();
    }

    /**
     * On invocation done listener.
     *
     * @param <T> the type parameter
     */
    public interface OnInvocationsDoneListener<T> {
        /**
         * On invocations done.
         *
         * @param expectedCount the expected count
         * @param successes     the successes
         * @param failures      the failures
         * @param cancelCount   the cancel count
         */
        void onInvocationsDone(int expectedCount, List<T> successes, List<Exception> failures, int cancelCount);
    }
}
