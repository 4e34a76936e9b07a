/*
 * Draws a map view's layers in a fixed order, so that later layers paint over earlier ones: base
 * map, then the app's current map objects, then station, then robot. Taps and the dock check are
 * delegated to the current map object's D8 methods.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.Size;

import com.ixtetia.legee7.draw.DrawObj;

public class D8EltadorCurrentMap extends Legee7EltadorCurrentMap {



    public D8EltadorCurrentMap(Handler handler, Legee7DrawMapView drawMapView, LEGEE legee) {
        super(handler, drawMapView, legee);

        editMapView = drawMapView;

    }



    @Override
    public void draw(Canvas canvas, RectF rect, PointF point, float scale) {

        mapObj.draw(canvas,rect,point,scale);
            m_app.currentMapObj.drawD8Obj(canvas, rect, point, scale);

        stationObj.draw(canvas, rect, point, scale);
        robotObj.draw(canvas, rect, point, scale);

        // The ruler, when present, gets the current scale and the map's column, row and grid size.
        if( drawRulerView!=null ){
            drawRulerView.setScale( scale,  rect,  new Size(nMapCol, nMapRow), nGridSize );
        }
    }

    @Override
    public DrawObj tapHitTest(PointF point) {

            DrawObj hitObj = m_app.currentMapObj.tapHitTestD8(point);
            // The listener is notified on every tap, whether or not an object was hit.
            if( getListener()!=null ){
                getListener().eltadorReadyForDynamic();
            }
            return hitObj;
    }


    @Override
    public boolean isDockerFree() {

        Path path = stationObj.getStationPath();

        RectF rectF = new RectF();
        path.computeBounds(rectF, true);
        Region region = new Region();
        // The clip region is the station path's bounds truncated to ints, which setPath needs in
        // order to build the region.
        region.setPath(path, new Region((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom));
        return m_app.currentMapObj.isDockerFreeD8(region);

    }

}
