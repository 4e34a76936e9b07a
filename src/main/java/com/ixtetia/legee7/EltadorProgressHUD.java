package com.ixtetia.legee7;

import android.content.Context;

import com.kaopiz.kprogresshud.KProgressHUD;

/**
 * The app's progress HUD (EltadorAppCompatActivity.progressDialog). The back key reaches the
 * HUD's listener only while the running progress was started as cancelable.
 */
public class EltadorProgressHUD extends KProgressHUD {
    boolean bCancelableProgress = false;

    public EltadorProgressHUD(Context context) {
        super(context);
    }

    public static EltadorProgressHUD create(Context context) {
        return new EltadorProgressHUD(context);
    }

    public void setCancelableProgress(boolean bCancelable) {
        bCancelableProgress = bCancelable;
    }

    /**
     * The message is the HUD's single text line, the same one setLabel sets.
     */
    public void setMessage(String sMessage) {
        setLabel(sMessage);
    }

    /**
     * A hidden HUD is no longer showing, so the next show() brings it back.
     */
    public void hide() {
        dismiss();
    }

    public void cancel() {
        if (mDialog.isShowing()) {
            mDialog.cancel();
        }
    }

    @Override
    protected void onBackKey() {
        if (bCancelableProgress) {
            super.onBackKey();
        }
    }
}
