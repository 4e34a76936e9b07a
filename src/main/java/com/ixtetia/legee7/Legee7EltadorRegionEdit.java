/*
 * Draws the current map for region editing, layering map, station, split lines and region names,
 * then D8 or D7 objects chosen by device model, and updates the ruler scale each frame. Size and
 * active area come from mapObj, not from the current map drawn.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;

public class Legee7EltadorRegionEdit extends Legee7EltadorCurrentMap {
	public Legee7EltadorRegionEdit(Handler handler, Legee7DrawMapView drawMapView, LEGEE legee) {
		super(handler, drawMapView, legee);
		// Set after super so select mode overrides whatever state the superclass constructor set.
		drawState = DrawState.Draw_Select;
	}

	@Override
	public void draw(Canvas canvas, RectF rect, PointF startPoint, float fScale) {
		m_app.currentMapObj.draw(canvas, rect, startPoint, fScale);

		stationObj.draw(canvas, rect, startPoint, fScale);

		m_app.currentMapObj.drawSplitLine(canvas, rect, startPoint, fScale);
		m_app.currentMapObj.drawRegionName(canvas, rect, startPoint, fScale);
		// isLEGEED8 picks exactly one of the two object sets to draw each frame.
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
