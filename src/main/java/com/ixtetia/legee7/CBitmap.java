/*
 * Wraps an ARGB_8888 bitmap together with a canvas that draws into it, offering fill, line,
 * ellipse and copy helpers that each build a fresh Paint. The bitmap starts fully transparent.
 * Other CBitmap instances can be drawn into this one by rectangle. After freeBitmap both the
 * bitmap and the canvas are null, so no drawing method may be called again.
 */
package com.ixtetia.legee7;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

public class CBitmap {
    
    public Bitmap bitmap;
    public Canvas canvas;
    public int width;
    public int height;

   public CBitmap(int w, int h) {
       this.width=w;
       this.height=h;
        // width and height must be assigned first, because createBitmap and clear both read them.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        clear();
    }

   public void freeBitmap() {
    	bitmap.recycle();
    	bitmap=null;
    	canvas=null;
    }
   
   /**
    * Draws the outline of the box from orgin to orgin+size as four gray lines.
    */
   public void drawGrid(Point orgin,Point size) {
	   Paint paint = new Paint();
       paint.setColor(Color.GRAY);
       canvas.drawLine(orgin.x,orgin.y, orgin.x+size.x, orgin.y, paint);
	   canvas.drawLine(orgin.x,orgin.y, orgin.x, orgin.y+size.y, paint);
	   canvas.drawLine(orgin.x+size.x, orgin.y, orgin.x+size.x, orgin.y+size.y, paint);
	   canvas.drawLine(orgin.x,orgin.y+size.y, orgin.x+size.x, orgin.y+size.y, paint);
   }
   public void FillRectangle(Point pStart, Size pSize, int color)
    {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Style.FILL);
        // Size becomes an exclusive right and bottom edge: start (2,3) with size 4x5 fills
        // Rect(2,3,6,8).
        Rect rect_view_src = new Rect(pStart.x, pStart.y, pStart.x + pSize.getWidth(), pStart.y + pSize.getHeight());
        canvas.drawRect(rect_view_src, paint);
    }
    public void FillRectangle(float left, float top, float right, float bottom, int color)
    {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Style.FILL);
        canvas.drawRect(left,top,right,bottom,paint);
    }
    public void FillEllipse(PointF pC, Size pSize, int color)
    {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Style.FILL);

        // pSize holds the half axes, so the oval spans twice its width and height: centre (10,10)
        // with size 4x3 gives bounds (6,7) to (14,13).
        float left = pC.x - pSize.getWidth();
        float top  = pC.y - pSize.getHeight();
        float right = pC.x + pSize.getWidth();
        float bottom = pC.y + pSize.getHeight();

        RectF rect_view_src = new RectF(left,top,right,bottom);
        canvas.drawOval(rect_view_src,paint);
    }
    public void DrawLine(Point pS,Point pE, int color)
    {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawLine(pS.x, pS.y, pE.x, pE.y, paint);
    }
    public void clear() {
        final Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        // CLEAR mode zeroes every pixel in the rectangle whatever the paint colour; fillColor
        // instead blends over the existing pixels, so a translucent colour does not erase them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStyle(Style.FILL);
        Rect rect = new Rect(0,0,width,height);
        canvas.drawRect(rect, paint);
    }

    public void fillColor(int color) {
        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Style.FILL);
        Rect rect = new Rect(0,0,width,height);
        canvas.drawRect(rect, paint);
    }    
    
    /**
     * The src part of the other bitmap is scaled to fit rect_dec; a null src uses the whole source
     * bitmap, as Canvas defines.
     */
    public void DrawImage(CBitmap cManBit, Rect src, Rect rect_dec) {
                final Paint paint = new Paint();
                canvas.drawBitmap(cManBit.bitmap,src,rect_dec,paint);
    }

     public void DrawAllImage(CBitmap cManBit, Rect rect, Rect rect_view) {
                Paint paint = new Paint();
                canvas.drawBitmap(cManBit.bitmap,rect,rect_view,paint);
     }
    
    /**
     * No transform is set; the bitmap is only scaled from rect into rect_view.
     */
    public void DrawUIImageFlip(Bitmap bmp,Rect rect,Rect rect_view) {
           final Paint paint = new Paint();
           canvas.drawBitmap(bmp, rect,rect_view, paint);
    }
    
    /**
     * Returns the live canvas, which becomes null after freeBitmap.
     */
    public Canvas getCanvas()
    {
    	return canvas;
    }
}
