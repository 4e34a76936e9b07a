/*
 * Represents a rectangular forbidden zone as two corner pairs: one in map coordinates, used for
 * drawing, hit tests and dragging, and one in robot coordinates, used for encoding. setPosition,
 * setMapPosition, panOffset and offset each update both pairs. setPosition converts robot to map
 * with y negated first, and the others convert map to robot through PtMapToRobot. draw and its two
 * variants turn the map corners into view points and paint a fill, an outline that is dashed when
 * selected, three corner anchors and a delete mark at the top-left. getString and getString32 pack
 * the robot corners into eight little-endian bytes as hex.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

public class ForbiddenZoneObj extends DrawObj {
    /**
     * Map corners; rendering, tapHitTest, panHitTest and the drag edits all act on these.
     */
    public PointF ptLeftTopMap = new PointF(); //map position
    public PointF ptRightBottomMap = new PointF();
    /**
     * Robot corners; getString, getString32 and drawRecord read these instead of the map pair.
     */
    public PointF ptLeftTop = new PointF(); //robot position
    public PointF ptRightBottom = new PointF();

    public ForbiddenZoneObj(int nCol, int nRow, int nSize) {
        super(nCol, nRow, nSize);
        drawMode = DrawObj.DrawMode.ForbiddenArea;
        bSelect = false;
        // Five nodes match the indexes getNodeRect handles: 0 to 3 are anchor boxes and 4 is the
        // whole rectangle, scanned in that order by panHitTest.
        nNodeCount = 5;
    }

    //set robot position
    public void setPosition(PointF _ptLeftTop, PointF _ptRightBottom) {
        // The caller's PointF objects are kept by reference, so later changes the caller makes to
        // them show up here.
        ptLeftTop = _ptLeftTop;
        ptRightBottom = _ptRightBottom;

        //convert to map coordinates
        ptLeftTopMap = PtToMap(new PointF(_ptLeftTop.x, -_ptLeftTop.y));
        ptRightBottomMap = PtToMap(new PointF(_ptRightBottom.x, -_ptRightBottom.y));
    }

    //set map position
    public void setMapPosition(PointF _ptLeftTop, PointF _ptRightBottom) {
        ptLeftTopMap = _ptLeftTop;
        ptRightBottomMap = _ptRightBottom;

        // Copies are handed to PtMapToRobot, so the stored map corners are not the objects passed
        // to the conversion.
        ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }

    @Override
    public void draw(Canvas canvas, RectF mapRc, PointF mapOffset, float scale) {
        PointF mapLeftTop = PtToDrawView(ptLeftTopMap, mapRc, mapOffset, scale);
        PointF mapRightBottom = PtToDrawView(ptRightBottomMap, mapRc, mapOffset, scale);

        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(mapLeftTop.x, mapLeftTop.y, mapRightBottom.x, mapRightBottom.y);
        canvas.drawRect(rect, paint);

        // The outline reuses the fill's RectF; when selected it is dashed with 10 px on and 5 px
        // off, and the effect is cleared after the stroke.
        if (bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        }
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * scale);
        canvas.drawRect(rect, paint);
        if (bSelect) {
            paint.setPathEffect(null);
        }

        // Anchors sit at bottom-left, bottom-right and top-right, matching getNodeRect indexes 1,
        // 2 and 3; the delete mark sits on index 0, which panOffset treats as no move.
        if (bSelect) {
            //draw anchor
            drawAnchor(canvas, new PointF(mapLeftTop.x, mapRightBottom.y), scale);
            drawAnchor(canvas, new PointF(mapRightBottom.x, mapRightBottom.y), scale);
            drawAnchor(canvas, new PointF(mapRightBottom.x, mapLeftTop.y), scale);

            //draw delete record
            drawDelete(canvas, new PointF(mapLeftTop.x, mapLeftTop.y), scale);
        }
    }

    /**
     * Draws a shifted copy without changing the stored corners: each corner moves by Config_Scale
     * on both axes, then back by arrayToMap(dx, dy). For example, with Config_Scale 2 and a mapped
     * offset of (5, 3), a top-left of (100, 50) becomes (102, 52) and then (97, 49).
     */
    public void drawDownShift(Canvas canvas, RectF mapRc, PointF mapOffset, float scale, int dx, int dy) {
        PointF offset = arrayToMap(new PointF(dx, dy));

        int scaleInt = PublicDef.getInstance().Config_Scale;
        PointF addPt = new PointF(scaleInt, scaleInt);
        PointF dfLeftTopMap = new PointF(ptLeftTopMap.x + addPt.x, ptLeftTopMap.y + addPt.y);
        PointF dfRightBottomMap = new PointF(ptRightBottomMap.x +  addPt.x, ptRightBottomMap.y + addPt.y);

        dfLeftTopMap.x = dfLeftTopMap.x - offset.x;
        dfLeftTopMap.y = dfLeftTopMap.y - offset.y;
        dfRightBottomMap.x = dfRightBottomMap.x - offset.x;
        dfRightBottomMap.y = dfRightBottomMap.y - offset.y;


        PointF mapLeftTop = PtToDrawView(dfLeftTopMap, mapRc, mapOffset,scale);
        PointF mapRightBottom = PtToDrawView(dfRightBottomMap, mapRc, mapOffset,scale);

        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setStyle( Paint.Style.FILL);
        RectF rect= new RectF(mapLeftTop.x, mapLeftTop.y, mapRightBottom.x, mapRightBottom.y);
        canvas.drawRect(rect, paint);

        if(bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[]{10,5}, 0));
        }
        paint.setColor( lineColor);
        paint.setStyle( Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * scale);
        canvas.drawRect(rect, paint);
        if(bSelect) {
            paint.setPathEffect(null);
        }

        if(bSelect) {
            //draw anchor
            drawAnchor(canvas, new PointF(mapLeftTop.x, mapRightBottom.y), scale);
            drawAnchor(canvas, new PointF(mapRightBottom.x, mapRightBottom.y), scale);
            drawAnchor(canvas, new PointF(mapRightBottom.x, mapLeftTop.y), scale);

            //draw delete record
            drawDelete(canvas, new PointF(mapLeftTop.x, mapLeftTop.y), scale);
        }

    }

    public void drawDown(Canvas canvas, RectF mapRc, PointF mapOffset, float scale) {
        // A fixed shift of 2 map units, the same shift isIntersectRobot uses.
        PointF dfLeftTopMap = new PointF(ptLeftTopMap.x + 2, ptLeftTopMap.y + 2);
        PointF dfRightBottomMap = new PointF(ptRightBottomMap.x + 2, ptRightBottomMap.y + 2);

        PointF mapLeftTop = PtToDrawView(dfLeftTopMap, mapRc, mapOffset,scale);
        PointF mapRightBottom = PtToDrawView(dfRightBottomMap, mapRc, mapOffset,scale);

        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setStyle( Paint.Style.FILL);
        RectF rect= new RectF(mapLeftTop.x, mapLeftTop.y, mapRightBottom.x, mapRightBottom.y);
        canvas.drawRect(rect, paint);

        if(bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[]{10,5}, 0));
        }
        paint.setColor( lineColor);
        paint.setStyle( Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * scale);
        canvas.drawRect(rect, paint);
        if(bSelect) {
            paint.setPathEffect(null);
        }

        if(bSelect) {
            //draw anchor
            drawAnchor(canvas, new PointF(mapLeftTop.x, mapRightBottom.y), scale);
            drawAnchor(canvas, new PointF(mapRightBottom.x, mapRightBottom.y), scale);
            drawAnchor(canvas, new PointF(mapRightBottom.x, mapLeftTop.y), scale);

            //draw delete record
            drawDelete(canvas, new PointF(mapLeftTop.x, mapLeftTop.y), scale);
        }

    }



    @Override
    public DrawObj tapHitTest(PointF ptMap) {
        RectF rect = new RectF(ptLeftTopMap.x, ptLeftTopMap.y, ptRightBottomMap.x, ptRightBottomMap.y);
        // The tapped point is truncated to int before the test, and RectF.contains returns false
        // for an empty rectangle, so the corners must be ordered left < right and top < bottom for
        // a hit.
        if (rect.contains((int)ptMap.x, (int)ptMap.y)) {
            return this;
        }

        return null;
    }

    //找到锚点 1-4
    //       左下角，1
    //       右下角，2
    //       右上角，3
    @Override
    public int panHitTest(PointF ptMap) {
        // Returns the first node index whose rectangle holds the point, or -1 if none does.
        // Because corners 0 to 3 are checked before 4, a press on a corner picks that handle
        // rather than a whole-zone move.
        int handle = -1;
        for (int i=0; i<nNodeCount; i++) {
            RectF rect = getNodeRect(i);
            if (rect.contains((int)ptMap.x, (int)ptMap.y)) {
                if(i != 0) {
                    handle = i;
                } else
                    handle = 0;
                break;
            }
        }

        return handle;
    }

    @Override
    public void panOffset(PointF  dxy, int handle) {
        // Handles 1 to 3 move the two edges that meet at that corner, and each edge is clamped to
        // stay at least 1 unit from the opposite edge. Handle 4 moves all four values, while 0 and
        // -1 move nothing but still run the size check and robot sync. For example, with handle 2,
        // left 100, right 120 and dx -30, right becomes 90, which is clamped to 101.
        switch(handle) {
            case 0:
                break;
            case 1:
                ptLeftTopMap.x += dxy.x;
                if (ptLeftTopMap.x >= ptRightBottomMap.x) {
                    ptLeftTopMap.x = ptRightBottomMap.x - 1;
                }

                ptRightBottomMap.y += dxy.y;
                if (ptRightBottomMap.y <= ptLeftTopMap.y) {
                    ptRightBottomMap.y = ptLeftTopMap.y + 1;
                }
                break;
            case 2:
                ptRightBottomMap.x += dxy.x;
                if (ptRightBottomMap.x <= ptLeftTopMap.x) {
                    ptRightBottomMap.x = ptLeftTopMap.x + 1;
                }

                ptRightBottomMap.y += dxy.y;
                if (ptRightBottomMap.y <= ptLeftTopMap.y) {
                    ptRightBottomMap.y = ptLeftTopMap.y + 1;
                }
                break;
            case 3:
                ptRightBottomMap.x += dxy.x;
                if (ptRightBottomMap.x <= ptLeftTopMap.x) {
                    ptRightBottomMap.x = ptLeftTopMap.x + 1;
                }

                ptLeftTopMap.y += dxy.y;
                if (ptLeftTopMap.y >= ptRightBottomMap.y) {
                    ptLeftTopMap.y = ptRightBottomMap.y - 1;
                }
                break;
            case 4:
                ptLeftTopMap.x += dxy.x;
                ptLeftTopMap.y += dxy.y;
                ptRightBottomMap.x += dxy.x;
                ptRightBottomMap.y += dxy.y;
                break;
        }

        // The size check must run before the robot corners are recomputed so that the encoded
        // corners include any growth.
        ajdustMinSize();

        ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }

    public void ajdustMinSize() {
        // The minimum side is Config_Scale times 10 map units, and only the right and bottom edges
        // grow, even when a left or top corner was dragged. For example, with Config_Scale 2 and a
        // width of 1, right becomes left + 20.
        int scaleInt = PublicDef.getInstance().Config_Scale * 10;
        if((ptRightBottomMap.x - ptLeftTopMap.x) < scaleInt)
            ptRightBottomMap.x = ptLeftTopMap.x + scaleInt;
        if((ptRightBottomMap.y - ptLeftTopMap.y) < scaleInt)
            ptRightBottomMap.y = ptLeftTopMap.y + scaleInt;
    }

    @Override
    public String getString() {
       // Each robot coordinate is truncated toward zero, cast to short (values outside -32768 to
       // 32767 wrap) and written low byte first. For example, 300.7 becomes 300 = 0x012C, giving
       // 2C 01, and -1 gives FF FF.
       byte[] tmp = new byte[8];
       short left_top_x = (short) (ptLeftTop.x);
       short left_top_y = (short) (ptLeftTop.y);
       short right_bottom_x = (short) (ptRightBottom.x);
       short right_bottom_y = (short) (ptRightBottom.y);

       tmp[0] = (byte) (left_top_x & 0x00FF);
       tmp[1] = (byte) ((left_top_x >> 8) & 0x00FF);
       tmp[2] = (byte) (left_top_y & 0x00FF);
       tmp[3] = (byte) ((left_top_y >> 8) & 0x00FF);

       tmp[4] = (byte) (right_bottom_x & 0x00FF);
       tmp[5] = (byte) ((right_bottom_x >> 8) & 0x00FF);
       tmp[6] = (byte) (right_bottom_y & 0x00FF);
       tmp[7] = (byte) ((right_bottom_y >> 8) & 0x00FF);

        return HexStrUtils.bytesToHexString(tmp);
    }

    public String getString32() {
        byte[] tmp = new byte[8];
        // Same layout, but each coordinate is halved before truncation: 301 becomes 150.5, then
        // 150 = 0x0096, giving 96 00.
        short left_top_x = (short) (ptLeftTop.x / 2);
        short left_top_y = (short) (ptLeftTop.y / 2);
        short right_bottom_x = (short) (ptRightBottom.x / 2);
        short right_bottom_y = (short) (ptRightBottom.y / 2);

        tmp[0] = (byte) (left_top_x & 0x00FF);
        tmp[1] = (byte) ((left_top_x >> 8) & 0x00FF);
        tmp[2] = (byte) (left_top_y & 0x00FF);
        tmp[3] = (byte) ((left_top_y >> 8) & 0x00FF);

        tmp[4] = (byte) (right_bottom_x & 0x00FF);
        tmp[5] = (byte) ((right_bottom_x >> 8) & 0x00FF);
        tmp[6] = (byte) (right_bottom_y & 0x00FF);
        tmp[7] = (byte) ((right_bottom_y >> 8) & 0x00FF);

        return HexStrUtils.bytesToHexString(tmp);
    }

    /**
     * Indexes 0 to 3 return an anchor-sized box from getAnchorRect around that corner, and 4
     * returns the whole zone. Any other index falls through to an anchor box at (0, 0).
     */
    public RectF getNodeRect(int nIndx) {
        PointF ptPos = new PointF(0,0);
        switch (nIndx) {
            case 0:
                ptPos = new PointF(ptLeftTopMap.x, ptLeftTopMap.y);
                break;
            case 1: //left bottom
                ptPos = new PointF(ptLeftTopMap.x, ptRightBottomMap.y);
                break;
            case 2: //right bottom
                ptPos = new PointF(ptRightBottomMap.x, ptRightBottomMap.y);
                break;
            case 3: //right top
                ptPos = new PointF(ptRightBottomMap.x, ptLeftTopMap.y);
                break;
            case 4: //center
                return new RectF(ptLeftTopMap.x, ptLeftTopMap.y, ptRightBottomMap.x, ptRightBottomMap.y);
        }

        return getAnchorRect(ptPos);
    }


    public boolean isIntersect(RectF rc) {
        RectF rect = new RectF(ptLeftTopMap.x, ptLeftTopMap.y, ptRightBottomMap.x, ptRightBottomMap.y);
        // RectF.intersect also shrinks rc to the overlap when it returns true, so the caller's
        // rectangle is modified.
        return rc.intersect(rect);
    }

    public boolean isIntersectRobot(RectF rc) {
        // Same test as isIntersect, with the zone shifted by the 2 map units drawDown uses.
        RectF rect = new RectF(ptLeftTopMap.x + 2, ptLeftTopMap.y + 2, ptRightBottomMap.x + 2, ptRightBottomMap.y + 2);
        return rc.intersect(rect);
    }

    public void drawRecord(Canvas canvas, int nFactor, PointF ptOffset, float scale) {
        PointF mapLeftTop = new PointF(0,0);
        // Works from the robot corners: it divides by nFactor (float division, since the
        // coordinate is a float), negates y, adds ptOffset and 2, truncates to int and then
        // multiplies by scale. For example, with x 40, nFactor 2, offset x 10 and scale 3, the
        // result is (20 + 10 + 2) * 3 = 96.
        mapLeftTop.x = (int)(ptLeftTop.x/nFactor + ptOffset.x + 2)*scale;
        mapLeftTop.y = (int)(-ptLeftTop.y / nFactor + ptOffset.y + 2)*scale;

        PointF mapRightBottom = new PointF(0,0);
        mapRightBottom.x = (int)(ptRightBottom.x/nFactor + ptOffset.x + 2)*scale;
        mapRightBottom.y = (int)(-ptRightBottom.y/nFactor + ptOffset.y + 2)*scale;

        //fill color
        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setStyle( Paint.Style.FILL);
        RectF rect= new RectF(mapLeftTop.x, mapLeftTop.y, mapRightBottom.x, mapRightBottom.y);
        canvas.drawRect(rect, paint);

        if(bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[]{10,5}, 0));
        }
        paint.setColor( lineColor);
        paint.setStyle( Paint.Style.STROKE);
        // 2f * scale / 2 equals scale, so this outline ignores LINE_WIDTH.
        paint.setStrokeWidth(2f*scale/2);
        canvas.drawRect(rect, paint);
        if(bSelect) {
            paint.setPathEffect(null);
        }

        if (bSelect) {
            //draw anchor
            drawAnchor(canvas, new PointF(mapLeftTop.x, mapRightBottom.y),scale);
            drawAnchor(canvas, new PointF(mapRightBottom.x, mapRightBottom.y),scale);
            drawAnchor(canvas, new PointF(mapRightBottom.x, mapLeftTop.y),scale);

            //draw delete record
            drawDelete(canvas, new PointF(mapLeftTop.x, mapLeftTop.y),scale);
        }
    }

    public void offset(int x, int y) {
        // Moves the stored zone by the negated arrayToMap offset, the same step drawDownShift
        // applies only while drawing, and then re-derives the robot corners.
        PointF offset = arrayToMap(new PointF(x,y));

        ptLeftTopMap.x = ptLeftTopMap.x - offset.x;
        ptLeftTopMap.y = ptLeftTopMap.y - offset.y;

        ptRightBottomMap.x = ptRightBottomMap.x - offset.x;
        ptRightBottomMap.y = ptRightBottomMap.y - offset.y;

        ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }


}
