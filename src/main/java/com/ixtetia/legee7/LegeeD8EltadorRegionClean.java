/*
 * Region-clean variant of the current-map screen, drawing currentMapObj for picking regions. draw
 * adds region name labels and clean modes above the station, and drawCustomZone shows custom zones
 * in their place. Neither path draws the robot. Bitmap size and active area come from mapObj.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;

public class LegeeD8EltadorRegionClean extends Legee7EltadorCurrentMap {
	public LegeeD8EltadorRegionClean(Handler handler, Legee7DrawMapView legee7DrawMapView, LEGEE legeeDevice1) {
		super(handler,legee7DrawMapView, legeeDevice1);
		drawState = DrawState.Draw_Select;
	}

	@Override
	public void draw(Canvas canvas, RectF drawRect, PointF viewMove, float scale1) {

		// The base map and D8 objects go down first and the station next. The region labels and
		// modes come last, so they stay visible over the station icon.
		m_app.currentMapObj.draw(canvas, drawRect, viewMove, scale1);

		m_app.currentMapObj.drawD8Obj(canvas, drawRect, viewMove, scale1);

		stationObj.draw(canvas, drawRect, viewMove, scale1);

		m_app.currentMapObj.drawRegionNameCleanMode(canvas, drawRect, viewMove, scale1);
		m_app.currentMapObj.drawRegionMode(canvas, drawRect, viewMove, scale1);

		// Updated only when a ruler view is set, using the same scale and map size as the map.
		if (drawRulerView != null) {
			drawRulerView.setScale(scale1, drawRect, new Size(nMapCol, nMapRow), nGridSize);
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

	/**
	 * Same base layers as draw, but the custom zones replace the region labels and go under the
	 * station icon.
	 */
	public void drawCustomZone(Canvas canvas, RectF drawRect, PointF viewMove, float scale1) {
		m_app.currentMapObj.draw(canvas, drawRect, viewMove, scale1);

		m_app.currentMapObj.drawD8Obj(canvas, drawRect, viewMove, scale1);

		m_app.currentMapObj.drawD8CustomZone(canvas, drawRect, viewMove, scale1);

		stationObj.draw(canvas, drawRect, viewMove, scale1);


		if (drawRulerView != null) {
			drawRulerView.setScale(scale1, drawRect, new Size(nMapCol, nMapRow), nGridSize);
		}
	}


}
