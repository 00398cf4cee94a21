/*
 * Runs doTask() and logs any Exception it throws as a warning, so the exception does not reach the
 * caller of run(); Errors still propagate.
 */
package com.obnomex.util.gui;

import android.util.Log;

/**
 * A piece of work for the main thread; an exception in it is logged and goes no further.
 */
public abstract class UITask implements Runnable
{
    protected abstract void doTask();

    @Override
    public void run()
    {
        try
        {
            doTask();
        }
        catch (Exception e)
        {
            Log.w("UITask", e);
        }
    }
}
