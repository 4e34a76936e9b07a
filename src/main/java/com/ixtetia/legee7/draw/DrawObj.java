/*
 * Provides the shared geometry and drawing helpers for editable map overlays: the enum picks the
 * overlay kind, the color fields pick paints, and the coordinate methods move points between robot
 * units, map pixels and on-screen view pixels. A robot point becomes a map point by dividing by
 * the grid size, adding the grid-center origin and multiplying by Config_Scale. A view point then
 * comes from multiplying by the view scale and subtracting the pan offset. Rotate and resize
 * gestures record their start and current points in public fields. draw, the hit tests and
 * panOffset are empty defaults that do nothing or return null or -1.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class DrawObj {
    public enum DrawMode {
        DrawNone, MapCurrent, Map, VirtualWall, ForbiddenArea, Station, Robot, SplitLine, Room, CurtainArea, LowCross,
        RotateForbiddenArea, RotateCurtain, RotateLowCross, RotateVirtualWall, RotateCarpet, CustomZone
    }

    public static final int VIRTUAL_WALL_MIN_SIZE = 20;
    public static final int FORBIDDEN_ZONE_MIN_SIZE = 10;

    /**
     * Colors are ARGB ints for Paint.setColor; the fill values carry a lower alpha than the
     * matching line values, so areas draw translucent while outlines stay opaque.
     */
    public static int fillColor = 0x3FD41451;
    public static int fillColorAnchor = 0xB2D41451;
    public static int fillColorLowCross = 0x3F33CC66;
    public static int fillColorAnchorSplit = 0xFF0099FF;
    public static int fillColorCurtain = 0x3F0074FF;
    public static int fillColorAnchorCurtain = 0xB20074FF;

    public static int fillColorAnchorLowCross = 0xB233CC66;
    public static int fillColorCarpet = 0x3F505E78;
    public static int fillColorCustomZone = 0x3F03A9F4;

    public static int lineColor = 0xFFD41451;
    public static int lineColorAnchor = 0xFFD41451;
    public static int lineColorLowCross = 0xFF33CC66;
    public static int lineColorCurtain = 0xFF0074FF;
    public static int lineColorCarpet = 0xFF505E78;
    public static int lineColorCustomZone = 0xFF03A9F4;

	public DrawMode drawMode;

    /**
     * Read from the PublicDef singleton when each instance is built, so later changes to that
     * setting don't reach existing objects.
     */
    public int NODE_SIZE = PublicDef.getInstance().getD8NodeSize();

    public boolean bSelect;

    boolean bSupportRotate = false;
    public double fDegrees = 0;
    public double fLastDegrees = 0;
    public double fNowDegrees = 0;
    public PointF rotateStartPoint = new PointF(0,0);
    public PointF rotateNowPoint = new PointF(0,0);

    public PointF resizeStartPoint = new PointF(0,0);
    public PointF resizeNowPoint = new PointF(0,0);

    public float fScale = 1.0f;

    int nMapCol;
    int nMapRow;
    int nGridSize;
    /**
     * Grid cell used as the robot-space origin, set in the constructor to the middle of the grid.
     */
    PointF mOriginPointF;

    public int nNodeCount;

    public static final String LOGCAT = "8888";

	public DrawObj(int nCol, int nRow, int nSize) {
        nMapCol = nCol;
        nMapRow = nRow;
        nGridSize = nSize;
        // Integer division truncates odd sizes before the float conversion: 101 columns give an
        // origin x of 50, not 50.5.
        mOriginPointF = new PointF(nCol / 2, nRow / 2);
        nNodeCount = 0;
    }

    public void startRotate(PointF pointF) {
	    // Each gesture starts from the angle the previous one left in fLastDegrees; both point
	    // fields hold the same PointF reference as the argument until one of them is reassigned.
	    fNowDegrees = fLastDegrees;
	    rotateStartPoint = pointF;
	    rotateNowPoint = pointF;
    }

    public void endRotate() {
    }

    public void startResize(PointF pointF) {
	    // Both fields share the argument's reference, as in startRotate.
	    resizeStartPoint = pointF;
	    resizeNowPoint = pointF;
    }

    void drawAnchor(Canvas canvas, PointF pointF, float fScale) {
		// Half the box side, scaled by the view scale and truncated to an int; the anchor is a
		// filled square even though the RectF is called oval.
		int nW = (int)((double)PublicDef.getInstance().BOX_WIDTH * fScale / 2.0);
        RectF oval = new RectF(pointF.x - nW, pointF.y - nW, pointF.x + nW, pointF.y + nW);
        Paint p = new Paint();

        // Split lines, curtain areas and low-cross areas get their own anchor colors; every other
        // mode uses the default anchor fill.
        if (drawMode == DrawMode.SplitLine) p.setColor(fillColorAnchorSplit);
        else if (drawMode == DrawMode.CurtainArea) p.setColor(fillColorAnchorCurtain);
        else if (drawMode == DrawMode.LowCross) p.setColor(fillColorAnchorLowCross);
        else p.setColor(fillColorAnchor);

        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(oval, p);
    }

    void drawDelete(Canvas canvas, PointF pointF, float fScale) {
		int nW = (int)((double)PublicDef.getInstance().BOX_WIDTH * fScale / 2.0);
        RectF oval = new RectF(pointF.x - nW, pointF.y - nW, pointF.x + nW, pointF.y + nW);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        
        // A white filled circle is drawn first, then the same circle is stroked on top in the
        // mode's line color.
        canvas.drawOval(oval, p);
        p.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH*fScale);
        p.setStyle(Paint.Style.STROKE);
        if (drawMode == DrawMode.CurtainArea) p.setColor(lineColorCurtain);
        else if (drawMode == DrawMode.LowCross) p.setColor(lineColorLowCross);
        else p.setColor(lineColorAnchor);

        canvas.drawOval(oval, p);
        p.setStyle(Paint.Style.STROKE);
        
        // 画一个叉叉
        int nLen = (int) ( (double)nW - ((double)fScale)*5.0*(double)PublicDef.getInstance().Config_Scale/2.0);
        canvas.drawLine(pointF.x - nLen, pointF.y - nLen, pointF.x + nLen, pointF.y + nLen, p);
        canvas.drawLine(pointF.x + nLen, pointF.y - nLen, pointF.x - nLen, pointF.y + nLen, p);
        
    }
    
    /**
     * Same steps as PtToMap with the view scale folded into the multiplier, so the result is a map
     * point already scaled for the view but without the pan offset.
     */
    PointF convertRobotPtToMap(PointF pt, RectF rectLimit, PointF ptOffset, float fScale) {
        PointF pointF = new PointF(0, 0);

        pointF.x = pt.x / nGridSize + mOriginPointF.x;
        pointF.y = pt.y / nGridSize + mOriginPointF.y;

        // 乘图片当前缩放比例
        float fNow = fScale * PublicDef.getInstance().Config_Scale;
        pointF.x *= fNow;
        pointF.y *= fNow;

        return pointF;
    }

    PointF PtToDrawView(PointF ptMap, RectF rectLimit, PointF ptOffset, float fScale) {
        // With offset
        PointF pointF = new PointF(0, 0);

        // Scale first, then subtract the pan offset; PtDrawViewToMap undoes these in reverse
        // order. With fScale 2 and offset (10,0), map (30,5) becomes view (50,10).
        pointF.x = ptMap.x * fScale;
        pointF.y = ptMap.y * fScale;

        pointF.x = pointF.x - ptOffset.x;
        pointF.y = pointF.y - ptOffset.y;

        return pointF;
    }

    public PointF PtDrawViewToMap(PointF ptDraw, RectF rectLimit, PointF ptOffset, float fScale) {
        // With offset
        PointF pointF = new PointF(0, 0);

        // The offset is added back before dividing, the reverse of PtToDrawView: view (50,10) with
        // offset (10,0) and fScale 2 returns map (30,5). A zero fScale gives infinities.
        pointF.x = ptDraw.x + ptOffset.x;
        pointF.y = ptDraw.y + ptOffset.y;

        pointF.x /= fScale;
        pointF.y /= fScale;

        return pointF;
    }

    /**
     * Removes Config_Scale and the origin, converts grid cells to robot units and negates y. With
     * Config_Scale 2, origin (50,50) and grid size 5, map (110,90) gives (25,25).
     */
    public PointF PtMapToRobot(PointF ptMap) {
	    PointF pointF = new PointF(0,0);
	    float fNow = PublicDef.getInstance().Config_Scale;
	    pointF.x = ptMap.x / fNow - mOriginPointF.x;
	    pointF.y = ptMap.y / fNow - mOriginPointF.y;
	    pointF.x *= nGridSize;
	    // y负过来，原始的
	    pointF.y = -(pointF.y*nGridSize);
	    return pointF;
    }

    public PointF PtToMap(PointF ptRobot) {
        PointF pointF = new PointF(0,0);

        // With grid size 5 and origin (50,50), robot (25,-25) becomes cell (55,45) before the
        // Config_Scale multiply.
        pointF.x = ptRobot.x / nGridSize + mOriginPointF.x;
        pointF.y = ptRobot.y / nGridSize + mOriginPointF.y;

        // 乘图片当前缩放比例
        float fNow = PublicDef.getInstance().Config_Scale;
        pointF.x *= fNow;
        pointF.y *= fNow;

        return pointF;
    }

    /**
     * Scales by Config_Scale only, with no grid origin or grid size; mapToArray divides by the
     * same factor to reverse it.
     */
    public PointF arrayToMap(PointF ptArray) {
        PointF pointF = new PointF(0,0);

        // 乘图片当前缩放比例
        float fNow = PublicDef.getInstance().Config_Scale;
        pointF.x = ptArray.x * fNow;
        pointF.y = ptArray.y * fNow;

        return pointF;
    }

    public PointF mapToArray(PointF ptMap) {
        PointF pointF = new PointF(0,0);

        // 颠倒来做
        float fNow = PublicDef.getInstance().Config_Scale;
        pointF.x = ptMap.x / fNow;
        pointF.y = ptMap.y / fNow;

        return pointF;
    }

    RectF getAnchorRect(PointF pt) {
		// Unlike drawAnchor, this is not multiplied by the view scale, so the box stays BOX_WIDTH
		// wide in whatever coordinates pt uses.
		int nW = (int)((float) PublicDef.getInstance().BOX_WIDTH / 2.0);
	    return new RectF(pt.x - nW, pt.y - nW, pt.x + nW, pt.y + nW);
    }

    /**
     * Orders each axis so that left ≤ right and top ≤ bottom, whatever order the corners come in:
     * (5,1) and (2,4) give the rect (2,1,5,4).
     */
    public RectF getNormalRect(PointF pt1, PointF pt2) {
        PointF ptSmall = new PointF(0,0);
        PointF ptBig = new PointF(0,0);

        if (pt1.y > pt2.y) {
            ptSmall.y = pt2.y;
            ptBig.y = pt1.y;
        }
        else {
            ptSmall.y = pt1.y;
            ptBig.y = pt2.y;
        }

        if (pt1.x > pt2.x) {
            ptSmall.x = pt2.x;
            ptBig.x = pt1.x;
        }
        else {
            ptSmall.x = pt1.x;
            ptBig.x = pt2.x;
        }
        RectF rectRet = new RectF(ptSmall.x, ptSmall.y, ptBig.x, ptBig.y);

        return rectRet;
    }

	public boolean rectContainsSegment(float x1, float y1, float x2, float y2, float Xmin, float Ymin, float Xmax, float Ymax) {
		// Returns false at once when both endpoints lie on the same outer side of the rectangle; a
		// segment that only touches an edge counts as outside.
		if ((x1 <= Xmin && x2 <= Xmin || y1 <= Ymin && y2 <= Ymin) || (x1 >= Xmax && x2 >= Xmax || y1 >= Ymax && y2 >= Ymax)) return false;
		// Slope of the line through both endpoints. Each crossing below counts only when it falls
		// strictly between the ends of an edge, so a crossing exactly at a corner is not a hit.
		float a = (y2 - y1) / (x2 - x1);
		// Intersections of the segment's line with the four rectangle edges
		float yAtXmin = (Xmin - x1) * a + y1;
		if (yAtXmin > Ymin && yAtXmin < Ymax) return true;
		float yAtXmax = (Xmax - x1) * a + y1;
		if (yAtXmax > Ymin && yAtXmax < Ymax) return true;
		float xAtYmin = (Ymin - y1) / a + x1;
		if (xAtYmin > Xmin && xAtYmin < Xmax) return true;
		float xAtYmax = (Ymax - y1) / a + x1;
		return xAtYmax > Xmin && xAtYmax < Xmax;
	}

    public void draw(Canvas canvas, RectF paintViewRect, PointF ptOffset, float fScale) {
    }

    public DrawObj tapHitTest(PointF ptPos) {
        return null;
	}

	public int panHitTest(PointF ptPos) {
        return -1;
    }

	public int panHitTest(PointF ptPos, float fScale) {
        return -1;
	}

	public void panOffset(PointF ptOffset, int nNodeIndex) {
	}

    public PointF RotatePointAboutOrigin(PointF point, double radians, PointF origin) {
        // Translates the point to the origin, applies the standard rotation matrix and translates
        // back: rotating (2,0) by π/2 about (1,0) gives (1,1). Positive radians turn from +x
        // toward +y, which looks clockwise on a canvas whose y axis points down.
        PointF ptNew = new PointF(point.x, point.y);
        ptNew.x -= origin.x;
        ptNew.y -= origin.y;

        float fCos = (float) Math.cos(radians);
        float fSin = (float) Math.sin(radians);

       PointF ptRet = new PointF(
                ptNew.x*fCos - ptNew.y*fSin,
                ptNew.x*fSin + ptNew.y * fCos);

        ptRet.x += origin.x;
        ptRet.y += origin.y;

        return ptRet;
    }

    public String getString() {
        return "DrawObj";
    }

    public int getLineColor() {
       return lineColor;
    }
    public int getFillColor() {
	   return fillColor;
    }

	public boolean isSupportRotate() {
	    return bSupportRotate;
    }

    public void setRorateMove(PointF nowPt) {

    }
}
