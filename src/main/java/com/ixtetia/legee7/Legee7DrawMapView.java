/*
 * Map viewport that turns touch gestures into a zoom factor fRatio and a pixel offset, and hands
 * both to a DrawMapViewListener, which does the actual drawing. A view point maps to map
 * coordinates as (view + offset) / fRatio, so offset is the scaled-map pixel shown at the view's
 * top-left corner. Nothing but a white fill is drawn until a listener is set and startAutoFitMode
 * has supplied the bitmap size and active area. Auto-fit mode frames the active area on every
 * draw; scrolling the map or pinching leaves that mode, and a double tap restores it. Subclasses
 * override the tap, down, up and pan hooks.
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
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ixtetia.legee7.draw.DrawObj;

public class Legee7DrawMapView extends CMapView
{
    private static final String TAG = "ScaleGestureDemoView";
    GestureDetector mGestureDetector;
    private     ScaleGestureDetector    mScaleGestureDetector;
    /**
     * Size of the map bitmap in map units; it is 0x0 until startAutoFitMode sets it, and every
     * ratio and offset bound below is derived from it.
     */
    Size bitmapSize = new Size(0, 0);
    /**
     * Area of the map, in map coordinates, that auto-fit mode frames; it is refreshed from the
     * listener on each auto-fit draw.
     */
    Rect activeRect = new Rect();
    /**
     * Scaled-map pixel at the view's top-left corner; checkOffset keeps it between zero and the
     * amount the scaled map overhangs the view.
     */
    PointF offset = new PointF();

    /**
     * Last down or up position in view coordinates, written by onTouchEvent after the gesture
     * detectors have run.
     */
    PointF mTouchPoint = new PointF();
    /**
     * fRatio is screen pixels per map unit; an fMinRatio of 0 means it is not yet computed, which
     * pinchGestureHandler checks before clamping.
     */
    public float fRatio = 0.0f, fMaxRatio=0, fMinRatio=0;
    public boolean bAutoFitMode = true;
    public DrawObj activeDrawObj = null;
    DrawMapViewListener mListener = null;
    /**
     * Set once startAutoFitMode has run; onDraw draws nothing from the listener until then.
     */
    boolean bSetupAutoFitMode = false;
    /**
     * True from the start of a pinch until the next first-finger down, so onScroll ignores the
     * drift of a two-finger gesture.
     */
    boolean bStartScale = false;

    public Legee7DrawMapView(Context context) {
        super(context);
        setupGesture();
    }

    public Legee7DrawMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGesture();
    }

    public Legee7DrawMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupGesture();
    }


    /**
     * Each frame fills white, then under the view's lock lets the listener draw with the current
     * offset and ratio. In auto-fit mode it first re-reads the active area and recomputes ratio
     * and offset, so the framing follows any change the listener makes to that area.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        Paint mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        canvas.drawPaint(mTextPaint);

        RectF boundingRect = new RectF(0,0,this.getWidth(),this.getHeight());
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


    /**
     * Starts at a 1:1 ratio with a zoom cap of 4, which startAutoFitMode later raises to 8. The
     * plain detector routes down, double tap, scroll and confirmed single tap to the overridable
     * hooks below; the scale detector flags a pinch and feeds each scale step to
     * pinchGestureHandler.
     */
    private void setupGesture()
    {
        fRatio = 1f;
        fMaxRatio=4;
        offset = new PointF(0,0);

        mGestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener(){

            //Notified when a long press occurs with the initial on
            // down MotionEvent that trigged it.
            @Override
            public void onLongPress(MotionEvent e) {
                Log.i(TAG, "onLongPress");
                super.onLongPress(e);
            }

            //Notification of a single-tap event.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.i(TAG, "onSingleTapUp: " + e.toString());
                return true;
            }

            //Notified when a tap occurs with the down MotionEvent
            // that triggered it. This will be triggered immediately
            // for every down event. All other events should be
            // preceded by this.
            @Override
            public boolean onDown(MotionEvent e) {

                Log.i(TAG, "onDown: " + e.toString());

                touchDown(e);

                return true;
            }

            //Notification of a double-tap event. The triggering
            // event is the second down of a double tap.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.i(TAG, "onDoubleTap =");
                 onDoubleClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {

                // Once a pinch has begun, scroll events from the same touch sequence are
                // swallowed, so the map does not pan while zooming.
                if (bStartScale)
                    return true;
                Log.i(TAG, "distanceX = " + distanceX + "distanceY=" + distanceY);

                panClick(e1,e2,distanceX, distanceY);

                return true;
            }


            //Notified when a single tap occurs and it is not
            // followed by a second tap of a double tap.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                // This fires only after the up event, so mTouchPoint already holds the tap's up
                // position in view coordinates when tapClick runs.
                Log.i(TAG, "onSingleTapConfirmed: " + e.toString());
                tapClick(e);
                return true;
            }


        });

        mScaleGestureDetector =  new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener(){

            @Override
            /**
             * 用户手指放上屏幕的第一刻起
             */
            public boolean onScaleBegin(ScaleGestureDetector detector) {

                // Stays set until onTouchEvent sees the next ACTION_DOWN; onScaleEnd does not
                // clear it.
                bStartScale = true;
                return true;
            }

            @Override
            /**
             * 用户手指在屏幕上的时候，多次触发
             */
            public boolean onScale(ScaleGestureDetector detector) {

                pinchGestureHandler(detector);

                return true;
            }

            @Override
            /**
             * 用户手指离开屏幕的前一刻
             */
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });


    }


    /**
     * Both detectors see every event before the touch point is recorded, so touchDown, called from
     * onDown, runs while mTouchPoint still holds the previous event's position. getAction() is
     * compared unmasked, so only the first finger down and the last finger up match. Always
     * returns true to keep receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        mScaleGestureDetector.onTouchEvent(motionEvent);
        mGestureDetector.onTouchEvent(motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            this.mTouchPoint.x = motionEvent.getX();
            this.mTouchPoint.y = motionEvent.getY();
            bStartScale = false;

        }


        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
        {
            this.mTouchPoint.x = motionEvent.getX();
            this.mTouchPoint.y = motionEvent.getY();
            this.touchUp(this.mTouchPoint);
        }

        return true;
    }


    /**
     * Restores auto-fit from the listener's current bitmap size and active area; without a
     * listener a double tap does nothing.
     */
    public void onDoubleClick()
    {

        if (this.mListener != null) {

            this.startAutoFitMode(this.mListener.getBitmapSize(), this.mListener.getActiveArea());
            invalidate();

        }


    }

    /**
     * Hook for a confirmed single tap; this base class only logs it.
     */
    public void tapClick(MotionEvent e)
    {
        Log.i(TAG, "tapClick: ");

    }

    /**
     * Hook for the start of a touch; the base returns true and keeps no state.
     */
    public boolean touchDown(MotionEvent e)
    {
        return true;
    }

    /**
     * Hook for the end of a touch, given its up position in view coordinates; empty here.
     */
    public void touchUp(PointF e)
    {
    }

    /**
     * Multiplies the ratio by the detector's step factor and clamps it to [fMinRatio, fMaxRatio].
     * For example, ratio 2 with a factor of 1.1 gives 2.2, while at the cap of 8 a further 1.1
     * stays 8. The zoom is centred on the view, not on the pinch focus, which is only logged.
     */
    public void pinchGestureHandler(ScaleGestureDetector detector)
    {
        Log.i(TAG, "focusX = " + detector.getFocusX());
        Log.i(TAG, "focusY = " + detector.getFocusY());

        // The minimum ratio is computed on the first pinch if nothing has set it yet.
        if (this.fMinRatio == 0)
        {
            this.calcMinRatio();
        }


        // Any pinch leaves auto-fit mode, so onDraw stops re-framing the active area.
        bAutoFitMode = false;
        // The old ratio is kept so calcZoomOffset can rescale the offset from it.
        float fTempRatio = this.fRatio;
        this.fRatio = this.fRatio * detector.getScaleFactor();
        if (this.fRatio > this.fMaxRatio)
            this.fRatio = fMaxRatio;
        if (this.fRatio < this.fMinRatio)
            this.fRatio = this.fMinRatio;

        Log.i(TAG, "縮放scale = " + detector.getScaleFactor() + "fRatio=" + this.fRatio);

        this.calcZoomOffset(this.fRatio,fTempRatio);
        invalidate();

    }


    /**
     * Keeps the map point under the view centre fixed across a ratio change. It splits the offset
     * into the centred offset (bitmap * ratio - view) / 2 plus a deviation, scales the deviation
     * by new/old ratio and adds the new centred offset. Example: bitmap width 2000, view width
     * 1000, offset 700, ratio 1 to 2. The centred offset is 500, the deviation of 200 becomes 400,
     * the new centred offset is 1500, so the offset is 1900. The centre maps to (500 + 700) / 1 =
     * 1200 before and (500 + 1900) / 2 = 1200 after.
     */
    public void calcZoomOffset(float fRatio, float fTempRatio)
    {
        Rect boundRect = this.bounds();
        PointF ptOnSrcImgMap = new PointF();
        //算出影像偏移原點
        ptOnSrcImgMap.x =   (this.bitmapSize.getWidth()  * fRatio - boundRect.width() )/2;
        ptOnSrcImgMap.y =   (this.bitmapSize.getHeight() * fRatio - boundRect.height())/2;

        //算出原縮放大小oin螢幕座標
        PointF ptOnSrcImgMapBErr = new PointF();
        ptOnSrcImgMapBErr.x =   (this.bitmapSize.getWidth() * fTempRatio - boundRect.width() )/2;
        ptOnSrcImgMapBErr.y =   (this.bitmapSize.getHeight()* fTempRatio - boundRect.height())/2;
        //影像在螢幕中心改變
        PointF ptOnSrcImgMapMove = new PointF();
        ptOnSrcImgMapMove.x     = this.offset.x - ptOnSrcImgMapBErr.x;
        ptOnSrcImgMapMove.y     = this.offset.y - ptOnSrcImgMapBErr.y;
        ptOnSrcImgMapMove.x     *= this.fRatio / fTempRatio;
        ptOnSrcImgMapMove.y     *= this.fRatio / fTempRatio;

        this.offset.x   = ptOnSrcImgMap.x + ptOnSrcImgMapMove.x;
        this.offset.y   = ptOnSrcImgMap.y + ptOnSrcImgMapMove.y;



        // Zooming out can leave the old position past the map's edge, so the result is clamped.
        this.checkOffset();

    }

    /**
     * Clamps the offset so the view never scrolls past the scaled map. The upper bound is scaled
     * size minus view size, floored at 0, so a map smaller than the view is pinned at offset 0 on
     * that axis. Example: a 2000-wide bitmap at ratio 0.25 is 500 wide; in a 1000-wide view the
     * bound is 0, so x becomes 0.
     */
    public void checkOffset()
    {
        PointF  ptMaxOffset = new PointF(0,0);
        Rect boundRect = this.bounds();
        ptMaxOffset.x = this.bitmapSize.getWidth() * this.fRatio - boundRect.width();
        ptMaxOffset.y = this.bitmapSize.getHeight() * this.fRatio - boundRect.height();
        ptMaxOffset.x = ptMaxOffset.x > 0 ? ptMaxOffset.x : 0 ;
        ptMaxOffset.y = ptMaxOffset.y > 0 ? ptMaxOffset.y : 0 ;

        if( this.offset.x < 0)
        {
            this.offset.x = 0;
        } else if (this.offset.x > ptMaxOffset.x)
        {
            this.offset.x = ptMaxOffset.x;
        }

        if( this.offset.y < 0)
        {
            this.offset.y = 0;
        } else if (this.offset.y > ptMaxOffset.y)
        {
            this.offset.y = ptMaxOffset.y;
        }


    }


    /**
     * distanceX and distanceY are the finger's previous position minus its current one, so adding
     * them moves the offset opposite to the finger and the map follows it. Panning leaves auto-fit
     * mode and clamps the offset.
     */
    public void panClick(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        bAutoFitMode = false;
        offset.x += distanceX;
        offset.y += distanceY;
        this.checkOffset();
        invalidate();
    }

    /**
     * Enables drawing and auto-fit for a new bitmap and active area, and raises the zoom cap to 8.
     * calcMinRatio must run before calcAutoRatio, which clamps to the fMinRatio of the new bitmap.
     */
    public void startAutoFitMode(Size bitmapSize,Rect activeRect)
    {
        this.bSetupAutoFitMode = true;
        this.bitmapSize = bitmapSize;
        this.activeRect = activeRect;
        this.bAutoFitMode = true;
        this.fMaxRatio = 8;

        //放大系數//窗長/活動區長度

        this.calcMinRatio();
        this.calcAutoRatio();

        this.invalidate();
    }


    //調整到一開始比例

    public void  calcMinRatio()
    {
        Log.i(TAG, "縮放calcMinRatio ");
        Rect boundRect = this.bounds();
        //放大系數//窗長/活動區長度
        float fXRatio =   (float) boundRect.width()  / (float) this.bitmapSize.getWidth();
        float fYRatio =  (float)  boundRect.height() / (float) this.bitmapSize.getHeight();
        this.fMinRatio  = fXRatio > fYRatio ? fYRatio: fXRatio;
        Log.i(TAG, "縮放calcMinRatio fMinRatio=" + fMinRatio + "boundRect.width()=" + boundRect.width() + "boundRect.height()=" + boundRect.height());


    }

    //調整到固定比例

    public void  calcAutoRatio()
    {

        Rect boundRect = this.bounds();
        //放大系數窗高//窗長/活動區長度
        int nActiveAreaWidth    = this.activeRect.width();
        int nActiveAreaHeight   = this.activeRect.height();
        nActiveAreaWidth        = nActiveAreaWidth  > 100 ? nActiveAreaWidth  : 100;
        nActiveAreaHeight       = nActiveAreaHeight > 100 ? nActiveAreaHeight : 100;

        float fXRatio = (float) boundRect.width()  / (float) nActiveAreaWidth;
        float fYRatio = (float) boundRect.height() / (float) nActiveAreaHeight;
        this.fRatio  = fXRatio < fYRatio ? fXRatio: fYRatio;

        if (this.fRatio > this.fMaxRatio)
            this.fRatio = fMaxRatio;
        if (this.fRatio < this.fMinRatio)
            this.fRatio = this.fMinRatio;

        //算出影像偏移原點
        this.offset.x =   (this.bitmapSize.getWidth()  * this.fRatio - boundRect.width() )/2;
        this.offset.y =   (this.bitmapSize.getHeight() * this.fRatio - boundRect.height())/2;

        //原本移動中心
        float fXCenter = (float) (this.bitmapSize.getWidth() / 2);
        float fYCenter = (float) (this.bitmapSize.getHeight() / 2);

        //目前中心點坐標

        float fXActiveCenter = (float)( this.activeRect.left + this.activeRect.width()/2);
        float fYActiveCenter = (float)( this.activeRect.top  + this.activeRect.height()/2);

        //半徑差異
        fXActiveCenter  -= fXCenter;
        fYActiveCenter  -= fYCenter;
        this.offset.x += fXActiveCenter * this.fRatio;
        this.offset.y += fYActiveCenter * this.fRatio;

    }


    /**
     * Fits the active area's longer side, at least 100 units, to the view width only. Unlike
     * calcAutoRatio, it does not clamp the ratio to fMinRatio or fMaxRatio; the centring of the
     * active area is the same.
     */
    public void  calcAutoRatioSameSize()
    {

        Rect boundRect = this.bounds();
        //放大系數窗高/活動區長度
        int nActiveAreaWidth  = this.activeRect.width();
        int nActiveAreaHeight = this.activeRect.height();

        nActiveAreaWidth = nActiveAreaWidth > nActiveAreaHeight ? nActiveAreaWidth : nActiveAreaHeight;
        nActiveAreaWidth = nActiveAreaWidth > 100 ? nActiveAreaWidth: 100;

        this.fRatio =  (float) boundRect.width()  / (float) nActiveAreaWidth;

        //算出影像偏移原點
        this.offset.x =   (this.bitmapSize.getWidth()  * this.fRatio - boundRect.width() )/2;
        this.offset.y =   (this.bitmapSize.getHeight() * this.fRatio - boundRect.height())/2;

        //原本移動中心
        float fXCenter = (float) (this.bitmapSize.getWidth() / 2);
        float fYCenter = (float) (this.bitmapSize.getHeight() / 2);

        //目前中心點坐標

        float fXActiveCenter = (float)( this.activeRect.left + this.activeRect.width()/2);
        float fYActiveCenter = (float)( this.activeRect.top  + this.activeRect.height()/2);

        //半徑差異
        fXActiveCenter  -= fXCenter;
        fYActiveCenter  -= fYCenter;
        this.offset.x += fXActiveCenter * this.fRatio;
        this.offset.y += fYActiveCenter * this.fRatio;


    }

    /**
     * Inverse of the drawing transform: adds the offset, then divides by the ratio. Example: view
     * point (100, 50), offset (700, 1000) and ratio 2 give map point (400, 525).
     */
    public PointF PtViewToMap(PointF ptView)
    {
        PointF ptMapPt = new PointF(0,0);
        ptMapPt.x = ptView.x + this.offset.x;
        ptMapPt.y = ptView.y + this.offset.y;
        ptMapPt.x /= this.fRatio;
        ptMapPt.y /= this.fRatio;
        return ptMapPt;

    }

    public void setListener(DrawMapViewListener mListener)
    {
        this.mListener = mListener;
    }

    /**
     * Clears the selection without invalidating, so the view still shows it until the next redraw.
     */
    public void unselectAll()
    {
          activeDrawObj = null;

    }

    /**
     * Returns the map point under the centre of bounds().
     */
    public PointF   getCenterPt()
    {
        Rect boundRect = this.bounds();
        return PtViewToMap(new PointF(boundRect.centerX(),boundRect.centerY()));
    }


}
