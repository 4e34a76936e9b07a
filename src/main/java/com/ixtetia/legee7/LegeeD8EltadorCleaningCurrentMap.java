/*
 * Loads and draws the map that is shown while the robot is cleaning. doMainJob resets the task
 * state and calls gotoNextAction, which runs one inherited step for each state ordinal: create
 * objects, query map info, fetch zone, wall and forbidden-area data, copy, refresh the view, then
 * check the config. checkMapConfig decides whether the sequence finishes or starts again. It
 * compares the cleaning flag saved at the previous check with the one last stored by
 * addConfigData. draw stacks the base map, the edited current map's objects and custom zones, the
 * station and the robot.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.Log;
import android.util.Size;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.draw.CurrentMapObj;
import com.ixtetia.legee7.draw.DrawObj;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.draw.MapObj;
import com.ixtetia.legee7.draw.PublicDef;
import com.ixtetia.legee7.draw.RobotObj;
import com.ixtetia.legee7.draw.StationObj;

public class LegeeD8EltadorCleaningCurrentMap extends Legee7EltadorNewConfig {
	/**
	 * The constructor sets this to Draw_Select, the only DrawState this class assigns.
	 */
	public DrawState drawState;
	/**
	 * Optional; draw updates the ruler only when this is non-null.
	 */
	DrawScaleRulerView drawRulerView;
	/**
	 * Keeps the view passed to the constructor, so unselectAll can clear that view's selection as
	 * well.
	 */
	Legee7DrawMapView editMapView;

	public LegeeD8EltadorCleaningCurrentMap(Handler handler, Legee7DrawMapView legee7DrawMapView, LEGEE legeeDevice1) {
		super(handler,legee7DrawMapView, legeeDevice1);
		drawState = DrawState.Draw_Select;
		editMapView = legee7DrawMapView;
	}

	@Override
	public void doMainJob() {
		// Resetting to STATE_NONE restarts the sequence, and gotoNextAction runs whichever step
		// that state's ordinal selects.
		legee7EltadorTaskState = Legee7EltadorState.STATE_NONE;
		gotoNextAction();
	}

	@Override
	public void draw(Canvas canvas, RectF drawRect, PointF viewMove, float scale1) {
		// Layers are painted back to front, so the station and robot drawn last sit on top of the
		// map and zones.
		mapObj.draw(canvas, drawRect, viewMove, scale1);
		m_app.getEditingCurrentMap().drawD8Obj(canvas, drawRect, viewMove, scale1);
		// Only the custom zones get the nMapShiftX/nMapShiftY offset here; the other layers are
		// drawn unshifted.
		m_app.getEditingCurrentMap().drawCustomZoneDownShiftCleaning(canvas, drawRect,viewMove, scale1,nMapShiftX,nMapShiftY);
		stationObj.draw(canvas, drawRect, viewMove, scale1);
		robotObj.draw(canvas, drawRect, viewMove, scale1);

		if (drawRulerView != null) {
			// The ruler gets the current zoom, draw rect, map size in columns by rows and grid
			// pitch, so its marks follow the zoom.
			drawRulerView.setScale(scale1, drawRect, new Size(nMapCol, nMapRow), nGridSize);
		}
	}

	@Override
	public void gotoNextAction() {
		// Cases are positions of the current state within Legee7EltadorState
		int stateOrdinal = legee7EltadorTaskState.ordinal();
		// Case numbers follow the declaration order of Legee7EltadorState, so reordering that enum
		// changes which step runs. Ordinals not listed do nothing.
		switch (stateOrdinal) {
		case 0:
			createMapObj();
			break;
		case 3:
			queryAllMapInfo();
			break;
		case 5:
			queryZoneMapInfo();
			break;
		case 6:
			processMapError();
			break;
		case 7:
			askZoneMapData();
			break;
		case 9:
			askVirtualWallData();
			break;
		case 11:
			askForbiddenAreaData();
			break;
		case 13:
			copyCurrentMapData();
			break;
		case 22:
			processUpdateDrawView();
			break;
		case 23:
			checkMapConfig();
			break;
		case 24:
			// Resets the state without calling gotoNextAction, so the sequence stops until
			// something starts it again.
			legee7EltadorTaskState = Legee7EltadorState.STATE_NONE;
			break;
		case 25:
			// With no listener set, this final state does nothing.
			if (getListener() != null) {
				getListener().eltadorReadyForNextTask();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void checkMapConfig() {
		// If the cleaning flag is unchanged since the last check, loading is done; otherwise the
		// state returns to STATE_NONE. For example, a saved flag of 0 and a latest flag of 1 gives
		// STATE_NONE, and the step run below starts the load over.
		if (mapInitConfigStart.bCleaning == mapInitConfig.bCleaning) {
				legee7EltadorTaskState = Legee7EltadorState.STATE_DONE;
				byte nCoord = mapInitConfig.bCleaning;
		} else {
			legee7EltadorTaskState = Legee7EltadorState.STATE_NONE;
		}

		// The latest config becomes the baseline for the next check. addConfigData stores a new
		// object rather than changing this one, so the baseline keeps its values.
		mapInitConfigStart = mapInitConfig;
		gotoNextAction();
	}

	@Override
	public void addConfigData(byte[] data) {
		Log.d("8888", " addConfigData()=>>");
		// The bytes are parsed before any check. The first call after bSetMapConfig is false just
		// stores the result and sets the flag.
		MapInitConfig temp = new MapInitConfig(data);
		if (bSetMapConfig == false) {
			mapInitConfig = temp;
			bSetMapConfig = true;
			return;
		}
		// Once done, only a change of the cleaning flag replaces the config
		if (legee7EltadorTaskState == Legee7EltadorState.STATE_DONE) {
			if (mapInitConfig.bCleaning != temp.bCleaning) {
				mapInitConfig = temp;
			}
			return;
		}
		// In any state other than STATE_DONE, each new config replaces the stored one.
		mapInitConfig = temp;
	}


	@Override
	public DrawObj tapHitTest(PointF point) {
		// The listener gets eltadorReadyForDynamic whether or not an element was hit; the caller
		// tells the cases apart by a null return.
		DrawObj objMovingElement = m_app.getEditingCurrentMap().tapHitTestD8(point);
		if (objMovingElement != null) {
			if (getListener() != null) {
				getListener().eltadorReadyForDynamic();
			}
		} else {
			if (getListener() != null) {
				getListener().eltadorReadyForDynamic();
			}
		}
		return objMovingElement;
	}

	public void unselectAll() {
		m_app.getEditingCurrentMap().unselectAll();
		editMapView.unselectAll();
	}

	@Override
	public boolean isDockerFree() {
		// Turns the station outline into a Region clipped to its own bounding box, so
		// isDockerFreeD8 can test overlap by area.
		Path path = stationObj.getStationPath();
		RectF rect = new RectF();
		path.computeBounds(rect, true);
		Region r1 = new Region();
		r1.setPath(path, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
		return  m_app.getEditingCurrentMap().isDockerFreeD8(r1);
	}

	public boolean isRobotFree() {
		// A robot with no position counts as free, and no region test is made.
		if (robotObj.isNoneRobotPosition()) {
			return true;
		}
		Path path = robotObj.getPath();
		RectF rect = new RectF();
		path.computeBounds(rect, true);
		Region r1 = new Region();
		r1.setPath(path, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
		return m_app.getEditingCurrentMap().isRobotFreeD8(r1);
	}


	@Override
	public void createMapObj7() {

		SDKLog.c("createMapObj7 >>");
		// Runs once; later calls return at once while bCreateObj is true.
		if(bCreateObj){
			return;
		}
		// With no config received yet, the grid size comes from the PublicDef defaults.
		if(!bSetMapConfig){
			nMapRow = PublicDef.getInstance().getRow();
			nMapCol = PublicDef.getInstance().getCol();
			nGridSize = PublicDef.getInstance().getPitch();
		}

		// An existing currentMapObj is reused as is; a new one is filled from data saved for this
		// device's MAC address.
		if(m_app.currentMapObj == null) {
			m_app.currentMapObj = new CurrentMapObj(nMapCol, nMapRow, nGridSize);
			m_app.loadCurrentMapData(legeeDevice.getMacAddress());

		}
		if(m_app.currentMapObjCleaning == null) {
			m_app.currentMapObjCleaning = new CurrentMapObj(nMapCol, nMapRow, nGridSize);
		}
		// An existing mapObj is kept but cleared with resetAllData.
		if (mapObj == null) {
			mapObj = new MapObj(nMapCol, nMapRow, nGridSize);
		}else {
			mapObj.resetAllData();
		}

		if (robotObj == null) {
			robotObj = new RobotObj(nMapCol, nMapRow, nGridSize);
			robotObj.m_Context = m_Context;
		}

		if (stationObj == null) {

			stationObj = new StationObj(nMapCol, nMapRow, nGridSize);
			stationObj.m_Context = this.m_Context;
			if(m_app.currentMapObjCleaning != null){
				SDKLog.c(" createMapObj7::stationObj.setDockerPosition=>>");
				stationObj.setDockerPosition(m_app.currentMapObjCleaning.nDockerX, m_app.currentMapObjCleaning.nDockerY);
				// The docker position is always copied, but the angle is applied only when
				// nDockerFlag equals 0x55aa.
				if (m_app.currentMapObjCleaning.nDockerFlag == 0x55aa) {
					stationObj.setAngle(m_app.currentMapObjCleaning.nDockerAngle);
				}
			}

		}

		bCreateObj = true;
		SDKLog.c("createMapObj7 <<");
	}


	enum DrawState {
		Draw_Select,
		Draw_VirtualWall,
		Draw_ForbiddenArea,
		Draw_Region_Rename,
		Draw_Region_Combine,
		Draw_Region_Spilit,
		Draw_Region_Clean_Mode
	};


}
