package com.ixtetia.legee7;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog of the voice and firmware uploads: a message over a horizontal bar that counts
 * from 0 to the max set by the caller.
 */
public class NiceProgressDialog extends ProgressDialog {

    public NiceProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setIndeterminate(false);
        setCanceledOnTouchOutside(false);
    }
}
