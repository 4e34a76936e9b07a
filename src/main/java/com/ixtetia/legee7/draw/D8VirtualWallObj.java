/*
 * Models one straight virtual wall in a map editor, keeping its two endpoints in two coordinate
 * systems at once: map points used for drawing and hit tests, and robot points used for the hex
 * encodings. Each of setPosition, setMapPosition, panOffset and offset rewrites one pair and then
 * recomputes the other, so the two pairs stay in step. The draw methods convert map points to view
 * points and draw a line, which is dashed and gets resize and delete handles when bSelect is set.
 * Touch handling uses tapHitTest to pick the wall, then panHitTest to pick a node, then panOffset
 * with the returned flag to move it.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.R;

public class D8VirtualWallObj extends DrawObj {
    /**
     * Half-width, in map units, of the band around the wall that tapHitTest and drawBoard use; it
     * is also added on every side of the whole-wall node box.
     */
    final int GAP = 30;
    /**
     * Half-width used instead of GAP for the narrower band that getPath builds and isIntersectD8
     * tests.
     */
    final int GAP_D8 = 5;
    /**
     * Map-space endpoints; all drawing, hit testing and panning here read these.
     */
    public PointF ptStartMap = new PointF();
    public PointF ptEndMap = new PointF();//地图坐标
    /**
     * Robot-space endpoints; of the methods here, only getString, getString32 and drawRecord read
     * them, and setMapPosition, panOffset and offset recompute them from the map pair.
     */
    public PointF ptStart = new PointF();
    public PointF ptEnd = new PointF();//机器人坐标

    /**
     * Three nodes: start point, end point and whole wall, matching indices 0, 1 and 2 in
     * getNodeRect and panHitTest.
     */
    public D8VirtualWallObj(int nCol, int nRow, int nSize) {
        super(nCol, nRow, nSize);
        this.drawMode = DrawMode.RotateVirtualWall;
        this.nNodeCount = 3;
    }

    /**
     * Stores the given robot points by reference, so later changes the caller makes to pt1 or pt2
     * also alter ptStart and ptEnd; the map pair gets new objects. The y value is negated before
     * PtToMap, so robot (120, 40) is passed as (120, -40).
     */
    public void setPosition(PointF pt1, PointF pt2) {
        this.ptStart = pt1;
        this.ptEnd = pt2;
        ptStartMap = PtToMap(new PointF(ptStart.x, -ptStart.y));
        ptEndMap = PtToMap(new PointF(ptEnd.x, -ptEnd.y));
    }

    /**
     * The reverse of setPosition. The map PointFs are kept by reference, so panOffset and offset
     * later change the caller's objects in place. The robot points are recomputed through
     * PtMapToRobot, with no negation applied here.
     */
    public void setMapPosition(PointF pt1, PointF pt2) {
        this.ptStartMap = pt1;
        this.ptEndMap = pt2;
        ptStart = PtMapToRobot(new PointF(ptStartMap.x, ptStartMap.y));
        ptEnd = PtMapToRobot(new PointF(ptEndMap.x, ptEndMap.y));
    }

    /**
     * Draws the wall in view space and records fScale, so the panHitTest overload without a scale
     * sizes its nodes to match the last drawn frame. When selected, the line is dashed 10 on and 5
     * off. The resize bitmap is centred on the end point and the delete bitmap on the start point,
     * each in a NODE_SIZE square of view pixels. Both bitmaps are decoded from resources on every
     * selected draw.
     */
    @Override
    public void draw(Canvas canvas, RectF rectReal, PointF ptOffset, float fScale) {
        this.fScale = fScale;

        PointF ptS = PtToDrawView(ptStartMap, rectReal, ptOffset, fScale);
        PointF ptE = PtToDrawView(ptEndMap, rectReal, ptOffset, fScale);


        Log.i("Touch", "draw x= point=" + ptStartMap.x + " " + ptStartMap.y + " " + ptEndMap.x + " " + ptEndMap.y + "scale=" + fScale);
        Paint paint = new Paint();
        paint.setColor(this.fillColor);
        paint.setColor(this.lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fScale);
        if (bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        }
        canvas.drawLine(ptS.x, ptS.y, ptE.x, ptE.y, paint);
        // The dash is cleared before the handle bitmaps are drawn with this same paint.
        if (bSelect) {
            paint.setPathEffect(null);
        }

        if (bSelect) {
            PointF ptPath = new PointF(ptE.x, ptE.y);
            Bitmap bmp = BitmapFactory.decodeResource(EltadorApplication.getContext().getResources(),
                    R.drawable.btn_map_edit_wall_resize_n);
            Rect rectSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            RectF rectDst = new RectF(ptPath.x - (NODE_SIZE / 2), ptPath.y - (NODE_SIZE / 2),
                    ptPath.x + (NODE_SIZE / 2), ptPath.y + (NODE_SIZE / 2));
            canvas.drawBitmap(bmp, rectSrc, rectDst, paint);

            PointF ptDel = new PointF(ptS.x, ptS.y);
            Bitmap bmpDel = BitmapFactory.decodeResource(EltadorApplication.getContext().getResources(),
                    R.drawable.btn_map_edit_delete_n);
            Rect rectSrcDel = new Rect(0, 0, bmpDel.getWidth(), bmpDel.getHeight());
            RectF rectDstDel = new RectF(ptDel.x - (NODE_SIZE / 2), ptDel.y - (NODE_SIZE / 2),
                    ptDel.x + (NODE_SIZE / 2), ptDel.y + (NODE_SIZE / 2));
            canvas.drawBitmap(bmpDel, rectSrcDel, rectDstDel, paint);
        }
    }

    /**
     * Outlines the tap band as a parallelogram. Each endpoint is pushed GAP map units both ways
     * across the wall's dominant axis, then the four corners are converted to view space and
     * joined. For a wall from (100,100) to (300,120), fx is 200 and fy is 20, so GY is 30 and the
     * corners are (100,70), (100,130), (300,150) and (300,90).
     */
    public void drawBoard(Canvas canvas, RectF rectReal, PointF ptOffset, float fScale) {

        PointF ptS = new PointF(ptStartMap.x, ptStartMap.y);
        PointF ptE = new PointF(ptEndMap.x, ptEndMap.y);
        if (ptStartMap.x > ptEndMap.x) {
            ptS.x = ptEndMap.x;
            ptS.y = ptEndMap.y;
            ptE.x = ptStartMap.x;
            ptE.y = ptStartMap.y;
        }
        float fx = Math.abs(ptE.x - ptS.x);
        float fy = Math.abs(ptE.y - ptS.y);
        float GX = GAP;
        float GY = 0;
        // On a tie, such as an exact diagonal, fx > fy fails and the offset stays horizontal.
        if (fx > fy) {
            GX = 0;
            GY = GAP;
        }

        Paint paint = new Paint();
        paint.setColor(this.fillColor);
        paint.setColor(this.lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fScale);

        PointF ptBorder1 = PtToDrawView(new PointF(ptS.x - GX, ptS.y - GY), rectReal, ptOffset, fScale);
        PointF ptBorder2 = PtToDrawView(new PointF(ptS.x + GX, ptS.y + GY), rectReal, ptOffset, fScale);
        PointF ptBorder3 = PtToDrawView(new PointF(ptE.x + GX, ptE.y + GY), rectReal, ptOffset, fScale);
        PointF ptBorder4 = PtToDrawView(new PointF(ptE.x - GX, ptE.y - GY), rectReal, ptOffset, fScale);
        canvas.drawLine(ptBorder1.x, ptBorder1.y, ptBorder2.x, ptBorder2.y, paint);
        canvas.drawLine(ptBorder2.x, ptBorder2.y, ptBorder3.x, ptBorder3.y, paint);
        canvas.drawLine(ptBorder3.x, ptBorder3.y, ptBorder4.x, ptBorder4.y, paint);
        canvas.drawLine(ptBorder4.x, ptBorder4.y, ptBorder1.x, ptBorder1.y, paint);
    }


    /**
     * Draws the wall after shifting both endpoints by +Config_Scale on each axis and then
     * subtracting the push offset converted by arrayToMap. With Config_Scale 2, a map start of
     * (50,60) and a converted push of (10,0), the drawn start is (42,62). Handles come from
     * drawAnchor and drawDelete rather than from decoded bitmaps. Unlike draw, it does not store
     * fScale.
     */
    public void drawDownShift(Canvas canvas, RectF rectReal, PointF ptOffset, float fScale, int pushx, int pushy) {
        PointF push_point = new PointF(pushx, pushy);
        push_point = arrayToMap(push_point);
        int nConfigScale = PublicDef.getInstance().Config_Scale;
        //机器点变换到黑色虚拟墙需要加的坐标
        PointF ptS = new PointF(ptStartMap.x + nConfigScale, ptStartMap.y + nConfigScale);
        PointF ptE = new PointF(ptEndMap.x + nConfigScale, ptEndMap.y + nConfigScale);
        //机器点变换到黑色虚拟墙需要减去的坐标
        ptS.x = ptS.x - push_point.x;
        ptS.y = ptS.y - push_point.y;

        ptE.x = ptE.x - push_point.x;
        ptE.y = ptE.y - push_point.y;
        //得到x,y坐标
        PointF ptSp = PtToDrawView(ptS, rectReal, ptOffset, fScale);
        PointF ptEp = PtToDrawView(ptE, rectReal, ptOffset, fScale);


        Log.i("Touch", "draw x= point=" + ptStartMap.x + " " + ptStartMap.y + " " + ptEndMap.x + " " + ptEndMap.y + "scale=" + fScale);
        Paint paint = new Paint();
        paint.setColor(this.fillColor);
        paint.setColor(this.lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fScale);
        if (bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        }
        canvas.drawLine(ptSp.x, ptSp.y, ptEp.x, ptEp.y, paint);
        if (bSelect) {
            paint.setPathEffect(null);
        }

        if (bSelect) {
            PointF ptPath = new PointF(ptEp.x, ptEp.y);
            drawAnchor(canvas, ptPath, fScale);

            PointF ptDel = new PointF(ptSp.x, ptSp.y);
            drawDelete(canvas, ptDel, fScale);
        }
    }

    /**
     * Uses the same shifted geometry as drawDownShift and likewise draws one line. When selected,
     * it decodes and draws the resize and delete bitmaps itself, as draw does.
     */
    public void drawDownShiftBoard(Canvas canvas, RectF rectReal, PointF ptOffset, float fScale, int pushx, int pushy)
    {
        PointF push_point = new PointF(pushx, pushy);
        push_point = arrayToMap(push_point);
        int nConfigScale = PublicDef.getInstance().Config_Scale;
        //机器点变换到黑色虚拟墙需要加的坐标
        PointF ptS = new PointF(ptStartMap.x + nConfigScale, ptStartMap.y + nConfigScale);
        PointF ptE = new PointF(ptEndMap.x + nConfigScale, ptEndMap.y + nConfigScale);
        //机器点变换到黑色虚拟墙需要减去的坐标
        ptS.x = ptS.x - push_point.x;
        ptS.y = ptS.y - push_point.y;

        ptE.x = ptE.x - push_point.x;
        ptE.y = ptE.y - push_point.y;
        //得到x,y坐标
        PointF ptSp = PtToDrawView(ptS, rectReal, ptOffset, fScale);
        PointF ptEp = PtToDrawView(ptE, rectReal, ptOffset, fScale);


        Log.i("Touch", "draw x= point=" + ptStartMap.x + " " + ptStartMap.y + " " + ptEndMap.x + " " + ptEndMap.y + "scale=" + fScale);
        Paint paint = new Paint();
        paint.setColor(this.fillColor);
        paint.setColor(this.lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fScale);
        if (bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        }
        canvas.drawLine(ptSp.x, ptSp.y, ptEp.x, ptEp.y, paint);
        if (bSelect) {
            paint.setPathEffect(null);
        }

        if (bSelect) {
            PointF ptPath = new PointF(ptEp.x, ptEp.y);
            Bitmap bmp = BitmapFactory.decodeResource(EltadorApplication.getContext().getResources(),
                    R.drawable.btn_map_edit_wall_resize_n);
            Rect rectSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            RectF rectDst = new RectF(ptPath.x - (NODE_SIZE / 2), ptPath.y - (NODE_SIZE / 2),
                    ptPath.x + (NODE_SIZE / 2), ptPath.y + (NODE_SIZE / 2));
            canvas.drawBitmap(bmp, rectSrc, rectDst, paint);

            PointF ptDel = new PointF(ptSp.x, ptSp.y);
            Bitmap bmpDel = BitmapFactory.decodeResource(EltadorApplication.getContext().getResources(),
                    R.drawable.btn_map_edit_delete_n);
            Rect rectSrcDel = new Rect(0, 0, bmpDel.getWidth(), bmpDel.getHeight());
            RectF rectDstDel = new RectF(ptDel.x - (NODE_SIZE / 2), ptDel.y - (NODE_SIZE / 2),
                    ptDel.x + (NODE_SIZE / 2), ptDel.y + (NODE_SIZE / 2));
            canvas.drawBitmap(bmpDel, rectSrcDel, rectDstDel, paint);
        }
    }

    /**
     * Like drawDownShift without a push: both endpoints move by a fixed 2 map units on each axis,
     * the same shift isIntersectRobot applies. For example, a map end of (80,30) is drawn from
     * (82,32).
     */
    public void drawDown(Canvas canvas, RectF rectReal, PointF ptOffset, float fScale) {
        //机器点变换到黑色虚拟墙需要加的坐标
        PointF ptS = new PointF(ptStartMap.x + 2.0f, ptStartMap.y + 2.0f);
        PointF ptE = new PointF(ptEndMap.x + 2.0f, ptEndMap.y + 2.0f);
        //得到x,y坐标
        PointF ptSp = PtToDrawView(ptS, rectReal, ptOffset, fScale);
        PointF ptEp = PtToDrawView(ptE, rectReal, ptOffset, fScale);


        Log.i("Touch", "draw x= point=" + ptStartMap.x + " " + ptStartMap.y + " " + ptEndMap.x + " " + ptEndMap.y + "scale=" + fScale);
        Paint paint = new Paint();
        paint.setColor(this.fillColor);
        paint.setColor(this.lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fScale);
        if (bSelect) {
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        }
        canvas.drawLine(ptSp.x, ptSp.y, ptEp.x, ptEp.y, paint);

        if (bSelect) {
            paint.setPathEffect(null);
        }

        if (bSelect) {
            PointF ptPath = new PointF(ptEp.x, ptEp.y);
            drawAnchor(canvas, ptPath, fScale);

            PointF ptDel = new PointF(ptSp.x, ptSp.y);
            drawDelete(canvas, ptDel, fScale);
        }
    }

    /**
     * Returns this when the tap, truncated to int, falls inside the band. The tap is compared
     * directly with map coordinates, so pt must be a map-space point. Swapping the endpoints by x
     * only reverses the polygon's corner order, so the hit area is the same whichever endpoint is
     * stored first.
     */
    @Override
    public DrawObj tapHitTest(PointF pt) {
        // hit area: the wall widened by GAP on both sides, across its dominant direction
        PointF ptS = new PointF(ptStartMap.x, ptStartMap.y);
        PointF ptE = new PointF(ptEndMap.x, ptEndMap.y);
        if (ptStartMap.x > ptEndMap.x) {
            ptS.x = ptEndMap.x;
            ptS.y = ptEndMap.y;
            ptE.x = ptStartMap.x;
            ptE.y = ptStartMap.y;
        }
        float fx = Math.abs(ptE.x - ptS.x);
        float fy = Math.abs(ptE.y - ptS.y);
        float GX = GAP;
        float GY = 0;
        if (fx > fy) {
            GX = 0;
            GY = GAP;
        }


        Path pathSelect = new Path();
        pathSelect.moveTo(ptS.x - GX, ptS.y - GY);
        pathSelect.lineTo(ptS.x + GX, ptS.y + GY);
        pathSelect.lineTo(ptE.x + GX, ptE.y + GY);
        pathSelect.lineTo(ptE.x - GX, ptE.y - GY);
        pathSelect.lineTo(ptS.x - GX, ptS.y - GY);
        pathSelect.close();

        // The Region is clipped to the path's own bounds, cut to ints, so setPath keeps the band's
        // shape.
        RectF rectF = new RectF();
        pathSelect.computeBounds(rectF, true);
        Region region = new Region();
        region.setPath(pathSelect, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));

        // For the wall (100,100)-(300,120), the band at x 200 spans y 80 to 140, so a tap at
        // (200,110) hits and a tap at (200,50) returns null.
        if (region.contains((int) pt.x, (int) pt.y)) {
            return this;
        }

        return null;
    }

    /**
     * Maps the first node whose box contains pt to a pan flag: 0 for the start, 2 for the end, 4
     * for the whole wall, or -1 for none. Nodes are tested in index order, so a touch on an
     * endpoint box wins over the whole-wall box that also covers it. The returned flag is the
     * value panOffset expects.
     */
    @Override
    public int panHitTest(PointF pt, float fScale) {
        for (int i = 0; i < this.nNodeCount; i++) {
            RectF rcNode = getNodeRect(i, fScale);
            if (rcNode.contains((int) pt.x, (int) pt.y)) {
                if (i == 0) {
                    return 0;// start point
                } else if (i == 1) {
                    return 2;// end point
                } else if (i == 2) {
                    return 4;// whole wall
                }
            }
        }
        return -1;
    }

    /**
     * Same mapping, but the nodes are sized with the fScale saved by the last call to draw.
     */
    @Override
    public int panHitTest(PointF pt) {
        for (int i = 0; i < this.nNodeCount; i++) {
            RectF rcNode = getNodeRect(i, this.fScale);
            if (rcNode.contains((int) pt.x, (int) pt.y)) {
                if (i == 0) {
                    return 0;// start point
                } else if (i == 1) {
                    return 2;// end point
                } else if (i == 2) {
                    return 4;// whole wall
                }
            }
        }
        return -1;
    }

    /**
     * Applies a map-space drag delta. Flag 2 moves the end point only if the wall would still be
     * at least Config_Scale × 20 long; with Config_Scale 2, a drag that leaves the ends 35 units
     * apart is dropped. Flag 4 moves both ends together. Any other flag, including 0 from
     * panHitTest, leaves the map points untouched, but the robot points are still recomputed.
     */
    @Override
    public void panOffset(PointF pt, int nFlag) {
        if (nFlag == 2)// end point
        {
            PointF ptE = new PointF(ptEndMap.x, ptEndMap.y);
            ptE.x += pt.x;
            ptE.y += pt.y;

            double len = Math.sqrt(Math.pow((ptE.x - ptStartMap.x), 2) + Math.pow((ptE.y - ptStartMap.y), 2));
            int nConfigScale = PublicDef.getInstance().Config_Scale;
            // The length is measured on a copy with the delta already applied, so a rejected drag
            // leaves ptEndMap unchanged.
            if (len < nConfigScale * 20) {
                return;
            }

            ptEndMap.x += pt.x;
            ptEndMap.y += pt.y;
        } else if (nFlag == 4)// whole wall
        {
            ptStartMap.x += pt.x;
            ptStartMap.y += pt.y;

            ptEndMap.x += pt.x;
            ptEndMap.y += pt.y;
        }

        ptStart = PtMapToRobot(new PointF(ptStartMap.x, ptStartMap.y));
        ptEnd = PtMapToRobot(new PointF(ptEndMap.x, ptEndMap.y));
    }

    /**
     * Returns node boxes in map units. Endpoint boxes are NODE_SIZE / fScale wide so they stay
     * NODE_SIZE pixels on screen; for example, 60 / 2 gives a 30-unit box at zoom 2. Index 2 is
     * getNormalRect over the endpoints, grown by GAP on all four sides whatever the zoom. Any
     * other index yields a box centred on (0,0).
     */
    RectF getNodeRect(int nIndex, float fScale) {
        float fW = NODE_SIZE / fScale;
        float fH = NODE_SIZE / fScale;
        RectF rect = new RectF(0, 0, fW, fH);

        PointF pt = new PointF(0, 0);
        if (nIndex == 0) {
            pt = new PointF(ptStartMap.x, ptStartMap.y);
        } else if (nIndex == 1) {
            pt = new PointF(ptEndMap.x, ptEndMap.y);
        } else if (nIndex == 2) {
            rect = getNormalRect(new PointF(ptStartMap.x, ptStartMap.y), new PointF(ptEndMap.x, ptEndMap.y));
            rect.left -= GAP;
            rect.right += GAP;
            rect.top -= GAP;
            rect.bottom += GAP;
            return rect;
        }

        return new RectF(pt.x - fW / 2.0f, pt.y - fH / 2.0f, pt.x + fW / 2.0f, pt.y + fH / 2.0f);
    }

    /**
     * Variant without a scale: endpoint boxes come from getAnchorRect, so they are NODE_SIZE map
     * units wide at any zoom. Other indices behave as in the scaled form.
     */
    RectF getNodeRect(int nIndex) {
        PointF pt = new PointF(0, 0);
        if (nIndex == 0) {
            pt = new PointF(ptStartMap.x, ptStartMap.y);
            return getAnchorRect(pt);
        } else if (nIndex == 1) {
            pt = new PointF(ptEndMap.x, ptEndMap.y);
            return getAnchorRect(pt);
        } else if (nIndex == 2) {
            RectF rect = getNormalRect(new PointF(ptStartMap.x, ptStartMap.y), new PointF(ptEndMap.x, ptEndMap.y));
            rect.left -= GAP;
            rect.right += GAP;
            rect.top -= GAP;
            rect.bottom += GAP;
            return rect;
        }

        return getAnchorRect(pt);
    }

    /**
     * Returns a square of side NODE_SIZE centred on pt, in whatever units pt uses.
     */
    @Override
    RectF getAnchorRect(PointF pt) {
        return new RectF(pt.x - (NODE_SIZE / 2), pt.y - (NODE_SIZE / 2),
                pt.x + (NODE_SIZE / 2), pt.y + (NODE_SIZE / 2));
    }

    /**
     * Packs the robot endpoints as four little-endian 16-bit values (x1, y1, x2, y2), then
     * hex-encodes the 8 bytes. The cast to short drops the fraction toward zero and keeps only the
     * low 16 bits, so 300 becomes bytes 2C 01 and -5 becomes FB FF.
     */
    @Override
    public String getString() {
        byte[] bytes = new byte[8];
        short x1 = (short) ptStart.x;
        short y1 = (short) ptStart.y;
        short x2 = (short) ptEnd.x;
        short y2 = (short) ptEnd.y;

        bytes[0] = (byte) (x1 & 0xFF);
        bytes[1] = (byte) ((x1 >> 8) & 0xFF);
        bytes[2] = (byte) (y1 & 0xFF);
        bytes[3] = (byte) ((y1 >> 8) & 0xFF);
        bytes[4] = (byte) (x2 & 0xFF);
        bytes[5] = (byte) ((x2 >> 8) & 0xFF);
        bytes[6] = (byte) (y2 & 0xFF);
        bytes[7] = (byte) ((y2 >> 8) & 0xFF);
        return HexStrUtils.bytesToHexString(bytes);
    }

    /**
     * Same layout, but every coordinate is halved before truncation; for example, 301 becomes 150
     * (96 00) and -3 becomes -1 (FF FF).
     */
    public String getString32() {
        byte[] bytes = new byte[8];
        short x1 = (short) (ptStart.x / 2);
        short y1 = (short) (ptStart.y / 2);
        short x2 = (short) (ptEnd.x / 2);
        short y2 = (short) (ptEnd.y / 2);
        bytes[0] = (byte) (x1 & 0xFF);
        bytes[1] = (byte) ((x1 >> 8) & 0xFF);
        bytes[2] = (byte) (y1 & 0xFF);
        bytes[3] = (byte) ((y1 >> 8) & 0xFF);
        bytes[4] = (byte) (x2 & 0xFF);
        bytes[5] = (byte) ((x2 >> 8) & 0xFF);
        bytes[6] = (byte) (y2 & 0xFF);
        bytes[7] = (byte) ((y2 >> 8) & 0xFF);
        return HexStrUtils.bytesToHexString(bytes);
    }

    /**
     * Orders the map endpoints by x and tests that segment against the edges of rectRangeMap,
     * which must therefore be in map coordinates.
     */
    public boolean isIntersect(RectF rectRangeMap) {
        PointF ptS = new PointF(ptStartMap.x, ptStartMap.y);
        PointF ptE = new PointF(ptEndMap.x, ptEndMap.y);
        if (ptStartMap.x > ptEndMap.x) {
            ptS.x = ptEndMap.x;
            ptS.y = ptEndMap.y;
            ptE.x = ptStartMap.x;
            ptE.y = ptStartMap.y;
        }

        return rectContainsSegment(ptS.x, ptS.y, ptE.x, ptE.y, rectRangeMap.left, rectRangeMap.top, rectRangeMap.right, rectRangeMap.bottom);
    }

    /**
     * Works as isIntersect, but the segment first gets the same +2 shift that drawDown draws with,
     * so the test matches the line as drawDown shows it.
     */
    public boolean isIntersectRobot(RectF rectRangeMap) {
        PointF ptS = new PointF(ptStartMap.x, ptStartMap.y);
        PointF ptE = new PointF(ptEndMap.x, ptEndMap.y);
        if (ptStartMap.x > ptEndMap.x) {
            ptS.x = ptEndMap.x;
            ptS.y = ptEndMap.y;
            ptE.x = ptStartMap.x;
            ptE.y = ptStartMap.y;
        }

        ptS.x += 2;
        ptS.y += 2;

        ptE.x += 2;
        ptE.y += 2;

        return rectContainsSegment(ptS.x, ptS.y, ptE.x, ptE.y, rectRangeMap.left, rectRangeMap.top, rectRangeMap.right, rectRangeMap.bottom);
    }

    /**
     * Draws straight from robot coordinates, bypassing the map pair. Each value is divided by
     * nScale, y is negated, ptOffset and 2 are added, and the sum is truncated to int before it is
     * multiplied by fScale. For ptOffset.x 10, ptStart.x 400, nScale 20 and fScale 1.5: 10 + 20 +
     * 2 = 32, and 32 times 1.5 gives 48. The stroke width works out to fScale on both branches.
     */
    public void drawRecord(Canvas canvas, int nScale, PointF ptOffset, float fScale) {

        PointF ptS = new PointF(0, 0);
        ptS.x = (int) (ptOffset.x + ptStart.x / nScale + 2.0f) * fScale;
        ptS.y = (int) (ptOffset.y + (-ptStart.y) / nScale + 2.0f) * fScale;
        PointF ptE = new PointF(0, 0);
        ptE.x = (int) (ptOffset.x + ptEnd.x / nScale + 2.0f) * fScale;
        ptE.y = (int) (ptOffset.y + (-ptEnd.y) / nScale + 2.0f) * fScale;


        Log.i("Touch", "draw x= point=" + ptStartMap.x + " " + ptStartMap.y + " " + ptEndMap.x + " " + ptEndMap.y + "scale=" + fScale);
        Paint paint = new Paint();
        paint.setColor(this.fillColor);
        paint.setColor(this.lineColor);
        paint.setStyle(Paint.Style.FILL);
        if (nScale == 200) {
            paint.setStrokeWidth(2.0f * fScale / 2.0f);
        } else
            paint.setStrokeWidth(2.0f * fScale / 2.0f);
        canvas.drawLine(ptS.x, ptS.y, ptE.x, ptE.y, paint);

    }

    /**
     * Copies clearObjectRegion so the INTERSECT op does not alter the caller's region. The op
     * returns true exactly when the intersection with the GAP_D8 band is non-empty. The region
     * passed in must be in map coordinates.
     */
    public boolean isIntersectD8(Region clearObjectRegion) {
        Region rgnOne = new Region(clearObjectRegion);

        Path pathRegion = getPath();

        RectF rectF = new RectF();
        pathRegion.computeBounds(rectF, true);
        Region rgnTwo = new Region();
        rgnTwo.setPath(pathRegion, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));


        if (rgnOne.op(rgnTwo, Region.Op.INTERSECT))//op是rgnTwo和rgnOne交集
        {
            return true;
        }

        return false;
    }

    /**
     * Builds the same parallelogram as tapHitTest but with GAP_D8, 5 units each side. A wall from
     * (0,0) to (0,100) has fy larger than fx, so GX is 5 and the band spans x -5 to 5. Each call
     * returns a new Path.
     */
    public Path getPath() {
        PointF ptS = new PointF(ptStartMap.x, ptStartMap.y);
        PointF ptE = new PointF(ptEndMap.x, ptEndMap.y);
        if (ptStartMap.x > ptEndMap.x) {
            ptS.x = ptEndMap.x;
            ptS.y = ptEndMap.y;
            ptE.x = ptStartMap.x;
            ptE.y = ptStartMap.y;
        }
        float fx = Math.abs(ptE.x - ptS.x);
        float fy = Math.abs(ptE.y - ptS.y);
        float GX = GAP_D8;
        float GY = 0;
        if (fx > fy) {
            GX = 0;
            GY = GAP_D8;
        }


        Path pathSelect = new Path();
        pathSelect.moveTo(ptS.x - GX, ptS.y - GY);
        pathSelect.lineTo(ptS.x + GX, ptS.y + GY);
        pathSelect.lineTo(ptE.x + GX, ptE.y + GY);
        pathSelect.lineTo(ptE.x - GX, ptE.y - GY);
        pathSelect.lineTo(ptS.x - GX, ptS.y - GY);
        pathSelect.close();

        return pathSelect;
    }

    /**
     * Subtracts the offset, converted by arrayToMap as drawDownShift converts its push, from both
     * map endpoints, then recomputes the robot pair.
     */
    public void offset(int offset_x, int offset_y)
    {

        PointF ptOffsetMap = arrayToMap(new PointF(offset_x, offset_y));
        ptStartMap.x = ptStartMap.x - ptOffsetMap.x;
        ptStartMap.y = ptStartMap.y - ptOffsetMap.y;
        ptEndMap.x = ptEndMap.x - ptOffsetMap.x;
        ptEndMap.y = ptEndMap.y - ptOffsetMap.y;

        ptStart = PtMapToRobot(new PointF(ptStartMap.x, ptStartMap.y));
        ptEnd = PtMapToRobot(new PointF(ptEndMap.x, ptEndMap.y));
    }

}
