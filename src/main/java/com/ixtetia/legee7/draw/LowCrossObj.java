/*
 * Keeps one axis-aligned rectangle in two coordinate spaces at once: robot coordinates (ptLeftTop,
 * ptRightBottom) and map coordinates (ptLeftTopMap, ptRightBottomMap). Every setter or edit
 * changes one pair and then recomputes the other, through PtToMap with y negated or through
 * PtMapToRobot, so both pairs stay in step. The draw methods turn map (or robot) corners into view
 * points and paint a fill and then an outline; when bSelect is set they add a dashed outline,
 * three corner anchors and a delete marker at the top-left corner. Hit tests, dragging and the
 * minimum-size rule all work in map units, and getString/getString32 pack the robot corners into
 * eight bytes rendered as hex.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

/**
 * Node ids used by getNodeRect, panHitTest and panOffset: 0 is the top-left corner (where the
 * delete marker is drawn), 1 to 3 are the other corners, and 4 is the whole body, which is why
 * nNodeCount is 5.
 */
public class LowCrossObj extends DrawObj {
    public PointF ptLeftTopMap = new PointF();
    public PointF ptRightBottomMap = new PointF();
    public PointF ptLeftTop = new PointF();
    public PointF ptRightBottom = new PointF();


    public LowCrossObj(int nCol, int nRow, int nSize) {
        super(nCol,nRow,nSize);
        drawMode = DrawMode.LowCross;
        bSelect = false;
        this.nNodeCount = 5;
    }

    /**
     * Stores lt and rb themselves rather than copies, so the caller's PointF objects become this
     * shape's robot corners. Only the map copies are negated in y before PtToMap.
     */
    public void setPosition(PointF lt,PointF rb) {
        ptLeftTop = lt;
        ptRightBottom = rb;

        ptLeftTopMap = PtToMap(new PointF(lt.x,-lt.y));
        ptRightBottomMap = PtToMap(new PointF(rb.x,-rb.y));
    }

    /**
     * The map points are kept as given, so later in-place edits by panOffset or offset also change
     * the caller's lt and rb. Copies are handed to PtMapToRobot so that conversion cannot touch
     * them.
     */
    public void setMapPosition(PointF lt,PointF rb) {
        ptLeftTopMap = lt;
        ptRightBottomMap = rb;

        ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x,ptLeftTopMap.y));
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x,ptRightBottomMap.y));
    }

    @Override
    public void draw(Canvas canvas, RectF rtView, PointF ptZoomOffset, float fZoom) {
        // Both corners go from map to view space with the same zoom and offset, so the rectangle
        // keeps its layout on screen.
        PointF ptLeftTopView = PtToDrawView(ptLeftTopMap,rtView,ptZoomOffset,fZoom);
        PointF ptRightBottomView = PtToDrawView(ptRightBottomMap,rtView,ptZoomOffset,fZoom);

        Paint paint = new Paint();
        paint.setColor(fillColorLowCross);
        paint.setStyle(Paint.Style.FILL);
        RectF rc = new RectF(ptLeftTopView.x,ptLeftTopView.y,ptRightBottomView.x,ptRightBottomView.y);
        canvas.drawRect(rc, paint);

        // The dash effect is set only for the outline stroke and is cleared again afterwards, so
        // the fill is always solid.
        if (bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[] {10,5},0));
        }
        paint.setColor(lineColorLowCross);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width grows with fZoom. For example, with LINE_WIDTH 2 and fZoom 1.5 it is 3
        // pixels.
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fZoom);
        canvas.drawRect(rc,paint);
        if (bSelect) {
            paint.setPathEffect(null);
        }

        //draw node point
        if (bSelect) {
            // Anchors go on the left-bottom, right-bottom and right-top corners, the same corners
            // as node ids 1, 2 and 3 in getNodeRect.
            drawAnchor(canvas,new PointF(ptLeftTopView.x,ptRightBottomView.y),fZoom);
            drawAnchor(canvas,new PointF(ptRightBottomView.x,ptRightBottomView.y),fZoom);
            drawAnchor(canvas,new PointF(ptRightBottomView.x,ptLeftTopView.y),fZoom);

            //delete
            drawDelete(canvas,new PointF(ptLeftTopView.x,ptLeftTopView.y),fZoom);
        }

    }

    /**
     * Draws a shifted copy of the rectangle and leaves the stored corners unchanged. Both corners
     * move by +Config_Scale and then by minus the map form of (nShowX, nShowY).
     */
    public void drawDownShift(Canvas canvas, RectF rtView, PointF ptZoomOffset, float fZoom,int nShowX, int nShowY) {
        PointF ptOffsetMap = arrayToMap(new PointF(nShowX,nShowY));

        int nConfigScale = PublicDef.getInstance().Config_Scale;
        PointF ptLeftTopMapTemp = new PointF(ptLeftTopMap.x + nConfigScale,ptLeftTopMap.y + nConfigScale);
        PointF ptRightBottomMapTemp = new PointF(ptRightBottomMap.x + nConfigScale,ptRightBottomMap.y + nConfigScale);

        ptLeftTopMapTemp.x -= ptOffsetMap.x;
        ptLeftTopMapTemp.y -= ptOffsetMap.y;
        ptRightBottomMapTemp.x -= ptOffsetMap.x;
        ptRightBottomMapTemp.y -= ptOffsetMap.y;

        PointF ptLeftTopView = PtToDrawView(ptLeftTopMapTemp,rtView,ptZoomOffset,fZoom);
        PointF ptRightBottomView = PtToDrawView(ptRightBottomMapTemp,rtView,ptZoomOffset,fZoom);

        Paint paint = new Paint();
        paint.setColor(fillColorLowCross);
        paint.setStyle(Paint.Style.FILL);
        RectF rc = new RectF(ptLeftTopView.x,ptLeftTopView.y,ptRightBottomView.x,ptRightBottomView.y);
        canvas.drawRect(rc, paint);

        if (bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[] {10,5},0));
        }
        paint.setColor(lineColorLowCross);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fZoom);
        canvas.drawRect(rc,paint);
        if (bSelect) {
            paint.setPathEffect(null);
        }

        //draw node point
        if (bSelect) {
            drawAnchor(canvas,new PointF(ptLeftTopView.x,ptRightBottomView.y),fZoom);
            drawAnchor(canvas,new PointF(ptRightBottomView.x,ptRightBottomView.y),fZoom);
            drawAnchor(canvas,new PointF(ptRightBottomView.x,ptLeftTopView.y),fZoom);

            //delete
            drawDelete(canvas,new PointF(ptLeftTopView.x,ptLeftTopView.y),fZoom);
        }
    }

    /**
     * The same drawing as draw(), but both corners are shifted by a fixed 2 map units before
     * conversion. The shift applies only to this drawing and is not stored.
     */
    public void drawDown(Canvas canvas, RectF rtView, PointF ptZoomOffset,float fZoom) {
        PointF ptLeftTopMapTemp = new PointF(ptLeftTopMap.x + 2,ptLeftTopMap.y + 2);
        PointF ptRightBottomMapTemp = new PointF(ptRightBottomMap.x + 2,ptRightBottomMap.y + 2);
        PointF ptLeftTopView = PtToDrawView(ptLeftTopMapTemp,rtView,ptZoomOffset,fZoom);
        PointF ptRightBottomView = PtToDrawView(ptRightBottomMapTemp,rtView,ptZoomOffset,fZoom);

        Paint paint = new Paint();
        paint.setColor(fillColorLowCross);
        paint.setStyle(Paint.Style.FILL);
        RectF rc = new RectF(ptLeftTopView.x,ptLeftTopView.y,ptRightBottomView.x,ptRightBottomView.y);
        canvas.drawRect(rc, paint);

        if (bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[] {10,5},0));
        }
        paint.setColor(lineColorLowCross);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fZoom);
        canvas.drawRect(rc,paint);
        if (bSelect) {
            paint.setPathEffect(null);
        }

        //draw node point
        if (bSelect) {
            drawAnchor(canvas,new PointF(ptLeftTopView.x,ptRightBottomView.y),fZoom);
            drawAnchor(canvas,new PointF(ptRightBottomView.x,ptRightBottomView.y),fZoom);
            drawAnchor(canvas,new PointF(ptRightBottomView.x,ptLeftTopView.y),fZoom);

            //delete
            drawDelete(canvas,new PointF(ptLeftTopView.x,ptLeftTopView.y),fZoom);
        }


    }


    /**
     * Both coordinates are truncated to int before the test. RectF.contains includes the left and
     * top edges, excludes the right and bottom edges, and fails for an empty rectangle.
     */
    public DrawObj tapHitTest(PointF ptMap) {
        RectF rtBound = new RectF(ptLeftTopMap.x,ptLeftTopMap.y,ptRightBottomMap.x,ptRightBottomMap.y);
        if (rtBound.contains((int)ptMap.x,(int)ptMap.y)) {

            return this;
        } else {
            return null;
        }

    }

    /**
     * Nodes are tested in order from 0 to 4, and the first node whose rectangle holds the point is
     * returned. A corner anchor therefore wins over the body (node 4) wherever they overlap. The
     * method returns -1 when no node is hit.
     */
    public int panHitTest(PointF ptMap) {
        for(int i=0;i<nNodeCount;i++) {
            RectF rc = getNodeRect(i);
            if (rc.contains((int) ptMap.x, (int) ptMap.y)) {
                if (i == 0) {
                    return 0;
                } else {
                    return i;
                }
            }
        }
        return -1;

    }

    /**
     * Case 1 drags the left edge and the bottom edge, case 2 the right and bottom edges, case 3
     * the right and top edges, and case 4 moves the whole rectangle. Node 0 and unknown ids change
     * nothing here, but the size check and the robot recomputation still run.
     */
    public void panOffset(PointF ptOffset, int nId) {
        switch (nId) {
            case 1:
                ptLeftTopMap.x += ptOffset.x;
                // Each clamp keeps a moved edge at least one unit away from the opposite edge. For
                // example, with left 100, right 150 and a drag of +60, left becomes 149.
                if (ptLeftTopMap.x >= ptRightBottomMap.x) {
                    ptLeftTopMap.x = (ptRightBottomMap.x - 1);
                }

                ptRightBottomMap.y += ptOffset.y;
                if (ptRightBottomMap.y <= ptLeftTopMap.y) {
                    ptRightBottomMap.y = (ptLeftTopMap.y + 1);
                }
                break;
            case 2:
                ptRightBottomMap.x += ptOffset.x;
                if (ptRightBottomMap.x <= ptLeftTopMap.x) {
                    ptRightBottomMap.x = (ptLeftTopMap.x + 1);
                }

                ptRightBottomMap.y += ptOffset.y;
                if (ptRightBottomMap.y <= ptLeftTopMap.y) {
                    ptRightBottomMap.y = (ptLeftTopMap.y + 1);
                }
                break;
            case 3:
                ptRightBottomMap.x += ptOffset.x;
                if (ptRightBottomMap.x <= ptLeftTopMap.x) {
                    ptRightBottomMap.x = (ptLeftTopMap.x + 1);
                }

                ptLeftTopMap.y += ptOffset.y;
                if (ptLeftTopMap.y >= ptRightBottomMap.y) {
                    ptLeftTopMap.y = (ptRightBottomMap.y - 1);
                }
                break;
            case 4:
                ptLeftTopMap.x += ptOffset.x;
                ptLeftTopMap.y += ptOffset.y;
                ptRightBottomMap.x += ptOffset.x;
                ptRightBottomMap.y += ptOffset.y;
                break;
            default:
                break;
        }

        // The minimum-size rule runs after the clamps and only ever moves the right or bottom
        // edge. In the example above the right edge is pushed out to 149 plus the minimum size.
        ajdustMinSize();


        // The robot corners are recomputed from the new map corners, so getString sees the result
        // of the drag.
        this.ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
        this.ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }

    public void ajdustMinSize() {
        // The minimum width and height in map units is Config_Scale times 10. With Config_Scale 2
        // that is 20, so a width of 15 is widened to exactly 20.
        int nMinDxy = PublicDef.getInstance().Config_Scale * 10;//最小尺寸
        if (ptRightBottomMap.x - ptLeftTopMap.x < nMinDxy){
            ptRightBottomMap.x = ptLeftTopMap.x + nMinDxy;
        }
        if (ptRightBottomMap.y - ptLeftTopMap.y < nMinDxy){
            ptRightBottomMap.y = ptLeftTopMap.y + nMinDxy;
        }

    }

    /**
     * Each robot coordinate is narrowed to a 16-bit short and written low byte first, in the order
     * x1, y1, x2, y2. For example, 300 is 0x012C and gives the bytes 2C 01.
     */
    public String getString() {
        byte[] data = new byte[8];

        short x1 = (short)ptLeftTop.x;
        short y1 = (short)ptLeftTop.y;
        short x2 = (short)ptRightBottom.x;
        short y2 = (short)ptRightBottom.y;

        data[0] = (byte)(x1 & 0xFF);
        data[1] = (byte)((x1 >> 8) & 0xFF);
        data[2] = (byte)(y1 & 0xFF);
        data[3] = (byte)((y1 >> 8) & 0xFF);
        data[4] = (byte)(x2 & 0xFF);
        data[5] = (byte)((x2 >> 8) & 0xFF);
        data[6] = (byte)(y2 & 0xFF);
        data[7] = (byte)((y2 >> 8) & 0xFF);

        return HexStrUtils.bytesToHexString(data);
    }

    public String getString32() {
        byte[] data = new byte[8];

        // Each coordinate is halved before it is narrowed, and the fraction is truncated. For
        // example, 301 becomes 150.5 and is stored as 150.
        short x1 = (short)(ptLeftTop.x / 2);
        short y1 = (short)(ptLeftTop.y / 2);
        short x2 = (short)(ptRightBottom.x / 2);
        short y2 = (short)(ptRightBottom.y / 2);

        data[0] = (byte)(x1 & 0xFF);
        data[1] = (byte)((x1 >> 8) & 0xFF);
        data[2] = (byte)(y1 & 0xFF);
        data[3] = (byte)((y1 >> 8) & 0xFF);
        data[4] = (byte)(x2 & 0xFF);
        data[5] = (byte)((x2 >> 8) & 0xFF);
        data[6] = (byte)(y2 & 0xFF);
        data[7] = (byte)((y2 >> 8) & 0xFF);

        return HexStrUtils.bytesToHexString(data);
    }


    /**
     * Ids 0 to 3 give the anchor rectangle around one corner, and id 4 gives the whole map
     * rectangle. Any other id leaves the point at the map origin (0, 0).
     */
    public RectF getNodeRect(int nNodeID) {
        PointF ptNodeMap = new PointF(0,0);
        switch (nNodeID) {
            case 0:
                ptNodeMap = new PointF(ptLeftTopMap.x,ptLeftTopMap.y);
                break;
            case 1://left-bottom
                ptNodeMap = new PointF(ptLeftTopMap.x,ptRightBottomMap.y);
                break;
            case 2://right-bottom
                ptNodeMap = new PointF(ptRightBottomMap.x,ptRightBottomMap.y);
                break;
            case 3://right-top
                ptNodeMap = new PointF(ptRightBottomMap.x,ptLeftTopMap.y);
                break;
            case 4: //矩形内的点
                return new RectF(ptLeftTopMap.x,ptLeftTopMap.y,ptRightBottomMap.x,ptRightBottomMap.y);
            default :
                break;
        }
        return getAnchorRect(ptNodeMap);
    }

    public boolean isIntersect(RectF rtClip) {
        RectF rc = new RectF(ptLeftTopMap.x,ptLeftTopMap.y,ptRightBottomMap.x,ptRightBottomMap.y);

        // RectF.intersect overwrites rtClip with the overlap when it returns true, so the caller's
        // rectangle is changed.
        return rtClip.intersect(rc);

    }

    /**
     * This path uses the robot corners, not the map corners. Each coordinate is divided by
     * nImageSize, y is negated, ptOffset plus 2 is added, the sum is truncated to int, and only
     * then is it scaled. For example, x 100, nImageSize 5 and offset 10 give 32 * fZoom.
     */
    public void drawRecord(Canvas canvas, int nImageSize, PointF ptOffset, float fZoom) {
        PointF ptLeftTopDraw = new PointF(0,0);
        ptLeftTopDraw.x = (int)(ptLeftTop.x / nImageSize + ptOffset.x + 2) * fZoom;
        ptLeftTopDraw.y = (int)(-ptLeftTop.y / nImageSize + ptOffset.y + 2) * fZoom;

        PointF ptRightBottomDraw = new PointF(0,0);
        ptRightBottomDraw.x = (int)(ptRightBottom.x / nImageSize + ptOffset.x + 2) * fZoom;
        ptRightBottomDraw.y = (int)(-ptRightBottom.y / nImageSize + ptOffset.y + 2) * fZoom;

        Paint paint = new Paint();
        paint.setColor(fillColorLowCross);
        paint.setStyle(Paint.Style.FILL);
        RectF rc = new RectF(ptLeftTopDraw.x,ptLeftTopDraw.y,ptRightBottomDraw.x,ptRightBottomDraw.y);
        canvas.drawRect(rc, paint);

        if (bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[] {10,5},0));
        }
        paint.setColor(lineColorLowCross);
        paint.setStyle(Paint.Style.STROKE);
        // The expression equals fZoom, so here the outline does not depend on LINE_WIDTH.
        paint.setStrokeWidth(fZoom * 2/2);
        canvas.drawRect(rc,paint);
        if (bSelect) {
            paint.setPathEffect(null);
        }

        //draw anchor point
        if (bSelect) {
            drawAnchor(canvas,new PointF(ptLeftTopDraw.x,ptRightBottomDraw.y),fZoom);
            drawAnchor(canvas,new PointF(ptRightBottomDraw.x,ptRightBottomDraw.y),fZoom);
            drawAnchor(canvas,new PointF(ptRightBottomDraw.x,ptLeftTopDraw.y),fZoom);

            //delete
            drawDelete(canvas,new PointF(ptLeftTopDraw.x,ptLeftTopDraw.y),fZoom);
        }
    }

    public void offset(int nLeft, int nTop) {
        // Shifts the map corners by minus the map form of (nLeft, nTop), in place, and then
        // rebuilds the robot corners from them.
        PointF ptOffestMap = arrayToMap(new PointF(nLeft,nTop));
        ptLeftTopMap.x -= ptOffestMap.x;
        ptLeftTopMap.y -= ptOffestMap.y;
        ptRightBottomMap.x -= ptOffestMap.x;
        ptRightBottomMap.y -= ptOffestMap.y;

        ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
    }
}
