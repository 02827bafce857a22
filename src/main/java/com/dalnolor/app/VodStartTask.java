/*
 * Wraps one call to PlayerEngine.startVod as a Runnable, so a VOD or episode start can be posted
 * or run later. It does so with the engine, item, episode details, resume position in seconds,
 * surface and listener that were captured when the task was built.
 */
package com.dalnolor.app;

import android.view.View;

public final class VodStartTask implements Runnable {
    public final PlayerEngine engine;
    public final Catalog.Item item;
    public final String episodeId;
    public final String episodeTitle;
    public final int episodeNumber;
    public final long resumeSec;
    public final View surface;
    public final PlayerEngine.Listener listener;

    public VodStartTask(PlayerEngine engine, Catalog.Item item, String episodeId, String episodeTitle, int episodeNumber, long resumeSec, View surface, PlayerEngine.Listener listener) {
        this.engine = engine;
        this.item = item;
        this.episodeId = episodeId;
        this.episodeTitle = episodeTitle;
        this.episodeNumber = episodeNumber;
        this.resumeSec = resumeSec;
        this.surface = surface;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Every argument is the final field that was set in the constructor, so running the task
        // twice starts the same playback twice.
        PlayerEngine.startVod(this.engine, this.item, this.episodeId, this.episodeTitle, this.episodeNumber, this.resumeSec, this.surface, this.listener);
    }
}
