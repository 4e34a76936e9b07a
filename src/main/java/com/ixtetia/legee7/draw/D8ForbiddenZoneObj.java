/*
 * Keeps a rectangular forbidden zone as robot corners and map corners, deriving each pair from the
 * other in setPosition and setMapPosition before passing both to the superclass. drawDown paints
 * it as a filled, stroked rectangle shifted by 2 map units, dashed and with anchor and delete
 * markers when selected. getString and getString32 pack the robot corners as four little-endian
 * 16-bit values in hex, the latter halving each first. Colours come from the inherited lineColor
 * and fillColor rather than curtain-specific ones.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;

public class D8ForbiddenZoneObj extends RotateDrawObj {

	public PointF ptLeftTopMap = new PointF();
	public PointF ptRightBottomMap = new PointF();
	public PointF ptLeftTop = new PointF();
	public PointF ptRightBottom = new PointF();

	// 创建区域
	public D8ForbiddenZoneObj(int nCol, int nRow, int nSize) {
		super(nCol, nRow, nSize);
		drawMode = DrawMode.RotateForbiddenArea;
		bSelect = false;
		nNodeCount = 5;
	}

	/**
	 * The passed points are kept by reference and robot y is negated before conversion to map
	 * space.
	 */
	public void setPosition(PointF ptLT, PointF ptRB) {
		ptLeftTop = ptLT;
		ptRightBottom = ptRB;
		ptLeftTopMap = PtToMap(new PointF(ptLT.x, -ptLT.y));
		ptRightBottomMap = PtToMap(new PointF(ptRB.x, -ptRB.y));
		super.setPosition(ptLT, ptRB);
	}

	public void setMapPosition(PointF ptLeftTopMap, PointF ptRightBottomMap) {
		this.ptLeftTopMap = ptLeftTopMap;
		this.ptRightBottomMap = ptRightBottomMap;
		this.ptLeftTop = PtMapToRobot(new PointF(this.ptLeftTopMap.x, this.ptLeftTopMap.y));
		this.ptRightBottom = PtMapToRobot(new PointF(this.ptRightBottomMap.x, this.ptRightBottomMap.y));
		super.setMapPosition(ptLeftTopMap, ptRightBottomMap);
	}

	//画在下面的图层
	public void drawDown(Canvas canvas, final RectF rcView, PointF offPix, float fScale) {
		// The 2-unit shift matches isIntersectRobot, so what is drawn is what that hit test uses.
		PointF leftTop = new PointF(ptLeftTopMap.x + 2, ptLeftTopMap.y + 2);
		PointF rightBottom = new PointF(ptRightBottomMap.x + 2, ptRightBottomMap.y + 2);
		PointF leftTopDraw = PtToDrawView(leftTop, rcView, offPix, fScale);

		PointF rightBottomDraw = PtToDrawView(rightBottom, rcView, offPix, fScale);

		Paint paint = new Paint();
		paint.setColor(fillColor);
		paint.setStyle(Paint.Style.FILL); // 设置填满

		RectF rectFill = new RectF(leftTopDraw.x, leftTopDraw.y, rightBottomDraw.x, rightBottomDraw.y);
		canvas.drawRect(rectFill, paint);
		if (bSelect) {
			PathEffect effect = new DashPathEffect(new float[]{10, 5}, 0);
			paint.setPathEffect(effect);
		}
		paint.setColor(lineColor);
		paint.setStyle(Paint.Style.STROKE);// 设置空心
		paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fScale);
		canvas.drawRect(rectFill, paint);
		if (bSelect) {
			paint.setPathEffect(null);
		}
		if (bSelect) { // 选择时画控制点
			// With the zone selected, three corners get resize anchors and the top-left gets the
			// delete marker.
			drawAnchor(canvas, new PointF(leftTopDraw.x, rightBottomDraw.y), fScale);
			drawAnchor(canvas, new PointF(rightBottomDraw.x, rightBottomDraw.y), fScale);
			drawAnchor(canvas, new PointF(rightBottomDraw.x, leftTopDraw.y), fScale);

			drawDelete(canvas, new PointF(leftTopDraw.x, leftTopDraw.y), fScale);
		}
	}

	@Override
	public void ajdustMinSize() {
		// Only the right-bottom map corner moves, e.g. to 20 units past the left-top when
		// Config_Scale is 2; ptLeftTop and ptRightBottom are not touched here, so getString still
		// reports the earlier robot corners.
		int minWidth = 10 * PublicDef.getInstance().Config_Scale;
		int minHeight = 10 * PublicDef.getInstance().Config_Scale;
		if (ptRightBottomMap.x - ptLeftTopMap.x < minWidth) {
			ptRightBottomMap.x = ptLeftTopMap.x + minWidth;
		}
		if (ptRightBottomMap.y - ptLeftTopMap.y < minHeight) {
			ptRightBottomMap.y = ptLeftTopMap.y + minHeight;
		}
	}

	@Override
	public String getString() {
		String str = "";
		byte[] byData = new byte[8];
		short x1, y1, x2, y2;
		// Truncates each float to a short and writes it low byte first, e.g. 300 gives 2C 01.
		x1 = (short) ptLeftTop.x;
		y1 = (short) ptLeftTop.y;
		x2 = (short) ptRightBottom.x;
		y2 = (short) ptRightBottom.y;
		byData[0] = (byte) (x1 & 0xff);
		byData[1] = (byte) ((x1 >> 8) & 0xff);
		byData[2] = (byte) (y1 & 0xff);
		byData[3] = (byte) ((y1 >> 8) & 0xff);

		byData[4] = (byte) (x2 & 0xff);
		byData[5] = (byte) ((x2 >> 8) & 0xff);
		byData[6] = (byte) (y2 & 0xff);
		byData[7] = (byte) ((y2 >> 8) & 0xff);
		str = com.gizwits.opensource.appkit.utils.HexStrUtils.bytesToHexString(byData);
		return str;
	}

	public String getString32() {
		String str = "";
		byte[] byData = new byte[8];
		short x1, y1, x2, y2;
		// Halves before truncating, e.g. 301 becomes 150.
		x1 = (short) (ptLeftTop.x/2);
		y1 = (short) (ptLeftTop.y/2);
		x2 = (short) (ptRightBottom.x/2);
		y2 = (short) (ptRightBottom.y/2);
		byData[0] = (byte) (x1 & 0xff);
		byData[1] = (byte) ((x1 >> 8) & 0xff);
		byData[2] = (byte) (y1 & 0xff);
		byData[3] = (byte) ((y1 >> 8) & 0xff);

		byData[4] = (byte) (x2 & 0xff);
		byData[5] = (byte) ((x2 >> 8) & 0xff);
		byData[6] = (byte) (y2 & 0xff);
		byData[7] = (byte) ((y2 >> 8) & 0xff);
		str = com.gizwits.opensource.appkit.utils.HexStrUtils.bytesToHexString(byData);
		return str;
	}
	public boolean isIntersect(RectF rectF) {
		RectF rect = new RectF(ptLeftTopMap.x, ptLeftTopMap.y, ptRightBottomMap.x, ptRightBottomMap.y);
		// RectF.intersect replaces the argument with the overlap when it returns true.
		return rectF.intersect(rect);
	}
	public boolean isIntersectRobot(RectF rectF) {
		RectF rect = new RectF(ptLeftTopMap.x + 2, ptLeftTopMap.y + 2, ptRightBottomMap.x + 2, ptRightBottomMap.y + 2);
		return rectF.intersect(rect);
	}
	@Override
	public int getLineColor() {
		return lineColor;
	}
	@Override
	public int getFillColor() {
		return fillColor;
	}
}
