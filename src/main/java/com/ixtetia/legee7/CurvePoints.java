/*
 * Holds the four corners of the curve-sweep scan area and tests whether a point lies inside that
 * quadrilateral. The corners start at the origin and callers set them through the public array;
 * ptInPolygon then counts edge crossings of a ray running right from the point.
 */
package com.ixtetia.legee7;

import android.graphics.Point;

public class CurvePoints {
    /**曲线划扫扫描范围点*/
    public Point[] curveLastPoints = new Point[4];

    public CurvePoints () {
        initPoints();
    }

    /**
     * Allocates four new Point objects, so references a caller kept to the old corners no longer
     * track the array.
     */
    public void initPoints() {
        for (int j = 0; j < curveLastPoints.length; j++) {
            curveLastPoints[j] = new Point();
        }

        curveLastPoints[0].x = 0;
        curveLastPoints[0].y = 0;
        curveLastPoints[1].x = 0;
        curveLastPoints[1].y = 0;
        curveLastPoints[2].x = 0;
        curveLastPoints[2].y = 0;
        curveLastPoints[3].x = 0;
        curveLastPoints[3].y = 0;
    }

    public boolean ptInPolygon(Point test){
        int index, j = 3;
        boolean bRet = false;

        for (index = 0; index < 4; index++ ) {
            boolean b1 = curveLastPoints[index].y > test.y;
            boolean b2 = curveLastPoints[j].y > test.y;
            if((b1 && !b2) || (b2 && !b1)){
                // The straddle test above guarantees the two y values differ, so the division
                // cannot be by zero. Example: square (0,0),(10,0),(10,10),(0,10), test (5,5): edge
                // 3→0 crosses at x=0, no flip; edge 1→2 crosses at x=10, and 5<10 flips once, so
                // the result is true.
                if(test.x<(curveLastPoints[j].x-curveLastPoints[index].x)*(test.y-curveLastPoints[index].y)/(curveLastPoints[j].y-curveLastPoints[index].y)+curveLastPoints[index].x){
                    bRet = !bRet;
                }
            }
            j = index;
        }

        return bRet;
    }
}
