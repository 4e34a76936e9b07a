/*
 * Draws the robot map page and drives the state machine it inherits. The constructor registers the
 * page as the view's drawing listener. doMainJob resets the state and advances it. showCurrentMap
 * starts a zone-map query when the stored map's timestamp no longer matches the configured one.
 * Drawing layers the map, station and robot objects, then the cleaning map's virtual wall,
 * forbidden, curtain and low-cross layers, shifted by nMapShiftX and nMapShiftY.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;

public class LegeeD7EltadorMapPage extends Legee7EltadorNewConfig {

    /**
     * Written on every showCurrentMap call, even when no query follows.
     */
    public boolean bShowCurrentMap = false;
    public boolean bAskWallForClean = false;

    public LegeeD7EltadorMapPage(Handler handler, Legee7DrawMapView v, LEGEE legee7EltadorMobile) {

        super(handler, v, legee7EltadorMobile);
        drawMapView = v;
        v.setListener(this);
        m_app = EltadorApplication.getInstance();
    }

    @Override
    public void doMainJob() {

        // Resets the state before advancing, so no state left from an earlier job carries into
        // this one.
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
    public void draw(Canvas c, RectF bounds, PointF offset, float fRatio) {

        mapObj.draw(c, bounds, offset, fRatio);

        stationObj.draw(c, bounds, offset, fRatio);

        robotObj.draw(c, bounds, offset, fRatio);

        // Drawn after the robot so these layers paint over it; they come from the application-wide
        // cleaning map rather than this page's mapObj.
        m_app.currentMapObjCleaning.drawVirtualWallDownShift(c, bounds, offset, fRatio, nMapShiftX, nMapShiftY);
        m_app.currentMapObjCleaning.drawForbiddenDownShift(c, bounds, offset, fRatio, nMapShiftX, nMapShiftY);
        m_app.currentMapObjCleaning.drawCurtainDownShift(c, bounds, offset, fRatio, nMapShiftX, nMapShiftY);
        m_app.currentMapObjCleaning.drawLowCrossDownShift(c, bounds, offset, fRatio, nMapShiftX, nMapShiftY);
    }

    public void showCurrentMap(boolean bShowLocalMap) {

        bShowCurrentMap = bShowLocalMap;

        // With no config, or no current map, only the flag above is stored and no query starts.
        if (isHasCurrentMap()) {

            if (!m_app.currentMapObj.isSameMap(mapInitConfig.sCurrentMapTimeStamp)) {
                // local copy is outdated, query the zone map again
                nAskZoneMapID = mapInitConfig.nCurrentMapID;
                legee7EltadorTaskState = Legee7EltadorState.STATE_QUERY_ZONE_MAP;
                gotoNextAction();
            }
        }
    }

    public boolean isHasCurrentMap() {

        // Returns false until mapInitConfig has been assigned.
        if (mapInitConfig != null)
            return mapInitConfig.isHasCurrentMap();

        return false;
    }
}
