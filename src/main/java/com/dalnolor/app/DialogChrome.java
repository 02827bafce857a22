package com.dalnolor.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/** Aspecto y teclas comunes de los diálogos de la app. */
public final class DialogChrome {
    private DialogChrome() {}

    public static boolean isBack(int keyCode) {
        // Only BACK counts here; ESCAPE is not treated as back.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    public static boolean isOk(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /** Fondo transparente (el layout trae el suyo) y la pantalla atenuada detrás. */
    public static void prepare(Dialog d, float dim) {
        Window w = d.getWindow();
        if (w == null) return;
        // Transparent so only the layout's own background shows, with no window frame around it.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setDimAmount(dim);
    }

    /** Muestra el diálogo y le fija el ancho (dp). */
    public static void showWithWidth(Dialog d, int widthDp) {
        // The width is applied after show(), and the height wraps the content. 400 dp at density
        // 2.0 gives 800 px.
        d.show();
        Window w = d.getWindow();
        if (w == null) return;
        float density = d.getContext().getResources().getDisplayMetrics().density;
        w.setLayout(Math.round(widthDp * density), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
