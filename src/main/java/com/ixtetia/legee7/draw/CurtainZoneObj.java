/*
 * Holds one rectangular zone in two coordinate sets that are kept in step. Map coordinates are
 * used for drawing, hit testing and dragging, and robot coordinates are serialized by getString
 * and getString32. The zone has five nodes: corners 0 to 3 and the whole body as 4. panHitTest
 * picks a node and panOffset moves it. Edits clamp the corners, enforce a minimum size and then
 * recompute the robot points with PtMapToRobot.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

public class CurtainZoneObj extends DrawObj {
    /**
     * Map-space corners. Drawing, hit tests and edits work on these.
     */
    public PointF ptLeftTopMap = new PointF();
    public PointF ptRightBottomMap = new PointF();

    /**
     * Robot-space corners, which feed getString, getString32 and drawRecord. setPosition negates y
     * before PtToMap, but setMapPosition passes map points to PtMapToRobot unchanged.
     */
    public PointF ptLeftTop = new PointF();
    public PointF ptRightBottom = new PointF();

    public CurtainZoneObj(int nCol, int nRow, int nSize) {
        super(nCol, nRow, nSize);
        drawMode = DrawMode.CurtainArea;
        bSelect = false;
        // Five nodes, matching cases 0 to 4 in getNodeRect.
        nNodeCount = 5;
    }

    /**
     * Stores the caller's PointF objects by reference, so later changes to them also change this
     * zone.
     */
    public void setPosition(PointF leftPtRobot, PointF rightPtRobot) {
        ptLeftTop = leftPtRobot;
        ptRightBottom = rightPtRobot;

        PointF leftTemp = new PointF(ptLeftTop.x, -ptLeftTop.y);
        PointF rightTemp = new PointF(ptRightBottom.x, -ptRightBottom.y);

        ptLeftTopMap = PtToMap(leftTemp);
        ptRightBottomMap = PtToMap(rightTemp);
    }

    /**
     * Also keeps references. panOffset mutates these fields in place, so the caller's points
     * change with them.
     */
    public void setMapPosition(PointF leftPtMap, PointF rightPtMap) {
        ptLeftTopMap = leftPtMap;
        ptRightBottomMap = rightPtMap;

        ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }

    @Override
    public void draw(Canvas canvas, RectF rcMap, PointF ptOrigin, float scale) {

        PointF _ptLT = PtToDrawView(ptLeftTopMap, rcMap, ptOrigin, scale);
        PointF _ptRB = PtToDrawView(ptRightBottomMap, rcMap, ptOrigin, scale);

        Paint paint = new Paint();

        paint.setColor(fillColorCurtain);
        paint.setStyle(Paint.Style.FILL);

        RectF boundary = new RectF(_ptLT.x, _ptLT.y, _ptRB.x, _ptRB.y);
        canvas.drawRect(boundary, paint);

        // Only the outline is dashed, and only while the zone is selected.
        if (bSelect)
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        paint.setColor(lineColorCurtain);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * scale);
        canvas.drawRect(boundary, paint);

        if (bSelect)
            paint.setPathEffect(null);

        // Anchors go on three corners and the delete icon on the top-left. panOffset ignores node
        // 0, so that corner cannot be dragged.
        if(bSelect) {
            drawAnchor(canvas, new PointF(_ptLT.x, _ptRB.y), scale);
            drawAnchor(canvas, new PointF(_ptRB.x, _ptRB.y), scale);
            drawAnchor(canvas, new PointF(_ptRB.x, _ptLT.y), scale);
            drawDelete(canvas, new PointF(_ptLT.x, _ptLT.y), scale);
        }
    }

    // 平移中
    public void drawDownShift(Canvas canvas, RectF rcMap, PointF ptOrigin, float scale, int x, int y) {

        // Preview only; nothing is stored. Both corners move by Config_Scale and then back by the
        // shift. With Config_Scale 2 and a shift of 4 along x, each x becomes x + 2 - 4.
        PointF shift = arrayToMap(new PointF(x, y));

        float config_scale = (float)PublicDef.getInstance().Config_Scale;
        float radius = config_scale;
        PointF ptLeftTopNew = new PointF(ptLeftTopMap.x + radius, ptLeftTopMap.y + radius);
        PointF ptRightBottomNew = new PointF(ptRightBottomMap.x + radius, ptRightBottomMap.y + radius);

        ptLeftTopNew.x = ptLeftTopNew.x - shift.x;
        ptLeftTopNew.y = ptLeftTopNew.y - shift.y;
        ptRightBottomNew.x = ptRightBottomNew.x - shift.x;
        ptRightBottomNew.y = ptRightBottomNew.y - shift.y;

        PointF _ptLT = PtToDrawView(ptLeftTopNew, rcMap, ptOrigin, scale);
        PointF _ptRB = PtToDrawView(ptRightBottomNew, rcMap, ptOrigin, scale);

        Paint paint = new Paint();

        paint.setColor(fillColorCurtain);
        paint.setStyle(Paint.Style.FILL);

        RectF boundary = new RectF(_ptLT.x, _ptLT.y, _ptRB.x, _ptRB.y);
        canvas.drawRect(boundary, paint);

        if (bSelect)
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        paint.setColor(lineColorCurtain);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * scale);
        canvas.drawRect(boundary, paint);

        if (bSelect)
            paint.setPathEffect(null);

        if(bSelect) {
            drawAnchor(canvas, new PointF(_ptLT.x, _ptRB.y), scale);
            drawAnchor(canvas, new PointF(_ptRB.x, _ptRB.y), scale);
            drawAnchor(canvas, new PointF(_ptRB.x, _ptLT.y), scale);
            drawDelete(canvas, new PointF(_ptLT.x, _ptLT.y), scale);
        }
    }

    // 投放
    public void drawDown(Canvas canvas, RectF rcMap, PointF ptOrigin, float scale){
        // Draws the zone offset by a fixed 2 map units without changing the stored corners.
        PointF ptLeftTopNew = new PointF(ptLeftTopMap.x + 2, ptLeftTopMap.y + 2);
        PointF ptRightBottomNew = new PointF(ptRightBottomMap.x + 2, ptRightBottomMap.y + 2);

        PointF _ptLT = PtToDrawView(ptLeftTopNew, rcMap, ptOrigin, scale);
        PointF _ptRB = PtToDrawView(ptRightBottomNew, rcMap, ptOrigin, scale);

        Paint paint = new Paint();

        paint.setColor(fillColorCurtain);
        paint.setStyle(Paint.Style.FILL);

        RectF boundary = new RectF(_ptLT.x, _ptLT.y, _ptRB.x, _ptRB.y);
        canvas.drawRect(boundary, paint);

        if (bSelect)
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        paint.setColor(lineColorCurtain);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * scale);
        canvas.drawRect(boundary, paint);

        if (bSelect)
            paint.setPathEffect(null);

        if(bSelect) {
            drawAnchor(canvas, new PointF(_ptLT.x, _ptRB.y), scale);
            drawAnchor(canvas, new PointF(_ptRB.x, _ptRB.y), scale);
            drawAnchor(canvas, new PointF(_ptRB.x, _ptLT.y), scale);
            drawDelete(canvas, new PointF(_ptLT.x, _ptLT.y), scale);
        }
    }

    @Override
    public DrawObj tapHitTest(PointF ptMap) {
        RectF rcBorder = new RectF(ptLeftTopMap.x, ptLeftTopMap.y, ptRightBottomMap.x, ptRightBottomMap.y);
        // The tap is truncated to int. RectF.contains includes the left and top edges but excludes
        // the right and bottom ones.
        if(rcBorder.contains((int)ptMap.x, (int)ptMap.y))
            return this;
        return null;
    }

    /**
     * 都用map坐标
     */
    @Override
    public int panHitTest(PointF ptTap) {

        // Nodes are tested in order, corners before the body, so a tap on a corner anchor that
        // overlaps the body returns the corner.
        for(int i = 0; i < nNodeCount; ++i) { // 逐个node做hittest
            RectF ptNoderRc = getNodeRect(i);
            if(ptNoderRc.contains((int)ptTap.x, (int)ptTap.y)) {
                if(i == 0) return 0;
                else return i;
            }
        }
        return -1;
    }

    @Override
    public void panOffset(PointF ptOffset, int nNode) {
        // Each corner moves its two edges and is clamped to stay at least 1 unit past the opposite
        // edge. Node 4 moves the whole rectangle.
        switch (nNode) {
            case 0:
                break;
            case 1:
                ptLeftTopMap.x += ptOffset.x;
                if(ptLeftTopMap.x >= ptRightBottomMap.x)
                    ptLeftTopMap.x = ptRightBottomMap.x - 1;

                ptRightBottomMap.y += ptOffset.y;
                if(ptRightBottomMap.y <= ptLeftTopMap.y)
                    ptRightBottomMap.y = ptLeftTopMap.y + 1;

                break;
            case 2:
                ptRightBottomMap.x += ptOffset.x;
                if(ptRightBottomMap.x <= ptLeftTopMap.x)
                    ptRightBottomMap.x = ptLeftTopMap.x + 1;

                ptRightBottomMap.y += ptOffset.y;
                if(ptRightBottomMap.y <= ptLeftTopMap.y)
                    ptRightBottomMap.y = ptLeftTopMap.y + 1;

                break;
            case 3:
                ptRightBottomMap.x += ptOffset.x;
                if(ptRightBottomMap.x <= ptLeftTopMap.x)
                    ptRightBottomMap.x = ptLeftTopMap.x + 1;

                ptLeftTopMap.y += ptOffset.y;
                if(ptLeftTopMap.y >= ptRightBottomMap.y)
                    ptLeftTopMap.y = ptRightBottomMap.y - 1;

                break;
            case 4:
                ptLeftTopMap.x += ptOffset.x;
                ptLeftTopMap.y += ptOffset.y;

                ptRightBottomMap.x += ptOffset.x;
                ptRightBottomMap.y += ptOffset.y;

                break;
        }

        // Runs after the clamping, so it can push the right or bottom edge outward. For example,
        // with left 0 and right 30, dragging node 1 by +40 in x clamps left to 29. With
        // Config_Scale 2 the minimum is 20, so right then moves to 49.
        ajdustMinSize();
        // Refreshes the robot corners so serialization matches the edited map rectangle.
        ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }

    // 保证区域不小于最小尺寸
    public void ajdustMinSize() {
        // The minimum side is Config_Scale * 10 map units, enforced by moving only the right and
        // bottom edges.
        int min_sizeD= PublicDef.getInstance().Config_Scale * 10;
        if((ptRightBottomMap.x - ptLeftTopMap.x) < min_sizeD)
            ptRightBottomMap.x = ptLeftTopMap.x + min_sizeD;

        if((ptRightBottomMap.y - ptLeftTopMap.y) < min_sizeD)
            ptRightBottomMap.y = ptLeftTopMap.y + min_sizeD;
    }

    // 四个坐标按小端short编码为十六进制字符串
    @Override
    public String getString() {
        // Casts truncate toward zero, and values outside the short range wrap. Each short is
        // stored low byte first: left 300 gives b[0]=0x2C, b[1]=0x01, and -1 gives 0xFF, 0xFF.
        byte[] b = new byte[8];
        short left = (short)ptLeftTop.x;
        short top = (short)ptLeftTop.y;
        short right = (short)ptRightBottom.x;
        short bottom = (short)ptRightBottom.y;

        b[0] = (byte) (left & 0xff);
        b[1] = (byte) (left >> 8 & 0xff);
        b[2] = (byte) (top & 0xff);
        b[3] = (byte) (top >> 8 & 0xff);
        b[4] = (byte) (right & 0xff);
        b[5] = (byte) (right >> 8 & 0xff);
        b[6] = (byte) (bottom & 0xff);
        b[7] = (byte) (bottom >> 8 & 0xff);
        return HexStrUtils.bytesToHexString(b);
    }

    public String getString32() {
        byte[] b = new byte[8];
        // Halves before truncating, so 301 becomes 150.5 and then 150.
        short left = (short) (ptLeftTop.x / 2.0f);
        short top = (short) (ptLeftTop.y / 2.0f);
        short right = (short) (ptRightBottom.x / 2.0f);
        short bottom = (short) (ptRightBottom.y / 2.0f);

        b[0] = (byte) (left & 0xff);
        b[1] = (byte) (left >> 8 & 0xff);
        b[2] = (byte) (top & 0xff);
        b[3] = (byte) (top >> 8 & 0xff);
        b[4] = (byte) (right & 0xff);
        b[5] = (byte) (right >> 8 & 0xff);
        b[6] = (byte) (bottom & 0xff);
        b[7] = (byte) (bottom >> 8 & 0xff);
        return HexStrUtils.bytesToHexString(b);
    }

    public RectF getNodeRect(int nNode) {
        // A node outside 0 to 4 falls through and gets the anchor rect at (0,0).
        PointF ptTemp = new PointF(0,0);
        switch (nNode) {
            case 0: // leftTop
                ptTemp.x = ptLeftTopMap.x;
                ptTemp.y =  ptLeftTopMap.y;
                break;
            case 1: // leftBottom
                ptTemp.x = ptLeftTopMap.x;
                ptTemp.y = ptRightBottomMap.y;
                break;
            case 2: //  right bottom
                ptTemp.x = ptRightBottomMap.x;
                ptTemp.y = ptRightBottomMap.y;
                break;
            case 3: // right top
                ptTemp.x = ptRightBottomMap.x;
                ptTemp.y = ptLeftTopMap.y;
                break;
            case 4: // center
                return new RectF(ptLeftTopMap.x,  ptLeftTopMap.y, ptRightBottomMap.x, ptRightBottomMap.y);
        }
        return getAnchorRect(ptTemp);
    }

    public boolean isIntersect(RectF rect) {
        RectF rectObj = new RectF(ptLeftTopMap.x,  ptLeftTopMap.y, ptRightBottomMap.x, ptRightBottomMap.y);
        // RectF.intersect overwrites the passed rect with the overlap when it returns true, so the
        // caller's rect changes.
        return rect.intersect(rectObj);
    }

    public void drawRecord(Canvas canvas, int array_width, PointF ptOrigin, float scale) {
        PointF ptLeftTop2 = new PointF(0.0f, 0.0f);
        // Works from the robot corners: divide by array_width, negate y, add the origin plus 2,
        // truncate, then scale. With x 100, array_width 5, origin.x 10 and scale 3: (int)(20 + 10
        // + 2) = 32, then 96.
        ptLeftTop2.x = ((int)((ptLeftTop.x / array_width) + ptOrigin.x + 2.0f)) * scale;
        ptLeftTop2.y = ((int)((-ptLeftTop.y / array_width) + ptOrigin.y + 2.0f)) * scale;

        PointF ptRightBottom2 = new PointF(0.0f, 0.0f);
        ptRightBottom2.x = ((int)((ptRightBottom.x / array_width) + ptOrigin.x + 2.0f)) * scale;
        ptRightBottom2.y = ((int)((-ptRightBottom.y / array_width) + ptOrigin.y + 2.0f)) * scale;

        Paint paint = new Paint();

        paint.setColor(fillColorCurtain);
        paint.setStyle(Paint.Style.FILL);

        RectF boundary = new RectF(ptLeftTop2.x, ptLeftTop2.y, ptRightBottom2.x, ptRightBottom2.y);
        canvas.drawRect(boundary, paint);

        if (bSelect)
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        paint.setColor(lineColorCurtain);
        paint.setStyle(Paint.Style.STROKE);
        // This works out to a stroke width equal to scale.
        paint.setStrokeWidth( scale * 2.0f / 2.0f );
        canvas.drawRect(boundary, paint);

        if (bSelect)
            paint.setPathEffect(null);

        if(bSelect) {
            drawAnchor(canvas, new PointF(ptLeftTop2.x, ptRightBottom2.y), scale);
            drawAnchor(canvas, new PointF(ptRightBottom2.x, ptRightBottom2.y), scale);
            drawAnchor(canvas, new PointF(ptRightBottom2.x, ptLeftTop2.y), scale);
            drawDelete(canvas, new PointF(ptLeftTop2.x, ptLeftTop2.y), scale);
        }
    }

    // 按数组偏移量平移整个区域
    public void offset(int offsetX, int offsetY) {
        // Moves both map corners back by the converted offset, as drawDownShift does but without
        // its Config_Scale margin. It then recomputes the robot corners.
        PointF ptOffset = arrayToMap(new PointF(offsetX, offsetY));

        ptLeftTopMap.x -= ptOffset.x;
        ptLeftTopMap.y -= ptOffset.y;

        ptRightBottomMap.x -= ptOffset.x;
        ptRightBottomMap.y -= ptOffset.y;

        ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }
}
