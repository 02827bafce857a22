package com.dalnolor.app;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

/** Remote keys of the VOD player: seek, pause/play, the settings panel and closing. MainActivity
 *  hands it key-downs only; held ◀▶/⏪⏩ are seeked by MainActivity itself, and ◀▶ on the focused
 *  seek bar by the bar's own key listener. */
final class PlayerKeys {

    interface Host {
        Activity activity();
        View vodUi();
        View seekBar();
        boolean vodPaused();
        /** Shows the player controls and re-arms their auto-hide. */
        void pokeVod();
        void vodSeek(int seconds);
        void vodToggle();
        void openSettings();
        void closePlayer();
    }

    private final Host host;

    PlayerKeys(Host host) {
        this.host = host;
    }

    /** Returns true when the key was consumed. */
    boolean handleKey(KeyEvent e) {
        // Media keys are handled first, whatever holds focus or whether the controls are shown.
        final int k = e.getKeyCode();
        switch (k) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                host.closePlayer();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                host.vodToggle();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // PLAY acts only while paused and PAUSE only while playing; otherwise the key just
                // shows the controls. PLAY during playback does not toggle.
                if (host.vodPaused() == (k == KeyEvent.KEYCODE_MEDIA_PLAY)) host.vodToggle(); else host.pokeVod();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                host.vodSeek(10);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                host.vodSeek(-10);
                return true;
            case KeyEvent.KEYCODE_MENU:
                host.openSettings();
                return true;
            default:
                break;
        }
        View ui = host.vodUi(), bar = host.seekBar();
        View cur = LiveKeys.focused(host.activity());
        boolean shown = ui != null && ui.getVisibility() == View.VISIBLE;
        // A player button other than the seek bar holds focus (or one of the error panel's): arrows
        // and OK act on it as usual.
        boolean onButton = cur != null && cur != bar && (shown && LiveKeys.inView(cur, ui)
                || LiveKeys.inView(cur, host.activity().findViewById(R.id.vod_error)));
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // With focus on a player button or the visible seek bar, the key is left
                // unconsumed, so focus moves or the bar's own listener seeks.
                if (onButton || (shown && cur == bar)) { host.pokeVod(); return false; }
                // Otherwise ◀▶ seek 5 s, and focus goes to the bar so that later presses reach its
                // listener.
                host.vodSeek(k == KeyEvent.KEYCODE_DPAD_RIGHT ? 5 : -5);
                if (bar != null) bar.requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (onButton) { host.pokeVod(); return false; }
                host.vodToggle();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // "▼ ajustes": down from the seek bar (or with the controls hidden) opens settings.
                if (onButton) { host.pokeVod(); return false; }
                host.openSettings();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                host.pokeVod();
                // Unconsumed here, so focus moves up from the button or bar as usual.
                if (onButton || (shown && cur == bar)) return false;
                if (bar != null) bar.requestFocus();
                return true;
            default:
                // Other keys show the controls but stay unconsumed.
                host.pokeVod();
                return false;
        }
    }
}
