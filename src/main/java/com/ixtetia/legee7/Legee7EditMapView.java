/*
 * Map view that adds selecting and dragging of a drawn object on top of panning and zooming. A
 * confirmed tap asks the listener which object lies under the touch and makes it the selection. A
 * later down on one of that object's nodes turns the following scroll into moves of that node,
 * converted to map units, while any other scroll pans the map as before.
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

public class Legee7EditMapView extends Legee7DrawMapView {

    /**
     * Set by touchDown when the down hits a draggable node; it decides whether scrolls move the
     * object or the map.
     */
    boolean bMoveDrawObj = false;
    int nMoveNode = -1;

    public Legee7EditMapView(Context context) {
        super(context);
    }

    public Legee7EditMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legee7EditMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        Paint mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        canvas.drawPaint(mTextPaint);

        RectF boundingRect = new RectF(0,0,this.getWidth(),this.getHeight());
        canvas.drawRect(boundingRect, mTextPaint);
        synchronized (this){
            if (mListener != null && bSetupAutoFitMode)
            {
                if (bAutoFitMode ) {
                    this.activeRect = this.mListener.getActiveArea();
                    this.calcAutoRatio();
                    this.mListener.draw(canvas, boundingRect, this.offset, this.fRatio);
                }
                else
                    this.mListener.draw(canvas, boundingRect, this.offset, this.fRatio);

            }

        }
    }



    @Override
    public void tapClick(MotionEvent e)
    {
        mTouchPoint = PtViewToMap(this.mTouchPoint);
        if (mListener != null) {

            activeDrawObj = mListener.tapHitTest(mTouchPoint);
            invalidate();

        }
    }




    @Override
    public void panClick(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        if(bMoveDrawObj)
        {
            // Negated because scroll distances are previous minus current position, then divided
            // by fRatio to turn screen pixels into map units; a 10-pixel drag to the right at
            // ratio 2 moves the node 5 units.
            PointF ptOffset = new PointF(-distanceX, -distanceY);
            ptOffset.x = ptOffset.x /  fRatio;
            ptOffset.y = ptOffset.y /  fRatio;
            activeDrawObj.panOffset(ptOffset,this.nMoveNode);
            invalidate();
        } else
        {
            super.panClick(e1,e2,distanceX,distanceY);
        }
    }


    @Override
    public boolean touchDown(MotionEvent e)
    {
        this.bMoveDrawObj = false;
        this.nMoveNode = -1;
        if ( this.activeDrawObj != null)
        {
            PointF ptDown = PtViewToMap(new PointF(e.getX(), e.getY()));
            mTouchPoint = PtViewToMap(mTouchPoint);
            this.nMoveNode = this.activeDrawObj.panHitTest(ptDown);
            Log.i("Touch", "touchDown: nMoveNode=" + nMoveNode);
                // panHitTest results of 0 and -1 leave the gesture as a map pan; any other value
                // names the node to drag.
                if (this.nMoveNode != 0 && this.nMoveNode != -1)
            {
                this.bMoveDrawObj = true;
            }
        }

        return true;
    }


}
