package com.obnomex.swmh.xmlfeatures;

import java.util.TimerTask;

/**
 * The later retry of MerkzettelManager.scheduleUpdate: syncs the article bookmarks again.
 */
class MerkzetelUpdateTimerTask extends TimerTask {
    private final MerkzettelManager manager;

    MerkzetelUpdateTimerTask(MerkzettelManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.update();
    }
}
