package com.dalnolor.app;

import android.view.View;

/**
 * A Runnable that captures eight values and passes them, in order, to a PlayerEngine static method
 * when it runs.
 */
public final class VodStartTask implements Runnable {
    public final PlayerEngine f$0;
    public final Catalog.Item f$1;
    public final String f$2;
    public final String f$3;
    public final int f$4;
    public final long f$5;
    public final View f$6;
    public final PlayerEngine.Listener f$7;

    public VodStartTask(PlayerEngine playerEngine, Catalog.Item item, String str, String str2, int index, long currentTime, View view, PlayerEngine.Listener listener) {
        this.f$0 = playerEngine;
        this.f$1 = item;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = index;
        this.f$5 = currentTime;
        this.f$6 = view;
        this.f$7 = listener;
    }

    @Override
    public final void run() {
        // The captured values are forwarded unchanged, in constructor order.
        PlayerEngine.$r8$lambda$Z0hpghtvHB44wHGAotQ4jIhcb3w(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
