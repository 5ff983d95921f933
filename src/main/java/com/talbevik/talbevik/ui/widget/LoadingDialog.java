/*
 * Shows a modal loading dialog built from a fixed style and layout that a tap outside the dialog
 * does not dismiss.
 */
package com.talbevik.talbevik.ui.widget;

import android.app.Dialog;
import android.content.Context;

import com.talbevik.R;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialogStyle);
        setContentView(R.layout.dialog_nd_loading);
        setCanceledOnTouchOutside(false);
    }
}
