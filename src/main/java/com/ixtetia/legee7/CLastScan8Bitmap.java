/*
 * Keeps the last eight scanned quadrilaterals, each four points, and fills them as polygons on the
 * inherited canvas. setupArray must run first to create the eight entries. setCurvePoints then
 * reuses the last entry, copies the new points into it and puts it at index 0, so index 0 holds
 * the newest scan. FillPolygonPoint paints from index 7 down to 0 with one fixed colour per index.
 */
package com.ixtetia.legee7;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class CLastScan8Bitmap extends CBitmap {
    /**
     * Empty until setupArray fills it with eight entries; setCurvePoints reads get(7) and
     * ColorArray has only eight colours, so both expect exactly eight.
     */
    public List<CurvePoints> itemscurveLastPoints= new ArrayList<CurvePoints>();

    public CLastScan8Bitmap(int nWidth, int nHeight)  {
        super(nWidth,nHeight);
    }

    public void FillPolygonPoint()
    {

        // fill colours from the newest (lightest) to the oldest (darkest) scan
        int[] ColorArray = {0xFFFDFDFE,0xFFFAFBFD,0xFFF8F9FC,0xFFF6F7FB,0xFFF3F6F9,0xFFF1F4F8,0xFFEFF2F7,0xFFECF0F6};

        // Walking backwards paints the oldest scan first, so newer polygons cover older ones where
        // they overlap.
        for (int i=itemscurveLastPoints.size()-1;i>=0;i--) {
            Paint mPaint = new Paint();
            mPaint.setColor(ColorArray[i]);
            mPaint.setStyle(Paint.Style.FILL);

            Path path = new Path();

            CurvePoints items=itemscurveLastPoints.get(i);

            path.moveTo(items.curveLastPoints[0].x,items.curveLastPoints[0].y);
            // Joins points 0 to 3 in order; the lineTo back to point 0 closes the quadrilateral.
            for(int j=1;j<4;j++)
            {
                path.lineTo(items.curveLastPoints[j].x,items.curveLastPoints[j].y);
            }
            path.lineTo(items.curveLastPoints[0].x,items.curveLastPoints[0].y);
            canvas.drawPath(path,mPaint);
        }
    }

    public void setCurvePoints(Point[] items) {
        // reuse the oldest entry and move it to the front
        CurvePoints curveLastPoints = itemscurveLastPoints.get(7);

        itemscurveLastPoints.remove(7);

        for (int i = 0; i < 4; i++) {
            // Stores the caller's Point references rather than copies, and items needs at least
            // four entries.
            curveLastPoints.curveLastPoints[i]=items[i];
        }

        itemscurveLastPoints.add(0, curveLastPoints);
    }

    public void setupArray() {
        for(int i=0;i<8;i++) {
            CurvePoints curveLastPoints=new CurvePoints();
            itemscurveLastPoints.add(curveLastPoints);
        }
    }

    /**
     * After recycle the old Bitmap can no longer be drawn into, so a new ARGB_8888 bitmap of the
     * same size is made and the canvas is rebound to it before clear() runs.
     */
    public void clear2()
    {
        this.bitmap.recycle();
        bitmap = Bitmap.createBitmap(this.width, this.height,Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        this.clear();
    }
}
