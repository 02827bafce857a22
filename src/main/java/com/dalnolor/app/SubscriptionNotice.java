/*
 * Inflates and shows a subscription notice dialog, filling title, message and icon and revealing
 * the code line only when a code is given. A key listener makes the remote's OK key press the
 * retry button when it has focus and close the dialog otherwise. The dialog is returned so callers
 * can dismiss it.
 */
package com.dalnolor.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Diálogo de aviso de suscripción: título, mensaje, ícono y, si hay, un código.
 * OK sobre el botón de reintentar lo pulsa; en otro caso cierra el diálogo.
 */
final class SubscriptionNotice {

    private SubscriptionNotice() {}

    static Dialog show(Activity a, String title, String msg, String code, int iconRes) {
        View v = a.getLayoutInflater().inflate(R.layout.dialog_subscription, null);
        ((TextView) v.findViewById(R.id.sub_title)).setText(title);
        ((TextView) v.findViewById(R.id.sub_msg)).setText(msg);
        ((ImageView) v.findViewById(R.id.sub_icon)).setImageResource(iconRes);
        TextView codeView = v.findViewById(R.id.sub_code);
        // With a null or empty code, the code view keeps the visibility set in the layout.
        if (code != null && !code.isEmpty()) {
            codeView.setText(code);
            codeView.setVisibility(View.VISIBLE);
        }

        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(v);
        d.setCanceledOnTouchOutside(false);

        d.setOnKeyListener((dia, keyCode, event) -> {
            // Acting only on ACTION_UP fires once per press; returning true consumes the key so
            // default handling does not also run.
            if (event.getAction() == KeyEvent.ACTION_UP && DialogChrome.isOk(keyCode)) {
                View focused = d.getCurrentFocus();
                if (focused != null && focused.getId() == R.id.sub_retry) {
                    focused.performClick();
                } else {
                    dia.dismiss();
                }
                return true;
            }
            return false;
        });
        DialogChrome.prepare(d, 0.62F);
        DialogChrome.showWithWidth(d, 520);
        // Retry gets the initial focus, so a first OK press triggers it.
        v.findViewById(R.id.sub_retry).requestFocus();
        return d;
    }

}
