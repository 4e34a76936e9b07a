/*
 * Keeps a rectangular curtain zone as two corner pairs, robot corners (ptLeftTop/ptRightBottom)
 * and map corners (ptLeftTopMap/ptRightBottomMap); setPosition and setMapPosition each derive one
 * pair from the other before handing both to the superclass. The main view, shifted, record and
 * thumbnail draws build a bitmap through createPatternImage, createPatternImageRecord or (when
 * selected) createSelectImage into the inherited selectImage, then blit it centred on the zone.
 * drawDown paints a plain filled and stroked rectangle instead. getString and getString32 pack the
 * robot corners as four little-endian 16-bit values rendered in hex.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SizeF;

public class D8CurtainZoneObj extends RotateDrawObj {

	/**
	 * Map-space corners read by drawDown, isIntersect and ajdustMinSize; the next two fields hold
	 * the same corners in robot space, which getString serialises.
	 */
	public PointF ptLeftTopMap = new PointF();
	public PointF ptRightBottomMap = new PointF();
	public PointF ptLeftTop = new PointF();
	public PointF ptRightBottom = new PointF();

	// 创建区域
	public D8CurtainZoneObj(int nCol, int nRow, int nSize) {
		super(nCol, nRow, nSize);
		drawMode = DrawMode.RotateCurtain;
		bSelect = false;
		nNodeCount = 5;
	}

	/**
	 * The caller's PointF objects are stored as is, not copied, so later edits to them show in
	 * ptLeftTop and ptRightBottom; robot y is negated before conversion, matching the -y used in
	 * drawRecord.
	 */
	public void setPosition(PointF ptLT, PointF ptRB) {
		ptLeftTop = ptLT;
		ptRightBottom = ptRB;
		ptLeftTopMap = PtToMap(new PointF(ptLT.x,-ptLT.y));
		ptRightBottomMap = PtToMap(new PointF(ptRB.x, -ptRB.y));
		super.setPosition(ptLT, ptRB);
	}

	/**
	 * Map corners are stored by reference, so ajdustMinSize, which edits ptRightBottomMap in
	 * place, also changes the caller's point.
	 */
	public void setMapPosition(PointF ptLeftTopMap, PointF ptRightBottomMap) {
		this.ptLeftTopMap = ptLeftTopMap;
		this.ptRightBottomMap = ptRightBottomMap;
		this.ptLeftTop = PtMapToRobot(new PointF(this.ptLeftTopMap.x, this.ptLeftTopMap.y));
		this.ptRightBottom = PtMapToRobot(new PointF(this.ptRightBottomMap.x, this.ptRightBottomMap.y));
		super.setMapPosition(ptLeftTopMap, ptRightBottomMap);
	}

	// 画在下面的图层
	public void drawDown(Canvas canvas, final RectF rcView, PointF offPix, float fScale) {
		// Both corners move by 2 map units, the same shift isIntersectRobot applies, so the drawn
		// box and the hit test line up.
		PointF leftTop = new PointF(ptLeftTopMap.x + 2, ptLeftTopMap.y+ 2);
		PointF rightBottom = new PointF(ptRightBottomMap.x + 2, ptRightBottomMap.y + 2);
		PointF leftTopDraw = PtToDrawView(leftTop, rcView, offPix, fScale);

		PointF rightBottomDraw = PtToDrawView(rightBottom, rcView, offPix, fScale);

		Paint paint = new Paint();
		paint.setColor(fillColor);
		paint.setStyle(Paint.Style.FILL); // 设置填满

		RectF rectFill = new RectF(leftTopDraw.x, leftTopDraw.y, rightBottomDraw.x, rightBottomDraw.y);
		canvas.drawRect(rectFill, paint);
		if (bSelect) {
			// A 10-on, 5-off dash marks the outline as selected; the effect is cleared after the
			// stroke so it does not leak into later use of the paint.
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
			// Handles go on the bottom-left, bottom-right and top-right corners, while the
			// top-left corner carries the delete marker instead.
			drawAnchor(canvas, new PointF(leftTopDraw.x, rightBottomDraw.y), fScale);
			drawAnchor(canvas, new PointF(rightBottomDraw.x, rightBottomDraw.y), fScale);
			drawAnchor(canvas, new PointF(rightBottomDraw.x, leftTopDraw.y), fScale);

			drawDelete(canvas, new PointF(leftTopDraw.x, leftTopDraw.y), fScale);
		}
	}

	@Override
	public void ajdustMinSize() {
		// Only the right-bottom map corner moves to reach the minimum, e.g. 20 units when
		// Config_Scale is 2. The left-top corner stays put, and ptLeftTop and ptRightBottom are
		// then recomputed from the map corners.
		int minWidth = 10 * PublicDef.getInstance().Config_Scale;
		int minHeight = 10 * PublicDef.getInstance().Config_Scale;
		if (ptRightBottomMap.x - ptLeftTopMap.x < minWidth) {
			ptRightBottomMap.x = ptLeftTopMap.x + minWidth;
		}
		if (ptRightBottomMap.y - ptLeftTopMap.y < minHeight) {
			ptRightBottomMap.y = ptLeftTopMap.y + minHeight;
		}
		ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x, ptLeftTopMap.y));
		ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x, ptRightBottomMap.y));
	}

	@Override
	public String getString() { // 两个角点的坐标,每个值2字节小端
		String str = "";
		byte[] byData = new byte[8];
		short x1, y1, x2, y2;
		// Floats truncate toward zero, then each short splits low byte first, e.g. x1 = 300
		// (0x012C) gives 2C 01, and -2 (0xFFFE) gives FE FF.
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
		// Same layout as getString but each coordinate is halved before truncation, e.g. 301
		// becomes 150 and -3 becomes -1.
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
		// RectF.intersect overwrites the argument with the overlap when they meet, so the caller's
		// rectangle is changed whenever this returns true.
		return rectF.intersect(rect);
	}
	public boolean isIntersectRobot(RectF rectF) {
		// Tests against the rectangle shifted by 2 map units, the same box drawDown paints.
		RectF rect = new RectF(ptLeftTopMap.x + 2, ptLeftTopMap.y + 2, ptRightBottomMap.x + 2, ptRightBottomMap.y + 2);
		return rectF.intersect(rect);
	}
	public int getBlackBoxColor() {
		return	0x660074FF;
	};
	public int getWhiteBoxColor() {
		return  0x3F0074FF;
	};
	@Override
	public int getLineColor() {
		return lineColorCurtain;
	}
	@Override
	public int getFillColor() {
		return fillColorCurtain;
	}

	@Override
	public void drawDownShift(Canvas canvas, RectF rcView, PointF offPix, float fScale, int x, int y) {
		// The array offset (x, y) is turned into a map offset and subtracted from corners 0 and 2,
		// which were first pushed out by Config_Scale, e.g. Config_Scale 2, corner (100, 50),
		// offset (10, 0) gives (92, 52).
		PointF pt = arrayToMap(new PointF(x,y));
		int nScale = PublicDef.getInstance().Config_Scale;
		PointF leftTop = new PointF(mapPoints[0].x + nScale, mapPoints[0].y + nScale);
		PointF rightBottom = new PointF(mapPoints[2].x + nScale, mapPoints[2].y+ nScale);
		leftTop.x -= pt.x;
		leftTop.y -= pt.y;
		rightBottom.x -= pt.x;
		rightBottom.y -= pt.y;
		PointF leftTopDraw = PtToDrawView(leftTop, rcView, offPix, fScale);
		PointF rightBottomDraw = PtToDrawView(rightBottom, rcView, offPix, fScale);

		RectF rectFill = new RectF(leftTopDraw.x, leftTopDraw.y, rightBottomDraw.x, rightBottomDraw.y);
		// rectFill only supplies the centre here; the pattern bitmap, not this rectangle, is what
		// gets drawn.
		PointF ptCenter = new PointF(rectFill.centerX(), rectFill.centerY());
		Paint paint = new Paint();
		createPatternImage(rcView, offPix, fScale, leftTop, rightBottom);
		if (selectImage != null) {
			Point ptLD = new Point((int) ptCenter.x - selectImage.getWidth() / 2,
					(int) ptCenter.y - selectImage.getHeight() / 2);
			Rect rect2 = new Rect(ptLD.x, ptLD.y, ptLD.x + selectImage.getWidth(), ptLD.y + selectImage.getHeight());
			Rect rect1 = new Rect(0, 0, selectImage.getWidth(), selectImage.getHeight());
			canvas.drawBitmap(selectImage, rect1, rect2, paint);
		}
	}
	@Override
	public void drawRecord(Canvas canvas, int nScale, PointF offPix, float fScale) {
		// A scale of exactly 200 selects the thumbnail path, which differs only in the y margin
		// and the pattern scale.
		boolean bThumb = nScale == 200;
		if (bThumb) {
			drawRecordThumb(canvas, nScale, offPix, fScale);
			return;
		}
		// robotPoints is refreshed from mapPoints on every call, so it always matches the current
		// map corners.
		for (int i = 0; i < 4; ++i) {
			robotPoints[i] = PtMapToRobot(mapPoints[i]);
		}
		PointF[] drawPoints = new PointF[4];
		for (int i = 0; i < 4; i++) {
			drawPoints[i] = new PointF(robotPoints[i].x, robotPoints[i].y);
			// Each coordinate is divided by nScale, offset, truncated to an int and then scaled,
			// e.g. x 400, nScale 100, offPix.x 10, fScale 3 gives 14 * 3 = 42; y is negated and
			// gets 2 extra units of margin.
			drawPoints[i].x = ((int) (drawPoints[i].x / nScale + offPix.x)) * fScale;
			drawPoints[i].y = ((int) (-drawPoints[i].y / nScale + offPix.y + 2 /* 周围留一个余地 */)) * fScale;
		}
		float fMidX = (drawPoints[2].x + drawPoints[0].x) / 2;
		float fMidY = (drawPoints[2].y + drawPoints[0].y) / 2;

		PointF ptCenter = new PointF(fMidX, fMidY);
		Paint paint = new Paint();

		PointF ptLT = drawPoints[0];
		PointF ptRB = drawPoints[2];

		// Points 0 and 2 are treated as opposite corners; the halved fScale shrinks stripe spacing
		// and stroke width in drawPattern for the record image.
		createPatternImageRecord(new RectF(), offPix, fScale / 2, ptLT, ptRB);

		if (selectImage != null) {
			Point ptLD = new Point((int) ptCenter.x - selectImage.getWidth() / 2,
					(int) ptCenter.y - selectImage.getHeight() / 2);
			Rect rect2 = new Rect(ptLD.x, ptLD.y, ptLD.x + selectImage.getWidth(), ptLD.y + selectImage.getHeight());
			Rect rect1 = new Rect(0, 0, selectImage.getWidth(), selectImage.getHeight());

			canvas.drawBitmap(selectImage, rect1, rect2, paint);
		}
	}
	@Override // 画在记录缩略图
	public void drawRecordThumb(Canvas canvas, int nScale, PointF offPix, float fScale) {
		for (int i = 0; i < 4; ++i) {
			robotPoints[i] = PtMapToRobot(mapPoints[i]);
		}
		PointF[] drawPoints = new PointF[4];
		for (int i = 0; i < 4; i++) {
			drawPoints[i] = new PointF(robotPoints[i].x, robotPoints[i].y);
			drawPoints[i].x = ((int) (drawPoints[i].x / nScale + offPix.x)) * fScale;
			drawPoints[i].y = ((int) (-drawPoints[i].y / nScale + offPix.y)) * fScale;
		}
		float fMidX = (drawPoints[2].x + drawPoints[0].x) / 2;
		float fMidY = (drawPoints[2].y + drawPoints[0].y) / 2;

		PointF ptCenter = new PointF(fMidX, fMidY);
		Paint paint = new Paint();

		PointF ptLT = drawPoints[0];
		PointF ptRB = drawPoints[2];
		// Unlike drawRecord, there is no 2-unit y margin and the pattern is built at scale 1.
		createPatternImage(new RectF(), offPix, 1, ptLT, ptRB);
		if (selectImage != null) {
			Point ptLD = new Point((int) ptCenter.x - selectImage.getWidth() / 2,
					(int) ptCenter.y - selectImage.getHeight() / 2);
			Rect rect2 = new Rect(ptLD.x, ptLD.y, ptLD.x + selectImage.getWidth(), ptLD.y + selectImage.getHeight());
			Rect rect1 = new Rect(0, 0, selectImage.getWidth(), selectImage.getHeight());
			canvas.drawBitmap(selectImage, rect1, rect2, paint);
		}
	}


	@Override // 画在正常界面
	public void draw(Canvas canvas, final RectF rcView, PointF offPix, float fScale) {

		PointF leftTopDraw = PtToDrawView(mapPoints[0], rcView, offPix, fScale);
		PointF rightBottomDraw = PtToDrawView(mapPoints[2], rcView, offPix, fScale);

		RectF rectFill = new RectF(leftTopDraw.x, leftTopDraw.y, rightBottomDraw.x, rightBottomDraw.y);
		PointF ptCenter = new PointF(rectFill.centerX(), rectFill.centerY());
		Paint paint = new Paint();

		// When selected, the pattern is replaced by createSelectImage's bitmap; either way the
		// result is centred on the zone's centre.
		if (bSelect) {
			createSelectImage(rcView, offPix, fScale);
			if (selectImage != null) {
				Point ptLD = new Point((int) ptCenter.x - selectImage.getWidth() / 2,
						(int) ptCenter.y - selectImage.getHeight() / 2);
				Rect rect2 = new Rect(ptLD.x, ptLD.y, ptLD.x + selectImage.getWidth(), ptLD.y + selectImage.getHeight());
				Rect rect1 = new Rect(0, 0, selectImage.getWidth(), selectImage.getHeight());
				canvas.drawBitmap(selectImage, rect1, rect2, paint);
			}
		} else {
			createPatternImage(rcView, offPix, fScale, mapPoints[0], mapPoints[2]);
			if (selectImage != null) {
				Point ptLD = new Point((int) ptCenter.x - selectImage.getWidth() / 2,
						(int) ptCenter.y - selectImage.getHeight() / 2);
				Rect rect2 = new Rect(ptLD.x, ptLD.y, ptLD.x + selectImage.getWidth(), ptLD.y + selectImage.getHeight());
				Rect rect1 = new Rect(0, 0, selectImage.getWidth(), selectImage.getHeight());
				canvas.drawBitmap(selectImage, rect1, rect2, paint);
			}
		}
	}

	public void createPatternImageRecord(RectF rcView, PointF ptOffset, float fScale, PointF ptMapLeftTop,
			PointF ptMapRightBottom) {
		PointF ptLeftTop = PtToDrawView(ptMapLeftTop, rcView, ptOffset, 1);
		PointF ptRightBottom = PtToDrawView(ptMapRightBottom, rcView, ptOffset, 1);
		// Truncating both corners to ints fixes the bitmap size; the rectangle is then shifted to
		// the origin so drawPattern paints from (0, 0) inside the bitmap.
		Rect rectF = new Rect((int) ptLeftTop.x, (int) ptLeftTop.y, (int) ptRightBottom.x, (int) ptRightBottom.y);
		Rect rectBit = new Rect(0, 0, rectF.width(), rectF.height());
		SizeF sizeBit = new SizeF(rectBit.width(), rectBit.height());
		rectF.offset(-((int) ptLeftTop.x), -((int) ptLeftTop.y));

		// Bitmap.createBitmap rejects zero or negative sizes, so a collapsed or inverted zone
		// still yields a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) sizeBit.getWidth()), Math.max(1, (int) sizeBit.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(0xffffff);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rectBit, paint);

		drawPattern(canvas, rectF, new Point(0, 0), fScale);
		selectImage = bitmap;
		Log.d("8888"," selectImage w=" + selectImage.getWidth() + " h=" + selectImage.getHeight());
		// The unrotated bitmap is replaced by its copy rotated by fLastDegrees, so callers that
		// centre selectImage get the rotated size.
		selectImage = RotatedByDegrees(bitmap, fLastDegrees);
	}

	public void createPatternImage(RectF rcView, PointF ptOffset, float fScale, PointF ptMapLeftTop, PointF ptMapRightBottom) {
		PointF ptLeftTop = PtToDrawView(ptMapLeftTop, rcView, ptOffset, fScale);
		PointF ptRightBottom = PtToDrawView(ptMapRightBottom, rcView, ptOffset, fScale);
		// Same steps as createPatternImageRecord, except the given fScale is applied to the corner
		// conversion as well as to the pattern.
		Rect rectF = new Rect((int) ptLeftTop.x, (int) ptLeftTop.y, (int) ptRightBottom.x, (int) ptRightBottom.y);
		Rect rectBit = new Rect(0, 0, rectF.width(), rectF.height());
		SizeF sizeBit = new SizeF(rectBit.width(), rectBit.height());
		rectF.offset(-((int) ptLeftTop.x), -((int) ptLeftTop.y));

		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) sizeBit.getWidth()), Math.max(1, (int) sizeBit.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(0xffffff);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rectBit, paint);

		drawPattern(canvas, rectF, new Point(0, 0), fScale);
		selectImage = bitmap;
		Log.d("8888"," selectImage w=" + selectImage.getWidth() + " h=" + selectImage.getHeight());
		selectImage = RotatedByDegrees(bitmap, fLastDegrees);
	}
	private void drawPattern(Canvas canvas, Rect rect, Point ptLT, float fScale) {
		Paint paint = new Paint();
		paint.setColor(fillColorCurtain);
		paint.setStyle(Paint.Style.FILL); // 设置填满
		// A fill and outline in the curtain colours go down first, then repeating groups of a wide
		// block and a thin bar are drawn over them.
		canvas.drawRect(rect, paint);
		paint.setColor(lineColorCurtain);
		paint.setStyle(Paint.Style.STROKE);// 设置空心
		paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fScale);
		canvas.drawRect(rect, paint);

		paint.setColor(getBlackBoxColor()); // 画块状竖线
		paint.setStyle(Paint.Style.FILL); // 设置填满
		float fVPace = 8 * fScale;
		float fBoxWidth = 5 * fScale;
		float fLineWidth = 2 * fScale;
		float fVLineWidth = fVPace;
		// At fScale 1 a group spans fPace = 18: a block from 8 to 13, a gap, then a bar from 16 to
		// 18, repeating every 18 pixels.
		float fLineLeft = fVLineWidth + fBoxWidth + 3 * fScale;
		float fPace = fLineLeft + fLineWidth; // 每组块和竖线的间距
		// The group count is rounded up, so a 100-pixel width gives (100 + 17) / 18 = 6 groups;
		// the last block (98 to 103) runs past the edge and the bitmap clips it.
		int nNeedLine = (int) ((rect.width() + fPace - 1) / fPace);
		for (int i = 0; i < nNeedLine; ++i) {
			float fleft = i * fPace + fVLineWidth;
			RectF rectF = new RectF(fleft + ptLT.x, ptLT.y, fleft + ptLT.x + fBoxWidth, ptLT.y + rect.height());
			canvas.drawRect(rectF, paint);
			fleft = i * fPace + fLineLeft + ptLT.x;
			rectF = new RectF(fleft, ptLT.y, fleft + fLineWidth, ptLT.y + rect.height());
			canvas.drawRect(rectF, paint);
		}
	}
}
