/*
 * Models a rectangle on a map that can be moved, resized and rotated. It is stored as four
 * axis-aligned corners in mapPoints, plus an angle in fLastDegrees that is applied about the
 * rectangle's centre whenever it is drawn or converted for output. Hit tests undo that rotation on
 * the touch point, so they only need to compare it with the axis-aligned corners. To resize, call
 * startResize before panOffset with index 2. To rotate, use setRorateMove, which needs
 * rotateStartPoint and fNowDegrees to be set first. robotPoints holds the corners in robot units;
 * setRobotPosition reads them from a byte array and getString32D8 writes them back as a hex
 * string.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.util.SizeF;

import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.R;
import com.calverex.smart.android.common.utils.ByteUtils;

/**
 * Rule kept by the setters and panOffset: corner 0 is top-left, 1 is top-right, 2 is bottom-right
 * and 3 is bottom-left, all before rotation. After the rotation setters, fLastDegrees holds
 * degrees and fDegrees holds the same angle in radians.
 */
public class RotateDrawObj extends DrawObj {
    public PointF ptLeftTopMap =new PointF();
    public PointF ptRightBottomMap =new PointF();
    public PointF ptLeftTop =new PointF();
    public PointF ptRightBottom =new PointF();
    /**
     * Unrotated corners in map coordinates. Some methods replace these objects and others mutate
     * them in place, so a reference held from outside can go stale.
     */
    public PointF[] mapPoints =new PointF[4];
    /**
     * Corners in robot units. These are the real, rotated corners after setRobotPosition or
     * getString32D8, but the unrotated ones after setMapPosition or drawRecordThumb.
     */
    public PointF[] robotPoints =new PointF[4];
    /**
     * Rectangle centre when a resize starts; panOffset unrotates every drag point about it.
     */
    PointF startCenter =new PointF();
    /**
     * Visible top-left corner when a resize starts (corner 0 rotated about startCenter). panOffset
     * keeps this point fixed on screen.
     */
    PointF p1Point =new PointF();
    SizeF oriSize =new SizeF(0,0);
    /**
     * Bitmap that createSelectImage builds for the selected look; it is rebuilt on every draw
     * while selected.
     */
    Bitmap selectImage =null;
    public RotateDrawObj(int nCol, int nRow, int nSize){
        super(nCol,nRow,nSize);
        bSelect=false;
        // Four handles, one per corner, which the panHitTest loops walk.
        nNodeCount=4;
        bSupportRotate=true;
        // The arrays are filled here because setMapPosition and setRobotPosition write into the
        // existing PointF objects.
        for(int i=0;i<4;i++){
            mapPoints[i]=new PointF();
            robotPoints[i]=new PointF();
        }
    }
    public void setPosition(PointF ptLeftTopIn, PointF ptRightBottomIn) {
        // Takes robot points, as the subclasses pass them. Corners 0 and 2 of robotPoints become
        // the caller's own objects; mapPoints get new ones from PtToMap.
        robotPoints[0]=ptLeftTopIn;
        robotPoints[1].x=ptRightBottomIn.x;
        robotPoints[1].y=ptLeftTopIn.y;
        robotPoints[2] =ptRightBottomIn;
        robotPoints[3].x=ptLeftTopIn.x;
        robotPoints[3].y=ptRightBottomIn.y;
        for(int i=0;i<4;i++) {
            // y is negated before conversion, the mirror of setMapPosition, which negates map y
            // before PtMapToRobot.
            mapPoints[i] = PtToMap(new PointF(robotPoints[i].x,-robotPoints[i].y));
        }
    }
    /**
     * Unlike setPosition, this copies the values into the existing mapPoints objects. robotPoints
     * gets new objects.
     */
    public void setMapPosition(PointF ptLeftTopIn, PointF ptRightBottomIn) {
        mapPoints[0].x=ptLeftTopIn.x;
        mapPoints[0].y=ptLeftTopIn.y;
        mapPoints[1].x=ptRightBottomIn.x;
        mapPoints[1].y=ptLeftTopIn.y;
        mapPoints[2].x =ptRightBottomIn.x;
        mapPoints[2].y =ptRightBottomIn.y;
        mapPoints[3].x=ptLeftTopIn.x;
        mapPoints[3].y=ptRightBottomIn.y;
        for(int i=0;i<4;i++) {
            robotPoints[i] = PtMapToRobot(new PointF(mapPoints[i].x,-mapPoints[i].y));
        }
    }
    /**
     * Rotating the touch by -fLastDegrees about the centre puts it in the rectangle's own frame,
     * so a plain RectF check is enough. RectF.contains is half-open and returns false unless
     * corner 0 lies left of and above corner 2. The touch is truncated to whole units first.
     */
    public DrawObj tapHitTest(PointF pt) {
        // 处理点是否落在矩形中
        PointF ptTmp;
        ptTmp =RotatePointAboutOrigin(pt,Math.toRadians(-fLastDegrees),getCenterPoint());
        RectF rect = new RectF(mapPoints[0].x,mapPoints[0].y,mapPoints[2].x,mapPoints[2].y);
        if (rect.contains((int)ptTmp.x,(int)ptTmp.y)) {
            return this;
        }
        return null;
    }
    /**
     * Handle sizes are divided by scale, so they keep a fixed on-screen size at any zoom. Returns
     * the first node from 0 to 3 whose square holds the unrotated point, or -1 if none does.
     */
    public int panHitTest(PointF pt, float scale) {
        PointF ptTmp;
        // 这里要处理一下旋转问题
        ptTmp =RotatePointAboutOrigin(pt,Math.toRadians(-fLastDegrees),getCenterPoint());
        for (int i = 0; i < nNodeCount; ++i) {
            RectF rect = getNodeRect(i,scale);
            if (rect.contains((int)ptTmp.x,(int)ptTmp.y)) {
                if (i==0) {
                    return 0;
                }
                return i;
            }
        }
        return -1;
    }
    /**
     * Each handle is a square of side NODE_SIZE/ratio that sits just outside its corner: node 0
     * above-left, 1 above-right, 2 below-right, 3 below-left. For example, NODE_SIZE 40 and ratio
     * 2 give a side of 20, so corner 1 at (100,50) gives (100,30,120,50). Any other node returns
     * the body rectangle.
     */
    public RectF getNodeRect(int node, float ratio) {
        float nodeWidth=NODE_SIZE/ratio;
        PointF ptLeft = new PointF(0,0);
        switch (node) {
            case 0:
                ptLeft = new PointF(mapPoints[0].x-nodeWidth,mapPoints[0].y-nodeWidth);
                break;
            case 1:
                ptLeft = new PointF(mapPoints[1].x,mapPoints[1].y-nodeWidth);
                break;
            case 2:
                ptLeft = new PointF(mapPoints[2].x,mapPoints[2].y);
                break;
            case 3:
                ptLeft = new PointF(mapPoints[3].x-nodeWidth,mapPoints[3].y);
                break;
            default:
                return new RectF(mapPoints[0].x,mapPoints[0].y,mapPoints[2].x,mapPoints[2].y);
        }
        return new RectF(ptLeft.x,ptLeft.y,ptLeft.x+nodeWidth,ptLeft.y+nodeWidth);
    }
    /**
     * Same as the scaled overload, but handles are NODE_SIZE map units wide whatever the zoom.
     */
    public int panHitTest(PointF pt) {
        // 处理点是否落在手柄中
        PointF ptTmp;
        // 这里要处理一下旋转问题
        ptTmp =RotatePointAboutOrigin(pt,Math.toRadians(-fLastDegrees),getCenterPoint());
        for (int i = 0; i < nNodeCount; ++i) {
            RectF rect = getNodeRect(i);
            if (rect.contains((int)ptTmp.x,(int)ptTmp.y)) {
                if (i==0) {
                    return 0;
                }
                return i;
            }
        }
        return -1;
    }
    /**
     * pt is in map coordinates. Index 2 resizes and overwrites pt with the drag delta, index 4
     * moves, and any other index does nothing. Resizing relies on the state set by startResize.
     */
    public void panOffset(PointF pt, int nPanIndex) {
        // 这里计算的只是地图的坐标，并非iPad上的坐标
        if (nPanIndex==2) {// 缩放
            // Minimum width and height in map units; Config_Scale 2 gives 20.
            int nMinSize = PublicDef.getInstance().Config_Scale*10;
            PointF ptCenter =startCenter;
            resizeNowPoint=new PointF(pt.x,pt.y);
            // Both drag points are unrotated about startCenter, so the delta runs along the
            // rectangle's own edges, not the screen axes.
            PointF ptStart =RotatePointAboutOrigin(resizeStartPoint,Math.toRadians(-fLastDegrees),ptCenter);
            PointF ptNow =RotatePointAboutOrigin(resizeNowPoint,Math.toRadians(-fLastDegrees),ptCenter);
            // Moving the start point forward makes each call apply only the delta since the
            // previous call.
            resizeStartPoint=new PointF(resizeNowPoint.x,resizeNowPoint.y);
            pt.x=ptNow.x-ptStart.x;
            pt.y=ptNow.y-ptStart.y;
            mapPoints[2].x +=pt.x;
            // Example with a minimum of 20: corner 0 at x 100 and a new corner 2 at x 110 gets
            // clamped to 120.
            if (mapPoints[2].x<=mapPoints[0].x+nMinSize) {
                mapPoints[2].x = mapPoints[0].x+nMinSize;
            }
            mapPoints[2].y +=pt.y;
            if (mapPoints[2].y<=mapPoints[0].y+nMinSize) {
                mapPoints[2].y = mapPoints[0].y+nMinSize;
            }
            // Corners 1 and 3 share one coordinate each with corner 2, so they are synced to the
            // new bottom-right.
            mapPoints[1].x=mapPoints[2].x;
            mapPoints[3].y=mapPoints[2].y;
            // A change in size moves the centre. Since drawing rotates about the centre, the
            // visible top-left would drift, so the block below shifts the whole rectangle until
            // its rotated corner 0 lands back on p1Point.
            if (fLastDegrees!=0) {
                PointF ptCenterNow = getCenterPoint();
                //以左上角的点缩小或放大，
                PointF ptLeftTopNow=RotatePointAboutOrigin(mapPoints[0],Math.toRadians(fLastDegrees),ptCenterNow);
                PointF ptCenterOffset = new PointF(0,0);
                ptCenterOffset.x=p1Point.x-ptLeftTopNow.x;
                ptCenterOffset.y=p1Point.y-ptLeftTopNow.y;
                PointF ptNewCenter = new PointF(ptCenterNow.x+ptCenterOffset.x,ptCenterNow.y+ptCenterOffset.y);
                // The old object is still valid after the next line, because that line puts a new
                // object in slot 0 instead of mutating it.
                PointF ptOldLeftTop = mapPoints[0];
                // Unrotating p1Point about the shifted centre gives the new unrotated corner 0.
                // The other three corners then move by the same amount, so the new size is kept.
                mapPoints[0] =RotatePointAboutOrigin(p1Point,Math.toRadians(-fLastDegrees),ptNewCenter);
                PointF ptCenterOffsetReal = new PointF(0,0);
                ptCenterOffsetReal.x=mapPoints[0].x-ptOldLeftTop.x;
                ptCenterOffsetReal.y=mapPoints[0].y-ptOldLeftTop.y;
                mapPoints[1].x+=ptCenterOffsetReal.x;
                mapPoints[1].y+=ptCenterOffsetReal.y;
                mapPoints[2].x+=ptCenterOffsetReal.x;
                mapPoints[2].y+=ptCenterOffsetReal.y;
                mapPoints[3].x+=ptCenterOffsetReal.x;
                mapPoints[3].y+=ptCenterOffsetReal.y;
            }
        } else if (nPanIndex==4) {// 移动
            // A move is a pure translation of all four corners; the centre moves with them, so the
            // rotation is unaffected.
            mapPoints[0].x +=pt.x;
            mapPoints[0].y +=pt.y;
            mapPoints[1].x +=pt.x;
            mapPoints[1].y +=pt.y;
            mapPoints[2].x +=pt.x;
            mapPoints[2].y +=pt.y;
            mapPoints[3].x +=pt.x;
            mapPoints[3].y +=pt.y;
        }
    }
    /**
     * Works on ptLeftTopMap and ptRightBottomMap, not on mapPoints. It only grows the right and
     * bottom edges to reach the minimum extent.
     */
    public void ajdustMinSize(){
        int nMinSize = PublicDef.getInstance().Config_Scale*10;
        if (ptRightBottomMap.x - ptLeftTopMap.x < nMinSize) {
            ptRightBottomMap.x = ptLeftTopMap.x + nMinSize;
        }
        if (ptRightBottomMap.y - ptLeftTopMap.y < nMinSize) {
            ptRightBottomMap.y = ptLeftTopMap.y + nMinSize;
        }
    }
    /**
     * Same handle layout as the scaled overload, with a fixed side of NODE_SIZE.
     */
    public RectF getNodeRect(int node) {
        PointF ptLeft = new PointF(0,0);
        switch (node) {
            case 0:
                ptLeft = new PointF(mapPoints[0].x-NODE_SIZE,mapPoints[0].y-NODE_SIZE);
                break;
            case 1:
                ptLeft = new PointF(mapPoints[1].x,mapPoints[1].y-NODE_SIZE);
                break;
            case 2:
                ptLeft = new PointF(mapPoints[2].x,mapPoints[2].y);
                break;
            case 3:
                ptLeft = new PointF(mapPoints[3].x-NODE_SIZE,mapPoints[3].y);
                break;
            default:
                return new RectF(mapPoints[0].x,mapPoints[0].y,mapPoints[2].x,mapPoints[2].y);
        }
        return new RectF(ptLeft.x,ptLeft.y,ptLeft.x+NODE_SIZE,ptLeft.y+NODE_SIZE);
    }
    /**
     * RectF.intersect changes the caller's rect to the overlap when it returns true. The
     * comparison uses ptLeftTopMap and ptRightBottomMap, not mapPoints.
     */
    public  boolean isIntersect(RectF rect) {
        return rect.intersect(new RectF(ptLeftTopMap.x,ptLeftTopMap.y,ptRightBottomMap.x,ptRightBottomMap.y));
    }

    /**
     * Returns the angle swept around the rectangle's centre from the start point to the end point,
     * in whole degrees in [0,360). atan2 gives (-180,180], and the +360 shift for values at or
     * below -90 moves both angles into (-90,270].
     */
    public double pointPairToBearingDegrees(PointF startingPoint, PointF endingPoint) {
        double bearingDegrees = 0;
        PointF originPoint;
        PointF vect;
        originPoint =getCenterPoint();
        vect=new PointF(startingPoint.x-originPoint.x,startingPoint.y-originPoint.y);
        double firstBearing = Math.toDegrees(Math.atan2(vect.y, vect.x));
        originPoint =getCenterPoint();
        vect=new PointF(endingPoint.x-originPoint.x,endingPoint.y-originPoint.y);
        double finalBearing = Math.toDegrees(Math.atan2(vect.y, vect.x));
        if (firstBearing <= -90) {
            firstBearing += 360;
        }
        if (finalBearing <= -90) {
            finalBearing += 360;
        }
        // Example: a first bearing of 10 and a final bearing of -100 (shifted to 260) give 250. A
        // start at 80 and an end at 99.7 give 19.7, which is floored to 19.
        bearingDegrees = finalBearing - firstBearing;
        bearingDegrees = Math.floor(bearingDegrees);
        // A negative difference becomes the equivalent forward sweep, so the result is never
        // negative.
        if (bearingDegrees < 0) {
            bearingDegrees += 360;
        }
        return bearingDegrees;
    }
    /**
     * Rotation about this point leaves it fixed, so it is both the unrotated and the visible
     * centre.
     */
    public PointF getCenterPoint() {
        RectF rect=new RectF(mapPoints[0].x,mapPoints[0].y,
                mapPoints[2].x,mapPoints[2].y);
        return new PointF(rect.centerX(),rect.centerY());
    }
    /**
     * Must run before resize calls to panOffset. Both resize fields share the caller's pt object
     * until panOffset replaces them with copies.
     */
    public void startResize(PointF pt){
        resizeStartPoint=pt;
        resizeNowPoint=pt;
        startCenter =getCenterPoint();
        p1Point =RotatePointAboutOrigin(mapPoints[0],Math.toRadians(fLastDegrees),startCenter);
    }
    /**
     * Returns a new point and leaves the input untouched. Example: (6,5) about (5,5) by pi/2 gives
     * (5,6). In a y-down frame such as a canvas, positive radians turn clockwise.
     */
    public PointF RotatePointAboutOrigin(PointF point, double radians, PointF origin) {
        PointF newPoint =new PointF(point.x,point.y);
        //平移到原点
        newPoint.x -=origin.x;
        newPoint.y -=origin.y;
        float sinTheta, cosTheta;
        sinTheta = (float)Math.sin(radians);
        cosTheta = (float)Math.cos(radians);
        newPoint=new PointF(newPoint.x*cosTheta-newPoint.y*sinTheta,newPoint.x*sinTheta+newPoint.y*cosTheta );
        //平移回原点
        newPoint.x +=origin.x;
        newPoint.y +=origin.y;
        return newPoint;
    }

    /**
     * Reads rotateStartPoint, which must already be set. The direction flag is true when the
     * pointer is now right of where the rotation started.
     */
    public void setRorateMove(PointF ptMoveNow){
        //这里可以得到正确相对度数
        rotateNowPoint=new PointF(ptMoveNow.x,ptMoveNow.y);
        double degrees=pointPairToBearingDegrees(rotateStartPoint, rotateNowPoint);
        setRorateDegree(degrees,rotateNowPoint.x-rotateStartPoint.x>0);
    }
    /**
     * Both branches give fNowDegrees plus degrees modulo 360, and only the wrap differs. Example,
     * false branch: 30 - (360 - 350) = 20. True branch: 30 + 340 = 370, which wraps to 10. Only
     * one wrap is applied.
     */
    public void setRorateDegree(double degrees,boolean isHour){
        if (isHour) {
            fDegrees = fNowDegrees + degrees;

            if (fDegrees > 360) {
                fDegrees -= 360;
            }
        } else {
            fDegrees = fNowDegrees - (360 - degrees);
            if (fDegrees < 0) {
                fDegrees += 360;
            }
        }
        fLastDegrees=fDegrees;
        fDegrees=Math.toRadians(fDegrees);
    }
    /**
     * Draws the unrotated selected look in view pixels into a bitmap with a NODE_SIZE margin on
     * every side, then rotates the bitmap by fLastDegrees.
     */
    public  void createSelectImage(RectF rectIn, PointF ptIn, float scale){
        PointF ptLeftTopIn = PtToDrawView(mapPoints[0],rectIn,ptIn,scale);
        PointF ptRightBottomIn = PtToDrawView(mapPoints[2],rectIn,ptIn,scale);
        RectF rect = new RectF(ptLeftTopIn.x,ptLeftTopIn.y,ptRightBottomIn.x,ptRightBottomIn.y);
        RectF rectTmp=new RectF(0,0,rect.width()+NODE_SIZE*2,rect.height()+NODE_SIZE*2);
        SizeF size=new SizeF(rectTmp.width(),rectTmp.height());
        // Shifts the body so its top-left sits NODE_SIZE in from the bitmap's corner, leaving room
        // for the handle icons.
        rect.offset(-(ptLeftTopIn.x-NODE_SIZE),-(ptLeftTopIn.y-NODE_SIZE));
        Bitmap b=Bitmap.createBitmap((int)size.getWidth(), (int)size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c=new Canvas(b);
        Paint paint=new Paint();
        paint.setColor(0xffffff);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(rectTmp, paint);
        paint.setColor(getFillColor());
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(rect, paint);
        if(bSelect == true){
            float ff[]={10,5};
            DashPathEffect effects = new DashPathEffect(ff,0);
            paint.setPathEffect(effects);
        }
        paint.setColor(getLineColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH*scale);
        c.drawRect(rect,paint);
        if(bSelect == true)
            paint.setPathEffect(null);
        // The icons fill NODE_SIZE squares at the bitmap's top-left, top-right and bottom-right.
        // These match the positions of handles 0, 1 and 2 from getNodeRect.
        Bitmap dele=BitmapFactory.decodeResource(EltadorApplication.getContext().getResources(), R.drawable.btn_map_edit_delete_n);
        Rect rc3=new Rect(0,0,dele.getWidth(),dele.getHeight());
        Rect rcD=new Rect(0,0,NODE_SIZE,NODE_SIZE);
        c.drawBitmap(dele,rc3,rcD,paint);

        Bitmap rotate=BitmapFactory.decodeResource(EltadorApplication.getContext().getResources(), R.drawable.map_edit_rotate_n);
        Rect rc2=new Rect(0,0,rotate.getWidth(),rotate.getHeight());
        Rect r=new Rect((int)(rectTmp.width()-NODE_SIZE),0,(int)(rectTmp.width()),NODE_SIZE);
        c.drawBitmap(rotate,rc2,r,paint);

        Bitmap resize=BitmapFactory.decodeResource(EltadorApplication.getContext().getResources(), R.drawable.btn_map_edit_resize_n);
        Rect rc4=new Rect(0,0,resize.getWidth(),resize.getHeight());
        Rect rcR=new Rect((int)(rectTmp.width()-NODE_SIZE),(int)(rectTmp.height()-NODE_SIZE),(int)(rectTmp.width()),(int)(rectTmp.height()));
        c.drawBitmap(resize,rc4,rcR,paint);
        resize.recycle();
        selectImage=b;
        Log.d("8888"," selectImage w="+selectImage.getWidth()+" h="+selectImage.getHeight());
        // The rotated bitmap is larger, because it covers the rotated bounds. Callers centre it on
        // the rectangle's centre, so the extra size does not move the rectangle.
        selectImage =RotatedByDegrees(b, fLastDegrees);
    }
    /**
     * Rotates about the bitmap origin. createBitmap with a matrix translates the result so the
     * whole rotated image fits. The true flag turns on filtering.
     */
    public Bitmap RotatedByDegrees(Bitmap bitmap,double degrees) {
        Matrix m = new Matrix();
        m.setRotate((float) degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }
    /**
     * Reads 32 bytes from nStart: four corners, each an x then a y, read by ByteUtils.bytesToInt
     * with the index moved 4 bytes each time.
     */
    public void setRobotPosition(byte[] bytsIn,int nStart){
        for(int i=0;i<4;i++) {
            // 存到robotPoints中
            robotPoints[i].x = ByteUtils.bytesToInt(bytsIn, nStart);
            nStart += 4;
            robotPoints[i].y = ByteUtils.bytesToInt(bytsIn, nStart);
            nStart += 4;
        }
        for(int i=0;i<4;i++) {
            mapPoints[i] = PtToMap(new PointF(robotPoints[i].x,-robotPoints[i].y));
        }
        // The angle of edge 0 to 1 is the rectangle's rotation. Example: map corners (0,0) and
        // (0,10) give atan2(10,0), which is 90.
        fDegrees =pointPairToOriDegrees(new PointF(mapPoints[0].x,mapPoints[0].y),new PointF(mapPoints[1].x,mapPoints[1].y));
        fLastDegrees=fDegrees;
        fDegrees=Math.toRadians(fDegrees);
        // The midpoint of the 0 to 2 diagonal is the true centre even while the corners are
        // rotated.
        PointF center= getOriCenterPoint();
        if(fLastDegrees!=0) {
            double radians=Math.toRadians(fLastDegrees);
            for(int i=0;i<4;i++){
                // Rotating by -fLastDegrees turns edge 0 to 1 back along +x, so mapPoints end up
                // axis-aligned.
                PointF pt=RotatePointAboutOrigin(new PointF(mapPoints[i].x,mapPoints[i].y),Math.toRadians(-fLastDegrees),center );
                mapPoints[i]=new PointF(pt.x,pt.y);
            }
        }
    }
    /**
     * Returns the angle of the vector from start to end in (0,360]. A vector pointing along +x
     * gives 360 rather than 0, so the caller's nonzero test still passes and it rotates by a full
     * turn.
     */
    public float pointPairToOriDegrees(PointF startingPoint, PointF endingPoint) {
        float bearingDegrees = 0;
        PointF originPoint;
        PointF vect;
        originPoint =startingPoint;
        vect=new PointF(endingPoint.x-originPoint.x,endingPoint.y-originPoint.y);
        double degrees = Math.toDegrees(Math.atan2(vect.y, vect.x));
        if (degrees > 0) {
            bearingDegrees=(float)degrees;
        }else{
            bearingDegrees=(float)(degrees+360);
        }
        return bearingDegrees;
    }
    /**
     * Averages corners 0 and 2 directly, which works even when the corners are not in
     * top-left/bottom-right order.
     */
    public PointF getOriCenterPoint() {
        RectF rect=new RectF(mapPoints[0].x,mapPoints[0].y,
                mapPoints[2].x,mapPoints[2].y);
        return new PointF((rect.right+rect.left)/2,(rect.bottom+rect.top)/2);
    }
    /**
     * Rotates each corner about the centre to get the visible corners, turns them into robot units
     * and stores them in robotPoints. It then encodes them as described below.
     */
    public String getString32D8(){
        byte[] bytes=new byte[16];
        PointF center=getCenterPoint();
        if(fLastDegrees!=0) {
            float radians=(float)Math.toRadians(fLastDegrees);
            for(int i=0;i<4;i++){
                PointF pt=RotatePointAboutOrigin(new PointF(mapPoints[i].x,mapPoints[i].y),radians,center );
                if(i==0)
                    pt=new PointF(pt.x,pt.y);
                if(i==1)
                    pt=new PointF(pt.x, pt.y);
                if(i==2)
                    pt=new PointF(pt.x, pt.y);
                // 存到robotPoints中
                robotPoints[i]=PtMapToRobot(pt);
            }
        }else{
            for(int i=0;i<4;i++) {
                robotPoints[i]=PtMapToRobot(mapPoints[i]);
            }
        }
        // Each coordinate is halved and narrowed to a 16-bit short; values outside the short range
        // wrap.
        short x1=(short)(robotPoints[0].x/2);
        short y1 =(short) (robotPoints[0].y/2);
        short x3=(short)(robotPoints[1].x/2);
        short y3 =(short) (robotPoints[1].y/2);
        short x2 =(short) (robotPoints[2].x/2);
        short y2 =(short) (robotPoints[2].y/2);
        short x4=(short)(robotPoints[3].x/2);
        short y4 =(short) (robotPoints[3].y/2);
        // Written little-endian, low byte first, in corner order 0, 1, 2, 3 despite the variable
        // names. Example: x 1000 becomes 500 = 0x01F4, which gives bytes F4 then 01.
        bytes[0]=(byte)(x1 & 0xff);
        bytes[1]=(byte) (x1>>8& 0xff);
        bytes[2]=(byte)(y1 & 0xff);
        bytes[3]=(byte) (y1>>8& 0xff);
        bytes[4]=(byte)(x3 & 0xff);
        bytes[5]=(byte) (x3>>8& 0xff);
        bytes[6]=(byte)(y3 & 0xff);
        bytes[7]=(byte) (y3>>8& 0xff);
        bytes[8]=(byte)(x2 & 0xff);
        bytes[9]=(byte) (x2>>8& 0xff);
        bytes[10]=(byte)(y2 & 0xff);
        bytes[11]=(byte) (y2>>8& 0xff);
        bytes[12]=(byte)(x4 & 0xff);
        bytes[13]=(byte) (x4>>8& 0xff);
        bytes[14]=(byte)(y4 & 0xff);
        bytes[15]=(byte) (y4>>8& 0xff);
        return  HexStrUtils.bytesToHexString(bytes);
    }
    /**
     * A scale of 200 goes to the thumbnail path, which recomputes robotPoints from mapPoints.
     * Otherwise the stored robotPoints are drawn as they are, with no rotation added.
     */
    public void drawRecord(Canvas g, int scale, PointF ptMinIn, float scaleView){
        if(scale == 200){
            drawRecordThumb(g ,  scale,  ptMinIn,  scaleView);
            return;
        }
        PointF[] ptCur=new PointF[4];
        for(int i = 0; i < 4; i ++) {
            ptCur[i]=new PointF(robotPoints[i].x,robotPoints[i].y);
            // Example: robot x 500 at scale 10, with ptMinIn.x 3 and scaleView 2, gives
            // (int)(50+3)*2 = 106. Truncation happens before scaleView, so points snap to whole
            // grid cells.
            ptCur[i].x =(int)(ptCur[i].x/scale+ptMinIn.x)*scaleView;
            // Robot y is negated, as in the other conversions, and offset by 2 more grid units.
            ptCur[i].y = (int)(-ptCur[i].y/scale+ptMinIn.y+2)*scaleView;
        }
        Paint paint=new Paint();
        Path path = new Path();
        path.moveTo(ptCur[0].x, ptCur[0].y);
        path.lineTo(ptCur[1].x, ptCur[1].y);
        path.lineTo(ptCur[2].x, ptCur[2].y);
        path.lineTo(ptCur[3].x, ptCur[3].y);
        path.lineTo(ptCur[0].x, ptCur[0].y);
        path.close();
        paint.setColor(getFillColor());
        paint.setStyle(Paint.Style.FILL);
        g.drawPath(path, paint);
        paint.setColor(getLineColor());
        paint.setStyle(Paint.Style.STROKE);
        if(scale == 200)
            paint.setStrokeWidth(2*scaleView/2);
        else
            paint.setStrokeWidth(2*scaleView/2);
        g.drawPath(path,paint);
    }

    /**
     * Each corner is moved by +Config_Scale on both axes, less the map offset of (nMinx,nMiny). It
     * is then projected to view pixels and rotated about the projected centre.
     */
    public  void drawDownShift(Canvas g, RectF rect, PointF ptMid,float scale,int nMinx,int nMiny){
        PointF shiftPointF = arrayToMap(new PointF(nMinx,nMiny));
        int shift = PublicDef.getInstance().Config_Scale;
        PointF ptNow=new PointF(mapPoints[0].x+shift,mapPoints[0].y+shift);
        PointF zoneLB = new PointF(mapPoints[2].x+shift,mapPoints[2].y+shift);
        ptNow.x -= shiftPointF.x;
        ptNow.y -= shiftPointF.y;
        zoneLB.x -= shiftPointF.x;
        zoneLB.y -= shiftPointF.y;
        //坐标减去shiftPointF后，映射得到绘制上矩形坐标ptNow、zoneLB。
        ptNow = PtToDrawView(ptNow,rect,ptMid,scale);
        zoneLB = PtToDrawView(zoneLB,rect,ptMid,scale);
        RectF rectPad=new RectF(ptNow.x,ptNow.y,zoneLB.x,zoneLB.y);
        PointF ptCenter =new PointF(rectPad.centerX(),rectPad.centerY());
        PointF[] pts=new PointF[4];
        for(int i=0;i<4;i++) {
            pts[i] = new PointF(mapPoints[i].x + shift, mapPoints[i].y + shift);
            pts[i].x -= shiftPointF.x;
            pts[i].y -= shiftPointF.y;
            pts[i] = PtToDrawView(pts[i],rect,ptMid,scale);
        }
        if(fLastDegrees!=0) {
            double radians=Math.toRadians(fLastDegrees);
            for(int i=0;i<4;i++)
                pts[i] =RotatePointAboutOrigin(pts[i],radians , ptCenter);
        }
        Paint paint=new Paint();
        Path path = new Path();
        path.moveTo(pts[0].x, pts[0].y);
        path.lineTo(pts[1].x, pts[1].y);
        path.lineTo(pts[2].x, pts[2].y);
        path.lineTo(pts[3].x, pts[3].y);
        path.lineTo(pts[0].x, pts[0].y);
        path.close();
        paint.setColor(getFillColor());
        paint.setStyle(Paint.Style.FILL);
        g.drawPath(path, paint);
        paint.setColor(getLineColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH*scale);
        g.drawPath(path,paint);
    }
    /**
     * Same shift as drawDownShift for one point. Example: shift 5, rectPt (100,40) and pointF
     * (20,10) give (85,35).
     */
    public  PointF toShiftPt(PointF rectPt,PointF pointF){
        int shift = PublicDef.getInstance().Config_Scale;
        PointF shiftPt = new PointF(rectPt.x+shift,rectPt.y+shift);
        shiftPt.x -= pointF.x;
        shiftPt.y -= pointF.y;
        return shiftPt;
    }
    /**
     * Unlike drawDownShift, only y gets the Config_Scale shift here.
     */
    public  void drawDownShiftBoard(Canvas g,  RectF rect,  PointF ptMid,float scale,int nMinx,int nMiny) {
        PointF shiftPointF = arrayToMap(new PointF(nMinx,nMiny));
        int shift = PublicDef.getInstance().Config_Scale;
        PointF[] pts=new PointF[4];
        PointF[] ptsOri=new PointF[4];
        for(int i=0;i<4;i++) {
            ptsOri[i] = new PointF(mapPoints[i].x, mapPoints[i].y + shift);
            ptsOri[i].x -= shiftPointF.x;
            ptsOri[i].y -= shiftPointF.y;
            pts[i] = PtToDrawView(ptsOri[i],rect,ptMid,scale);
        }
        PointF ptNow = pts[0];
        PointF zoneLB = pts[2];
        RectF rectPad=new RectF(ptNow.x,ptNow.y,zoneLB.x,zoneLB.y);
        PointF ptCenter =new PointF(rectPad.centerX(),rectPad.centerY());
        Paint paint=new Paint();
        if(bSelect == true){
            // The bitmap is built from unshifted positions, but only its size matters, because it
            // is centred on the shifted centre ptCenter.
            createSelectImage(rect,ptMid,scale);
            if(selectImage != null){
                Point p= new Point((int)ptCenter.x-selectImage.getWidth()/2,(int)ptCenter.y-selectImage.getHeight()/2);
                Rect rcDst=new Rect(p.x,p.y, p.x+selectImage.getWidth(),p.y+selectImage.getHeight());
                Rect rcSrc=new Rect(0,0,selectImage.getWidth(),selectImage.getHeight());
                g.drawBitmap(selectImage,rcSrc,rcDst,paint);
            }
        }else{
            PointF pta=pts[0];
            PointF ptb =pts[1];
            PointF ptc =pts[2];
            PointF ptd =pts[3];
            double radians=Math.toRadians(fLastDegrees);
            pta =RotatePointAboutOrigin(pta,radians , ptCenter);
            ptb =RotatePointAboutOrigin(ptb,radians , ptCenter);
            ptc =RotatePointAboutOrigin(ptc,radians , ptCenter);
            ptd =RotatePointAboutOrigin(ptd,radians , ptCenter);
            Path path = new Path();
            path.moveTo(pta.x, pta.y);
            path.lineTo(ptb.x, ptb.y);
            path.lineTo(ptc.x, ptc.y);
            path.lineTo(ptd.x, ptd.y);
            path.lineTo(pta.x, pta.y);
            path.close();
            paint.setColor(getFillColor());
            paint.setStyle(Paint.Style.FILL);
            g.drawPath(path, paint);
            paint.setColor(getLineColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH*scale);
            g.drawPath(path,paint);
        }
    }
    /**
     * Copies d8Area so the caller's region is not changed. d8Area must be in map coordinates,
     * because getPath is. Region.op returns true only when the overlap is not empty.
     */
    public  boolean isIntersectD8(Region d8Area){
        Region rgData = new Region(d8Area);
        Path path = getPath();
        RectF rt=new RectF();
        path.computeBounds(rt, true);
        Region rgThis = new Region();
        // The clip is the path's bounds truncated to whole units, so the path region is limited to
        // those bounds.
        Region clip = new Region((int)rt.left,(int)rt.top,(int)rt.right,(int)rt.bottom);
        rgThis.setPath(path,clip);
        if(rgData.op(rgThis, Region.Op.INTERSECT))
            return true;
        return false;
    }
    /**
     * Builds the visible outline in map coordinates by rotating the unrotated corners by
     * fLastDegrees about their centre.
     */
    public Path getPath(){
        PointF ptLT = new PointF(mapPoints[0].x,mapPoints[0].y);
        PointF ptLB = new PointF(mapPoints[2].x,mapPoints[2].y);
        RectF rectTmp=new RectF(ptLT.x,ptLT.y,ptLB.x,ptLB.y);
        PointF ptCenter =new PointF(rectTmp.centerX(),rectTmp.centerY());
        PointF pta=new PointF(mapPoints[0].x, mapPoints[0].y);
        PointF ptb =new PointF(mapPoints[1].x, mapPoints[1].y);
        PointF ptc =new PointF(mapPoints[2].x, mapPoints[2].y);
        PointF ptd =new PointF(mapPoints[3].x, mapPoints[3].y);
        double radians=Math.toRadians(fLastDegrees);
        pta =RotatePointAboutOrigin(pta,radians , ptCenter);
        ptb =RotatePointAboutOrigin(ptb,radians , ptCenter);
        ptc =RotatePointAboutOrigin(ptc,radians , ptCenter);
        ptd =RotatePointAboutOrigin(ptd,radians , ptCenter);
        Path path = new Path();
        path.moveTo(pta.x, pta.y);
        path.lineTo(ptb.x, ptb.y);
        path.lineTo(ptc.x, ptc.y);
        path.lineTo(ptd.x, ptd.y);
        path.lineTo(pta.x, pta.y);
        path.close();
        return path;
    }
    /**
     * Overwrites robotPoints with the unrotated corners. The rotation is then applied in thumbnail
     * pixels about the projected centre. There is no +2 y offset here, unlike drawRecord.
     */
    public void drawRecordThumb(Canvas g, int scale, PointF ptMinIn, float scaleView){
        for(int i=0;i<4;i++) {
            robotPoints[i]=PtMapToRobot(mapPoints[i]);
        }
        PointF[] ptCur=new PointF[4];
        for(int i = 0; i < 4; i ++) {
            ptCur[i]=new PointF(robotPoints[i].x,robotPoints[i].y);
            ptCur[i].x =(int)(ptCur[i].x/scale+ptMinIn.x)*scaleView;
            // Same projection as drawRecord: divide by scale, add the minimum, truncate, then
            // multiply by scaleView.
            ptCur[i].y = (int)(-ptCur[i].y/scale+ptMinIn.y)*scaleView;
        }
        PointF ptCenter =new PointF((ptCur[0].x+ptCur[2].x)/2,(ptCur[0].y+ptCur[2].y)/2);
        if(fLastDegrees!=0) {
            double radians=Math.toRadians(fLastDegrees);
            for(int i=0;i<4;i++) {
                double cx = ptCur[i].x;
                double cy = ptCur[i].y;
                ptCur[i] =RotatePointAboutOrigin(new PointF((float)cx,(float)cy),radians , ptCenter);
            }
        }
        Paint paint=new Paint();
        Path path = new Path();
        path.moveTo(ptCur[0].x, ptCur[0].y);
        path.lineTo(ptCur[1].x, ptCur[1].y);
        path.lineTo(ptCur[2].x, ptCur[2].y);
        path.lineTo(ptCur[3].x, ptCur[3].y);
        path.lineTo(ptCur[0].x, ptCur[0].y);
        path.close();
        paint.setColor(getFillColor());
        paint.setStyle(Paint.Style.FILL);
        g.drawPath(path, paint);
        paint.setColor(getLineColor());
        paint.setStyle(Paint.Style.STROKE);
        // Fixed 3-pixel stroke, whatever scaleView is.
        paint.setStrokeWidth(3);
        g.drawPath(path,paint);
    }
    /**
     * ptCenter is the rectangle's centre in view pixels, which both branches use as their anchor.
     */
    public void draw(Canvas g, RectF rect, PointF ptMid,float scale) {
        PointF ptLT = PtToDrawView(mapPoints[0],rect,ptMid,scale);
        PointF ptLB = PtToDrawView(mapPoints[2],rect,ptMid,scale);
        RectF rectTmp=new RectF(ptLT.x,ptLT.y,ptLB.x,ptLB.y);
        PointF ptCenter =new PointF(rectTmp.centerX(),rectTmp.centerY());
        Paint paint=new Paint();
        // When selected, the prebuilt bitmap is centred on the rectangle. Otherwise the rotated
        // outline is filled and stroked as a path.
        if(bSelect == true){
            createSelectImage(rect,ptMid,scale);
            if(selectImage != null){
                Point p= new Point((int)ptCenter.x-selectImage.getWidth()/2,(int)ptCenter.y-selectImage.getHeight()/2);
                Rect rcDst=new Rect(p.x,p.y, p.x+selectImage.getWidth(),p.y+selectImage.getHeight());
                Rect rcSrc=new Rect(0,0,selectImage.getWidth(),selectImage.getHeight());
                g.drawBitmap(selectImage,rcSrc,rcDst,paint);
            }
        }else{
            // The corners are projected first and rotated in view space, which matches the
            // rotation the hit tests undo in map space.
            PointF pta=PtToDrawView(mapPoints[0],rect,ptMid,scale);
            PointF ptb =PtToDrawView(mapPoints[1],rect,ptMid,scale);
            PointF ptc =PtToDrawView(mapPoints[2],rect,ptMid,scale);
            PointF ptd =PtToDrawView(mapPoints[3],rect,ptMid,scale);
            double radians=Math.toRadians(fLastDegrees);
            pta =RotatePointAboutOrigin(pta,radians , ptCenter);
            ptb =RotatePointAboutOrigin(ptb,radians , ptCenter);
            ptc =RotatePointAboutOrigin(ptc,radians , ptCenter);
            ptd =RotatePointAboutOrigin(ptd,radians , ptCenter);
            Path path = new Path();
            path.moveTo(pta.x, pta.y);
            path.lineTo(ptb.x, ptb.y);
            path.lineTo(ptc.x, ptc.y);
            path.lineTo(ptd.x, ptd.y);
            path.lineTo(pta.x, pta.y);
            path.close();
            paint.setColor(getFillColor());
            paint.setStyle(Paint.Style.FILL);
            g.drawPath(path, paint);
            paint.setColor(getLineColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH*scale);
            g.drawPath(path,paint);
        }
    }
    /**
     * Subtracts the map offset of (nMinx,nMinh) from every corner in place. The centre moves with
     * them, so the rotation is unchanged.
     */
    public void offset(int nMinx,int nMinh){
        PointF shiftPointF = arrayToMap(new PointF(nMinx,nMinh));
        for(int i=0;i<4;i++) {
            mapPoints[i].x -= shiftPointF.x;
            mapPoints[i].y -= shiftPointF.y;
        }
    }
}
