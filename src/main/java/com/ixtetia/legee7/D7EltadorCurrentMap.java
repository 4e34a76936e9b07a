/*
 * Map layer for the D7 model. draw paints the base map, charging station, robot and then the app's
 * current-map overlay, so each later layer covers the earlier ones. Taps are routed to the
 * current-map object.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;

import com.ixtetia.legee7.draw.DrawObj;

public class D7EltadorCurrentMap extends Legee7EltadorCurrentMap {

    public D7EltadorCurrentMap(Handler handler, Legee7DrawMapView editMapView, LEGEE eltador) {
        super(handler, editMapView, eltador);
        this.editMapView = editMapView;

    }

    public void draw(Canvas canvas, RectF rcDraw, PointF pntCCT, float fZoom) {
        mapObj.draw(canvas, rcDraw, pntCCT, fZoom);
        stationObj.draw(canvas, rcDraw, pntCCT, fZoom);
        robotObj.draw(canvas, rcDraw, pntCCT, fZoom);
        m_app.currentMapObj.drawD7Obj(canvas,rcDraw,pntCCT,fZoom);

        // The ruler is optional; when present it is rescaled on every draw from the current zoom,
        // draw rectangle, map column and row counts and grid size.
        if (drawRulerView != null) {
            drawRulerView.setScale(fZoom, rcDraw, new Size(nMapCol, nMapRow), nGridSize);
        }
    }

    @Override
    public DrawObj tapHitTest(PointF pntClick) {
        // Hit testing goes only to the current-map object, not the layers drawn here; the listener
        // is told the map is ready for dynamic updates on every tap, even when nothing was hit.
        DrawObj obj = m_app.currentMapObj.tapHitTest(pntClick);
        if(getListener() != null) {
            getListener().eltadorReadyForDynamic();
        }

        return obj;
    }
}
