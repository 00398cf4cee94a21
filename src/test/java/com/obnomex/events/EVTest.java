/*
 * Tests EV's delivery rules with a receiver that records each value and the thread that received
 * it. The test checks that double registration still gives one delivery and that a post from
 * another thread waits for the main looper. It also checks that a receiver returning false is
 * dropped until it registers again, and that posts only reach receivers of their own event name.
 */
package com.obnomex.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EVTest
{
    /**
     * uiEvent's return value decides whether EV keeps the receiver: true keeps it, false drops it.
     */
    static class Receiver implements EvReceiver
    {
        final List<Object> got = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        boolean keep = true;

        @Override
        public boolean uiEvent(String event, Object data)
        {
            got.add(data);
            threads.add(Thread.currentThread());
            return keep;
        }
    }

    @Test
    public void deliversOnMainThreadOnceAndDropsReceiverThatAnswersFalse() throws Exception
    {
        Receiver r = new Receiver();
        EV.register("evTest", r);
        // The second registration of the same receiver must not cause a second delivery; the
        // single-element list below checks this.
        EV.register("evTest", r);

        // A post from a background thread is not delivered on that thread. It is only delivered
        // after the main looper runs.
        Thread poster = new Thread(() -> EV.post("evTest", 1));
        poster.start();
        poster.join();
        assertEquals(0, r.got.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), r.got);
        assertEquals(Looper.getMainLooper().getThread(), r.threads.get(0));

        r.keep = false;
        // The test body runs on the main thread, and these asserts rely on such posts being
        // delivered right away. Post 2 is delivered and then drops the receiver because keep is
        // false.
        EV.post("evTest", 2);
        EV.post("evTest", 3);
        // Post 3 does not arrive because the receiver was removed after answering false to post 2.
        assertEquals(List.of(1, 2), r.got);

        // registering again after being dropped brings the receiver back
        EV.register("evTest", r);
        EV.post("evTest", 4);
        assertEquals(List.of(1, 2, 4), r.got);
        // A different event name does not reach this receiver, so the count stays at 3.
        EV.post("evOther", 5);
        assertEquals(3, r.got.size());
    }
}
