/*
 * Runs the same loading sequence for the current map, keyed on the ordinal of the task state.
 * doMainJob resets the state to STATE_NONE and dispatches. checkMapConfig either settles at
 * STATE_DONE or restarts when the cleaning flag in the config changes between checks. Drawing, hit
 * testing and unselecting use m_app.currentMapObj, with virtual walls, forbidden areas and
 * curtains drawn as separate layers.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.util.Size;

import com.ixtetia.legee7.draw.DrawObj;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;

//编辑当前地图类
public class Legee7EltadorCurrentMap extends Legee7EltadorNewConfig {
    DrawScaleRulerView drawRulerView;
    enum DrawState {
        Draw_Select,
        Draw_VirtualWall,
        Draw_ForbiddenArea,
        Draw_Region_Rename,
        Draw_Region_Combine,
        Draw_Region_Spilit,
        Draw_Region_Clean_Mode
    };

    /**
     * Initialised to Draw_Select and not reassigned anywhere in this class.
     */
    public DrawState drawState = DrawState.Draw_Select;
    Legee7DrawMapView editMapView;

    public Legee7EltadorCurrentMap(Handler handler, Legee7DrawMapView editMapView, LEGEE legee) {
        super(handler, editMapView, legee);
        this.editMapView = editMapView;
    }

    // 主处理任务
    @Override
    public void doMainJob() {
        // Starting at STATE_NONE means each main job repeats the whole sequence from its first
        // step.
        legee7EltadorTaskState = Legee7EltadorState.STATE_NONE;
        gotoNextAction();
    }

    // 绘制处理
    @Override
    public void draw(Canvas canvas, RectF srcRect, PointF offset,  float retioScreen) {
        // Base layers come first, so the currentMapObj overlays drawn after them stay visible on
        // top.
        mapObj.draw(canvas, srcRect, offset, retioScreen);
        stationObj.draw(canvas, srcRect, offset, retioScreen);
        robotObj.draw(canvas, srcRect, offset, retioScreen);

        m_app.currentMapObj.drawVirtualWall(canvas, srcRect, offset, retioScreen);
        m_app.currentMapObj.drawForbidden(canvas, srcRect, offset, retioScreen);
        // The curtain is drawn last of the overlays, so it covers virtual walls and forbidden
        // areas where they overlap.
        m_app.currentMapObj.drawCurtain(canvas,srcRect, offset, retioScreen);

        if(drawRulerView != null) {
            // Updates the ruler's scale from the same ratio and source rectangle used to draw the
            // map, sized in grid columns and rows.
            drawRulerView.setScale(retioScreen,srcRect,  new Size(nMapCol, nMapRow),  nGridSize);
        }
    }

    // Dispatches on the ordinal of the current task state
    @Override
    public void gotoNextAction() {
        // Cases are ordinals of Legee7EltadorState, so reordering or inserting constants there
        // changes which step runs.
        switch (legee7EltadorTaskState.ordinal()) {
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
                // Resets the state without dispatching, which leaves the sequence idle until the
                // next gotoNextAction call.
                this.legee7EltadorTaskState = Legee7EltadorState.STATE_NONE;
                break;
            case 25:
                // A null listener makes this final hand-off a no-op.
                if(getListener() != null) {
                    getListener().eltadorReadyForNextTask();
                }
                break;
            default:
                break;
        }
    }
    // 检查下地图配置
    @Override
    public void checkMapConfig() {
        // Equal flags end the sequence at STATE_DONE. Unequal flags restart it from STATE_NONE
        // through the gotoNextAction call below.
        if(mapInitConfigStart.bCleaning == mapInitConfig.bCleaning) {
            this.legee7EltadorTaskState = Legee7EltadorState.STATE_DONE;
            byte bCleaning = mapInitConfig.bCleaning;
        } else {
            this.legee7EltadorTaskState = Legee7EltadorState.STATE_NONE;
        }
        // The snapshot is replaced after comparing, so the next check measures change since this
        // one.
        mapInitConfigStart = mapInitConfig;
        gotoNextAction();
    }
    @Override
    public void addConfigData(byte[] cmd) {
        Log.d("8888", " addConfigData()=>>");
        MapInitConfig config = new MapInitConfig(cmd);
        // The first packet always sets the config and marks it as set. After that, STATE_DONE
        // accepts only a packet with a different cleaning flag, while any other state takes every
        // packet.
        if(bSetMapConfig == false) {
            mapInitConfig = config;
            bSetMapConfig = true;
        } else {
            if(legee7EltadorTaskState == Legee7EltadorState.STATE_DONE) {
                if(mapInitConfig.bCleaning != config.bCleaning) {
                    mapInitConfig = config;
                }
            } else {
                mapInitConfig = config;
            }
        }
    }

    @Override
    public DrawObj tapHitTest(PointF cMapPos) {
        // The result is returned unchanged, and the listener's dynamic callback fires on every
        // tap.
        DrawObj obj = m_app.currentMapObj.tapHitTest(cMapPos);
        if(getListener() != null) {
            getListener().eltadorReadyForDynamic();
        }
        return obj;
    }

    public void unselectAll() {
        // Deselects in both model and view so they do not disagree about what is selected.
        m_app.currentMapObj.unselectAll();
        editMapView.unselectAll();
    }

}
