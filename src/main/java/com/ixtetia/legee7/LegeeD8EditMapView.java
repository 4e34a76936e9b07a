/*
 * Adds selecting and editing of drawn objects to an inherited pan-and-zoom map view. A confirmed
 * tap converts the touch to map coordinates and asks the listener which object is hit. touchDown
 * hit-tests the selected object to choose rotate or resize, panClick routes drags to that object
 * or to ordinary panning, and touchUp ends the edit. The three steps must happen in that order
 * within one gesture.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.ixtetia.legee7.draw.DrawObj;

public class LegeeD8EditMapView extends Legee7DrawMapView {

    public LegeeD8EditMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LegeeD8EditMapView(Context context) {
        super(context);
    }

    public LegeeD8EditMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.WHITE);

        canvas.drawPaint(bgPaint);

        RectF viewBounds = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRect(viewBounds, bgPaint);

        synchronized (this) {


            if (mListener != null && bSetupAutoFitMode) {
                if (bAutoFitMode) {
                    activeRect = mListener.getActiveArea();
                    //auto calc
                    calcAutoRatio();
                    mListener.draw(canvas, viewBounds, offset, fRatio);
                } else {
                    mListener.draw(canvas, viewBounds, offset, fRatio);
                }
            }
        }
    }

    @Override
    public void tapClick(MotionEvent e) {

        // Converts the stored point in place, so after a tap mTouchPoint holds map coordinates
        // rather than view coordinates.
        mTouchPoint = PtViewToMap(mTouchPoint);

        if (mListener != null) {
            // The listener's answer for this map point replaces any earlier selection.
            activeDrawObj = mListener.tapHitTest(mTouchPoint);
            invalidate();
        }
    }

    /**
     * Set for hit nodes 2 and 4; bRotateDrawObj is set for node 1, and nMoveNode is -1 while no
     * drag is active.
     */
    boolean bMoveDrawObj = false;
    boolean bRotateDrawObj = false;
    int nMoveNode = -1;

    @Override
    public void panClick(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {

        if (bMoveDrawObj) {
            PointF pt;
            // Node 2, unless the object is in RotateVirtualWall mode, gets an absolute map point.
            // Other nodes get the drag delta negated and divided by the ratio: a 30 px drag right
            // at ratio 2 gives distanceX -30 and pt.x 15.
            if (nMoveNode == 2 && (activeDrawObj.drawMode != DrawObj.DrawMode.RotateVirtualWall)) {
                pt = new PointF(e2.getX(), e2.getY());
                pt = PtViewToMap(pt);

                activeDrawObj.panOffset(pt, nMoveNode);
            } else {
                pt = new PointF(-distanceX, -distanceY);

                pt.x = pt.x / fRatio;
                pt.y = pt.y / fRatio;
                activeDrawObj.panOffset(pt, nMoveNode);
            }
            invalidate();
        } else if (bRotateDrawObj) {
            PointF pt = new PointF(e2.getX(), e2.getY());                        //turn to map data point
            pt = PtViewToMap(pt);

            // Rotation also works from the absolute map point under the finger.
            activeDrawObj.setRorateMove(pt);
            invalidate();
        } else {
            // With no edit in progress the drag pans the map.
            super.panClick(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public boolean touchDown(MotionEvent e) {

        bMoveDrawObj = false;
        // bRotateDrawObj is not reset here; touchUp clears it.
        nMoveNode = -1;

        if (activeDrawObj != null) {
            PointF pt = new PointF(e.getX(), e.getY());                        //turn to map data point
            pt = PtViewToMap(pt);

            // Only 1 (rotate) and 2 or 4 (resize) start an edit; any other result leaves the flags
            // false, so the drag pans.
            nMoveNode = activeDrawObj.panHitTest(pt, fRatio);

            Log.i("Touch", "touchDown: nMoveNode=" + nMoveNode);
            if (nMoveNode == 1) {
                //start rotate
                bRotateDrawObj = true;
                activeDrawObj.startRotate(pt);
            }
            if (nMoveNode == 2 || nMoveNode == 4) {
                activeDrawObj.startResize(pt);
                bMoveDrawObj = true;
            }
        }

        return true;
    }

    @Override
    public void touchUp(final PointF touchPoint) {


        Log.i("看看", "touchUp: ");
        // Clears all drag state, so the next drag pans unless touchDown hits a handle again.
        nMoveNode = -1;
        bRotateDrawObj = false;
        bMoveDrawObj = false;

    }

}
