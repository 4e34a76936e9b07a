/*
 * Renders the map-editing view by drawing the map first and the station over it, and answers
 * bitmap-size and active-area queries straight from mapObj.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;

import com.ixtetia.legee7.draw.PublicDef;

public class Legee7EltadorMapEdit extends Legee7EltadorNewConfig {
	public Legee7EltadorMapEdit(Handler handler, Legee7DrawMapView drawMapView, LEGEE legee) {
		super(handler, drawMapView, legee);
	}

	@Override
	public void draw(Canvas canvas, RectF rect, PointF startPoint, float fScale) {
		mapObj.draw(canvas, rect, startPoint, fScale);
		stationObj.draw(canvas, rect, startPoint, fScale);
		// Objects from the shared application current map are layered on top only when the loaded
		// map is of type CurrentMap; other map types show just the map and station.
		if (mapObj.mapType == PublicDef.MapType.CurrentMap) {
			m_app.currentMapObj.drawD7Obj(canvas, rect, startPoint, fScale);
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
