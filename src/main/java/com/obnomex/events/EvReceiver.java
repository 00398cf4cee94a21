package com.obnomex.events;

/**
 * Receives the events posted through {@link EV}, always on the main thread.
 */
public interface EvReceiver
{
    /**
     * @return true when the event was handled and the receiver wants further events of this name;
     * false drops the receiver from this event until it registers again.
     */
    boolean uiEvent(String event, Object data);
}
