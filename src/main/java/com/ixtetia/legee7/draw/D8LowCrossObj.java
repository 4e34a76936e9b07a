/*
 * Models a rectangular low-crossing zone on a rotatable map and keeps its corners in two
 * coordinate spaces: the robot pair (ptLeftTop/ptRightBottom) and the map pair. setPosition and
 * setMapPosition each take one pair and derive the other before passing on to the parent. drawDown
 * and the intersection tests work from the map corners, while getString and getString32 pack the
 * robot corners into a hex string.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

public class D8LowCrossObj extends RotateDrawObj
{
	public PointF ptLeftTopMap = new PointF();
	public PointF ptRightBottomMap = new PointF();
	public PointF ptLeftTop = new PointF();
	public PointF ptRightBottom = new PointF();

	public D8LowCrossObj(int nCol, int nRow, int nSize)
	{
		super(nCol, nRow, nSize);
		this.drawMode = DrawMode.RotateLowCross;
		bSelect = false;
		this.nNodeCount = 5;
	}
	
	public void setPosition(PointF ptLTPan, PointF ptRBPan)
	{
		// The caller's PointF objects are stored themselves, so changing them later also moves
		// this zone.
		this.ptLeftTop = ptLTPan;
		this.ptRightBottom = ptRBPan;
		// The y value is negated before conversion into map space, but the stored robot points
		// keep their original sign.
		this.ptLeftTopMap = PtToMap(new PointF(ptLTPan.x, -ptLTPan.y));
		this.ptRightBottomMap = PtToMap((new PointF(ptRBPan.x, -ptRBPan.y)));
		super.setPosition(ptLTPan, ptRBPan);
	}
	public void setMapPosition(PointF ptLTMap, PointF ptRBMap)
	{
		this.ptLeftTopMap = ptLTMap;
		this.ptRightBottomMap = ptRBMap;
		this.ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
		this.ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x,ptRightBottomMap.y));
		super.setMapPosition(ptLTMap, ptRBMap);
	}
	public void drawDown(Canvas canvas, RectF rcWorld, PointF ptMapLT, float fMapScale)
	{
		// The map corners are shifted by 2 before projection, the same offset isIntersectRobot
		// applies.
		PointF ptLT = new PointF(ptLeftTopMap.x + 2, ptLeftTopMap.y + 2);
		PointF ptRB = new PointF(ptRightBottomMap.x + 2, ptRightBottomMap.y + 2);
		ptLT = PtToDrawView(ptLT, rcWorld, ptMapLT, fMapScale);
		ptRB = PtToDrawView(ptRB, rcWorld, ptMapLT, fMapScale);
		
		Paint paint = new Paint();
		paint.setColor(getFillColor());
		paint.setStyle(Paint.Style.FILL);
		RectF rcDst = new RectF(ptLT.x, ptLT.y, ptRB.x, ptRB.y);
		canvas.drawRect(rcDst, paint);
		
		// A selected zone gets a dashed outline, 10 pixels drawn then 5 skipped.
		if (bSelect)
		{
			DashPathEffect dashPath = new DashPathEffect(new float[]{10, 5}, 0);
			paint.setPathEffect(dashPath);
		}
		paint.setColor(getLineColor());
		paint.setStyle(Paint.Style.STROKE);
		// The stroke width grows with the map scale, so the outline keeps its proportion when
		// zooming.
		paint.setStrokeWidth(fMapScale * PublicDef.getInstance().LINE_WIDTH);
		canvas.drawRect(rcDst, paint);
		if (bSelect)
			paint.setPathEffect(null);
		if (bSelect)
		{
			// Anchors go on three corners, and the top-left corner gets the delete control
			// instead.
			drawAnchor(canvas, new PointF(ptLT.x, ptRB.y), fMapScale);
			drawAnchor(canvas, new PointF(ptRB.x, ptRB.y), fMapScale);
			drawAnchor(canvas, new PointF(ptRB.x, ptLT.y), fMapScale);
			drawDelete(canvas, new PointF(ptLT.x, ptLT.y), fMapScale);
		}
	}
	public void ajdustMinSize()
	{
		// Only the right/bottom map corner is moved, and the robot corners are not updated. With
		// Config_Scale 2 the minimum is 20, so a left x of 100 and right x of 105 gives a right x
		// of 120.
		int nMinSize = 10 * PublicDef.getInstance().Config_Scale;
		if (ptRightBottomMap.x - ptLeftTopMap.x < nMinSize)
			ptRightBottomMap.x = ptLeftTopMap.x + nMinSize;
		if (ptRightBottomMap.y - ptLeftTopMap.y < nMinSize)
			ptRightBottomMap.y = ptLeftTopMap.y + nMinSize;
	}
	@Override
	public String getString()
	{
		// Each corner is written as 16-bit little-endian values, with the fraction truncated. An x
		// of 300 (0x012C) becomes bytes 2C 01.
		byte[] bytes = new byte[8];
		short sLTx = (short) ptLeftTop.x;
		short sLTy = (short) ptLeftTop.y;
		short sRBx = (short) ptRightBottom.x;
		short sRBy = (short) ptRightBottom.y;
		bytes[0] = (byte) (sLTx & 0xff);
		bytes[1] = (byte) (sLTx >> 8 & 0xff);
		bytes[2] = (byte) (sLTy & 0xff);
		bytes[3] = (byte) (sLTy >> 8 & 0xff);
		bytes[4] = (byte) (sRBx & 0xff);
		bytes[5] = (byte) (sRBx >> 8 & 0xff);
		bytes[6] = (byte) (sRBy & 0xff);
		bytes[7] = (byte) (sRBy >> 8 & 0xff);
		return HexStrUtils.bytesToHexString(bytes);
	}
	public String getString32()
	{
		byte[] bytes = new byte[8];

		// Halves each coordinate before truncation, so 301 becomes 150.
		float fZoom = 2.0f;
		short sLTx = (short) (ptLeftTop.x / fZoom);
		short sLTy = (short) (ptLeftTop.y / fZoom);
		short sRBx = (short) (ptRightBottom.x / fZoom);
		short sRBy = (short) (ptRightBottom.y / fZoom);
		bytes[0] = (byte) (sLTx & 0xff);
		bytes[1] = (byte) (sLTx >> 8 & 0xff);
		bytes[2] = (byte) (sLTy & 0xff);
		bytes[3] = (byte) (sLTy >> 8 & 0xff);
		bytes[4] = (byte) (sRBx & 0xff);
		bytes[5] = (byte) (sRBx >> 8 & 0xff);
		bytes[6] = (byte) (sRBy & 0xff);
		bytes[7] = (byte) (sRBy >> 8 & 0xff);
		return HexStrUtils.bytesToHexString(bytes);
	}
	@Override
	public boolean isIntersect(RectF rcMap)
	{
		RectF rcObj = new RectF(
				ptLeftTopMap.x,
				ptLeftTopMap.y, 
				ptRightBottomMap.x, 
				ptRightBottomMap.y);
		// RectF.intersect also overwrites rcMap with the overlap when the rectangles intersect.
		if (rcMap.intersect(rcObj))
			return true;
		else
			return false;
	}
	public boolean isIntersectRobot(RectF rcMap)
	{
		// Uses the same +2 offset that drawDown uses, so the test matches the drawn rectangle.
		RectF rcObj = new RectF(
				ptLeftTopMap.x + 2,
				ptLeftTopMap.y + 2, 
				ptRightBottomMap.x + 2, 
				ptRightBottomMap.y + 2);
		if (rcMap.intersect(rcObj))
			return true;
		else
			return false;
	}
	public int getLineColor()
	{
		return lineColorLowCross;
	}
	public int getFillColor()
	{
		return fillColorLowCross;
	}
}
