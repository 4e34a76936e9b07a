/*
 * Draws a map scale bar. setScale turns the current zoom and image width into a metric length and
 * a feet length, rounding each down to a multiple of 5. draw paints a white background, then a
 * horizontal bar with a tick at each length and a label above and below it. fScale starts at -1 as
 * a marker, so only the background is drawn until setScale has run once, and setScale does nothing
 * when the scale is unchanged.
 */
package com.ixtetia.legee7.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

import java.util.Locale;

// 比例尺
public class DrawScaleRulerView extends View {
	/**
	 * Divisor that converts the ruler's millimetre-based length to feet, and multiplier that
	 * converts it back.
	 */
	final float FT_TO_CM = 304.8f;
	float fScale = -1f;

	int nTotalMM;
	float fPixelPerMM;

	int nResult;
	int nTotalFT;
	int nResultFT;

	boolean bUseMM;

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// 背景
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xffffffff);
		canvas.drawPaint(p);

		Rect rectLimit = bounds();

		if (fScale != -1f) {
			// draw
			p.setColor(0xFFAAAAAA);
			p.setStyle(Paint.Style.FILL);
			p.setStrokeWidth(2);
			// 左边竖线
			canvas.drawLine(rectLimit.left+5, rectLimit.height()/4, rectLimit.left+5, rectLimit.height()*3/4, p);
			// 中线
			canvas.drawLine(rectLimit.left+5, rectLimit.height()/2, rectLimit.right - 5, rectLimit.height()/2, p);

			// Turns the rounded value back into a pixel offset from the left tick; in the metric
			// branch the division by 10 undoes the ×10 that setScale applies to short rulers.
			float fDraw = nResult * 1000 / fPixelPerMM;

			if (bUseMM) {
				fDraw /= 10.0;
				// 上面一条线
				canvas.drawLine(rectLimit.left+5+fDraw, rectLimit.height()/4, rectLimit.left+5+fDraw, rectLimit.height()/2, p);

				// 下面一条线
				float fNowDraw = nResultFT * FT_TO_CM / fPixelPerMM;
				canvas.drawLine(rectLimit.left+5+fNowDraw, rectLimit.height()/2, rectLimit.left+5+fNowDraw, rectLimit.height()*3/4, p);
			} else {
				// 上面一条线
				canvas.drawLine(rectLimit.left+5+fDraw, rectLimit.height()/4, rectLimit.left+5+fDraw, rectLimit.height()/2, p);

				// 下面一条线
				float fNowDraw = nResultFT * FT_TO_CM / fPixelPerMM;
				canvas.drawLine(rectLimit.left+5+fNowDraw, rectLimit.height()/2, rectLimit.left+5+fNowDraw, rectLimit.height()*3/4, p);
			}

			// 文字
			String strResult = String.format(Locale.ENGLISH, "%d", nResult);
			// Short rulers hold tenths in nResult, so 35 is shown as "3.5".
			if (bUseMM) {
				double dM = nResult / 10.0;
				strResult = String.format(Locale.ENGLISH, "%.1f", dM);
			}
			// Both labels are centered at half the metric tick's offset; the feet label only moves
			// down to three quarters of the height.
			PointF pt1 = new PointF(rectLimit.left + 5 + fDraw / 2, (float)rectLimit.height()/3);
			drawCenter(canvas, p, pt1, strResult);

			strResult = String.format(Locale.ENGLISH, "%d", nResultFT);
			pt1.y = (float)rectLimit.height() * 3 / 4f;
			drawCenter(canvas, p, pt1, strResult);
		}
	}

	private void drawCenter(Canvas canvas, Paint p, PointF pt, String strContent) {
		// Text is 36 px bold, centered horizontally on pt.x with its baseline at pt.y.
		p.setTextSize(36);
		Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		p.setTypeface(typeface);

		p.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(strContent, pt.x, pt.y, p);
	}

	public DrawScaleRulerView(Context context) {
		super(context);
	}
	public DrawScaleRulerView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public DrawScaleRulerView(Context context, AttributeSet attr, int defStyleAttr) {
		super(context, attr, defStyleAttr);
	}
	public DrawScaleRulerView(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
		super(context, attr, defStyleAttr, defStyleRes);
	}

	public Rect bounds() {
		return new Rect(0, 0, this.getWidth(), this.getHeight());
	}

	public void setScale(float fNow, RectF rectClip, Size sizeBmp, int nImageViewWidth) {
		if (fNow != fScale) {
			Rect rectLimit = bounds();

			// 1米多少个px
			fPixelPerMM = (float)nImageViewWidth / PublicDef.getInstance().Config_Scale;
			fPixelPerMM /= fNow;
			// 一共能容纳这么多毫米
			nTotalMM = (int) (fPixelPerMM * (rectLimit.width() - 10));
			// Below 1000 the length is kept in tenths, so short rulers still give a useful whole
			// number after the division by 1000.
			if (nTotalMM < 1000) {
				bUseMM = true;
				nTotalMM *= 10;
			} else {
				bUseMM = false;
			}
			nTotalMM /= 1000;
			// Round down to a multiple of 5
			nResult = nTotalMM / 10 * 10 + (nTotalMM % 10) / 5 * 5;
			if (nResult < 5) nResult = nTotalMM;

			// 换成英尺
			nTotalFT = (int) (fPixelPerMM * (rectLimit.width() - 10) / FT_TO_CM);
			nResultFT = nTotalFT / 10 * 10 + (nTotalFT % 10) / 5 * 5;
			if (nResultFT < 5) nResultFT = nTotalFT;

			fScale = fNow;

			// Requests a redraw so that draw picks up the new values.
			invalidate();
		}
	}
}
