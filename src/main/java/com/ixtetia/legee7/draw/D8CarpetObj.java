/*
 * Models a rectangular carpet area on the map and keeps its two corners in two forms: map
 * coordinates, with y pointing down, and robot coordinates. setPosition and setMapPosition each
 * fill one corner pair from the other, then pass the given points on to RotateDrawObj. drawDown
 * paints a plain filled and outlined rectangle. The other painters center the bitmap held in the
 * inherited selectImage field on the shape, and read it right after createPatternImage or
 * createPatternImageRecord rebuilds it (or, for a selected draw, after createSelectImage).
 * getString and getString32 pack the robot corners into eight little-endian bytes for HexStrUtils.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SizeF;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

public class D8CarpetObj extends RotateDrawObj {

    //实际存储使用的地图坐标系，机器人坐标系，绝对坐标系，绝对坐标系与地图坐标系一致，但地图坐标系正方向向下

    //地图坐标系，左上角点。
    public PointF ptLeftTopMap = new PointF();

    //地图坐标系，右下角。
    public PointF ptRightBottomMap = new PointF();

    //机器人坐标系的，左上角
    public PointF ptLeftTop = new PointF();

    //机器人坐标系的，右下角。
    public PointF ptRightBottom = new PointF();

    /**
     * Sets drawMode to RotateCarpet, starts unselected and declares five nodes; the three size
     * arguments go to RotateDrawObj unchanged.
     */
    public D8CarpetObj(int nCol,int nRow,int nSize){
        super(nCol,nRow,nSize);

        drawMode = DrawMode.RotateCarpet;//矩形，两个参数

        bSelect = false;

        nNodeCount = 5;//矩形，5个节点，绘制删除时用

    }

    /**
     * Takes corners in robot coordinates, whose y sign is opposite to the map's, so y is negated
     * before PtToMap. The given objects are stored themselves, not copies, so later changes by the
     * caller show up here. super.setPosition runs only after both corner pairs are set.
     */
    @Override
    public void setPosition(PointF _ptLeftTop,PointF _ptRightBottom){

        ptLeftTop = _ptLeftTop;
        ptRightBottom = _ptRightBottom;

        ptLeftTopMap = PtToMap(new PointF(_ptLeftTop.x,-_ptLeftTop.y));
        ptRightBottomMap = PtToMap(new PointF(_ptRightBottom.x,-_ptRightBottom.y));

        super.setPosition(_ptLeftTop,_ptRightBottom);

    }

    /**
     * Inverse of setPosition: the map corners are stored as given and the robot corners are
     * derived with PtMapToRobot, with no y negation applied before the call.
     */
    @Override
    public void setMapPosition(PointF _ptLeftTopMap,PointF _ptRightBottomMap){

        ptLeftTopMap = _ptLeftTopMap;
        ptRightBottomMap = _ptRightBottomMap;

        ptLeftTop = PtMapToRobot(new PointF(ptLeftTopMap.x,ptLeftTopMap.y));
        ptRightBottom = PtMapToRobot(new PointF(ptRightBottomMap.x,ptRightBottomMap.y));

        super.setMapPosition(_ptLeftTopMap,_ptRightBottomMap);

    }

    /**
     * 绘制自身
     */
    public void drawDown(Canvas canvas, RectF _zoomPannelRect, PointF _zoomOffset, float _zoomRatio){

        // Both corners shift by 2 map units on each axis before conversion, the same shift
        // isIntersectRobot tests against.
        PointF ptLeftTopMap2 = new PointF(ptLeftTopMap.x + (float)2.0,ptLeftTopMap.y + (float)2.0);
        PointF ptRightBottomMap2 = new PointF(ptRightBottomMap.x + (float)2.0,ptRightBottomMap.y + (float)2.0);

        PointF _ptLeftTop = PtToDrawView(ptLeftTopMap2,_zoomPannelRect,_zoomOffset,_zoomRatio);
        PointF _ptRightBottom = PtToDrawView(ptRightBottomMap2,_zoomPannelRect,_zoomOffset,_zoomRatio);

        // One Paint is reused: it fills with fillColor first, then strokes the same rectangle in
        // lineColor, so the outline sits on top of the fill.
        Paint p = new Paint();
        p.setColor(fillColor);
        p.setStyle(Paint.Style.FILL);
        RectF mRect = new RectF(_ptLeftTop.x, _ptLeftTop.y, _ptRightBottom.x,
                _ptRightBottom.y);
        canvas.drawRect(mRect, p);

        /*绘制选择时选择框*/
        if (bSelect){
            // A dash of 10 on and 5 off makes the outline dashed only while selected.
            p.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        }

        p.setColor(lineColor);
        p.setStyle(Paint.Style.STROKE);
        // Stroke width scales with zoom; for example, LINE_WIDTH 2 at zoom 1.5 gives 3 px.
        p.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * _zoomRatio);
        canvas.drawRect(mRect, p);

        /*绘制选择时选择框*/
        if (bSelect){
            p.setPathEffect(null);
        }

        /*绘制选择时四点*/
        if (bSelect ){

            //长方形
            drawAnchor(canvas,new PointF(_ptLeftTop.x,_ptRightBottom.y),_zoomRatio);
            // With the bottom-left anchor above, these mark the bottom-right and top-right
            // corners; the top-left corner carries the delete mark instead.
            drawAnchor(canvas,new PointF(_ptRightBottom.x,_ptRightBottom.y),_zoomRatio);
            drawAnchor(canvas,new PointF(_ptRightBottom.x,_ptLeftTop.y),_zoomRatio);

            /*绘制删除标识*/
            drawDelete(canvas,new PointF(_ptLeftTop.x,_ptLeftTop.y),_zoomRatio);
        }

    }

    /**
     * Enforces a minimum of Config_Scale * 10 map units per axis by pushing the right-bottom
     * corner away from the left-top one. With Config_Scale 5 and a width of 30, the right x
     * becomes left x + 50. A reversed corner pair, with negative width, is also widened this way.
     * Only the map corners change; the robot corners are not recomputed here.
     */
    @Override
    public void ajdustMinSize(){

        int nMinSize = PublicDef.getInstance().Config_Scale * 10;

        if ((ptRightBottomMap.x - ptLeftTopMap.x) < nMinSize){
            ptRightBottomMap.x = ptLeftTopMap.x + nMinSize;
        }

        if ((ptRightBottomMap.y - ptLeftTopMap.y) < nMinSize){
            ptRightBottomMap.y = ptLeftTopMap.y + nMinSize;
        }

    }

    /*获取字符串*/
    @Override
    public String getString(){

        // Writes the values as 16-bit signed integers, low byte first, in the order left x, top y,
        // right x, bottom y. The float-to-short cast truncates toward zero and keeps the low 16
        // bits. So 300.7 becomes 300 = 0x012C, stored as 0x2C then 0x01, and -1 is stored as 0xFF,
        // 0xFF. Values outside -32768..32767 wrap.
        byte[] dataByte = new byte[4 * 2];

        short s0 = (short) ptLeftTop.x;
        short s1 = (short) ptLeftTop.y;
        short s2 = (short) ptRightBottom.x;
        short s3 = (short) ptRightBottom.y;

        dataByte[0] = (byte) (s0 & 0xFF);
        dataByte[1] = (byte) ((s0 >> 8) & 0xFF);
        dataByte[2] = (byte) (s1 & 0xFF);
        dataByte[3] = (byte) ((s1 >> 8) & 0xFF);
        dataByte[4] = (byte) (s2 & 0xFF);
        dataByte[5] = (byte) ((s2 >> 8) & 0xFF);
        dataByte[6] = (byte) (s3 & 0xFF);
        dataByte[7] = (byte) ((s3 >> 8) & 0xFF);

        return HexStrUtils.bytesToHexString(dataByte);

    }

    /*获取字符串，坐标减半*/
    public String getString32()
    {

        // Same layout as getString, but each value is halved before the cast. So 301 becomes 150.5
        // and then 150, and -3 truncates toward zero to -1.
        byte[] dataByte = new byte[4 * 2];

        short s0 = (short) (ptLeftTop.x/(float)2.0);
        short s1 = (short) (ptLeftTop.y/(float)2.0);
        short s2 = (short) (ptRightBottom.x/(float)2.0);
        short s3 = (short) (ptRightBottom.y/(float)2.0);

        dataByte[0] = (byte) (s0 & 0xFF);
        dataByte[1] = (byte) ((s0 >> 8) & 0xFF);
        dataByte[2] = (byte) (s1 & 0xFF);
        dataByte[3] = (byte) ((s1 >> 8) & 0xFF);
        dataByte[4] = (byte) (s2 & 0xFF);
        dataByte[5] = (byte) ((s2 >> 8) & 0xFF);
        dataByte[6] = (byte) (s3 & 0xFF);
        dataByte[7] = (byte) ((s3 >> 8) & 0xFF);

        return HexStrUtils.bytesToHexString(dataByte);

    }
    /*看是否有交叉*/
    @Override
    public boolean isIntersect (RectF rect){

        // Tests against the unshifted map corners. RectF.intersect returns true only for an
        // overlap of positive area, so edges that merely touch do not count. On a hit it
        // overwrites the caller's rect with the overlap.
        RectF rect2 = new RectF(ptLeftTopMap.x, ptLeftTopMap.y,
                ptRightBottomMap.x, ptRightBottomMap.y);

        return rect.intersect(rect2);

    }

    /*看是否有交叉*/
    public boolean isIntersectRobot (RectF rect){

        // Same test with the corners shifted by 2 map units, matching the rectangle drawDown
        // paints; the argument rect is again overwritten on a hit.
        RectF rect2 = new RectF(ptLeftTopMap.x + (float)2.0, ptLeftTopMap.y + (float)2.0,
                ptRightBottomMap.x + (float)2.0, ptRightBottomMap.y + (float)2.0);

        return rect.intersect(rect2);

    }

    /**
     * 子类实现，虚线框的颜色值
     * @return
     */
    @Override
    public int getLineColor(){

        // Carpet outlines use lineColorCarpet rather than the general lineColor; drawPattern
        // strokes the checkerboard border with this value.
        return lineColorCarpet;

    }

    /**
     * 子类实现，填充区的颜色
     * @return
     */
    @Override
    public int getFillColor(){

        return fillColorCarpet;

    }

    /*矩形绘制*/
    @Override
    public void draw(Canvas canvas,RectF zoomPannelRect,PointF zoomOffset,float zoomRato){

        /**
         *使用0-2，默认为左上角，与右下角，
         */

        PointF pt0 = PtToDrawView(mapPoints[0],zoomPannelRect,zoomOffset,zoomRato);
        // The midpoint of these two view points is where the bitmap is centered below, whatever
        // size it has after rotation.
        PointF pt2 = PtToDrawView(mapPoints[2],zoomPannelRect,zoomOffset,zoomRato);

        RectF rect = new RectF(pt0.x, pt0.y, pt2.x, pt2.y);
        PointF ptCenter = new PointF(rect.centerX(),rect.centerY());

        Paint paint = new Paint();

        // A selected carpet shows the image built by createSelectImage, an unselected one shows
        // the checkerboard. Nothing is drawn while selectImage is null.
        if (bSelect == true){

            /*绘制矩形*/

            createSelectImage(zoomPannelRect,zoomOffset,zoomRato);

            if (selectImage != null){

                // Centers the bitmap at its own size on ptCenter. For example, center (100,80) and
                // a 60x40 image give a top-left of (70,60) and a box reaching (130,100). rectDst,
                // the whole bitmap, is passed as drawBitmap's source and rectSrc as the on-canvas
                // box, so the image is drawn unscaled.
                Point nLeftUpper = new Point((int)ptCenter.x - selectImage.getWidth()/2,(int)ptCenter.y - selectImage.getHeight()/2);

                Rect rectSrc = new Rect(nLeftUpper.x, nLeftUpper.y,
                        nLeftUpper.x + selectImage.getWidth(),
                        nLeftUpper.y + selectImage.getHeight());//Bitmap的宽高

                Rect rectDst = new Rect(0, 0, selectImage.getWidth(),
                        selectImage.getHeight());//Canvas 的宽高

                canvas.drawBitmap(selectImage, rectDst, rectSrc, paint);

            }

        }else{

            // The pattern is sized from mapPoints[0] and [2] at the current zoom, before rotation.
            createPatternImage(zoomPannelRect,zoomOffset,zoomRato,mapPoints[0],mapPoints[2]);

            if (selectImage != null){

                Point nLeftUpper = new Point((int)ptCenter.x - selectImage.getWidth()/2,(int)ptCenter.y - selectImage.getHeight()/2);

                //实际绘制框。
                Rect rectSrc = new Rect(nLeftUpper.x, nLeftUpper.y,
                        nLeftUpper.x + selectImage.getWidth(),
                        nLeftUpper.y + selectImage.getHeight());//Bitmap的宽高

                //选择区域。
                Rect rectDst = new Rect(0, 0, selectImage.getWidth(),
                        selectImage.getHeight());//Canvas 的宽高

                canvas.drawBitmap(selectImage, rectDst, rectSrc, paint);

            }

        }

    }

    /*生成图案位图*/
    public void createPatternImage (RectF zoomPannelRect,PointF zoomOffset,float zoomRato,PointF ptLeftUpperMap,PointF ptRightDownMap){

        PointF ptLeftUpperDra = PtToDrawView(ptLeftUpperMap,zoomPannelRect,zoomOffset,zoomRato);
        PointF ptRightDownDra = PtToDrawView(ptRightDownMap,zoomPannelRect,zoomOffset,zoomRato);

        //选择区域。
        Rect rectFore = new Rect((int)ptLeftUpperDra.x, (int)ptLeftUpperDra.y,
                (int)ptRightDownDra.x, (int)ptRightDownDra.y);

        // rectSrc spans the whole bitmap, sized to the rectangle's width and height in view
        // pixels.
        Rect rectSrc = new Rect(0, 0, rectFore.width(),
                rectFore.height());//Canvas 的宽高

        SizeF size2 = new SizeF(rectSrc.width(),rectSrc.height());

        //移到位图坐标系
        rectFore.offset(-(int)ptLeftUpperDra.x,-(int)ptLeftUpperDra.y);

        // Rect width and height are right minus left and bottom minus top after int truncation.
        // Reversed corners, or corners within one pixel of each other, therefore clear selectImage
        // and return instead of reaching Bitmap.createBitmap, which rejects sizes of zero.
        if ((int)size2.getWidth() <= 0 || (int)size2.getHeight() <= 0){
            selectImage = null;
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap((int)size2.getWidth(), (int)size2.getHeight(), Bitmap.Config.ARGB_8888); //建立一个空的BItMap
        Canvas canvas = new Canvas(bitmap);//初始化画布绘制的图像到icon上

        Paint paint = new Paint();

        // The alpha byte is 0, so the background stays fully transparent wherever the pattern does
        // not cover it.
        paint.setColor(0x00FFFFFF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rectSrc,paint);//用来填充背景

        // rectFore has been moved to the origin, so the fill, outline and tiles cover the whole
        // bitmap.
        drawPattern(canvas,rectFore,new Point(0,0),zoomRato);

        selectImage = bitmap;

        Log.d("8888"," selectImage w=" + selectImage.getWidth() + " h=" + selectImage.getHeight());

        // The unrotated bitmap is replaced by RotatedByDegrees at fLastDegrees, and the draw
        // methods center on the size of this rotated result.
        selectImage = RotatedByDegrees(bitmap,fLastDegrees);

    }

    /*生成记录用的图案位图*/
    public void createPatternImageRecord (RectF zoomPannelRect,PointF zoomOffset,float zoomRato,PointF ptLeftUpperMap,PointF ptRightDownMap){

        // Unlike createPatternImage, the corners are converted at zoom 1.0, while zoomRato still
        // sets tile size and stroke width in drawPattern.
        PointF ptLeftUpperDra = PtToDrawView(ptLeftUpperMap,zoomPannelRect,zoomOffset,1.0f);
        PointF ptRightDownDra = PtToDrawView(ptRightDownMap,zoomPannelRect,zoomOffset,1.0f);

        //选择区域。
        Rect rectFore = new Rect((int)ptLeftUpperDra.x, (int)ptLeftUpperDra.y,
                (int)ptRightDownDra.x, (int)ptRightDownDra.y);

        Rect rectSrc = new Rect(0, 0, rectFore.width(),
                rectFore.height());//Canvas 的宽高

        SizeF size2 = new SizeF(rectSrc.width(),rectSrc.height());

        //移到位图坐标系
        rectFore.offset(-(int)ptLeftUpperDra.x,-(int)ptLeftUpperDra.y);

        if ((int)size2.getWidth() <= 0 || (int)size2.getHeight() <= 0){
            selectImage = null;
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap((int)size2.getWidth(), (int)size2.getHeight(), Bitmap.Config.ARGB_8888); //建立一个空的BItMap
        Canvas canvas = new Canvas(bitmap);//初始化画布绘制的图像到icon上

        Paint paint = new Paint();

        paint.setColor(0x00FFFFFF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rectSrc,paint);//用来填充背景

        drawPattern(canvas,rectFore,new Point(0,0),zoomRato);

        selectImage = bitmap;

        Log.d("8888"," selectImage w=" + selectImage.getWidth() + " h=" + selectImage.getHeight());

        selectImage = RotatedByDegrees(bitmap,fLastDegrees);

    }

    /*绘制棋盘格图案*/
    private void drawPattern (Canvas canvas,Rect rectDst,Point ptCen,float fRatio){

        // Lays down a white-box fill and an outline over rectDst, then black-box tiles of fRatio *
        // 10 px. Column j and row i are filled when i + j is odd, so the top-left tile stays
        // light.
        Paint paintFill = new Paint();
        Paint paintStroke = new Paint();

        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(getWhiteBoxColor());

        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(getLineColor());

        paintStroke.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH * fRatio);

        canvas.drawRect(rectDst,paintFill);
        canvas.drawRect(rectDst,paintStroke);

        paintFill.setColor(getBlackBoxColor());

        float fSizeRatio = fRatio * (float)10.0;

        // Rounds the tile count up. Width 95 with fRatio 2, a tile of 20, gives (95 + 19) / 20 =
        // 5.7, so 5 columns; the last is partly outside and clipped by the bitmap.
        int nCountW = (int)((rectDst.width() + fSizeRatio - (float)1.0) / fSizeRatio);
        int nCountH = (int)((rectDst.height() + fSizeRatio - (float)1.0) / fSizeRatio);

        int nL = 0;

        // Tiles start at (0,0) rather than at rectDst's left and top; this lines up because
        // callers move rectDst to the bitmap origin first.
        for (int j = 0;j < nCountW;j ++){

            int nT = 0;

            for (int i = 0;i < nCountH;i ++){

                if ((i + j)%2 != 0){

                    RectF rf = new RectF(nL,nT,nL + fSizeRatio,nT + fSizeRatio);

                    canvas.drawRect(rf,paintFill);

                }

                // Positions are truncated to int after each step, so fractional tile sizes drift:
                // a tile of 12.5 steps 0, 12, 24, 36.
                nT = (int)(nT + fSizeRatio);

            }

            nL = (int)(nL + fSizeRatio);

        }

    }

    /**
     * 按偏移量绘制
     */
    @Override
    public void drawDownShift(Canvas canvas,RectF _zoomPannelRect,PointF _zoomOffset,float zoomRto,int nOffsetX,int nOffsetY){

        // Converts the pixel offset to map units with arrayToMap and subtracts it from corners
        // first pushed by Config_Scale on both axes. Selection is ignored here: the checkerboard
        // is always built, never the select image.
        PointF ptOffsetView = arrayToMap(new PointF(nOffsetX,nOffsetY));

        PointF ptLeftTopMap2 = new PointF(mapPoints[0].x + PublicDef.getInstance().Config_Scale ,mapPoints[0].y +PublicDef.getInstance().Config_Scale );
        PointF ptRightBottomMap2 = new PointF(mapPoints[2].x + PublicDef.getInstance().Config_Scale ,mapPoints[2].y + PublicDef.getInstance().Config_Scale );

        ptLeftTopMap2.x -=  ptOffsetView.x;
        ptLeftTopMap2.y -= ptOffsetView.y;
        ptRightBottomMap2.x -=  ptOffsetView.x;
        ptRightBottomMap2.y -=  ptOffsetView.y;

        PointF ptLeftTop = PtToDrawView(ptLeftTopMap2,_zoomPannelRect,_zoomOffset,zoomRto);
        PointF ptRightBottom = PtToDrawView(ptRightBottomMap2,_zoomPannelRect,_zoomOffset,zoomRto);

        RectF rect = new RectF(ptLeftTop.x, ptLeftTop.y, ptRightBottom.x, ptRightBottom.y);
        PointF ptCenter = new PointF(rect.centerX(),rect.centerY());

        Paint paint = new Paint();

        // The shifted corners, not mapPoints, size the pattern, so it matches the rectangle whose
        // center is used below.
        createPatternImage(_zoomPannelRect,_zoomOffset,zoomRto,ptLeftTopMap2,ptRightBottomMap2);

        if (selectImage != null){

            Point nLeftUpper = new Point((int)ptCenter.x - selectImage.getWidth()/2,(int)ptCenter.y - selectImage.getHeight()/2);

            Rect rectSrc = new Rect(nLeftUpper.x, nLeftUpper.y,
                    nLeftUpper.x + selectImage.getWidth(),
                    nLeftUpper.y + selectImage.getHeight());//Bitmap的宽高

            Rect rectDst = new Rect(0, 0, selectImage.getWidth(),
                    selectImage.getHeight());//Canvas 的宽高

            canvas.drawBitmap(selectImage, rectDst, rectSrc, paint);

        }

    }

    /**
     * 绘制记录
     */
    @Override
    public void drawRecord(Canvas canvas, int divCnt, PointF offset, float zoomRatio){

        // A divCnt of 200 is routed to drawRecordThumb, which has no +2 on y and draws its pattern
        // at ratio 1.0.
        if (divCnt == 200) {
            drawRecordThumb(canvas, divCnt, offset, zoomRatio);
            return;
        }

        // Refreshes the inherited robotPoints from all four mapPoints, though only corners 0 and 2
        // are used afterwards.
        for (int i = 0; i < 4; i++) {

            robotPoints[i] = PtMapToRobot(mapPoints[i]);

        }

        PointF[] ptTemp = new PointF[4];

        for (int i = 0; i < 4; i++) {

            ptTemp[i] = new PointF(robotPoints[i].x, robotPoints[i].y);
            // In record pixels, x = (int)(x / divCnt + offset.x) * zoom, and y is negated to point
            // down with 2 added before truncation. Robot (400, -300), divCnt 20, offset (50, 40)
            // and zoom 2 give x = 70 * 2 = 140 and y = (15 + 40 + 2) * 2 = 114.
            ptTemp[i].x = (int)(ptTemp[i].x / divCnt + offset.x) * zoomRatio;
            ptTemp[i].y = (int)(-1 * ptTemp[i].y / divCnt + offset.y + 2) * zoomRatio;

        }

        PointF pt0 = ptTemp[0];
        PointF pt2 = ptTemp[2];

        // Midpoint of the two opposite corners, used to center the rotated bitmap.
        PointF ptCenter = new PointF((float)((pt2.x + pt0.x) / 2.0),(float)((pt2.y + pt0.y) / 2.0));

        Paint paint = new Paint();

        // The points are already in record pixels; half the zoom is passed, so tiles come out
        // zoomRatio * 5 px wide.
        createPatternImageRecord(new RectF(0,0,0,0),offset,zoomRatio/2,ptTemp[0],ptTemp[2]);

        if (selectImage != null){

            Point nLeftUpper = new Point((int)ptCenter.x - selectImage.getWidth()/2,(int)ptCenter.y - selectImage.getHeight()/2);

            Rect rectSrc = new Rect(nLeftUpper.x, nLeftUpper.y,
                    nLeftUpper.x + selectImage.getWidth(),
                    nLeftUpper.y + selectImage.getHeight());//Bitmap的宽高

            Rect rectDst = new Rect(0, 0, selectImage.getWidth(),
                    selectImage.getHeight());//Canvas 的宽高

            canvas.drawBitmap(selectImage, rectDst, rectSrc, paint);

        }

    }

    /**
     * 绘制缩略图记录
     */
    @Override
    public void drawRecordThumb(Canvas canvas, int divCnt, PointF offset, float zoomRatio){

        // Same mapping as drawRecord but without the +2 on y. createPatternImage runs at ratio
        // 1.0, so tiles are 10 px and the stroke is LINE_WIDTH whatever zoomRatio is.
        for (int i = 0; i < 4; i++) {

            robotPoints[i] = PtMapToRobot(mapPoints[i]);

        }

        PointF[] ptTemp = new PointF[4];

        for (int i = 0; i < 4; i++) {

            ptTemp[i] = new PointF(robotPoints[i].x, robotPoints[i].y);
            ptTemp[i].x = (int)(ptTemp[i].x / divCnt + offset.x) * zoomRatio;
            ptTemp[i].y = (int)(-1 * ptTemp[i].y / divCnt + offset.y ) * zoomRatio;

        }

        PointF pt0 = ptTemp[0];
        PointF pt2 = ptTemp[2];

        PointF ptCenter = new PointF((float)((pt2.x + pt0.x) / 2.0),(float)((pt2.y + pt0.y) / 2.0));

        Paint paint = new Paint();

        createPatternImage(new RectF(0,0,0,0),offset,1.0f,ptTemp[0],ptTemp[2]);

        if (selectImage != null){

            Point nLeftUpper = new Point((int)ptCenter.x - selectImage.getWidth()/2,(int)ptCenter.y - selectImage.getHeight()/2);

            Rect rectSrc = new Rect(nLeftUpper.x, nLeftUpper.y,
                    nLeftUpper.x + selectImage.getWidth(),
                    nLeftUpper.y + selectImage.getHeight());//Bitmap的宽高

            Rect rectDst = new Rect(0, 0, selectImage.getWidth(),
                    selectImage.getHeight());//Canvas 的宽高

            canvas.drawBitmap(selectImage, rectDst, rectSrc, paint);

        }

    }

    /**
     * ARGB color of the filled checkerboard tiles; alpha 0x66 keeps them partly transparent over
     * the map.
     */
    public int getBlackBoxColor(){

        return 0x66ABB5D1;

    }

    /**
     * ARGB base fill under the tiles: white at alpha 0x33, more transparent than the tiles.
     */
    public int getWhiteBoxColor(){

        return 0x33FFFFFF;

    }

}
