/*
 * Shows a map bitmap in the view with panning, pinch zoom and a double-tap auto-fit, and leaves
 * the actual drawing to a registered listener. Two values describe the viewport: fRatio scales map
 * pixels to view pixels, and offset is the scaled-map position at the view's top-left corner, so a
 * view point maps back as (view + offset) / fRatio. Touch events go to a scale detector and a
 * gesture detector: scrolls shift offset, and pinches change fRatio and recentre offset. Both
 * leave auto-fit mode. Until startAutoFitMode supplies the bitmap size and active area, only the
 * white background is drawn.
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

public class LegeeD8DrawMapView extends CMapView {
    private static final String TAG = "ScaleGestureDemoView";

    private ScaleGestureDetector mScaleGestureDetector;
    GestureDetector mGestureDetector;
    Size bitmapSize = new Size(0, 0);
    Rect activeRect = new Rect();


    /**
     * checkOffset keeps this between 0 and the scaled map size minus the view size, and at 0 when
     * the scaled map is smaller than the view.
     */
    PointF offset = new PointF();
    /**
     * Holds the view position of the latest ACTION_DOWN or ACTION_UP, written in onTouchEvent
     * after both detectors have run.
     */
    PointF mTouchPoint = new PointF();
    /**
     * At 2, each map pixel covers two view pixels.
     */
    public float fRatio = 0;
    /**
     * 4 after setupGesture, raised to 8 by startAutoFitMode.
     */
    public float fMaxRatio = 0;
    /**
     * Stays 0 until calcMinRatio runs inside startAutoFitMode.
     */
    public float fMinRatio = 0;

    /**
     * While true, every onDraw re-reads the active area and recomputes fRatio and offset; panning
     * and pinching clear it, and a double tap sets it again.
     */
    public boolean bAutoFitMode = true;
    public DrawObj activeDrawObj = null;

    public LegeeD8DrawMapView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupGesture();
    }

    public LegeeD8DrawMapView(Context context) {
        super(context);
        setupGesture();
    }

    public LegeeD8DrawMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Every constructor creates the gesture detectors and sets the initial ratios.
        setupGesture();

    }

    DrawMapViewListener mListener = null;
    /**
     * Set only by startAutoFitMode; until then onDraw draws nothing from the listener.
     */
    boolean bSetupAutoFitMode;

    /**
     * True from the start of a pinch until the next ACTION_DOWN, so finger movement during and
     * just after a pinch is not treated as a pan.
     */
    boolean bStartScale;

    @Override
    protected void onDraw(Canvas canvas) {
        Paint bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.WHITE);

        canvas.drawPaint(bgPaint);

        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        synchronized (this) {


            if (mListener != null && bSetupAutoFitMode) {
                if (bAutoFitMode) {
                    activeRect = mListener.getActiveArea();

                    //auto calc
                    calcAutoRatio();
                    mListener.draw(canvas, bounds, offset, fRatio);
                } else {
                    mListener.draw(canvas, bounds, offset, fRatio);
                }
            }
        }
    }

    private void setupGesture() {
        // Defaults only; startAutoFitMode later replaces the ratio and the maximum, and sets the
        // minimum, which is left untouched here.
        fRatio = 1.0f;
        fMaxRatio = 4.0f;
        offset = new PointF(0, 0);
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {

                if (bStartScale == false) {
                    Log.i(TAG, "distanceX = " + distanceX + "distanceY=" + distanceY);
                    LegeeD8DrawMapView.this.panClick(e1, e2, distanceX, distanceY);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                Log.i(TAG, "onDoubleTap =");
                LegeeD8DrawMapView.this.onDoubleClick();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                Log.i(TAG, "onSingleTapUp: " + e.toString());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                Log.i(TAG, "onSingleTapConfirmed: " + e.toString());
                LegeeD8DrawMapView.this.tapClick(e);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {

                Log.i(TAG, "onDown: " + e.toString());

                LegeeD8DrawMapView.this.touchDown(e);

                return true;
            }

            @Override
            public void onLongPress(final MotionEvent e) {

                Log.i(TAG, "onLongPress");
                super.onLongPress(e);
            }

        });

        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(final ScaleGestureDetector detector) {

                bStartScale = true;
                return true;
            }

            @Override
            public boolean onScale(final ScaleGestureDetector detector) {

                LegeeD8DrawMapView.this.pinchGestureHandler(detector);

                return true;
            }

            @Override
            public void onScaleEnd(final ScaleGestureDetector detector) {

            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Both detectors see every event, the scale detector first; returning true below keeps the
        // rest of the gesture coming to this view.
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchPoint.x = event.getX();
            mTouchPoint.y = event.getY();

            // Cleared after the detectors have handled this down event, so a new touch can pan
            // again.
            bStartScale = false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mTouchPoint.x = event.getX();
            mTouchPoint.y = event.getY();

            // touchUp receives view coordinates, not map coordinates.
            touchUp(mTouchPoint);

        }

        return true;
    }

    public void onDoubleClick() {

        if (mListener != null) {
            // Restarts auto-fit from the listener's current bitmap size and active area.
            startAutoFitMode(mListener.getBitmapSize(), mListener.getActiveArea());
            invalidate();
        }
    }

    public void tapClick(MotionEvent e) {

        Log.i(TAG, "tapClick: ");
    }

    public void panClick(MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {

        // Panning ends auto-fit; otherwise the next onDraw would recompute the offset and undo the
        // pan.
        bAutoFitMode = false;

        // GestureDetector reports distance as previous minus current position, so a 20 px drag to
        // the right gives -20 and lowers offset.x, moving the map with the finger.
        offset.x += distanceX;
        offset.y += distanceY;
        checkOffset();

        invalidate();
    }

    public boolean touchDown(MotionEvent e) {

        return true;
    }

    public void touchUp(final PointF touchPoint) {


    }

    public void pinchGestureHandler(final ScaleGestureDetector detector) {

        Log.i(TAG, "focusX = " + detector.getFocusX());
        Log.i(TAG, "focusY = " + detector.getFocusY());

        bAutoFitMode = false;

        float fOldRatio = fRatio;

        // Scale factors multiply: two steps of 1.1 from 1.0 give 1.21 before clamping. The zoom
        // does not use the focus point, which is only logged.
        fRatio = fRatio * detector.getScaleFactor();

        if (fRatio > fMaxRatio) {
            fRatio = fMaxRatio;
        }
        if (fRatio < fMinRatio) {
            fRatio = fMinRatio;
        }
        Log.i(TAG, "scale = " + detector.getScaleFactor() + "fRatio=" + fRatio);
        //fix offset
        calcZoomOffset(fRatio, fOldRatio);
        invalidate();

    }

    /**
     * Keeps the viewport's displacement from the centred position in proportion to the zoom.
     * Example: a 400x400 bitmap in a 400x400 view, zooming from 1 to 2 with offset.x at 50. The
     * centred offset is 0 before and 200 after, and the displacement of 50 doubles to 100, so
     * offset.x becomes 300, within the limit of 400. The scaling reads the field this.fRatio,
     * which pinchGestureHandler has already set equal to the argument.
     */
    public void calcZoomOffset(float fRatio, float fOldRatio) {                        //for zooom

        Rect bounds = bounds();

        PointF offsetOri = new PointF();

        offsetOri.x = (bitmapSize.getWidth() * fRatio - bounds.width()) / 2;
        offsetOri.y = (bitmapSize.getHeight() * fRatio - bounds.height()) / 2;

        PointF offsetOld = new PointF();
        offsetOld.x = (bitmapSize.getWidth() * fOldRatio - bounds.width()) / 2;
        offsetOld.y = (bitmapSize.getHeight() * fOldRatio - bounds.height()) / 2;

        PointF offsetAdd = new PointF();
        offsetAdd.x = offset.x - offsetOld.x;
        offsetAdd.y = offset.y - offsetOld.y;
        // scale the distance from the centered offset to the new ratio
        offsetAdd.x = offsetAdd.x * (this.fRatio / fOldRatio);
        offsetAdd.y = offsetAdd.y * (this.fRatio / fOldRatio);

        offset.x = offsetOri.x + offsetAdd.x;
        offset.y = offsetOri.y + offsetAdd.y;

        checkOffset();

    }

    public void checkOffset() {
        // Example: a 200 px wide bitmap at ratio 1 in a 400 px wide view gives a negative limit,
        // raised to 0, so offset.x is pinned at 0 and the map stays at the left edge.
        PointF maxOffset = new PointF(0, 0);
        Rect bounds = bounds();

        maxOffset.x = bitmapSize.getWidth() * fRatio - bounds.width();
        maxOffset.y = bitmapSize.getHeight() * fRatio - bounds.height();

        maxOffset.x = maxOffset.x > 0 ? maxOffset.x : 0;
        maxOffset.y = maxOffset.y > 0 ? maxOffset.y : 0;

        if (offset.x < 0) {
            offset.x = 0;
        } else if (offset.x > maxOffset.x) {
            offset.x = maxOffset.x;
        }
        if (offset.y < 0) {
            offset.y = 0;
        } else if (offset.y > maxOffset.y) {
            offset.y = maxOffset.y;
        }
    }

    public void startAutoFitMode(Size sizeBitmap, Rect recActiveRect) {

        // Storing the sizes and setting this flag is what enables drawing in onDraw. calcMinRatio
        // must run before calcAutoRatio, which clamps against fMinRatio.
        bSetupAutoFitMode = true;
        bitmapSize = sizeBitmap;
        activeRect = recActiveRect;

        bAutoFitMode = true;
        fMaxRatio = 8.0f;
        calcMinRatio();

        //auto calc
        calcAutoRatio();
        invalidate();
    }

    public void calcMinRatio() {
        Rect bounds = bounds();

        float fRatioWidth = (float) bounds.width() / (float) bitmapSize.getWidth();
        float fRatioHeight = (float) bounds.height() / (float) bitmapSize.getHeight();

        // Takes the smaller of the two fit ratios so the whole bitmap fits: a 1080x1920 view and
        // an 800x800 bitmap give 1.35 and 2.4, so 1.35.
        fMinRatio = fRatioWidth > fRatioHeight ? fRatioHeight : fRatioWidth;
    }

    public void calcAutoRatio() {
        Rect bounds = bounds();
        int nWidth = activeRect.width();
        int nHeight = activeRect.height();

        // Each side of the active area counts as at least 100 map pixels, which limits how far a
        // small area is zoomed in.
        if (nWidth <= 100) {
            nWidth = 100;
        }

        if (nHeight <= 100) {
            nHeight = 100;
        }

        float fRatioWidth = (float) bounds.width() / (float) nWidth;
        float fRatioHeight = (float) bounds.height() / (float) nHeight;

        // The smaller ratio wins so the whole active area fits. Example: a 1000x800 view and a
        // 200x50 area (height raised to 100) give 5 and 8, so 5, before clamping between fMinRatio
        // and fMaxRatio.
        fRatio = fRatioWidth > fRatioHeight ? fRatioHeight : fRatioWidth;

        if (fRatio > fMaxRatio) {
            fRatio = fMaxRatio;
        }

        if (fRatio < fMinRatio) {
            fRatio = fMinRatio;
        }
        //draw base to center
        offset.x = (bitmapSize.getWidth() * fRatio - bounds.width()) / 2;
        offset.y = (bitmapSize.getHeight() * fRatio - bounds.height()) / 2;

        //make the active center to view center
        float mapX = (float) (bitmapSize.getWidth() / 2);
        float mapY = (float) (bitmapSize.getHeight() / 2);
        float activeX = (float) (activeRect.left + activeRect.width() / 2);
        float activeY = (float) (activeRect.top + activeRect.height() / 2);

        // Example: a 400x400 bitmap at ratio 5 is centred by offset.x 500. An active centre x of
        // 300 lies 100 map pixels right of the bitmap centre, adding 500, so offset.x is 1000.
        // Then (500 + 1000) / 5 = 300 lands under the view centre. The map centre uses integer
        // division, so a 401-pixel width gives 200.
        offset.x += (activeX - mapX) * fRatio;
        offset.y += (activeY - mapY) * fRatio;

    }

    public void calcAutoRatioSameSize() {
        Rect bounds = bounds();
        int nWidth = activeRect.width();
        int nHeight = activeRect.height();

        // Uses a square of the larger active side and takes the ratio from the view width only,
        // without the min and max clamps used in calcAutoRatio.
        if (nWidth > nHeight) {
            nHeight = nWidth;
        } else {
            nWidth = nHeight;
        }

        if (nWidth <= 100) {
            nWidth = 100;
        }

        if (nHeight <= 100) {
            nHeight = 100;
        }

        fRatio = (float) bounds.width() / (float) nWidth;

        //draw base to center
        offset.x = (bitmapSize.getWidth() * fRatio - bounds.width()) / 2;
        offset.y = (bitmapSize.getHeight() * fRatio - bounds.height()) / 2;

        //make the active center to view center
        float mapX = (float) (bitmapSize.getWidth() / 2);
        float mapY = (float) (bitmapSize.getHeight() / 2);
        float activeX = (float) (activeRect.left + activeRect.width() / 2);
        float activeY = (float) (activeRect.top + activeRect.height() / 2);

        offset.x += (activeX - mapX) * fRatio;
        offset.y += (activeY - mapY) * fRatio;

    }

    public PointF PtViewToMap(PointF pt) {

        PointF pt2 = new PointF(0, 0);

        // Reverses the viewport transform: ratio 2 and offset (100, 40) turn view point (60, 60)
        // into map point (80, 50).
        pt2.x = pt.x + offset.x;
        pt2.y = pt.y + offset.y;

        pt2.x = pt2.x / fRatio;
        pt2.y = pt2.y / fRatio;

        return pt2;

    }

    public void setListener(DrawMapViewListener m) {
        mListener = m;
    }

    public void unselectAll() {

        activeDrawObj = null;
    }

    public PointF getCenterPt() {

        Rect bounds = bounds();
        // Yields the map point currently under the view centre.
        PointF pt = new PointF(bounds.centerX(), bounds.centerY());

        return PtViewToMap(pt);
    }

}
