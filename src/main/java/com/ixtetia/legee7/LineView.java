/*
 * Custom View that strokes one polyline through paired X and Y coordinate lists with a 10-unit
 * anti-aliased line. Setting the color or the coordinates calls invalidate, so the view redraws.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class LineView extends View {
    private List<Float> mCoordinatesX;
    private List<Float> mCoordinatesY;
    /**
     * One paint is shared by all draws; setLineColor changes its color, and onDraw sets its style
     * and width each time.
     */
    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineView(Context context) {
        super(context);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLineColor(int color) {
        mLinePaint.setColor(color);
        invalidate();
    }

    public void setCoordinates(List<Float> coordinatesX, List<Float> coordinatesY) {
        ensureCoordinates();

        // The given lists themselves are stored, so changes made to them later appear on the next
        // redraw. The Y list must hold at least as many entries as the X list.
        mCoordinatesX = coordinatesX;
        mCoordinatesY = coordinatesY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setCoordinates has supplied a non-null X list.
        if (mCoordinatesX != null) {
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(10);

            Path linePath = new Path();
            for (int i = 0; i < mCoordinatesX.size(); i++) {
                float startX = mCoordinatesX.get(i);
                float startY = mCoordinatesY.get(i);
                // The first point starts the path and each later point adds a segment. A single
                // point gives no visible line, and an empty list draws an empty path.
                if (i == 0) {
                    linePath.moveTo(startX, startY);
                } else {
                    linePath.lineTo(startX, startY);
                }
            }
            canvas.drawPath(linePath, mLinePaint);
        }
    }
    private void ensureCoordinates() {
    }

}
