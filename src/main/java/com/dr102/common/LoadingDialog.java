/*
 * A loading dialog that the user cannot cancel. On each show it swaps in the custom progress
 * layout, and fills the layout's text view when a message has been set. showMessage stores the
 * text and shows the dialog in one step.
 */
package com.dr102.common;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dr102.R;

public class LoadingDialog extends AlertDialog {

    private String message;
    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    public void showMessage(String message) {
        this.message = message;
        show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);
        // The message field persists between shows, so a plain show() after showMessage reuses the
        // last text. A null or empty message leaves the layout's text view untouched.
        if (!TextUtils.isEmpty(message)) {
            setContentView(R.layout.custom_progressdialog);
            messageView = (TextView) this.findViewById(R.id.appinfo_progressbar_text);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            setContentView(R.layout.custom_progressdialog);
        }
        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

}
