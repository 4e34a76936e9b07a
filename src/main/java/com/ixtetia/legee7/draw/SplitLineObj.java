/*
 * Models a dashed split line with two endpoints, keeping robot coordinates (ptStart/ptEnd) and map
 * coordinates (ptStartMap/ptEndMap) in step. setPosition and setMapPosition fill one pair from the
 * other. panHitTest picks a node that panOffset then moves, and panOffset recomputes the robot
 * pair after each move. getString encodes the endpoints in array coordinates as eight hex bytes.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

public class SplitLineObj extends DrawObj 
{
	public PointF	ptStartMap;
	public PointF	ptEndMap;

	public PointF	ptStart;//保存
	public PointF	ptEnd;

	final int GAP = 30;
	public SplitLineObj(int nCol,int nRow,int nSize)
	{
		super(nCol,nRow,nSize);
		ptStartMap = new PointF();
		ptEndMap = new PointF();
		ptStart = new PointF();
		ptEnd = new PointF();
		drawMode= DrawMode.SplitLine;
		nNodeCount=3;
	}

	public void setPosition(PointF pt1,PointF pt2)
	{
		ptStart=pt1;
		ptEnd =pt2;
		// y is negated before PtToMap, so robot coordinates have y pointing the opposite way to
		// map y.
		ptStartMap = PtToMap(new PointF(pt1.x,-pt1.y));//按照旧坐标系转
		ptEndMap =  PtToMap( new PointF(pt2.x,-pt2.y));//按照旧坐标系转
	}

	public void setMapPosition(PointF pt1,PointF pt2)
	{
		ptStartMap=pt1;
		ptEndMap =pt2;
		ptStart = PtMapToRobot(new PointF(ptStartMap.x,ptStartMap.y));
		ptEnd =  PtMapToRobot(new PointF(ptEndMap.x,ptEndMap.y));
	}
	public void draw(Canvas canvas,RectF rectDrawView,PointF ptCtrView,float scale)
	{
		PointF pt1= PtToDrawView(ptStartMap, rectDrawView, ptCtrView, scale);
		PointF pt2= PtToDrawView(ptEndMap, rectDrawView, ptCtrView, scale);
		Log.i("Touch",
				"draw x= point="+ptStartMap.x+" "+ptStartMap.y
						+" "+ptEndMap.x+" "+ptEndMap.y+"scale="+scale);
		Paint paint = new Paint();
		paint.setColor(-16737793);
		paint.setColor(-16737793);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(PublicDef.getInstance().LINE_WIDTH*scale);
		 // Dashes are 10 units on and 5 off; the effect is cleared before the endpoint anchors are
		 // drawn.
		 paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));  //虚线
		canvas.drawLine(pt1.x,pt1.y,pt2.x,pt2.y, paint);
		paint.setPathEffect(null);
		drawAnchor(canvas,new PointF(pt2.x,pt2.y), scale);
		drawAnchor(canvas,new PointF(pt1.x, pt1.y), scale);
	}
	/**
	 * 点中返回自身
	 * 未点中 返回null
	 * @param ptpt
	 * @return
	 */
	public DrawObj tapHitTest(PointF ptpt)
	{
		// Orders the endpoints so ptMin has the smaller y, then builds a parallelogram GAP units
		// wide on each side of the segment. If the y span is under 50, both ends are pushed out by
		// 50 so a flat line stays tappable. For example, (100,200) to (300,210) gives a shape from
		// x 70..130 at y 150 to x 270..330 at y 260.
		PointF ptMin =new PointF(ptStartMap.x,ptStartMap.y);
		PointF ptMax =new PointF(ptEndMap.x,ptEndMap.y);
		if (ptStartMap.y>ptEndMap.y)
		{
			ptMin.x=ptEndMap.x;
			ptMax.x=ptStartMap.x;
		}
		if (ptStartMap.y>ptEndMap.y)
		{
			ptMin.y=ptEndMap.y;
			ptMax.y=ptStartMap.y;
		}
		if (ptMax.y-ptMin.y<50)
		{
			ptMax.y+=50;
			ptMin.y-=50;
		}

		Path path =new Path(); //生成路径
		path.moveTo(ptMin.x-GAP,ptMin.y);
		path.lineTo( ptMin.x+GAP,ptMin.y);
		path.lineTo( ptMax.x+GAP,ptMax.y);
		path.lineTo( ptMax.x-GAP,ptMax.y);
		path.lineTo( ptMin.x-GAP,ptMin.y);
		path.close(); //封闭

		RectF rectF = new RectF();
		path.computeBounds(rectF, true);
		Region region =new Region();
		// The region is clipped to the path's own bounds, so it holds exactly the parallelogram.
		region.setPath(path, new Region((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom));

		if(region.contains((int)ptpt.x, (int)ptpt.y))
		{
			return this;
		}
		return null;
	}
	public int panHitTest(PointF pt)
	{
		// Nodes are checked in order: start anchor, end anchor, then the padded whole-line rect,
		// so an endpoint wins over the line body. The start reports 3 because panOffset moves the
		// start in case 3, while case 0 moves nothing.
		for (int i=0;i<nNodeCount;i++)
		{
			RectF rectNode=getNodeRect(i);
			if (rectNode.contains((int)pt.x, (int)pt.y))
			{
				if(i==0)
					i=3;//起点返回3
				return i;
			}
		}
		return -1;
	}
	public void panOffset(PointF ptOffsetMap,int nodeIndex)
	{
		switch (nodeIndex) 
		{
		case 0:
			break;
		case 1:
			ptEndMap.x+=ptOffsetMap.x;
			ptEndMap.y+=ptOffsetMap.y;
			break;
		case 2:
			ptStartMap.x+=ptOffsetMap.x;
			ptStartMap.y+=ptOffsetMap.y;
			ptEndMap.x+=ptOffsetMap.x;
			ptEndMap.y+=ptOffsetMap.y;
			break;
		case 3:
			ptStartMap.x+=ptOffsetMap.x;
			ptStartMap.y+=ptOffsetMap.y;
			break;
		default:
			break;
		}
		ptStart = PtMapToRobot(new PointF(ptStartMap.x,ptStartMap.y));
		ptEnd =  PtMapToRobot(new PointF(ptEndMap.x,ptEndMap.y));
	}	
	
	/**
	 * Nodes 0 and 1 are anchor rects at the start and end; node 2 is the rect spanning both
	 * endpoints, padded by GAP on every side.
	 */
	RectF getNodeRect(int nodeIndex)
	{
		PointF pt=new PointF(0,0);
		switch (nodeIndex) {
		case 0:
			pt = new PointF(ptStartMap.x, ptStartMap.y);
			break;
		case 1:
			pt = new PointF(ptEndMap.x, ptEndMap.y);
			break;
		case 2:
			RectF rectF=getNormalRect(new PointF(ptStartMap.x, ptStartMap.y),
									  new PointF(ptEndMap.x, ptEndMap.y));
			rectF.left-=GAP;
			rectF.right+=GAP;
			rectF.top-=GAP;
			rectF.bottom+=GAP;
			return rectF;
		default:
			break;
		}
		return getAnchorRect(pt);
	}
	public String getString()
	{
		PointF ptA= getStartPtMap();
		PointF ptB= getEndPtMap();
		byte sTemp[] = new byte[8];
		// Coordinates are truncated to short and written low byte first, x then y for start then
		// end; 300.7 becomes 300, stored as 0x2C, 0x01.
		short nX1 = (short)(ptA.x);
		short nY1 = (short)(ptA.y);
		short nX2 = (short)(ptB.x);
		short nY2 = (short)(ptB.y);
		sTemp[0 ]=(byte)(nX1&0xff);
		sTemp[1 ]=(byte)((nX1>>8)&0xff);
		sTemp[2 ]=(byte)(nY1&0xff);
		sTemp[3]=(byte)((nY1>>8)&0xff);
		sTemp[4 ]=(byte)(nX2&0xff);
		sTemp[5 ]=(byte)((nX2>>8)&0xff);
		sTemp[6]=(byte)(nY2&0xff);
		sTemp[7]=(byte)((nY2>>8)&0xff);
		return HexStrUtils.bytesToHexString(sTemp);
	}
	public PointF	getStartPtMap()
	{
		return mapToArray(ptStartMap);
	}
	public PointF	getEndPtMap()
	{
		return mapToArray(ptEndMap);
	}
}
