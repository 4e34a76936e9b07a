// Stand-in for the (modified) KProgressHUD library (com.kaopiz.kprogresshud, the app's modified
// build is not served by a registry): a dialog with a spinning ProgressBar and an optional label,
// with the calls the app makes, including the modification setListener(HudListener) through which
// the HUD reports the back key.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    protected final Dialog mDialog;
    private final LinearLayout mBackground;
    private final TextView mLabel;
    private final GradientDrawable mBackgroundDrawable = new GradientDrawable();
    private Style mStyle = Style.SPIN_INDETERMINATE;
    private int mAnimateSpeed = 1;
    private boolean mCancellable = true;
    private HudListener mListener;

    public KProgressHUD(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        mBackground = new LinearLayout(context);
        mBackground.setOrientation(LinearLayout.VERTICAL);
        mBackground.setGravity(Gravity.CENTER);
        mBackground.setPadding(padding, padding, padding, padding);
        mBackgroundDrawable.setCornerRadius(10 * density);
        mBackgroundDrawable.setColor(Color.parseColor("#b0000000"));
        mBackground.setBackground(mBackgroundDrawable);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        mBackground.addView(spinner);

        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setVisibility(View.GONE);
        mBackground.addView(mLabel);

        mDialog.setContentView(mBackground);
        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);
        mDialog.setCancelable(mCancellable);
        // The back key goes to the listener; a cancellable HUD also closes.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    onBackKey();
                    if (mCancellable) {
                        dialog.cancel();
                    }
                }
                return true;
            }
        });
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * Called on the back key while the HUD shows.
     */
    protected void onBackKey() {
        if (mListener != null) {
            mListener.backkeypress();
        }
    }

    public KProgressHUD setStyle(Style style) {
        mStyle = style;
        return this;
    }

    public KProgressHUD setCancellable(boolean isCancellable) {
        mCancellable = isCancellable;
        mDialog.setCancelable(isCancellable);
        return this;
    }

    /**
     * Kept for the API; the platform spinner turns at its own speed.
     */
    public KProgressHUD setAnimationSpeed(int scale) {
        mAnimateSpeed = scale;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        if (dimAmount >= 0 && dimAmount <= 1) {
            mDialog.getWindow().setDimAmount(dimAmount);
        }
        return this;
    }

    public KProgressHUD setListener(HudListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Colour of the rounded box around the spinner.
     */
    public KProgressHUD setBackgroundColor(int color) {
        mBackgroundDrawable.setColor(color);
        return this;
    }

    /**
     * A null or empty label hides the text line.
     */
    public KProgressHUD setLabel(String label) {
        if (label != null && label.length() > 0) {
            mLabel.setText(label);
            mLabel.setVisibility(View.VISIBLE);
        } else {
            mLabel.setText(null);
            mLabel.setVisibility(View.GONE);
        }
        return this;
    }

    public KProgressHUD show() {
        if (!isShowing()) {
            mDialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
