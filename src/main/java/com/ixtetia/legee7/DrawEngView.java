package com.ixtetia.legee7;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plots the lidar points of an engineering frame around the robot, which sits in the middle of
 * the view. The scale fits the farthest point inside the view.
 */
public class DrawEngView extends View {
    /**
     * The plot never zooms in further than this range, in robot units, so a few close points do
     * not fill the view.
     */
    static final int MIN_RANGE = 1000;
    public static int robotColor = 0xFF00CFFF;
    public static int pointColor = Color.RED;

    int[] pointX = new int[0];
    int[] pointY = new int[0];

    public DrawEngView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Copies the first nCount points, because the parser overwrites the same Point objects with
     * the next frame.
     */
    public void setPointData(Point[] points, int nCount) {
        int nSize = Math.min(nCount, points.length);
        int[] x = new int[nSize];
        int[] y = new int[nSize];
        for (int i = 0; i < nSize; i++) {
            x[i] = points[i].x;
            y[i] = points[i].y;
        }
        synchronized (this) {
            pointX = x;
            pointY = y;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPaint(paint);

        float fCenterX = getWidth() / 2.0f;
        float fCenterY = getHeight() / 2.0f;

        int[] x;
        int[] y;
        synchronized (this) {
            x = pointX;
            y = pointY;
        }

        int nRange = MIN_RANGE;
        for (int i = 0; i < x.length; i++) {
            nRange = Math.max(nRange, Math.max(Math.abs(x[i]), Math.abs(y[i])));
        }
        float fScale = Math.min(fCenterX, fCenterY) / nRange;

        // 雷达点, y向上
        paint.setColor(pointColor);
        float fDot = Math.max(2.0f, getResources().getDisplayMetrics().density * 1.5f);
        for (int i = 0; i < x.length; i++) {
            canvas.drawCircle(fCenterX + x[i] * fScale, fCenterY - y[i] * fScale, fDot, paint);
        }

        // 机器人
        paint.setColor(robotColor);
        canvas.drawCircle(fCenterX, fCenterY, Math.max(4.0f, Math.min(fCenterX, fCenterY) / 30.0f), paint);
    }
}
