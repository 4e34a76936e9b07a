package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import com.ixtetia.legee7.draw.DrawObj;

/**
 * What a map view asks of the map it shows. Sizes and areas are in map pixels (grid cells times
 * Config_Scale); draw maps them to the view as map * fScale - ptOffset.
 */
public interface DrawMapViewListener {
    void draw(Canvas canvas, RectF paintViewRect, PointF ptOffset, float fScale);

    Size getBitmapSize();

    Rect getActiveArea();

    void deleteSelectDrawObj();

    DrawObj tapHitTest(PointF ptTap);
}
