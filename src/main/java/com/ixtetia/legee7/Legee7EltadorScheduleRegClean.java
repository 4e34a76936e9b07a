/*
 * Draws the current map for choosing regions in a cleaning schedule: map, station, schedule region
 * names and regions, then D8 or D7 objects by device model. It updates the ruler scale when a
 * ruler exists, and takes size and active area from mapObj.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;

public class Legee7EltadorScheduleRegClean extends Legee7EltadorCurrentMap {
	public Legee7EltadorScheduleRegClean(Handler handler, Legee7DrawMapView drawMapView, LEGEE legee) {
		super(handler, drawMapView, legee);
		// Set after super so the screen starts in select mode regardless of the superclass
		// constructor.
		drawState = DrawState.Draw_Select;
	}

	@Override
	public void draw(Canvas canvas, RectF rect, PointF startPoint, float fScale) {
		m_app.currentMapObj.draw(canvas, rect, startPoint, fScale);

		stationObj.draw(canvas, rect, startPoint, fScale);

		// 显示原来设置的区域的信息
		m_app.currentMapObj.drawScheduleRegionNameCleanMode(canvas, rect, startPoint, fScale);
		m_app.currentMapObj.drawScheduleRegionMode(canvas, rect, startPoint, fScale);

		// Only one object set is drawn per frame, chosen by isLEGEED8.
		if (m_app.isLEGEED8()) {
			m_app.currentMapObj.drawD8Obj(canvas, rect, startPoint, fScale);
		} else {
			m_app.currentMapObj.drawD7Obj(canvas, rect, startPoint, fScale);
		}

		if (null != drawRulerView) {
			drawRulerView.setScale(fScale, rect, new Size(nMapCol, nMapRow), nGridSize);
		}
	}

	@Override
	public Size getBitmapSize() {
		return mapObj.getBitmapSize();
	}

	@Override
	public Rect getActiveArea() {
		return mapObj.getActiveArea();
	}
}
