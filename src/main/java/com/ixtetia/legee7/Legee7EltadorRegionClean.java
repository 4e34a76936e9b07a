/*
 * Draws the shared application current map for region cleaning: map, station, region names and
 * regions in clean mode, then D7 objects on top. It refreshes the ruler's scale on every draw, and
 * takes size and active area from mapObj.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;

public class Legee7EltadorRegionClean extends Legee7EltadorCurrentMap {
	public Legee7EltadorRegionClean(Handler handler, Legee7DrawMapView drawMapView, LEGEE legee) {
		super(handler, drawMapView, legee);
		// Set after super so it replaces any drawing state the superclass constructor chose; this
		// screen starts in select mode.
		drawState = DrawState.Draw_Select;
	}

	@Override
	public void draw(Canvas canvas, RectF rect, PointF startPoint, float fScale) {
		m_app.currentMapObj.draw(canvas, rect, startPoint, fScale);

		stationObj.draw(canvas, rect, startPoint, fScale);

		m_app.currentMapObj.drawRegionNameCleanMode(canvas, rect, startPoint, fScale);
		m_app.currentMapObj.drawRegionMode(canvas, rect, startPoint, fScale);

		m_app.currentMapObj.drawD7Obj(canvas, rect, startPoint, fScale);

		// The ruler is optional; when present it gets the current scale, view rectangle, map
		// column and row counts and grid size each frame.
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
