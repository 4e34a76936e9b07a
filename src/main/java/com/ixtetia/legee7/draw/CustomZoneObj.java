/*
 * Models one rectangular custom zone on the map and keeps it as two corner pairs: the map corners
 * (ptLeftTopMap, ptRightBottomMap) used for drawing, hit tests and dragging, and the corners
 * ptLeftTop/ptRightBottom, which the hex encoders write out. setPosition, setMapPosition,
 * panOffset and ajdustMinSize each change one pair and rebuild the other through PtToMap or
 * PtMapToRobot, so the pairs stay in step only when changes go through these methods. Gestures use
 * panHitTest first, which returns a 1-based node, and then pass that index to panOffset, which
 * moves a corner or the whole body and clamps width and height. The draw methods convert the map
 * corners to view space and paint a fill, an outline and, when selected, a dashed outline with
 * corner markers; a clean-mode icon and label sit above the top-left corner.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.EltadorApplication;

import java.util.Locale;

public class CustomZoneObj extends DrawObj
{
    public PointF ptLeftTopMap;
    public PointF ptRightBottomMap;
    public PointF ptLeftTop;
    public PointF ptRightBottom;
    public int nCleanMode;
    public int nCleanTimes;
    /**
     * Side length, in map units, of the clean-mode icon box; getModeCenter, drawCleanMode,
     * hitCleanMode and the label position all offset by it.
     */
    public static final int CUSTOM_ZONE_CLEAN_MODE_BOX = 40;
    public static final int CUSTOM_ZONE_CLEAN_MODE_BOX_HELF = 20;

    /**
     * Width and height bounds, in map units, that panOffset enforces on corner drags; moving the
     * whole body (node 4) does not check them.
     */
    int nMinZone;
    int nMaxZone;

    public CustomZoneObj(int nCol, int nRow, int nSize)
    {
        super(nCol, nRow, nSize);

        ptLeftTopMap = new PointF();
        ptRightBottomMap = new PointF();

        ptLeftTop = new PointF();
        ptRightBottom = new PointF();


        // A new zone starts with mode 0 and one pass; getSaveString32 writes both values out.
        nCleanMode = 0;
        nCleanTimes = 1;

        drawMode = DrawMode.CustomZone;

        bSelect = false;
        // Four corner nodes (0 to 3) plus the body (4), matching the cases in getNodeRect and
        // panOffset.
        nNodeCount = 5;

        // All operands are integers here, so the division runs first and drops its remainder
        // before scaling: with values 100, 30 and 2 the result is 3 * 2 = 6, not 6.67.
        nMaxZone = PublicDef.CUSTOM_ZONE_MAX / nGridSize * PublicDef.getInstance().Config_Scale;
        nMinZone = PublicDef.CUSTOM_ZONE_MIN/ nGridSize * PublicDef.getInstance().Config_Scale;
    }

    /**
     * Keeps the caller's PointF objects themselves, so later changes the caller makes to them also
     * move ptLeftTop and ptRightBottom. The y value is negated before PtToMap; setMapPosition
     * applies no negation in the other direction.
     */
    public void setPosition(PointF ptLeftTop, PointF ptRightBottom)
    {
        this.ptLeftTop = ptLeftTop;
        this.ptRightBottom = ptRightBottom;

        this.ptLeftTopMap = PtToMap(new PointF(ptLeftTop.x, -ptLeftTop.y));
        this.ptRightBottomMap = PtToMap(new PointF(ptRightBottom.x, -ptRightBottom.y));
    }

    /**
     * Stores the given map points by reference and derives the other corner pair from copies of
     * them, so the caller's objects are not passed to PtMapToRobot.
     */
    public void setMapPosition(PointF ptLeftTop, PointF ptRightBottom)
    {
        this.ptLeftTopMap = ptLeftTop;
        this.ptRightBottomMap = ptRightBottom;

        this.ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
        this.ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }

    /**
     * Redraws from the map corners on every call, so any change to ptLeftTopMap or
     * ptRightBottomMap shows on the next frame without further steps.
     */
    @Override
    public void draw(Canvas canvas, RectF rectView, PointF ptOrigin, float fZoom)
    {
        PointF ptLeftTopView = PtToDrawView(ptLeftTopMap, rectView, ptOrigin, fZoom);
        PointF ptRightBottomView = PtToDrawView(ptRightBottomMap, rectView, ptOrigin, fZoom);

        Paint paint = new Paint();
        paint.setColor(getFillColor());
        paint.setStyle(Paint.Style.FILL);
        RectF rectBody = new RectF(ptLeftTopView.x, ptLeftTopView.y, ptRightBottomView.x, ptRightBottomView.y);
        canvas.drawRect(rectBody, paint);

        // The same Paint is reused for the outline, so the dash pattern (10 on, 5 off) is set only
        // for a selected zone and cleared after the stroke.
        if(bSelect)
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
        paint.setColor(getLineColor());
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width grows with zoom so the outline keeps its thickness relative to the
        // zone.
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fZoom);
        canvas.drawRect(rectBody, paint);
        if(bSelect)
            paint.setPathEffect(null);

        // Markers are placed at the four corners in view coordinates, in the order bottom-left,
        // bottom-right, top-right, top-left.
        if(bSelect)
        {
            PointF ptView = new PointF(ptLeftTopView.x, ptRightBottomView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptRightBottomView.x, ptRightBottomView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptRightBottomView.x, ptLeftTopView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptLeftTopView.x, ptLeftTopView.y);
            drawAnchor(canvas, ptView, fZoom);
        }
    }
    /**
     * Draws a square of fixed size (half-size 30, so 60 by 60 view units) centred on ptView; fZoom
     * is not used, so markers keep their size at every zoom. The fill is the same ARGB value as
     * the label background in drawCenterScale.
     */
    @Override
    void drawAnchor(Canvas canvas, PointF ptView, float fZoom)
    {
        int nAnchorSize = (int)(60 / 2.0);
        RectF _rectAnchor = new RectF(
                ptView.x - nAnchorSize,
                ptView.y - nAnchorSize,
                ptView.x + nAnchorSize,
                ptView.y + nAnchorSize);
        Paint paint = new Paint();
        paint.setColor(0xB203A9F4);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(_rectAnchor, paint);
    }

    /**
     * Draws a copy of the zone moved by an offset given in array units: arrayToMap converts the
     * offset, both corners first move by Config_Scale in y, and then the offset is subtracted.
     * With Config_Scale 2, a corner y of 10 and a converted shift y of 4, the drawn y is 10 + 2 -
     * 4 = 8. The stored corners are not changed.
     */
    public void drawDownShift(Canvas canvas, RectF rectView, PointF ptOrigin, float fZoom, int shiftX, int shiftY)
    {
        PointF ptShiftMap = arrayToMap(new PointF(shiftX, shiftY));

        PointF ptLeftTopMap1 = new PointF(ptLeftTopMap.x, ptLeftTopMap.y + PublicDef.getInstance().Config_Scale);
        PointF ptRightBottomMap1 = new PointF(ptRightBottomMap.x, ptRightBottomMap.y + PublicDef.getInstance().Config_Scale);

        ptLeftTopMap1.x = ptLeftTopMap1.x - ptShiftMap.x;
        ptLeftTopMap1.y = ptLeftTopMap1.y - ptShiftMap.y;
        ptRightBottomMap1.x = ptRightBottomMap1.x - ptShiftMap.x;
        ptRightBottomMap1.y = ptRightBottomMap1.y - ptShiftMap.y;
        PointF ptLeftTopView = PtToDrawView(ptLeftTopMap1, rectView, ptOrigin, fZoom);
        PointF ptRightBottomView = PtToDrawView(ptRightBottomMap1, rectView, ptOrigin, fZoom);

        Paint paint = new Paint();
        paint.setColor(getFillColor());
        paint.setStyle(Paint.Style.FILL);
        RectF rectBody = new RectF(ptLeftTopView.x, ptLeftTopView.y, ptRightBottomView.x, ptRightBottomView.y);
        canvas.drawRect(rectBody, paint);

        if(bSelect)
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
        paint.setColor(getLineColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fZoom);
        canvas.drawRect(rectBody, paint);
        if(bSelect)
            paint.setPathEffect(null);

        if(bSelect)
        {
            PointF ptView = new PointF(ptLeftTopView.x, ptRightBottomView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptRightBottomView.x, ptRightBottomView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptRightBottomView.x, ptLeftTopView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptLeftTopView.x, ptLeftTopView.y);
            drawAnchor(canvas, ptView, fZoom);
        }
    }

    /**
     * Draws the zone moved by 2 map units in x and y without changing stored state; unlike draw,
     * the top-left corner gets drawDelete instead of a marker.
     */
    public void drawDown(Canvas canvas, RectF rectView, PointF ptOrigin, float fZoom)
    {
        PointF ptLeftTopMap1 = new PointF(ptLeftTopMap.x + 2, ptLeftTopMap.y + 2);
        PointF ptRightBottomMap1 = new PointF(ptRightBottomMap.x + 2, ptRightBottomMap.y + 2);
        PointF ptLeftTopView = PtToDrawView(ptLeftTopMap1, rectView, ptOrigin, fZoom);
        PointF ptRightBottomView = PtToDrawView(ptRightBottomMap1, rectView, ptOrigin, fZoom);

        Paint paint = new Paint();
        paint.setColor(getFillColor());
        paint.setStyle(Paint.Style.FILL);
        RectF rectBody = new RectF(ptLeftTopView.x, ptLeftTopView.y, ptRightBottomView.x, ptRightBottomView.y);
        canvas.drawRect(rectBody, paint);

        if(bSelect)
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
        paint.setColor(getLineColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fZoom);
        canvas.drawRect(rectBody, paint);
        if(bSelect)
            paint.setPathEffect(null);

        if(bSelect)
        {
            PointF ptView = new PointF(ptLeftTopView.x, ptRightBottomView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptRightBottomView.x, ptRightBottomView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptRightBottomView.x, ptLeftTopView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptLeftTopView.x, ptLeftTopView.y);
            drawDelete(canvas, ptView, fZoom);
        }
    }

    /**
     * The tap point is truncated to int before the test, and RectF.contains counts left and top as
     * inside but right and bottom as outside, so a tap exactly on the right edge misses. A
     * rectangle with left >= right or top >= bottom never matches.
     */
    @Override
    public DrawObj tapHitTest(PointF ptMap)
    {
        RectF rectHotBody = new RectF(ptLeftTopMap.x, ptLeftTopMap.y, ptRightBottomMap.x, ptRightBottomMap.y);
        if(rectHotBody.contains((int)ptMap.x, (int)ptMap.y))
            return this;
        return null;
    }

    /**
     * Nodes are tested in index order, so the corner markers (0 to 3) win over the body (4): a
     * press on a marker inside the zone resizes rather than moves. Returns i + 1, so 0 is never
     * returned and -1 means no hit.
     */
    @Override
    public int panHitTest(PointF ptMap)
    {
        for(int i = 0; i < nNodeCount; i++)
        {
            RectF rectView = getNodeRect(i);
            if(rectView.contains((int)ptMap.x, (int)ptMap.y))
                return i + 1;
        }

        return -1;
    }

    @Override
    public void panOffset(PointF ptOffset, int nIndex)
    {
        // nIndex is the 1-based node index returned by panHitTest
        switch (nIndex - 1)
        {
            // Drags the top-left corner; if the result is too small or too large, only the dragged
            // corner moves back. With nMinZone 20 and right x 100, dragging left x to 90 gives
            // width 10, so left x becomes 80.
            case 0:
            {
                ptLeftTopMap.x = ptLeftTopMap.x + ptOffset.x;
                ptLeftTopMap.y = ptLeftTopMap.y + ptOffset.y;

                float fWidth = ptRightBottomMap.x - ptLeftTopMap.x;
                float fHeight = ptRightBottomMap.y - ptLeftTopMap.y;

                if(fWidth < nMinZone)
                    ptLeftTopMap.x = ptRightBottomMap.x - nMinZone;
                else if(fWidth > nMaxZone)
                    ptLeftTopMap.x = ptRightBottomMap.x - nMaxZone;
                if(fHeight < nMinZone)
                    ptLeftTopMap.y = ptRightBottomMap.y - nMinZone;
                else if(fHeight > nMaxZone)
                    ptLeftTopMap.y = ptRightBottomMap.y - nMaxZone;
                break;
            }
            // Node 1 is (left, bottom) in getNodeRect, so this drag moves the left x and the
            // bottom y, and any clamping moves only those two values.
            case 1:
            {
                ptLeftTopMap.x = ptLeftTopMap.x + ptOffset.x;
                ptRightBottomMap.y = ptRightBottomMap.y + ptOffset.y;

                float fWidth = ptRightBottomMap.x - ptLeftTopMap.x;
                float fHeight = ptRightBottomMap.y - ptLeftTopMap.y;

                if(fWidth < nMinZone)
                    ptLeftTopMap.x = ptRightBottomMap.x - nMinZone;
                else if(fWidth > nMaxZone)
                    ptLeftTopMap.x = ptRightBottomMap.x - nMaxZone;
                if(fHeight < nMinZone)
                    ptRightBottomMap.y = ptLeftTopMap.y + nMinZone;
                else if(fHeight > nMaxZone)
                    ptRightBottomMap.y = ptLeftTopMap.y + nMaxZone;
                break;
            }
            // Drags the bottom-right corner; clamping pins width and height against the fixed
            // top-left corner.
            case 2:
            {
                ptRightBottomMap.x = ptRightBottomMap.x + ptOffset.x;
                ptRightBottomMap.y = ptRightBottomMap.y + ptOffset.y;

                float fWidth = ptRightBottomMap.x - ptLeftTopMap.x;
                float fHeight = ptRightBottomMap.y - ptLeftTopMap.y;

                if(fWidth < nMinZone)
                    ptRightBottomMap.x = ptLeftTopMap.x + nMinZone;
                else if(fWidth > nMaxZone)
                    ptRightBottomMap.x = ptLeftTopMap.x + nMaxZone;
                if(fHeight < nMinZone)
                    ptRightBottomMap.y = ptLeftTopMap.y + nMinZone;
                else if(fHeight > nMaxZone)
                    ptRightBottomMap.y = ptLeftTopMap.y + nMaxZone;
                break;
            }
            // Node 3 is (right, top), so this drag moves the right x and the top y and clamps them
            // against the opposite edges.
            case 3:
            {
                ptRightBottomMap.x = ptRightBottomMap.x + ptOffset.x;
                ptLeftTopMap.y = ptLeftTopMap.y + ptOffset.y;

                float fWidth = ptRightBottomMap.x - ptLeftTopMap.x;
                float fHeight = ptRightBottomMap.y - ptLeftTopMap.y;

                if(fWidth < nMinZone)
                    ptRightBottomMap.x = ptLeftTopMap.x + nMinZone;
                else if(fWidth > nMaxZone)
                    ptRightBottomMap.x = ptLeftTopMap.x + nMaxZone;
                if(fHeight < nMinZone)
                    ptLeftTopMap.y = ptRightBottomMap.y - nMinZone;
                else if(fHeight > nMaxZone)
                    ptLeftTopMap.y = ptRightBottomMap.y - nMaxZone;
                break;
            }
            // Moves the whole body by the offset; the size does not change, so no clamping is
            // needed.
            case 4:
            {
                ptLeftTopMap.x = ptLeftTopMap.x + ptOffset.x;
                ptLeftTopMap.y = ptLeftTopMap.y + ptOffset.y;
                ptRightBottomMap.x = ptRightBottomMap.x + ptOffset.x;
                ptRightBottomMap.y = ptRightBottomMap.y + ptOffset.y;
                break;
            }
        }

        // Runs for every index, including -1 or other values that match no case, so the encoded
        // corners always reflect the current map corners after a drag.
        ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }

    /**
     * Grows only the right and bottom edges to at least 10 * Config_Scale. ptRightBottom is then
     * rebuilt from the map corner, and ptLeftTop keeps its earlier value.
     */
    public void ajdustMinSize()
    {
        int nMiniSize = 10 * PublicDef.getInstance().Config_Scale;
        float fWidth = ptRightBottomMap.x - ptLeftTopMap.x;
        if(fWidth < nMiniSize)
            ptRightBottomMap.x = ptLeftTopMap.x + nMiniSize;
        float fHeight = ptRightBottomMap.y - ptLeftTopMap.y;
        if(fHeight < nMiniSize)
            ptRightBottomMap.y = ptLeftTopMap.y + nMiniSize;
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }

    /**
     * Packs the corners as four signed 16-bit little-endian values in the order x1, y1, x2, y2 and
     * hands the 8 bytes to HexStrUtils. The float to short cast truncates toward zero and then
     * keeps the low 16 bits: x1 = 300.7 becomes 300 = 0x012C, giving buff[0] = 0x2C and buff[1] =
     * 0x01.
     */
    @Override
    public String getString()
    {
        byte[] buff = new byte[8];

        short x1 = (short)ptLeftTop.x;
        short y1 = (short)ptLeftTop.y;
        short x2 = (short)ptRightBottom.x;
        short y2 = (short)ptRightBottom.y;

        buff[0] = (byte)(x1 & 0xFF);
        buff[1] = (byte)((x1 >> 8) & 0xFF);
        buff[2] = (byte)(y1 & 0xFF);
        buff[3] = (byte)((y1 >> 8) & 0xFF);
        buff[4] = (byte)(x2 & 0xFF);
        buff[5] = (byte)((x2 >> 8) & 0xFF);
        buff[6] = (byte)(y2 & 0xFF);
        buff[7] = (byte)((y2 >> 8) & 0xFF);

        return HexStrUtils.bytesToHexString(buff);
    }

    /**
     * Same layout as getString, but each coordinate is halved before truncation: 301 becomes 150.5
     * and then 150, and -3 becomes -1.5 and then -1.
     */
    public String getString32()
    {
        byte[] buff = new byte[8];

        short x1 = (short)(ptLeftTop.x / 2);
        short y1 = (short)(ptLeftTop.y / 2);
        short x2 = (short)(ptRightBottom.x / 2);
        short y2 = (short)(ptRightBottom.y / 2);

        buff[0] = (byte)(x1 & 0xFF);
        buff[1] = (byte)((x1 >> 8) & 0xFF);
        buff[2] = (byte)(y1 & 0xFF);
        buff[3] = (byte)((y1 >> 8) & 0xFF);
        buff[4] = (byte)(x2 & 0xFF);
        buff[5] = (byte)((x2 >> 8) & 0xFF);
        buff[6] = (byte)(y2 & 0xFF);
        buff[7] = (byte)((y2 >> 8) & 0xFF);

        return HexStrUtils.bytesToHexString(buff);
    }

    /**
     * Corner nodes return getAnchorRect around that corner in map space; node 4 returns the whole
     * body. An index outside 0 to 4 leaves ptNode at (0, 0).
     */
    public RectF getNodeRect(int nIndex)
    {
        PointF ptNode = new PointF(0,0);
        switch (nIndex)
        {
            case 0:
                ptNode.x = ptLeftTopMap.x;
                ptNode.y = ptLeftTopMap.y;
                break;
            case 1:
                ptNode.x = ptLeftTopMap.x;
                ptNode.y = ptRightBottomMap.y;
                break;
            case 2:
                ptNode.x = ptRightBottomMap.x;
                ptNode.y = ptRightBottomMap.y;
                break;
            case 3:
                ptNode.x = ptRightBottomMap.x;
                ptNode.y = ptLeftTopMap.y;
                break;
            case 4:
                return new RectF(
                        ptLeftTopMap.x,
                        ptLeftTopMap.y,
                        ptRightBottomMap.x,
                        ptRightBottomMap.y
                );
        }

        return getAnchorRect(ptNode);
    }

    public boolean isIntersect(RectF rectMap)
    {
        RectF _bodyRect = new RectF(ptLeftTopMap.x, ptLeftTopMap.y, ptRightBottomMap.x, ptRightBottomMap.y);
        // RectF.intersect changes the caller's rectMap to the overlap when it returns true, and
        // leaves it unchanged when it returns false.
        return rectMap.intersect(_bodyRect);
    }

    /**
     * Uses the encoded corners and gridSize instead of PtToDrawView: each coordinate is divided by
     * gridSize, y is negated, the origin plus 2 is added, the sum is truncated, and only then is
     * it scaled. With x 100, gridSize 20, origin x 10 and fZoom 1.5, the result is (5 + 10 + 2) *
     * 1.5 = 25.5.
     */
    public void drawRecord(Canvas canvas, int gridSize, PointF ptOrigin, float fZoom)
    {
        PointF ptLeftTopView = new PointF(0, 0);
        ptLeftTopView.x = (int)(ptLeftTop.x / gridSize + ptOrigin.x + 2) * fZoom;
        ptLeftTopView.y = (int)(-ptLeftTop.y / gridSize + ptOrigin.y + 2) * fZoom;
        PointF ptRightBottomView = new PointF(0, 0);
        ptRightBottomView.x = (int)(ptRightBottom.x / gridSize + ptOrigin.x + 2) * fZoom;
        ptRightBottomView.y = (int)(-ptRightBottom.y / gridSize + ptOrigin.y + 2) * fZoom;

        Paint paint = new Paint();
        paint.setColor(getFillColor());
        paint.setStyle(Paint.Style.FILL);
        RectF rectBody = new RectF(ptLeftTopView.x, ptLeftTopView.y, ptRightBottomView.x, ptRightBottomView.y);
        canvas.drawRect(rectBody, paint);

        if(bSelect)
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
        paint.setColor(getLineColor());
        paint.setStyle(Paint.Style.STROKE);
        // Evaluates to fZoom, so the outline is one view unit thick per zoom step.
        paint.setStrokeWidth(2 * fZoom / 2);
        canvas.drawRect(rectBody, paint);
        if(bSelect)
            paint.setPathEffect(null);

        if(bSelect)
        {
            PointF ptView = new PointF(ptLeftTopView.x, ptRightBottomView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptRightBottomView.x, ptRightBottomView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptRightBottomView.x, ptLeftTopView.y);
            drawAnchor(canvas, ptView, fZoom);
            ptView = new PointF(ptLeftTopView.x, ptLeftTopView.y);
            drawDelete(canvas, ptView, fZoom);
        }
    }

    @Override
    public int getLineColor()
    {
        return lineColorCustomZone;
    }

    @Override
    public int getFillColor()
    {
        return fillColorCustomZone;
    }
    /**
     * The bitmap is decoded on every call and recycled right after drawing, so no bitmap is kept
     * between frames. getModeCenter supplies the box's top-left corner, and the box extends
     * CUSTOM_ZONE_CLEAN_MODE_BOX map units right and down from it before conversion to view space.
     */
    public void drawCleanMode(Canvas canvas, RectF rectView, PointF ptOrigin, float fZoom)
    {
        int nImageId = EltadorApplication.getInstance().activeLEGEEDevice.getMapCleanModeImageId(nCleanMode);
        PointF ptLeftTopView = getModeCenter();
        Bitmap bitmap = BitmapFactory.decodeResource(EltadorApplication.getContext().getResources(), nImageId);
        Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectMap = new RectF(ptLeftTopView.x, ptLeftTopView.y, ptLeftTopView.x + CUSTOM_ZONE_CLEAN_MODE_BOX, ptLeftTopView.y + CUSTOM_ZONE_CLEAN_MODE_BOX);
        PointF ptLeft = PtToDrawView(new PointF(rectMap.left, rectMap.top), rectView, ptOrigin, fZoom);
        PointF ptRight = PtToDrawView(new PointF(rectMap.right, rectMap.bottom), rectView, ptOrigin, fZoom);
        RectF rectDesc = new RectF(ptLeft.x, ptLeft.y, ptRight.x, ptRight.y);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, rectSrc, rectDesc, paint);
        bitmap.recycle();
        drawTextCleanModeBack(canvas, rectView, ptOrigin, fZoom);
    }

    /**
     * Returns the top-left corner of the icon box, not its centre: the zone's left x, and its top
     * y minus the box size and a gap of 5. With a top y of 100 the box spans y 55 to 95.
     */
    public PointF getModeCenter()
    {
        return new PointF(ptLeftTopMap.x, ptLeftTopMap.y - CUSTOM_ZONE_CLEAN_MODE_BOX - 5);
    }

    /**
     * Places the label's left baseline 5 map units right of the icon box and 5 below its vertical
     * middle: for a box at (10, 55) the label anchor is (55, 80). The text is the mode's short
     * name followed by " X" and nCleanTimes.
     */
    public void drawTextCleanModeBack(Canvas canvas, RectF rectView, PointF ptOrigin, float fZoom)
    {
        PointF ptLeftTopView = getModeCenter();

        Paint paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.FILL);
        PointF ptTextCenter = new PointF(ptLeftTopView.x, ptLeftTopView.y);
        ptTextCenter.x = ptLeftTopView.x + CUSTOM_ZONE_CLEAN_MODE_BOX + 5;
        ptTextCenter.y = ptLeftTopView.y + CUSTOM_ZONE_CLEAN_MODE_BOX / 2 + 5;

        PointF ptCenterView = PtToDrawView(ptTextCenter, rectView, ptOrigin, fZoom);
        String strText = String.format(Locale.ENGLISH, "%s X%d",
                EltadorApplication.getInstance().getString(EltadorApplication.getInstance().activeLEGEEDevice.getCleanModeShortNameId(nCleanMode)), nCleanTimes);
        drawCenterScale(canvas, paint, ptCenterView, strText, fZoom);
    }

    /**
     * Text size and typeface must be set before getTextBackgroundSize measures, or the background
     * would not match the drawn text. The text is left-aligned with its baseline at ptCenter.
     */
    public void drawCenterScale(Canvas canvas, Paint paint, PointF ptCenter, String strText, float fZoom)
    {
        paint.setTextSize(16 * fZoom);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Rect rect = getTextBackgroundSize(ptCenter.x, ptCenter.y, strText, paint);

        paint.setColor(Color.argb(178,3,169,244));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(strText, ptCenter.x, ptCenter.y, paint);
    }

    public Rect getTextBackgroundSize(float x, float y, String text, Paint paint)
    {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float width = paint.measureText(text);
        // FontMetrics.top is negative and bottom is positive relative to the baseline, so the
        // rectangle runs from above the tallest glyph down to below the descenders, with the width
        // taken from measureText.
        return new Rect((int) x, (int) (fontMetrics.top + y), (int) (x + width), (int) (y + fontMetrics.bottom));
    }

    /**
     * Uses the same map-space box that drawCleanMode fills, with the point truncated to int as in
     * tapHitTest.
     */
    public boolean hitCleanMode(PointF ptMap)
    {
        PointF ptLeftTopView = getModeCenter();
        RectF rectHotBody = new RectF(ptLeftTopView.x, ptLeftTopView.y, ptLeftTopView.x + CUSTOM_ZONE_CLEAN_MODE_BOX, ptLeftTopView.y + CUSTOM_ZONE_CLEAN_MODE_BOX);
        if(rectHotBody.contains((int)ptMap.x, (int)ptMap.y))
            return true;
        return false;
    }

    public String getSaveString32()
    {
        // Prefixes the coordinates with nCleanTimes and then nCleanMode as two lowercase hex
        // digits each: times 2 and mode 1 give "0201" followed by getString32. A value above 255
        // prints more than two digits, and a negative one prints eight.
        return String.format(Locale.ENGLISH, "%02x%02x%s", nCleanTimes, nCleanMode, getString32());
    }
}
