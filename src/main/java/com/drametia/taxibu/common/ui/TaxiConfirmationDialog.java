/*
 * A dialog that shows the given text with yes and no buttons in a transparent, title-less window.
 * It cannot be dismissed by back or by an outside tap, so callers close it from the button
 * listeners they attach.
 */
package com.drametia.taxibu.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.drametia.taxibu.common.R;

public class TaxiConfirmationDialog extends Dialog {
    public TaxiConfirmationDialog(Context context, String text) {
        super(context);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Android throws if a window feature is requested after content is added, so this must
        // stay before setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);

        setContentView(R.layout.taxi_confirmation_dialog);

        TextView textView = (TextView) findViewById(R.id.ConfirmationText);
        textView.setText(text);
    }

    /**
     * Each call looks the view up again; the dialog sets no listeners on either button itself.
     */
    public Button getYesButton() {
        return (Button) findViewById(R.id.ConfirmationYesButton);
    }

    public Button getNoButton() {
        return (Button) findViewById(R.id.ConfirmationNoButton);
    }
}
