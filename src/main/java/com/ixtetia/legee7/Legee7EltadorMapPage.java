/*
 * Drives the map page. Rendering stacks the map, station and robot, then overlays virtual walls,
 * forbidden zones and curtains shifted by nMapShiftX and nMapShiftY. doMainJob and showCurrentMap
 * both set a task state and then call gotoNextAction, which acts on that state. showCurrentMap
 * queries the zone map only when the cached current map differs from the configured timestamp.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;

public class Legee7EltadorMapPage extends Legee7EltadorNewConfig {
	public boolean bShowCurrentMap = false;
	public boolean bAskWallForClean = false;

	public Legee7EltadorMapPage(Handler handler, Legee7DrawMapView drawMapView, LEGEE legee) {
		super(handler, drawMapView, legee);

		this.drawMapView = drawMapView;
		this.drawMapView.setListener(this);

		m_app = EltadorApplication.getInstance();
	}

	@Override
	public void doMainJob() {
		// Reset to STATE_NONE before gotoNextAction so the next step starts from the idle state.
		legee7EltadorTaskState = Legee7EltadorState.STATE_NONE;
		gotoNextAction();
	}

	@Override
	public Size getBitmapSize() {
		return mapObj.getBitmapSize();
	}

	@Override
	public Rect getActiveArea() {
		return mapObj.getActiveArea();
	}

	@Override
	public void draw(Canvas canvas, RectF rect, PointF startPoint, float fScale) {
		mapObj.draw(canvas, rect, startPoint, fScale);
		stationObj.draw(canvas, rect, startPoint, fScale);
		robotObj.draw(canvas, rect, startPoint, fScale);

		// With wall cleaning supported, the overlays come from the cleaning copy of the current
		// map whatever bMapExist holds. Otherwise they are drawn only when bMapExist is above 1.
		if (m_app.bSupportWallCleaning) {
			m_app.currentMapObjCleaning.drawVirtualWallDownShift(canvas, rect, startPoint, fScale, nMapShiftX, nMapShiftY);
			m_app.currentMapObjCleaning.drawForbiddenDownShift(canvas, rect, startPoint, fScale, nMapShiftX, nMapShiftY);
			m_app.currentMapObjCleaning.drawCurtainDownShift(canvas, rect, startPoint, fScale, nMapShiftX, nMapShiftY);
		} else {
			if (mapInitConfig.bMapExist > 1) {
				m_app.currentMapObj.drawVirtualWallDownShift(canvas, rect, startPoint, fScale, nMapShiftX, nMapShiftY);
				m_app.currentMapObj.drawForbiddenDownShift(canvas, rect, startPoint, fScale, nMapShiftX, nMapShiftY);
				m_app.currentMapObj.drawCurtainDownShift(canvas, rect, startPoint, fScale, nMapShiftX, nMapShiftY);
			}
		}
	}

	public void showCurrentMap(boolean bShow) {
		bShowCurrentMap = bShow;

		// No query is sent when there is no current map or when the cached map matches the
		// configured timestamp. bShowCurrentMap is stored either way.
		if (isHasCurrentMap() && !m_app.currentMapObj.isSameMap(mapInitConfig.sCurrentMapTimeStamp)) {
			nAskZoneMapID = mapInitConfig.nCurrentMapID;
			legee7EltadorTaskState = Legee7EltadorState.STATE_QUERY_ZONE_MAP;
			gotoNextAction();
		}
	}

	/**
	 * Returns false instead of throwing while mapInitConfig has not been set.
	 */
	public boolean isHasCurrentMap() {
		if (mapInitConfig != null) {
			return mapInitConfig.isHasCurrentMap();
		}
		return false;
	}
}
