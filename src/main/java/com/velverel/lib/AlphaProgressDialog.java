/*
 * Progress dialog using the R.style.Dialog_Fullscreen theme that shows R.layout.progress as its
 * content and cannot be dismissed with back or an outside touch.
 */
package com.velverel.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

public class AlphaProgressDialog extends ProgressDialog {

    public AlphaProgressDialog(Context context) {
        super(context, R.style.Dialog_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.progress);
    }
}
