/*
 * Models one room on the cleaning map: setWithStruct decodes a binary room record into an ID,
 * clean mode, schedule bits, bounding box, centre and name, and setPosition turns the record's
 * array coordinates into map coordinates. The draw methods read those map coordinates and convert
 * each point to view space through PtToDrawView with the caller's view rectangle, centre and
 * scale. The day-mask methods and getSaveString edit and re-encode the first four bytes of the
 * same record, and tapHitTest and hitCleanMode test taps against the stored map rectangles.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.EltadorApplication;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class RoomObj extends DrawObj {
	public String		sName;
	public int			nRoomID = 0;
	private final static int CLEAN_MODE_BOX_HELF = 20;
	private final static int CLEAN_MODE_BOX = CLEAN_MODE_BOX_HELF * 2;
    private final static int CLEAN_MODE_STANDARD = 0;
    private final static int CLEAN_MODE_STRONG =1;
    private final static int CLEAN_MODE_ECO = 2;
    private final static int CLEAN_MODE_CUSTOMER = 7;
    private final static int CLEAN_MODE_PET = 3;
    private final static int CLEAN_MODE_POLISH = 5;
    private final static int CLEAN_MODE_RUG = 6;
    private final static int CLEAN_MODE_KITCHEN = 4;

	enum        RoomState {
		Normal,
		Select,
		Disable,
	}

	public int nCleanMode = 0;

	/**
	 * Bits 0 to 7 are day flags tested and changed by isEnableDay, enableDay and disableDay; index
	 * 8 is kept separately in nSelectClean.
	 */
	public int nCleanMask = 0;//周日，周1...0
	public int	nSelectClean=0;

	/**
	 * On LEGEED7 devices this holds bit 7 of the mode byte as read (0 or 0x80, not 0 or 1), so
	 * getSaveString can OR it back into the same byte.
	 */
	public	int	nAntiEntanglement=0;//防缠绕模式

	/**
	 * -1 hides the sequence number in drawTextCleanMode; any other value is drawn as nCleanIndex +
	 * 1.
	 */
	public int	nCleanIndex = -1;//显示用
	public boolean bScheduleSelectClean=false;

	public PointF	ptLeftTopMap = new PointF();
	public PointF	ptRightBottomMap = new PointF();
	public PointF	ptLeftTop = new PointF();
	public PointF	ptRightBottom = new PointF();
	public PointF	ptCenterMap = new PointF();
	/**
	 * Raw array coordinates of the bounding box and centre as decoded by setWithStruct, before
	 * arrayToMap converts them.
	 */
	int x1 = 0;
	int x2 = 0;
	int y1 = 0;
	int y2 = 0;
	int cy = 0;
	int cx = 0;
	RoomState roomState = RoomState.Normal;

	public RoomObj(int nCol, int nRow, int nSize)
	{
		super(nCol, nRow, nSize);
		drawMode = DrawMode.Room;
		bSelect = false;
		nNodeCount = 1;
	}

	/**
	 * Byte 0 is the room ID, byte 1 the mode, byte 2 the day mask and byte 3 nSelectClean. Bytes 4
	 * to 15 hold six unsigned 16-bit little-endian values in the order x1, x2, y1, y2, cx, cy; for
	 * example bytes 0x34, 0x12 give 0x1234 = 4660. The name starts at byte 16, so the array needs
	 * at least 16 + ROOM_NAME_LEN bytes unless a zero byte ends the name sooner.
	 */
	public void setWithStruct(byte[] sData)
	{
        int nStartIndex = 0;
        nRoomID = sData[nStartIndex]&0xff;
        nStartIndex = 1;
        if(EltadorApplication.getInstance().isLEGEED7())
		{
            // The low four bits are the mode and bit 7 is the anti-entanglement flag; other
            // devices use the whole byte as the mode.
            nCleanMode = sData[nStartIndex]&0x0f;
			nAntiEntanglement = sData[nStartIndex]&0x80;
		}
		else
		{
			nCleanMode = sData[nStartIndex]&0xff;
			nAntiEntanglement = 0;
		}
		nStartIndex = 2;
		nCleanMask = sData[nStartIndex]&0xff;
		nStartIndex = 3;
		nSelectClean = sData[nStartIndex]&0xff;
		nStartIndex = 4;
		x1 = sData[nStartIndex]&0xff;
		nStartIndex = 5;
		x1 += (sData[nStartIndex]&0xff)<<8;
		nStartIndex = 6;
		x2 = sData[nStartIndex]&0xff;
		nStartIndex = 7;
		x2 += (sData[nStartIndex]&0xff)<<8;
		nStartIndex = 8;
		y1 = sData[nStartIndex]&0xff;
		nStartIndex = 9;
		y1 += (sData[nStartIndex]&0xff)<<8;
		nStartIndex = 10;
		y2 = sData[nStartIndex]&0xff;
		nStartIndex = 11;
		y2 += (sData[nStartIndex]&0xff)<<8;
		nStartIndex = 12;
		cx = sData[nStartIndex]&0xff;
		nStartIndex = 13;
		cx += (sData[nStartIndex]&0xff)<<8;
		nStartIndex = 14;
		cy = sData[nStartIndex]&0xff;
		nStartIndex = 15;
		cy += (sData[nStartIndex]&0xff)<<8;

		nStartIndex = 16;
		// Stops at the first zero byte or at ROOM_NAME_LEN, so i is the name length in bytes; a
		// name that fills the field has no terminator.
		int i=0;
		for (i=0;i<PublicDef.ROOM_NAME_LEN;i++)
		{
			if (sData[nStartIndex+i]==0)
			{
				break;
			}
		}
		byte[] sTemp = new byte[i];
		System.arraycopy(sData, nStartIndex, sTemp, 0,
				i);
		try {
			sName = new String(sTemp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		roomState = RoomState.Normal;
		// The centre is converted on its own; setPosition only handles the two corners.
		setPosition(new PointF(x1,y1),new PointF(x2,y2));
		ptCenterMap = arrayToMap(new PointF(cx,cy));
	}

	/**
	 * The caller's points are stored as given, while arrayToMap receives fresh copies, so the map
	 * corners are computed separately from the stored originals.
	 */
	public void setPosition(PointF ptLeftTopA, PointF ptRightBottomA)
	{
		ptLeftTop = ptLeftTopA;
		ptRightBottom = ptRightBottomA;
		ptLeftTopMap = arrayToMap(new PointF(ptLeftTopA.x,ptLeftTopA.y));
		ptRightBottomMap = arrayToMap(new PointF(ptRightBottomA.x,ptRightBottomA.y));
	}

	/**
	 * Rooms have no draggable nodes, so a pan never starts on a room.
	 */
	@Override
	public int panHitTest(PointF pt)
	{
		return -1;
	}

	@Override
	public DrawObj tapHitTest(PointF pt)
	{
		// The tap is truncated to int before the test. RectF.contains includes the left and top
		// edges and excludes the right and bottom, and it returns false when the map corners are
		// inverted.
		RectF bounds = new RectF(ptLeftTopMap.x, ptLeftTopMap.y,ptRightBottomMap.x, ptRightBottomMap.y);
		if (bounds.contains((int)pt.x, (int)pt.y))
			return this;
		return null;
	}

	/**
	 * Indexes 0 to 3 are the corners in the order top-left, bottom-left, bottom-right, top-right,
	 * each as an anchor rect; 4 is the whole room. Any other index gives the anchor rect at (0,0).
	 */
	public RectF getNodeRect(int nodeIndex) 
	{
		PointF pt = new PointF(0,0);
		switch (nodeIndex) {
		case 0:
			pt = new PointF(ptLeftTopMap.x, ptLeftTopMap.y);
			break;
		case 1:
			pt = new PointF(ptLeftTopMap.x, ptRightBottomMap.y);
			break;
		case 2:
			pt = new PointF(ptRightBottomMap.x, ptRightBottomMap.y);
			break;
		case 3:
			pt = new PointF(ptRightBottomMap.x, ptLeftTopMap.y);
			break;
		case 4:
			return new RectF(ptLeftTopMap.x, ptLeftTopMap.y, ptRightBottomMap.x, ptRightBottomMap.y);

		default:
			break;
		}

		return getAnchorRect(pt);
	}

	public void drawBoard(Canvas canvas, RectF rectDrawView, PointF ptCtrView, float scale)
	{
		// The fill and the outline use the same view rectangle; the stroke width grows with scale.
		PointF ptLeftTopView =PtToDrawView(ptLeftTopMap, rectDrawView, ptCtrView, scale);
		PointF ptRightBottomView=PtToDrawView(ptRightBottomMap, rectDrawView, ptCtrView, scale);
		Paint paint = new Paint();
		//填充颜色
		paint.setColor(fillColor);
		paint.setStyle(Paint.Style.FILL);
		RectF bounds = new RectF(ptLeftTopView.x, ptLeftTopView.y,ptRightBottomView.x, ptRightBottomView.y);
		canvas.drawRect(bounds, paint);
		
		//边界线颜色
		paint.setColor(lineColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH*scale);//边线宽度
		//绘制线框
		canvas.drawRect(bounds, paint);
	}
	// 显示房间的名称
	public void drawText(Canvas canvas, RectF rectDrawView, PointF ptCtrView, float scale) {
		// 房间名称颜色
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		// The name is placed 23 map units below the centre and drawn left-aligned, so it starts at
		// the centre's x.
		PointF pointCenter = PtToDrawView(new PointF(ptCenterMap.x, ptCenterMap.y+23), rectDrawView, ptCtrView, scale);
		drawCenter(canvas, paint,pointCenter, sName, scale);
	}

	/**
	 * 显示房间名称及清洁模式
	 * @param canvas
	 * @param rectDrawView
	 * @param ptCtrView
	 * @param scale
	 */
	public void drawTextCleanMode(Canvas canvas, RectF rectDrawView, PointF ptCtrView, float scale)
	{
		//房间名称
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		PointF pointCenter = PtToDrawView(new PointF(ptCenterMap.x, ptCenterMap.y+23), rectDrawView, ptCtrView, scale);
		drawCenter(canvas, paint,pointCenter, sName, scale);

		// 清洁模式序列号
		if(nCleanIndex != -1)
		{
			paint.setColor(Color.argb(128, 0, 0, 0));
			PointF ptCenter = new PointF(ptCenterMap.x, ptCenterMap.y);
			ptCenter.x = ptCenterMap.x - 35;
			ptCenter.y = ptCenterMap.y + 20;
			// An index above 8 shows a number of 10 or more, so the text moves a further 35 units
			// left. For example, nCleanIndex 9 is drawn as "10" at the centre x minus 70.
			if(nCleanIndex > 8) {
				ptCenter.x = ptCenter.x - 35;
			}
			drawCenterBig(canvas, paint, PtToDrawView(ptCenter, rectDrawView, ptCtrView, scale), String.format(Locale.ENGLISH, "%d", nCleanIndex + 1),scale);
		}
	}
	// 显示清洁模式
	public void drawTextCleanModeBack(Canvas canvas, RectF rectDrawView, PointF ptCtrView, float scale) {
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);

		//背景
		PointF ptCenter = new PointF(ptCenterMap.x, ptCenterMap.y);
		// The mode label sits CLEAN_MODE_BOX (40) units right of the centre and 15 above, beside
		// the icon box drawn by drawCleanMode.
		ptCenter.x = ptCenterMap.x +  CLEAN_MODE_BOX;
		ptCenter.y = ptCenterMap.y - 15;
		//清洁模式字母
		drawCenterScale(canvas, paint, PtToDrawView(ptCenter, rectDrawView, ptCtrView, scale),EltadorApplication.getInstance().getString(EltadorApplication.getInstance().activeLEGEEDevice.getCleanModeShortNameId(nCleanMode)),scale);
	}


	/**
	 * top is a text baseline; fm.top is negative and fm.bottom positive, so the rectangle covers
	 * the glyphs drawn at that baseline.
	 */
	private Rect getTextBackgroundSize(float left, float top, String str, Paint paint)
	{
		Paint.FontMetrics fm = paint.getFontMetrics();
		float textWidth = paint.measureText(str);
		// 文字背景区域
		return new Rect((int)left, (int)(top + fm.top), (int)(left + textWidth), (int)(top+ fm.bottom));
	}
	
	private void drawCenter(Canvas canvas, Paint paint, PointF ptCenterA, String str,float scale)
	{
		paint.setTextSize(24*scale);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(str, ptCenterA.x, ptCenterA.y, paint);
	}

	private void drawCenterBig(Canvas canvas, Paint paint, PointF ptCenterA, String str,float scale)
	{
		paint.setTextSize(62*scale);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(str, ptCenterA.x, ptCenterA.y, paint);
	}

	/**
	 * The background is measured after the text size is set and is drawn before the text, so the
	 * white text appears on top.
	 */
	private void drawCenterScale(Canvas canvas, Paint paint, PointF ptCenterA, String str,float scale)
	{
		paint.setTextSize(16*scale);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));

		Rect rc = getTextBackgroundSize(ptCenterA.x, ptCenterA.y, str,paint);
		int nBackgroundColor = Color.argb(178, 3, 169, 244);
		paint.setColor(nBackgroundColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rc, paint);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(str, ptCenterA.x, ptCenterA.y, paint);
	}


	/**
	 * 绘制清洁模式
	 * @param canvas
	 * @param rectDrawView
	 * @param ptCtrView
	 * @param scale
	 */
	public void drawCleanMode(Canvas canvas, RectF rectDrawView, PointF ptCtrView, float scale)
	{
		// 绘制清洁模式
		int resId = EltadorApplication.getInstance().activeLEGEEDevice.getMapCleanModeImageId(nCleanMode);
		Bitmap bmp = BitmapFactory.decodeResource(EltadorApplication.getContext().getResources(), resId);
		Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		// A CLEAN_MODE_BOX-square box whose bottom-left corner is the room centre; hitCleanMode
		// tests the same box.
		RectF bounds = new RectF(ptCenterMap.x, ptCenterMap.y - CLEAN_MODE_BOX, ptCenterMap.x + CLEAN_MODE_BOX, ptCenterMap.y);
		PointF ptLeftTopView = PtToDrawView(new PointF(bounds.left, bounds.top), rectDrawView, ptCtrView, scale);
		PointF ptRightBottomView = PtToDrawView(new PointF(bounds.right, bounds.bottom), rectDrawView, ptCtrView, scale);

		RectF rectF = new RectF(ptLeftTopView.x, ptLeftTopView.y, ptRightBottomView.x, ptRightBottomView.y);

		// 绘制
		Paint paint = new Paint();
		canvas.drawBitmap(bmp, src, rectF, paint);
		// The bitmap is decoded on every draw and recycled right after, so bmp must not be used
		// past this point.
		bmp.recycle();

		drawTextCleanModeBack(canvas, rectDrawView, ptCtrView, scale);
	}
	
	public boolean isYourRoomNum(int nRoomID1)
	{
		if(nRoomID==nRoomID1)
			return true;
		else 
			return false;
	}

	public	String getString()
	{
		return String.format(Locale.ENGLISH,"%02x",nRoomID);
	}

	/**
	 * 获取房间坐标中心
	 *
	 * @return
	 */
	public PointF getMapCenterPt() {
		return  ptCenterMap;
	}

	/**
	 * Index 8 reads nSelectClean; 0 to 7 test bit nIndex, so index 3 uses mask 8. Above 8 the mask
	 * stays 1 and bit 0 is tested. enableDay and disableDay use the same mapping.
	 */
	public boolean isEnableDay(int nIndex)
	{
		if (nIndex == 8)
		{
			return nSelectClean == 1;
		} else {
			int nMask = 1;
			if (nIndex < 8) {
				nMask = 1 << nIndex;
			}
			if ((nCleanMask&nMask)==0)
				return false;
			else
				return true;
		}
	}

	public void enableDay(int nIndex)
	{
		if(nIndex == 8) {
			this.nSelectClean = 1;
		} else {
			int nMask = 1;
			if (nIndex < 8) {
				nMask = 1 << nIndex;
			}
			this.nCleanMask |= nMask;
		}
	}

	public void disableDay(int nIndex)
	{
		if(nIndex == 8) {
			this.nSelectClean = 0;
		} else {
			int nMask = 1;
			if (nIndex < 8) {
				nMask = 1 << nIndex;
			}
			this.nCleanMask &= ~nMask;
		}
	}
	/**
	 * 点击清洁模式
	 * @param pt
	 * @return
	 */
	public boolean hitCleanMode(PointF pt) {
		RectF bounds = new RectF(ptCenterMap.x, ptCenterMap.y-CLEAN_MODE_BOX, ptCenterMap.x + CLEAN_MODE_BOX, ptCenterMap.y);
		if (bounds.contains((int)pt.x, (int)pt.y))
			return true;
		return false;
	}

	/**
	 * Encodes the same four leading bytes that setWithStruct reads, as a hex string; the
	 * coordinates and name are not included.
	 */
	public String getSaveString()
	{
		byte sTemp[] = new byte[4];
		sTemp[0]=(byte)(nRoomID&0xff);
        if(EltadorApplication.getInstance().isLEGEED7())
		{
            // Rebuilds the combined byte: mode in the low bits, with bit 7 restored from
            // nAntiEntanglement.
            sTemp[1]=(byte)((nCleanMode&0xff)|(nAntiEntanglement&0xff));
		}
		else{
            sTemp[1]=(byte)(nCleanMode&0xff);
        }
        sTemp[2]=(byte)(nCleanMask&0xff);
        sTemp[3]=(byte)(nSelectClean&0xff);
		return HexStrUtils.bytesToHexString(sTemp);
	}
	/**
	 * This flag is separate from nSelectClean and the day mask; nothing in this class links them.
	 */
	public boolean isScheduleEnable()
	{
		return this.bScheduleSelectClean;
	}
	public void enableSchedule()
	{
		 bScheduleSelectClean=true;
	}
	public void disableSchedule()
	{
		 bScheduleSelectClean=false;
	}
}
