/*
 * A dialog base with a transparent, title-less window that back and outside taps cannot dismiss,
 * optionally carrying a transaction id. It sets no layout, so a caller must call setContentView
 * before getOKButton can find its button.
 */
package com.drametia.taxibu.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Button;

import com.drametia.taxibu.common.R;

public class TaxiDialog extends Dialog {
    private String transactionId;

    public TaxiDialog(Context context) {
        super(context);
        init();
    }

    public TaxiDialog(Context context, String transactionId) {
        super(context);
        this.transactionId = transactionId;
        init();
    }

    /**
     * Every constructor calls this right after super, so the window feature is requested before
     * any content view exists, as Android requires.
     */
    private void init() {
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    public TaxiDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    /**
     * Returns null until a layout containing NotificationOkButton has been set.
     */
    public Button getOKButton() {
        return (Button) findViewById(R.id.NotificationOkButton);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
