/*
 * Holds the arguments for one call to MainActivity.loadShelfRow and makes that call when run, so
 * the load can be handed to an executor or thread as a Runnable. The slots array and both latches
 * are passed on as the same objects; what the call does with them is decided in MainActivity.
 */
package com.dalnolor.app;

import com.google.gson.JsonObject;

import java.util.concurrent.CountDownLatch;

/** Runs one section load in MainActivity with the captured arguments. */
public final class SectionLoadTask implements Runnable {
    public final MainActivity activity;
    public final JsonObject payload;
    public final int rootId;
    public final Catalog.Section[] slots;
    public final int slot;
    public final CountDownLatch allRows;
    public final CountDownLatch early;

    public SectionLoadTask(MainActivity activity,
                           JsonObject payload,
                           int rootId,
                           Catalog.Section[] slots,
                           int slot,
                           CountDownLatch allRows,
                           CountDownLatch early) {
        this.activity = activity;
        this.payload = payload;
        this.rootId = rootId;
        this.slots = slots;
        this.slot = slot;
        this.allRows = allRows;
        this.early = early;
    }

    /**
     * Calls loadShelfRow on whatever thread runs this task.
     */
    @Override public void run() {
        activity.loadShelfRow(payload, rootId, slots, slot, allRows, early);
    }
}
