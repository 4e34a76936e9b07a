/*
 * Map-page screen that draws the map with the cleaning overlays taken from currentMapObjCleaning.
 * Each overlay is offset by nMapShiftX/nMapShiftY, with the station and robot drawn on top.
 * showCurrentMap asks the device for a zone map when the config names a current map whose
 * timestamp differs from the one loaded. The constructor registers this object as the draw view's
 * listener.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;

public class LegeeD8EltadorMapPage extends Legee7EltadorNewConfig {

	/**
	 * Both flags start false; bShowCurrentMap holds the last value passed to showCurrentMap.
	 */
	public boolean bShowCurrentMap;
	public boolean bAskWallForClean;
	public LegeeD8EltadorMapPage(Handler handler,  Legee7DrawMapView legee7DrawMapView, LEGEE legeeDevice1) {
		super(handler,legee7DrawMapView, legeeDevice1);
		bShowCurrentMap = false;
		bAskWallForClean = false;
		drawMapView = legee7DrawMapView;
		// Registers this object so the view's callbacks reach it.
		drawMapView.setListener(this);
		m_app = EltadorApplication.getInstance();
}
	@Override
	public void doMainJob() {
		legee7EltadorTaskState = Legee7EltadorState.STATE_NONE;
		gotoNextAction();
	}

	@Override
	public Size getBitmapSize() {
		// Bitmap size and active area both come from mapObj, which must already exist when the
		// view asks.
		return  mapObj.getBitmapSize();
	}



	@Override
	public Rect getActiveArea() {
		return mapObj.getActiveArea();
	}


	@Override
	public void draw(Canvas canvas, RectF drawRect, PointF viewMove, float scale1) {
		mapObj.draw(canvas, drawRect, viewMove, scale1);

		// Overlays come from currentMapObjCleaning, not currentMapObj. Each one is drawn in this
		// order, so later layers cover earlier ones.
		m_app.currentMapObjCleaning.drawCarpetDownShiftD8(canvas, drawRect, viewMove, scale1,nMapShiftX,nMapShiftY);
		m_app.currentMapObjCleaning.drawCurtainDownShiftD8(canvas, drawRect, viewMove, scale1,nMapShiftX,nMapShiftY);
		m_app.currentMapObjCleaning.drawVirtualWallDownShiftD8(canvas, drawRect, viewMove, scale1,nMapShiftX,nMapShiftY);
		m_app.currentMapObjCleaning.drawForbiddenDownShiftD8(canvas, drawRect, viewMove, scale1,nMapShiftX,nMapShiftY);
		m_app.currentMapObjCleaning.drawLowCrossDownShiftD8(canvas, drawRect, viewMove, scale1,nMapShiftX,nMapShiftY);
		m_app.currentMapObjCleaning.drawCustomZoneDownShift(canvas, drawRect, viewMove, scale1,nMapShiftX,nMapShiftY);
		stationObj.draw(canvas, drawRect, viewMove, scale1);
		robotObj.draw(canvas, drawRect, viewMove, scale1);
	}

	public void showCurrentMap(boolean flag){
		// The flag is stored even when there is no current map and no query is made.
		bShowCurrentMap = flag;
		// Ask for the zone map when the device's current map differs from the loaded one
		if(isHasCurrentMap()) {
			if (!m_app.currentMapObj.isSameMap(mapInitConfig.sCurrentMapTimeStamp)) {
				// Records which map to fetch before switching to STATE_QUERY_ZONE_MAP, whose step
				// reads nAskZoneMapID.
				nAskZoneMapID = mapInitConfig.nCurrentMapID;
				legee7EltadorTaskState = Legee7EltadorState.STATE_QUERY_ZONE_MAP;
				gotoNextAction();
			}
		}

	}

	/**
	 * Returns false until a config has arrived and set mapInitConfig.
	 */
	public boolean isHasCurrentMap(){
		if(mapInitConfig != null)
			return mapInitConfig.isHasCurrentMap();
		else
			return false;
	}

}
