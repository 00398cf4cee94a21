/*
 * Timer task that calls the manager's update when it fires; it runs on the Timer's own thread, not
 * on the main thread.
 */
package com.obnomex.swmh.xmlfeatures;

import java.util.TimerTask;

/**
 * The later retry of MerkzettelManager.scheduleUpdate: syncs the article bookmarks again.
 */
class MerkzettelUpdateTimerTask extends TimerTask {
    private final MerkzettelManager manager;

    MerkzettelUpdateTimerTask(MerkzettelManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.update();
    }
}
