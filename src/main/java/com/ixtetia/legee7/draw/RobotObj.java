/*
 * Places and draws the robot icon on the map. addRobotPosition takes a RobotPosture, negates its Y
 * and passes the point through the inherited PtToMap into ptRobot. draw converts that point with
 * PtToDrawView and paints a posture-specific bitmap around it. Until a posture arrives, ptRobot
 * holds NONE_DOCKER_POSITION on both axes and draw paints nothing. getRobotArea and getPath build
 * a square around ptRobot, sized from the shared PublicDef grid size and scale. m_Context must be
 * set before drawing, because draw decodes the icon from its resources.
 */
package com.ixtetia.legee7.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.ixtetia.legee7.R;
import com.ixtetia.legee7.RobotPosture;

public class RobotObj extends DrawObj{
    public RobotPosture mRobotPosture = null;
    public Context m_Context = null;

    /**
     * Holds NONE_DOCKER_POSITION on both axes until addRobotPosition replaces it.
     */
    PointF ptRobot;

    public RobotObj(int MapCol, int MapRow, int GridSize) {
        super(MapCol, MapRow, GridSize);
        drawMode = DrawMode.Robot;
        ptRobot = new PointF(PublicDef.NONE_DOCKER_POSITION, PublicDef.NONE_DOCKER_POSITION);
    }
    @Override
	public void draw(Canvas canvas, RectF displayRect, PointF startPoint, float zoomRatio) {
        // Skipping here also keeps mRobotPosture, which stays null until a position is added, from
        // being read below.
        if (ptRobot.x == PublicDef.NONE_DOCKER_POSITION && ptRobot.y == PublicDef.NONE_DOCKER_POSITION)
            return;

        Bitmap icon = null;
        // The index is clamped to 0..15 and written back into the shared RobotPosture, because the
        // icon is picked by offset from a base drawable id; for example, 20 becomes 15 and -3
        // becomes 0.
        if (mRobotPosture.nRobotPostureIndex > 15) {
            mRobotPosture.nRobotPostureIndex = 15;
        } else if (mRobotPosture.nRobotPostureIndex < 0) {
            mRobotPosture.nRobotPostureIndex = 0;
        }

        // Offsetting the resource id relies on the 16 frames of each icon set having consecutive
        // ids; a charging status of 1 switches to the second set.
        int nPostureID = R.drawable.custom_big_jet_0 + mRobotPosture.nRobotPostureIndex;
        if (mRobotPosture.bChargingStatus == 1) {
            nPostureID = R.drawable.blue_logo_big_0 + mRobotPosture.nRobotPostureIndex;
        }

        // The bitmap is decoded on every draw and recycled at the end, so no bitmap is kept
        // between frames.
        icon = BitmapFactory.decodeResource(m_Context.getResources(), nPostureID);
        final Rect rect = new Rect(0, 0, icon.getWidth(), icon.getHeight());

        // The size scales with zoom but never drops below 30; for example, Robot_Dim 300 at zoom
        // 0.05 gives 15, which is raised to 30, so w = h = 15 and the icon is a 30 x 30 square
        // centred on the robot.
        float fRobot_Dim = PublicDef.getInstance().Robot_Dim * zoomRatio;
        fRobot_Dim = (fRobot_Dim < 30) ? 30:fRobot_Dim;
        final int w = (int)(fRobot_Dim/2);
        final int h = (int)(fRobot_Dim/2);

        PointF displayPoint = PtToDrawView(ptRobot, displayRect, startPoint, zoomRatio);
        float bodyLeft = displayPoint.x - w;
        float bodyRight = displayPoint.x + w;
        float bodyTop = displayPoint.y - h;
        float bodyBottom = displayPoint.y + h;
        final RectF dst = new RectF(bodyLeft, bodyTop, bodyRight, bodyBottom);
        Paint paint = new Paint();
        canvas.drawBitmap(icon, rect, dst, paint);
        icon.recycle();
    }
    public void addRobotPosition(RobotPosture info) {
        mRobotPosture = info;
        Log.d("8888", "接收到座標 x=" + mRobotPosture.robotX + ",,y=" + (-mRobotPosture.robotY));
        final float fX = mRobotPosture.robotX;
        final float fY = -mRobotPosture.robotY; // 應用程式 Y 向下為正
        ptRobot = PtToMap(new PointF(fX, fY));
    }
	/**
	 * The clone gets its own ptRobot but shares the same RobotPosture object, so clamping or a
	 * charging change on one is seen by both; the clone's m_Context starts null.
	 */
	public RobotObj cloneObj() {
        RobotObj robotObj = new RobotObj(nMapCol, nMapRow, nGridSize);
        if (mRobotPosture != null)
            robotObj.addRobotPosition(mRobotPosture);
        return robotObj;
    }
    public RectF getRobotArea() {
        // Integer math: with grid 50 and scale 2, 330 / 50 = 6 and 6 * 2 = 12, a half-width of 6;
        // after setMapConfig(100, 100, 50), 6 * 20 = 120, a half-width of 60. A grid size above
        // 330 gives 0.
        int nRobot_Dim = 330 / PublicDef.getInstance().LEGEE7_MAP_GRID_SIZE * PublicDef.getInstance().Config_Scale;
        final int w = nRobot_Dim / 2;
        final int h = nRobot_Dim / 2;
        return new RectF(ptRobot.x - w, ptRobot.y - h, ptRobot.x + w, ptRobot.y + h);
    }
    public boolean isNoneRobotPosition() {
        // draw skips only when both coordinates are at the sentinel, whereas this method reports
        // no position when either one is.
        if (ptRobot.x == PublicDef.NONE_DOCKER_POSITION || ptRobot.y == PublicDef.NONE_DOCKER_POSITION)
            return true;

        return false;
    }
    /**
     * Before the first addRobotPosition there is no icon to recolour; each posture carries its own
     * charging status.
     */
    public void ChargingStatusChange(int nStatus) {
        // The change shows at the next draw, which reads bChargingStatus to choose the icon set.
        if (mRobotPosture != null)
            mRobotPosture.bChargingStatus = nStatus;
    }
	/**
	 * The path uses the same map coordinates as ptRobot, not the zoomed view coordinates that draw
	 * uses.
	 */
	public Path getPath() {
        final RectF box = getRobotArea();
        PointF topLeft = new PointF(box.left, box.top);
        PointF topRight = new PointF(box.right, box.top);
        PointF bottomRight = new PointF(box.right, box.bottom);
        PointF bottomLeft = new PointF(box.left, box.bottom);

        Path path = new Path();
        path.moveTo(topLeft.x, topLeft.y); // Starting point
        path.lineTo(topRight.x, topRight.y); // To right
        path.lineTo(bottomRight.x, bottomRight.y); // Down
        path.lineTo(bottomLeft.x, bottomLeft.y); // To left
        path.lineTo(topLeft.x, topLeft.y); // Up, back to starting point
        path.close();

        return path;

    }

}
