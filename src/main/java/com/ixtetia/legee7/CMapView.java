/*
 * A View that fills its whole area with white and then, if bitmap has been set, draws that
 * CBitmap's backing Bitmap over its bounds. onDraw reads the field inside synchronized(this), so a
 * writer that replaces bitmap while holding the same view lock cannot interleave with a draw.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

public class CMapView extends View {
    public CBitmap bitmap = null;
    public CMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CMapView(Context context)
    {
        super(context);
    }

    /**
     * size holds half the width and half the height: a point at (50,50) with size 10x5 gives the
     * oval in (40,45)-(60,55).
     */
    public void FillEllipse(Canvas canvas,PointF point,Size size, int clr)
    {
        Paint paint = new Paint();
        paint.setColor(clr);
        paint.setStyle(Paint.Style.FILL);
        android.graphics.RectF rect = new android.graphics.RectF(point.x - size.getWidth(),  point.y - size.getHeight(),
                point.x + size.getWidth(), point.y + size.getHeight());
        canvas.drawOval(rect, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPaint(paint);
        synchronized(this) {
            if(bitmap!=null) {
                // The same rect is used as source and destination, so bitmap pixels map 1:1 into
                // the view without scaling.
                Rect ort = new android.graphics.Rect(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(bitmap.bitmap, ort, ort, paint);
            }
        }
    }

    public Rect bounds()
    {
        return new Rect(0, 0, getWidth(), getHeight());
    }
}
