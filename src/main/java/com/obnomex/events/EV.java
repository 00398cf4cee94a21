/*
 * Keeps, per event name, a list of weak references to receivers and calls them on the main thread.
 * register adds to that list under the map's lock. post calls deliver directly when already on the
 * main thread, so receivers run before post returns; otherwise it hands deliver to a main-thread
 * Handler made on first use. deliver walks a copy of the list and removes from the live list each
 * reference whose receiver is gone or answered false.
 */
package com.obnomex.events;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's event bus. Events are posted by name with an optional value and delivered on the main
 * thread to the receivers registered for that name. Receivers are held weakly and never need to
 * unregister: one that is gone, or that answers false, is dropped from that event's list.
 */
public final class EV
{
    /**
     * Its own monitor guards the map, every list in it and the creation of mainHandler. A cleared
     * reference stays in its list until that event is next delivered.
     */
    private static final HashMap<String, ArrayList<WeakReference<EvReceiver>>> receivers = new HashMap<>();

    private static Handler mainHandler;

    private EV()
    {
    }

    /**
     * Adds the receiver for this event; registering the same receiver again does nothing.
     */
    public static void register(String event, EvReceiver receiver)
    {
        synchronized (receivers)
        {
            ArrayList<WeakReference<EvReceiver>> list = receivers.get(event);
            if (list == null)
            {
                list = new ArrayList<>();
                receivers.put(event, list);
            }
            for (WeakReference<EvReceiver> ref : list)
            {
                // Compares by identity, so an equal but distinct receiver object is added as a
                // second entry.
                if (ref.get() == receiver)
                    return;
            }
            list.add(new WeakReference<>(receiver));
        }
    }

    /**
     * Delivers the event at once when called on the main thread, else posts it there.
     */
    public static void post(final String event, final Object data)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            deliver(event, data);
            return;
        }

        synchronized (receivers)
        {
            if (mainHandler == null)
                mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                deliver(event, data);
            }
        });
    }

    private static void deliver(String event, Object data)
    {
        ArrayList<WeakReference<EvReceiver>> list;
        ArrayList<WeakReference<EvReceiver>> copy;
        synchronized (receivers)
        {
            list = receivers.get(event);
            if (list == null)
                return;
            // receivers may register or drop out while the event is delivered
            copy = new ArrayList<>(list);
        }

        for (WeakReference<EvReceiver> ref : copy)
        {
            EvReceiver receiver = ref.get();
            if (receiver == null || !receiver.uiEvent(event, data))
            {
                synchronized (receivers)
                {
                    list.remove(ref);
                }
            }
        }
    }
}
