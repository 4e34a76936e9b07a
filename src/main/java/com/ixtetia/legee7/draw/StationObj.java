/*
 * Draws a charging dock on the map as a bitmap icon at the dock point, plus either an axis-aligned
 * blue frame or a rotated translucent yellow zone. setDockerPosition negates y and passes the
 * robot-frame values through PtToMap into ptDocker. Every area, path and drawing method then works
 * from ptDocker rather than nDockerX/nDockerY. draw needs m_Context to be set first, and it
 * returns without drawing while both coordinates still hold NONE_DOCKER_POSITION. nAngle sets the
 * rotation shared by drawRotateBoard and getStationPath, so the drawn zone and the selection path
 * have the same shape.
 */
package com.ixtetia.legee7.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ixtetia.legee7.R;

public class StationObj extends DrawObj {
    //停靠点的X，Y坐标并不是最终的位置，真正的停靠点要根据机器所在方位计算
    public int nDockerX;
    public int nDockerY;

    // docker 从北向逆时针旋转的角度
    public int nAngle = 0;
    boolean bSetAngle = false;
    // docker 停靠点位置
    PointF ptDocker;
    public Context m_Context = null;

    public StationObj(int nMapCol, int nMapRow, int nGridSize) {
        super(nMapCol, nMapRow, nGridSize);
        drawMode = DrawMode.Station;
        nDockerX = PublicDef.NONE_DOCKER_POSITION;
        nDockerY = PublicDef.NONE_DOCKER_POSITION;
        ptDocker = new PointF(nDockerX, nDockerY);
    }

    @Override
    public void draw(Canvas canvas, RectF rect, PointF origin, float scale) {

        if (nDockerX == PublicDef.NONE_DOCKER_POSITION && nDockerY == PublicDef.NONE_DOCKER_POSITION)
            return;

        Bitmap srcBitmap;
        // The resource is decoded on every draw call and recycled at the end, so each bitmap lives
        // only for this call.
        srcBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.charging_station);

        Rect srcRect = new Rect();//这个空间表示矩形图片的大小
        srcRect.top = 0;
        srcRect.left = 0;
        srcRect.right = srcBitmap.getWidth();
        srcRect.bottom = srcBitmap.getHeight();


        Paint paint = new Paint();//画布工具画笔
        // 图标尺寸随缩放变化，最小为30
        float fDim = PublicDef.getInstance().Docker_Dim * scale;
        fDim = fDim < 30.0f ? 30.0f : fDim;
        int nDim = (int) (fDim / 2.0f);
        PointF ptView = PtToDrawView(ptDocker, rect, origin, scale);
        RectF distRect = new RectF();
        distRect.left = ptView.x - nDim;
        distRect.top = ptView.y - nDim;
        distRect.right = ptView.x + nDim;
        distRect.bottom = ptView.y + nDim;

        canvas.drawBitmap(srcBitmap, srcRect, distRect, paint);
        //必须手动回收掉Bitmap，否则很容易出现内存溢出（OOM）的异常
        srcBitmap.recycle();
    }

    public void setDockerPosition(int nX, int nY) {
        nDockerX = nX;
        nDockerY = nY;
        // y is negated before PtToMap, so callers pass robot-frame coordinates and ptDocker holds
        // the map-frame result that all drawing and area methods use.
        ptDocker = PtToMap(new PointF(nDockerX, -nDockerY));
    }

    // 限制区域为8格
    public RectF getStationArea() {
        // These are half extents, so the square is 16*Config_Scale on a side and centred on the
        // dock; with Config_Scale 2 it reaches 16 map units each way.
        int nWidth = 8 * PublicDef.getInstance().Config_Scale;
        int nHeight = 8 * PublicDef.getInstance().Config_Scale;
        return new RectF(ptDocker.x - nWidth, ptDocker.y - nHeight, ptDocker.x + nWidth, ptDocker.y + nHeight);
    }

    // 用于旋转停靠区域，根据角度得到点
    public RectF getStationAreaD8() {
        // The dock sits at the midpoint of the left edge: the box reaches 20*Config_Scale in +x
        // and 10*Config_Scale either side in y, so rotating about ptDocker swings the box around
        // the dock.
        int nWidth = 20 * PublicDef.getInstance().Config_Scale;
        int nHeight = 10 * PublicDef.getInstance().Config_Scale;
        return new RectF(ptDocker.x, ptDocker.y - nHeight, ptDocker.x + nWidth, ptDocker.y + nHeight);
    }

    public void drawBoard(Canvas canvas, RectF rect, PointF origin, float scale) {

        RectF rectMap = getStationArea();

        // Converting two opposite corners is enough here because this frame is never rotated.
        PointF ptLeftTop = PtToDrawView(new PointF(rectMap.left, rectMap.top), rect, origin, scale);
        PointF ptRightBtm = PtToDrawView(new PointF(rectMap.right, rectMap.bottom), rect, origin, scale);
        RectF rectBoard = new RectF(ptLeftTop.x, ptLeftTop.y, ptRightBtm.x, ptRightBtm.y);

        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH* scale);
        canvas.drawRect(rectBoard, paint);
    }

    // 旋转停靠区域
    public void drawRotateBoard(Canvas canvas, RectF rect, PointF origin, float scale) {

        RectF rectMap = getStationAreaD8();
        PointF ptOrg = new PointF(ptDocker.x, ptDocker.y);

        double dAngle = Math.toRadians(360 - nAngle);// RotatePointAboutOrigin 此处旋转是逆时针的，为了物体的顺时针旋转，改变了角度
        // Corners A, B, C, D go in order around the box, so the path built below stays a simple
        // quadrilateral.
        PointF ptA = RotatePointAboutOrigin(new PointF(rectMap.left, rectMap.top), dAngle, ptOrg);
        PointF ptB = RotatePointAboutOrigin(new PointF(rectMap.right, rectMap.top), dAngle, ptOrg);
        PointF ptC = RotatePointAboutOrigin(new PointF(rectMap.right, rectMap.bottom), dAngle, ptOrg);
        PointF ptD = RotatePointAboutOrigin(new PointF(rectMap.left, rectMap.bottom), dAngle, ptOrg);

        PointF ptADraw = PtToDrawView(ptA, rect, origin, scale);
        PointF ptBDraw = PtToDrawView(ptB, rect, origin, scale);
        PointF ptCDraw = PtToDrawView(ptC, rect, origin, scale);
        PointF ptDDraw = PtToDrawView(ptD, rect, origin, scale);

        Path path = new Path();
        path.moveTo(ptADraw.x, ptADraw.y);
        path.lineTo(ptBDraw.x, ptBDraw.y);
        path.lineTo(ptCDraw.x, ptCDraw.y);
        path.lineTo(ptDDraw.x, ptDDraw.y);
        path.lineTo(ptADraw.x, ptADraw.y);
        path.close();

        Paint paint = new Paint();
        // The fill is drawn first and the outline stroked on the same path after it, so the
        // outline sits on top of the translucent fill.
        paint.setColor(getFillColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(getLineColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH* scale);
        canvas.drawPath(path, paint);
    }

    public StationObj cloneObj() {
        StationObj obj = new StationObj(nMapCol, nMapRow, nGridSize);
        // The position, nAngle and m_Context are copied, since draw dereferences m_Context.
        obj.setDockerPosition(nDockerX, nDockerY);
        obj.nAngle = nAngle;
        obj.m_Context = m_Context;
        return obj;
    }

    public void setAngle(int nAngle) {
        this.nAngle = nAngle;
    }

    // path 用于面对-1点的选择
    public Path getStationPath() {

        // Same geometry as drawRotateBoard but left in map coordinates, so the path can be tested
        // against map points. Changing one method without the other makes selection disagree with
        // what is drawn.
        RectF rectMap = getStationAreaD8();
        PointF ptOrg = new PointF(ptDocker.x, ptDocker.y);

        double dAngle = Math.toRadians(360 - nAngle);// RotatePointAboutOrigin 此处旋转是逆时针的，为了物体的顺时针旋转，改变了角度
        PointF ptA = RotatePointAboutOrigin(new PointF(rectMap.left, rectMap.top), dAngle, ptOrg);
        PointF ptB = RotatePointAboutOrigin(new PointF(rectMap.right, rectMap.top), dAngle, ptOrg);
        PointF ptC = RotatePointAboutOrigin(new PointF(rectMap.right, rectMap.bottom), dAngle, ptOrg);
        PointF ptD = RotatePointAboutOrigin(new PointF(rectMap.left, rectMap.bottom), dAngle, ptOrg);

        Path path = new Path();
        path.moveTo(ptA.x, ptA.y);
        path.lineTo(ptB.x, ptB.y);
        path.lineTo(ptC.x, ptC.y);
        path.lineTo(ptD.x, ptD.y);
        path.lineTo(ptA.x, ptA.y);
        path.close();

        return path;
    }

    @Override
    public int getFillColor(){
        // Yellow with alpha 63 of 255, so the map stays visible under the zone.
        return Color.argb(63, 255, 255, 0);
    }
    @Override
    public int getLineColor(){
        return Color.YELLOW;
    }
}
