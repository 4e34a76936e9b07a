/*
 * Holds one quadrilateral of four points and fills it in a caller-given colour on the inherited
 * canvas. initPoints must run before setCurvePoints or FillPolygonPoint, because curveLastPoints
 * is null until then. It starts all four points at the origin.
 */
package com.ixtetia.legee7;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

public class CScanBitmap extends  CBitmap {
    public Point[] curveLastPoints;
    public CScanBitmap(int nWidth, int nHeight) {
        super(nWidth,nHeight);
    }

    public void FillPolygonPoint(int color)
    {

        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);

        Path path = new Path();

        path.moveTo(curveLastPoints[0].x,curveLastPoints[0].y);
        for(int j=1;j<4;j++)
        {
            path.lineTo(curveLastPoints[j].x,curveLastPoints[j].y);
        }
        path.lineTo(curveLastPoints[0].x,curveLastPoints[0].y);
        canvas.drawPath(path,mPaint);

    }

    public void setCurvePoints(Point[] items) {
        // Replaces the stored points with the caller's Point references; items needs at least four
        // entries.
        for(int i=0;i<4;i++)
        {
            curveLastPoints[i]=items[i];
        }
    }

    public void initPoints()
    {
        this.curveLastPoints=new Point[4];

        for(int i=0;i<this.curveLastPoints.length;i++)
        {
            this.curveLastPoints[i]=new Point();
        }

        for(int i=0;i<4;i++)
        {
            this.curveLastPoints[i].x=0;
            this.curveLastPoints[i].y=0;
        }
    }
}
