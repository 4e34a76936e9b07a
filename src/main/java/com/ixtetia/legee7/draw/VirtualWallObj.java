/*
 * Represents a straight virtual wall segment that the user can draw, select, drag and send as
 * packed data. Each endpoint is held twice: in map space (ptStartMap, ptEndMap) for drawing and
 * hit tests, and in robot space (ptStart, ptEnd) for getString, getString32 and drawRecord.
 * setPosition, setMapPosition, panOffset and offset each write one pair and recompute the other.
 * Touch handling calls tapHitTest to select, then panHitTest to pick node 0 (start), 1 (end) or 2
 * (whole body), then panOffset with that node id. Several methods first reorder the endpoints so
 * that start has the smaller x.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

public class VirtualWallObj extends DrawObj {

    /**
     * Half width, in map units, of the band drawn by drawBoard; tapHitTest and the body node rect
     * use the same value.
     */
    final int GAP = 30;
    public PointF ptStartMap = new PointF();
    public PointF ptEndMap = new PointF();

    public PointF ptStart = new PointF(); // 机器人地图坐标系
    public PointF ptEnd = new PointF();

    public VirtualWallObj(int nMapCol, int nMapRow, int nGridSize) {
        super(nMapCol, nMapRow, nGridSize);
        drawMode = DrawMode.VirtualWall;
        // Nodes 0 and 1 are the endpoint handles and node 2 is the body; panHitTest scans this
        // many nodes.
        nNodeCount = 3;
    }

    public void setPosition(PointF ptStart, PointF ptEnd) {
        // The passed PointF objects are stored by reference, so later changes made by the caller
        // reach ptStart and ptEnd.
        this.ptStart = ptStart;
        this.ptEnd = ptEnd;

        this.ptStartMap = PtToMap(new PointF(this.ptStart.x, -this.ptStart.y));
        this.ptEndMap = PtToMap(new PointF(this.ptEnd.x, -this.ptEnd.y));
    }

    public void setMapPosition(PointF ptStartMap, PointF ptEndMap) {
        // Stored by reference, and panOffset and offset later change these same objects in place,
        // so the caller's points move too.
        this.ptStartMap = ptStartMap;
        this.ptEndMap = ptEndMap;

        ptStart = PtMapToRobot(new PointF(this.ptStartMap.x, this.ptStartMap.y));
        ptEnd = PtMapToRobot(new PointF(this.ptEndMap.x, this.ptEndMap.y));
    }

    @Override
    public void draw(Canvas canvas, RectF rect, PointF origin, float scale) {

        PointF ptStart1 = PtToDrawView(ptStartMap, rect, origin, scale);
        PointF ptEnd1 = PtToDrawView(ptEndMap, rect, origin, scale);

        Log.i("Touch","draw x= point=" + ptStartMap.x + " " + ptStartMap.y + " " +ptEndMap.x + " " + ptEndMap.y +"scale="+scale);

        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH* scale);
        if(bSelect)
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
        canvas.drawLine(ptStart1.x, ptStart1.y,ptEnd1.x, ptEnd1.y, paint);
        if(bSelect)
            paint.setPathEffect(null);

        // 设置为选择状态，会画拖拽点，删除点
        if(bSelect) {
            // The drag handle goes at the end point and the delete mark at the start, matching
            // node 1 as the draggable end in panOffset.
            drawAnchor(canvas, new PointF(ptEnd1.x, ptEnd1.y), scale);
            drawDelete(canvas, new PointF(ptStart1.x, ptStart1.y), scale);
        }
    }

    public void drawBoard(Canvas canvas, RectF rect, PointF origin, float scale) {

        PointF ptStart = new PointF(ptStartMap.x, ptStartMap.y);
        PointF ptEnd = new PointF(ptEndMap.x, ptEndMap.y);
        // Swap so that start has the smaller x; which endpoint is which does not change the band.
        if(ptStartMap.x > ptEndMap.x) {
            ptStart.x = ptEndMap.x;
            ptStart.y = ptEndMap.y;
            ptEnd.x = ptStartMap.x;
            ptEnd.y = ptStartMap.y;
        }

        float fDx = 0;
        float fDy = GAP;
        // The band widens across the longer axis. Example: start (0,0) and end (100,10) give |dx|
        // 100 > |dy| 10, so fDy stays 30 and the corners are (0,-30), (0,30), (100,40), (100,-20).
        // A steeper wall, or one with equal extents, gets fDx 30 instead.
        if (!(Math.abs(ptEnd.x - ptStart.x) > Math.abs(ptEnd.y - ptStart.y))) {
            fDx = GAP;
            fDy = 0;
        }

        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH* scale);

        PointF pt1 = PtToDrawView(new PointF(ptStart.x - fDx, ptStart.y - fDy), rect, origin, scale);
        PointF pt2 = PtToDrawView(new PointF(ptStart.x + fDx, ptStart.y + fDy), rect, origin, scale);
        PointF pt3 = PtToDrawView(new PointF(ptEnd.x + fDx, ptEnd.y + fDy), rect, origin, scale);
        PointF pt4 = PtToDrawView(new PointF(ptEnd.x - fDx, ptEnd.y - fDy), rect, origin, scale);
        canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
        canvas.drawLine(pt2.x, pt2.y, pt3.x, pt3.y, paint);
        canvas.drawLine(pt3.x, pt3.y, pt4.x, pt4.y, paint);
        canvas.drawLine(pt4.x, pt4.y, pt1.x, pt1.y, paint);
    }

    public void drawDownShift(Canvas canvas, RectF rect, PointF origin, float scale, int i, int j) {
        // The shift is subtracted from both points, so the wall is drawn relative to grid cell (i,
        // j); nOffset first adds Config_Scale to both axes.
        PointF ptShift = arrayToMap(new PointF(i, j));

        int nOffset = PublicDef.getInstance().Config_Scale;
        PointF ptStart = new PointF(ptStartMap.x + nOffset, ptStartMap.y + nOffset);
        PointF ptEnd = new PointF(ptEndMap.x + nOffset, ptEndMap.y + nOffset);
        ptStart.x -= ptShift.x;
        ptStart.y -= ptShift.y;
        ptEnd.x -= ptShift.x;
        ptEnd.y -= ptShift.y;

        PointF ptStart1 = PtToDrawView(ptStart, rect, origin, scale);
        PointF ptEnd1 = PtToDrawView(ptEnd, rect, origin, scale);

        Log.i("Touch","draw x= point=" + ptStartMap.x + " " + ptStartMap.y + " " +ptEndMap.x + " " + ptEndMap.y +"scale="+scale);

        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.FILL);
         paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH* scale);
        if(bSelect)
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
        canvas.drawLine(ptStart1.x, ptStart1.y, ptEnd1.x, ptEnd1.y, paint);
        if(bSelect)
            paint.setPathEffect(null);

        // 设置为选择状态，会画拖拽点，删除点
        if(bSelect) {
            drawAnchor(canvas, new PointF(ptEnd1.x, ptEnd1.y), scale);
            drawDelete(canvas, new PointF(ptStart1.x, ptStart1.y), scale);
        }
    }

    public void drawDown(Canvas canvas, RectF rect, PointF origin, float scale) {

        // Both ends move by 2 map units before conversion; isIntersectRobot applies the same +2.
        PointF ptStart = new PointF(ptStartMap.x + 2, ptStartMap.y + 2);
        PointF ptEnd = new PointF(ptEndMap.x + 2, ptEndMap.y + 2);

        PointF ptStart1 = PtToDrawView(ptStart, rect, origin, scale);
        PointF ptEnd1 = PtToDrawView(ptEnd, rect, origin, scale);

        Log.i("Touch","draw x= point=" + ptStartMap.x + " " + ptStartMap.y + " " +ptEndMap.x + " " + ptEndMap.y +"scale="+scale);

        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH* scale);
        if(bSelect)
            paint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
        canvas.drawLine(ptStart1.x, ptStart1.y, ptEnd1.x, ptEnd1.y, paint);
        if(bSelect)
            paint.setPathEffect(null);

        // 设置为选择状态，会画拖拽点，删除点
        if(bSelect) {
            drawAnchor(canvas, new PointF(ptEnd1.x, ptEnd1.y), scale);
            drawDelete(canvas, new PointF(ptStart1.x, ptStart1.y), scale);
        }
    }

    @Override
    public DrawObj tapHitTest(PointF ptTap) {

        PointF ptStart = new PointF(ptStartMap.x, ptStartMap.y);
        PointF ptEnd = new PointF(ptEndMap.x, ptEndMap.y);
        if(ptStartMap.x > ptEndMap.x) {
            ptStart.x = ptEndMap.x;
            ptStart.y = ptEndMap.y;
            ptEnd.x = ptStartMap.x;
            ptEnd.y = ptStartMap.y;
        }

        float fDx = 0;
        float fDy = GAP;
        // Builds the same quadrilateral as drawBoard but in map coordinates, so ptTap must be a
        // map point.
        if (!(Math.abs(ptEnd.x - ptStart.x) > Math.abs(ptEnd.y - ptStart.y))) {
            fDx = GAP;
            fDy = 0;
        }

        Path path = new Path();
        path.moveTo(ptStart.x - fDx, ptStart.y - fDy);
        path.lineTo(ptStart.x + fDx, ptStart.y + fDy);
        path.lineTo(ptEnd.x + fDx, ptEnd.y + fDy);
        path.lineTo(ptEnd.x - fDx, ptEnd.y - fDy);
        path.lineTo(ptStart.x - fDx, ptStart.y - fDy);
        path.close();

        RectF rectPath = new RectF();
        path.computeBounds(rectPath, true);
        Region region = new Region();
        // The clip region is the path bounds truncated to ints, and the tap is also truncated
        // before the containment test.
        region.setPath(path, new Region((int) rectPath.left, (int) rectPath.top,
                (int) rectPath.right, (int) rectPath.bottom));

        if (region.contains((int) ptTap.x, (int) ptTap.y)) {
            return this;
        }

        return null;
    }

    @Override
    public int panHitTest(PointF ptPan) {

        // Nodes are tried in order 0, 1, 2 and the first hit wins, so an endpoint handle takes
        // precedence over the body rect that also covers it; -1 means no node was hit.
        for (int nIndex = 0; nIndex < nNodeCount; ++nIndex) {
            RectF rect = getNodeRect(nIndex);
            if (rect.contains((int) ptPan.x, (int) ptPan.y)) {
                return nIndex <= 0 ? 0 : nIndex;
            }
        }

        return -1;
    }

    @Override
    public void panOffset(PointF ptPan, int nNodeID) {

        switch (nNodeID) {
            case 1:
                // 防止拖拽过小
                PointF ptEnd = new PointF(ptEndMap.x, ptEndMap.y);
                ptEnd.x += ptPan.x;
                ptEnd.y += ptPan.y;
                int nThreshold = 20 * PublicDef.getInstance().Config_Scale;
                double dDis = Math.sqrt(Math.pow(ptEnd.x - ptStartMap.x, 2) + Math.pow(ptEnd.y - ptStartMap.y, 2));
                if(dDis < nThreshold)
                    return;

                ptEndMap.x += ptPan.x;
                ptEndMap.y += ptPan.y;
                break;
            case 2:
                // Moving the body shifts both ends by the same amount, so the wall keeps its
                // length and direction.
                ptStartMap.x += ptPan.x;
                ptStartMap.y += ptPan.y;
                ptEndMap.x += ptPan.x;
                ptEndMap.y += ptPan.y;
                break;
        }
        // This runs for every node id, including ids with no case, so after the call the robot
        // pair always matches the map pair.
        ptStart = PtMapToRobot(new PointF(ptStartMap.x, ptStartMap.y));
        ptEnd = PtMapToRobot(new PointF(ptEndMap.x, ptEndMap.y));
    }

    RectF getNodeRect(int nNodeID) {

        PointF pt = new PointF(0.0f, 0.0f);
        switch (nNodeID) {
            case 0:
                pt = new PointF(ptStartMap.x, ptStartMap.y);
                break;
            case 1:
                pt = new PointF(ptEndMap.x, ptEndMap.y);
                break;
            case 2:
                // The body rect is the normalized box of the two ends, grown by GAP on each side.
                RectF rectNode = getNormalRect(new PointF(ptStartMap.x, ptStartMap.y),
                        new PointF(ptEndMap.x, ptEndMap.y));
                rectNode.left -= GAP;
                rectNode.right += GAP;
                rectNode.top -= GAP;
                rectNode.bottom += GAP;
                return rectNode;
        }

        return getAnchorRect(pt);
    }

    // 返回字符串表示的十六进制数据
    @Override
    public String getString() {

        // Each coordinate is cast to a 16-bit short and written low byte first. Example: ptStart.x
        // 300 is 0x012C, giving bytes 0x2C then 0x01, and -1 gives 0xFF 0xFF. Values outside the
        // short range keep only their low 16 bits.
        byte[] bytes = new byte[8];
        short startX = (short) ptStart.x;
        short startY = (short) ptStart.y;
        short endX = (short) ptEnd.x;
        short endY = (short) ptEnd.y;

        bytes[0] = (byte) (startX&0xff);
        bytes[1] = (byte) ((startX>>8)&0xff);
        bytes[2] = (byte) (startY&0xff);
        bytes[3] = (byte) (startY>>8&0xff);
        bytes[4] = (byte) (endX&0xff);
        bytes[5] = (byte) (endX>>8&0xff);
        bytes[6] = (byte) (endY&0xff);
        bytes[7] = (byte) (endY>>8&0xff);

        return HexStrUtils.bytesToHexString(bytes);
    }

    public String getString32() {

        byte[] bytes = new byte[8];
        // Same layout as getString, but each robot coordinate is halved before the cast, so 301
        // becomes 150.
        short startX = (short) (ptStart.x/2);
        short startY = (short) (ptStart.y/2);
        short endX = (short) (ptEnd.x/2);
        short endY = (short) (ptEnd.y/2);

        bytes[0] = (byte) (startX&0xff);
        bytes[1] = (byte) ((startX>>8)&0xff);
        bytes[2] = (byte) (startY&0xff);
        bytes[3] = (byte) (startY>>8&0xff);
        bytes[4] = (byte) (endX&0xff);
        bytes[5] = (byte) (endX>>8&0xff);
        bytes[6] = (byte) (endY&0xff);
        bytes[7] = (byte) (endY>>8&0xff);

        return HexStrUtils.bytesToHexString(bytes);
    }

    // 判断虚拟墙是否与参数矩形有相交
    public boolean isIntersect(RectF rect) {

        PointF ptStart = new PointF(ptStartMap.x, ptStartMap.y);
        PointF ptEnd = new PointF(ptEndMap.x, ptEndMap.y);
        // Orders the endpoints by x before passing the segment to rectContainsSegment with the
        // rect's edges.
        if(ptStartMap.x > ptEndMap.x) {
            ptStart.x = ptEndMap.x;
            ptStart.y = ptEndMap.y;
            ptEnd.x = ptStartMap.x;
            ptEnd.y = ptStartMap.y;
        }

        return rectContainsSegment(ptStart.x, ptStart.y, ptEnd.x, ptEnd.y,
                rect.left, rect.top, rect.right, rect.bottom);
    }

    // 判断虚拟墙是否与机器人相交
    public boolean isIntersectRobot(RectF rect) {

        PointF ptStart = new PointF(ptStartMap.x, ptStartMap.y);
        PointF ptEnd = new PointF(ptEndMap.x, ptEndMap.y);
        if(ptStartMap.x > ptEndMap.x) {
            ptStart.x = ptEndMap.x;
            ptStart.y = ptEndMap.y;
            ptEnd.x = ptStartMap.x;
            ptEnd.y = ptStartMap.y;
        }
        // The +2 shift matches the offset that drawDown applies, so the test uses the same segment
        // drawDown draws.
        ptStart.x += 2;
        ptStart.y += 2;
        ptEnd.x += 2;
        ptEnd.y += 2;

        return rectContainsSegment(ptStart.x, ptStart.y, ptEnd.x, ptEnd.y,
                rect.left, rect.top, rect.right, rect.bottom);
    }

    public void drawRecord(Canvas canvas, int nGridSize, PointF origin, float scale) {

        PointF ptStart1 = new PointF(0, 0);
        // Converts robot coordinates straight to view space without using ptStartMap: divide by
        // nGridSize, add origin and 2, truncate to int, then multiply by scale. Example: x 50,
        // nGridSize 10 and origin.x 3 give 10, times scale. y is negated first.
        ptStart1.x = (int) (ptStart.x / nGridSize + origin.x + 2) * scale;
        ptStart1.y = (int) (-ptStart.y / nGridSize + origin.y + 2) * scale;

        PointF ptEnd1 = new PointF(0, 0);
        ptEnd1.x = (int) (ptEnd.x / nGridSize + origin.x + 2) * scale;
        ptEnd1.y = (int) (-ptEnd.y / nGridSize + origin.y + 2) * scale;

        Log.i("Touch","draw x= point=" + ptStartMap.x + " " + ptStartMap.y + " " +ptEndMap.x + " " + ptEndMap.y +"scale="+scale);

        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.FILL);
        // This equals scale, so the line is one scaled unit wide.
        paint.setStrokeWidth(scale * 2 / 2);
        canvas.drawLine(ptStart1.x, ptStart1.y, ptEnd1.x, ptEnd1.y, paint);
    }

    // 对虚拟墙数据进行偏移，偏移量为机器当前所在格子左上角
    public void offset(int nRobotX, int nRobotY) {

        PointF ptClu = new PointF(nRobotX, nRobotY);
        // The robot cell is converted through arrayToMap and subtracted from both map points. The
        // robot pair is then recomputed from the shifted map pair.
        ptClu = arrayToMap(ptClu);
        ptStartMap.x -= ptClu.x;
        ptStartMap.y -= ptClu.y;
        ptEndMap.x -= ptClu.x;
        ptEndMap.y -= ptClu.y;

        ptStart = PtMapToRobot(new PointF(ptStartMap.x, ptStartMap.y));
        ptEnd = PtMapToRobot(new PointF(ptEndMap.x, ptEndMap.y));
    }
}
