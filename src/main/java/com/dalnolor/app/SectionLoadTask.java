package com.dalnolor.app;

import com.google.gson.JsonObject;

import java.util.concurrent.CountDownLatch;

/** Runs one section load in MainActivity with the captured arguments. */
public final class SectionLoadTask implements Runnable {
    public final MainActivity activity;
    public final JsonObject payload;
    public final int index;
    public final Catalog.Section[] sections;
    public final int sectionIndex;
    public final CountDownLatch latch;
    public final CountDownLatch finished;

    public SectionLoadTask(MainActivity activity,
                           JsonObject payload,
                           int index,
                           Catalog.Section[] sections,
                           int sectionIndex,
                           CountDownLatch latch,
                           CountDownLatch finished) {
        this.activity = activity;
        this.payload = payload;
        this.index = index;
        this.sections = sections;
        this.sectionIndex = sectionIndex;
        this.latch = latch;
        this.finished = finished;
    }

    @Override public void run() {
        // The arguments are passed in the same order as the constructor parameters.
        activity.lambda$ensureVisibleLogos$81(payload, index, sections, sectionIndex, latch, finished);
    }
}
