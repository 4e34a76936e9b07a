/*
 * Holds the robot's current grid map together with the editable overlays drawn on it: virtual
 * walls, forbidden, curtain, low-cross, carpet and custom zones, split lines and rooms. These live
 * in a legacy family of lists and a D8 family. processCombineData and processCombineDataD8 cut a
 * combined binary message into per-kind byte slices, keep those slices so the restore methods can
 * rebuild the lists later, and record a serialized snapshot that the change checks compare
 * against. All tap handlers share one selected overlay through activeDrawObj and one room
 * selection list that the merge, split, clean-mode and schedule flows read and rewrite. Schedule
 * choices move in and out through roomArray as pairs of room id and mode byte.
 */
package com.ixtetia.legee7.draw;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.CBitmap;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.RunLengthHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cell array map, its bounds mMinPointX..mMaxPointY, the run-length header and both bitmaps
 * are inherited from MapObj. This class adds overlay objects, room selection and the parsing of
 * the combined overlay message on top of them.
 */
public class CurrentMapObj extends MapObj {
    /**
     * Side length given to every new zone, half of 40 times Config_Scale, so with Config_Scale 2 a
     * new zone spans 40 by 40. As a final instance field it is computed once when the object is
     * built, so later changes to Config_Scale do not resize new zones.
     */
    public final int ZONE_DEFAULT_SIZE = PublicDef.getInstance().Config_Scale * 40 /2; 			//禁区或窗帘默认大小

    /**
     * The single selected overlay or room. setActiveDrawObiect keeps its bSelect flag true and
     * clears the flag on the object it replaces; the tap, delete, unselect and rename paths set it
     * back to null.
     */
    public DrawObj activeDrawObj;

    /*********************************************************************************************/
    /* 保存上次的 LegeeZone */
    public ArrayList<VirtualWallObj> virtualWallArray = new ArrayList<VirtualWallObj>();			//虚拟墙
    /**
     * Legacy overlay lists. The non-D8 process methods rebuild them from wall_data and the other
     * kept slices, and the non-D8 get...String methods serialize them for sending and for the
     * change snapshot.
     */
    public ArrayList<ForbiddenZoneObj> forbiddenAreaArray = new ArrayList<ForbiddenZoneObj>();		//禁区
    public ArrayList<CurtainZoneObj> curtainAreaArray = new ArrayList<CurtainZoneObj>();			//窗帘
    public ArrayList<LowCrossObj> lowCrossArray = new ArrayList<LowCrossObj>();					//跨越物

    /**
     * Lines drawn across the selected room while splitting it; getSplitString, isInRoom and
     * isCrossRoom read only the first entry, and clearRoomSelect empties the list.
     */
    public ArrayList<SplitLineObj> splitLineArray = new ArrayList<SplitLineObj>();					//分割线
    /**
     * Every room parsed from the room slice. processRoomData clears this list and fills it with
     * new RoomObj instances on each call.
     */
    public ArrayList<RoomObj> roomObjArray = new ArrayList<RoomObj>();								//区域
    /**
     * Rooms picked by the user, in tap order. That order sets nCleanIndex in the clean-mode setups
     * and the order of ids written by getSelectSchedule. The merge flow caps it at two entries and
     * the split flow at one.
     */
    public ArrayList<RoomObj> roomObjSelectedArray = new ArrayList<RoomObj>();					//选择的区域

    /**
     * D8 overlay lists, filled by the ...D8 process methods from 16-byte wall and custom-zone
     * records and 32-byte zone, curtain, carpet and low-cross records.
     */
    public ArrayList<D8VirtualWallObj> virtualWallArrayD8 = new ArrayList<D8VirtualWallObj>();		//虚拟墙
    public ArrayList<D8ForbiddenZoneObj> forbiddenAreaArrayD8 = new ArrayList<D8ForbiddenZoneObj>();//禁区
    public ArrayList<D8CurtainZoneObj> curtainAreaArrayD8 = new ArrayList<D8CurtainZoneObj>();		//窗帘
    public ArrayList<D8LowCrossObj> lowCrossArrayD8 = new ArrayList<D8LowCrossObj>();				//跨越物
    public ArrayList<CustomZoneObj> customZoneArrayD8 = new ArrayList<CustomZoneObj>();			//自定义
    public ArrayList<D8CarpetObj> carpetArrayD8 = new ArrayList<D8CarpetObj>();					//地毯


    /*时间戳 上次时间戳*/
    public String sTimeStamp = null;
    /*********************************************************************************************/

    public int nDockerX = PublicDef.NONE_DOCKER_POSITION;
    /**
     * Both docker coordinates start at PublicDef.NONE_DOCKER_POSITION; nDockerFlag and
     * nDockerAngle start at 0.
     */
    public int nDockerY = PublicDef.NONE_DOCKER_POSITION;
    public int nDockerFlag = 0;
    public int nDockerAngle = 0;

    /**
     * Day index for the clean-mode views. Values below 8 pick one bit, 1 << day, of a room's clean
     * mask. The value 8 switches getRoomString, setupCleanModeRoom and drawRegionNameCleanMode to
     * their all-schedule paths.
     */
    public int nSelectDay = 0;								//schedule select
    /**
     * Written at the end of processCombineData and processCombineDataD8, each in its own family's
     * format. Any check that compares against it must build its string from the same getters in
     * the same order as the parse that wrote it.
     */
    String sLastStateString = "";								//判断 wall禁区窗帘跨越 是否有变化
    String sLastRoomStateString = "";							//判断房间是否有变化

    /*地图信息 Map info*/
    byte room_data[] = null;
    /**
     * Raw slices copied from the last combined message. Each one starts with its count byte and is
     * null when that kind had no items. The restore methods reparse these slices to throw away the
     * user's edits.
     */
    byte wall_data[] = null;
    byte forbidden_data[] = null;
    byte curtain_data[] = null;
    byte lowcross_data[] = null;
    byte custom_zone__data[] = null;
    byte carpet_data[] = null;


    /*地图属性 map property*/
    public Boolean b32BitData = false;
    /**
     * Up to 100 pairs of room id and mode byte. The first pair whose id is zero ends the list.
     */
    byte roomArray[] = new byte[200];
    /**
     * Set from the message marker before any offsets are read. Each flag that is true adds one
     * 2-byte offset to the header that follows the marker.
     */
    boolean bSupportCurtain = false;
    boolean bSupportLowCross = false;
    boolean bSupportCarpet = false;
    boolean bSupportCustomZone = false;
    boolean bSupportThumbTimestamp = false;

    /**
     * Cleared and refilled by each D8 parse whose marker announces timestamps. Keys are the zone
     * id written in decimal, which is the same form getZonMapMapTimeStamp produces with %d, so
     * lookups match.
     */
    ConcurrentHashMap<String,String> dictThumbstamp = new ConcurrentHashMap<String,String>();//区域ID -> 6字节时间戳(十六进制字符串)

    /**
     * Passes the grid size to MapObj, marks this object as the current-map draw mode, and then
     * allocates cell storage and bitmaps through initMap.
     */
    public CurrentMapObj(int nCol, int nRow, int nSize) {
        super(nCol, nRow, nSize);
        drawMode = DrawObj.DrawMode.MapCurrent;
        initMap();
    }

    @Override
    public void initMap() {
        // Both bitmaps are sized as grid cells times Config_Scale. For example, 400 columns by 300
        // rows at scale 2 give 800 by 600.
        allocMapMemory();
        resetConfig();
        int height = nMapRow * PublicDef.getInstance().Config_Scale;
        int width = nMapCol * PublicDef.getInstance().Config_Scale;
        bitmapAll = new CBitmap(width, height);
        bitmapForView = new CBitmap(width, height);
        // Set only after the storage and both bitmaps exist.
        isMapConfigured = true;
    }

    public boolean isHaveMap() {
        // A map counts as present as soon as addMapData has stored any timestamp.
        if (sTimeStamp == null) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isSameMap(String sCompareTimeStamp) {
        // Returns true only when a stored timestamp exists and compareTo finds it equal to the one
        // given. With nothing stored it returns false, so the first map that arrives is always
        // processed.
        if (sTimeStamp != null &&
                sTimeStamp.compareTo(sCompareTimeStamp) == 0) {//时间戳没变化，不处理
            return true;
        } else {
            return false;
        }
    }


    /**
     * Stores the new timestamp first, then clears old data, decodes the run-length stream into the
     * cell array, and finally redraws. Because drawAllBitmap runs last, the bitmaps are painted
     * from the freshly filled cells.
     */
    public void addMapData(RunLengthHeader rlHeader, byte[] bData, String sCompareTimeStamp) {
        /*1.资源释放 Release resources*/
        sTimeStamp = sCompareTimeStamp;
        resetAllData();
        /*2.分析位图 Analytical bitmap*/
        fillMapArray(rlHeader, bData);
        /*3.绘制地图 Drawing a map*/
        drawAllBitmap();
    }

    /**
     * Each draw helper passes the same target rect, center point and zoom ratio to every object of
     * one kind in list order. Later objects therefore paint over earlier ones on the canvas.
     */
    public void drawVirtualWall(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (VirtualWallObj wall : virtualWallArray) {
            wall.draw(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void drawForbidden(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (ForbiddenZoneObj forbidden : forbiddenAreaArray) {
            forbidden.draw(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void drawCurtain(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (CurtainZoneObj curtain : curtainAreaArray) {
            curtain.draw(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void drawLowCross(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (LowCrossObj lowcross : lowCrossArray) {
            lowcross.draw(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void drawD8Forbidden(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (D8ForbiddenZoneObj forbidden : forbiddenAreaArrayD8) {
            forbidden.draw(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void drawD8Curtain(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (D8CurtainZoneObj curtain : curtainAreaArrayD8) {
            curtain.draw(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void drawD8Carpet(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (D8CarpetObj carpet : carpetArrayD8) {
            carpet.draw(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void drawD8LowCross(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (D8LowCrossObj lowcross : lowCrossArrayD8) {
            lowcross.draw(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void drawD8VirtualWall(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (D8VirtualWallObj virtualwall : virtualWallArrayD8) {
            virtualwall.draw(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    /**
     * Each custom zone is drawn twice: its shape first, then its clean-mode marks on top of it.
     */
    public void drawD8CustomZone(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (CustomZoneObj obj : customZoneArrayD8) {
            obj.draw(canvas, dstRect, centerPt, fCurrentRatio);
            obj.drawCleanMode(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    /**
     * The DownShift helpers forward nWidth unchanged but negate nHeigth before calling
     * drawDownShift, so callers pass the vertical shift with the opposite sign from what the
     * objects receive.
     */
    public void drawVirtualWallDownShift(Canvas canvas, RectF dstRect, PointF centerPt,
                                         float fCurrentRatio, int nWidth, int nHeigth) {
        for (VirtualWallObj wall : virtualWallArray) {
            wall.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawForbiddenDownShift(Canvas canvas, RectF dstRect, PointF centerPt,
                                       float fCurrentRatio, int nWidth, int nHeigth) {
        for (ForbiddenZoneObj obj : forbiddenAreaArray) {
            obj.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawCurtainDownShift(Canvas canvas, RectF dstRect, PointF centerPt,
                                     float fCurrentRatio, int nWidth, int nHeigth) {
        for (CurtainZoneObj obj : curtainAreaArray) {
            obj.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawLowCrossDownShift(Canvas canvas, RectF dstRect, PointF centerPt,
                                      float fCurrentRatio, int nWidth, int nHeigth) {
        for (LowCrossObj obj : lowCrossArray) {
            obj.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    /**
     * The Down helpers call drawDown without any shift, for legacy walls and forbidden zones only.
     */
    public void drawVirtualWallDown(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (VirtualWallObj wall : virtualWallArray) {
            wall.drawDown(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void drawForbiddenDown(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (ForbiddenZoneObj obj : forbiddenAreaArray) {
            obj.drawDown(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void drawSplitLine(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (SplitLineObj obj : splitLineArray) {
            obj.draw(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    public DrawObj addVirtualWall() {
        // Places a default vertical wall in the active area: a quarter of the way across, 10 units
        // below the top, 100 units long. For example, an area with left 40, width 400 and top 20
        // gives a wall from (140,30) to (140,130). The wall is then added and selected.
        VirtualWallObj wall = new VirtualWallObj(nMapCol, nMapRow, nGridSize);

        Rect rect = getActiveArea();
        PointF startPt = new PointF();
        startPt.x = rect.left + (rect.width() / 4);
        startPt.y = rect.top + 10;

        PointF endPt = new PointF();
        endPt.x = startPt.x;
        endPt.y = startPt.y + 100;

        wall.setMapPosition(startPt, endPt);
        virtualWallArray.add(wall);

        setActiveDrawObiect(wall);
        return wall;
    }

    /**
     * The wall starts at the given point and runs straight down by Config_Scale*100/2, which is
     * 100 at scale 2. The new wall becomes the selected object.
     */
    public DrawObj addVirtualWall(PointF centerPt) {
        VirtualWallObj wall = new VirtualWallObj(nMapCol, nMapRow, nGridSize);

        PointF startPt = new PointF(centerPt.x, centerPt.y);

        PointF endPt = new PointF();
        endPt.x = startPt.x;
        endPt.y = startPt.y + PublicDef.getInstance().Config_Scale * 100 / 2;

        wall.setMapPosition(startPt, endPt);
        virtualWallArray.add(wall);

        setActiveDrawObiect(wall);
        return wall;
    }

    /**
     * Same placement as addVirtualWall(PointF), but the wall goes into the D8 wall list.
     */
    public DrawObj addD8VirtualWall(PointF centerPt) {
        D8VirtualWallObj wall = new D8VirtualWallObj(nMapCol, nMapRow, nGridSize);

        PointF startPt = new PointF(centerPt.x, centerPt.y);

        PointF endPt = new PointF();
        endPt.x = startPt.x;
        endPt.y = startPt.y + PublicDef.getInstance().Config_Scale * 100 / 2;

        wall.setMapPosition(startPt, endPt);
        virtualWallArrayD8.add(wall);

        setActiveDrawObiect(wall);
        return wall;
    }

    /**
     * Makes a default square zone. Its top-left corner sits half way across the active area and 10
     * units below its top, and each side is ZONE_DEFAULT_SIZE. The zone is added and selected.
     */
    public DrawObj addForbiddenArea() {
        ForbiddenZoneObj area = new ForbiddenZoneObj(nMapCol, nMapRow, nGridSize);

        Rect rect = getActiveArea();
        PointF startPt = new PointF();
        startPt.x = rect.left + (rect.width() / 2);
        startPt.y = rect.top + 10;

        PointF endPt = new PointF();
        endPt.x = startPt.x + ZONE_DEFAULT_SIZE;
        endPt.y = startPt.y + ZONE_DEFAULT_SIZE;

        area.setMapPosition(startPt, endPt);
        forbiddenAreaArray.add(area);

        setActiveDrawObiect(area);
        return area;
    }

    /**
     * The given point becomes the top-left corner, and the opposite corner lies ZONE_DEFAULT_SIZE
     * to the right and down. For example, (200,150) with a size of 40 gives (240,190).
     */
    public DrawObj addForbiddenArea(PointF centerPt) {
        ForbiddenZoneObj area = new ForbiddenZoneObj(nMapCol, nMapRow, nGridSize);

        getActiveArea();
        PointF startPt = new PointF(centerPt.x, centerPt.y);

        PointF endPt = new PointF(centerPt.x, centerPt.y);
        endPt.x = startPt.x + ZONE_DEFAULT_SIZE;
        endPt.y = startPt.y + ZONE_DEFAULT_SIZE;

        area.setMapPosition(startPt, endPt);
        forbiddenAreaArray.add(area);

        setActiveDrawObiect(area);
        return area;
    }

    /**
     * Same square placement as addForbiddenArea(PointF), but into the legacy curtain list; the new
     * curtain becomes the selection.
     */
    public DrawObj addCurtainArea(PointF centerPt) {
        CurtainZoneObj area = new CurtainZoneObj(nMapCol, nMapRow, nGridSize);

        getActiveArea();
        PointF startPt = new PointF(centerPt.x, centerPt.y);

        PointF endPt = new PointF(centerPt.x, centerPt.y);
        endPt.x = startPt.x + ZONE_DEFAULT_SIZE;
        endPt.y = startPt.y + ZONE_DEFAULT_SIZE;

        area.setMapPosition(startPt, endPt);
        curtainAreaArray.add(area);

        setActiveDrawObiect(area);
        return area;
    }

    /**
     * Same square placement for a legacy low-cross area, which is then selected.
     */
    public DrawObj addLowCross(PointF centerPt) {
        LowCrossObj area = new LowCrossObj(nMapCol, nMapRow, nGridSize);

        getActiveArea();
        PointF startPt = new PointF(centerPt.x, centerPt.y);

        PointF endPt = new PointF(centerPt.x, centerPt.y);
        endPt.x = startPt.x + ZONE_DEFAULT_SIZE;
        endPt.y = startPt.y + ZONE_DEFAULT_SIZE;

        area.setMapPosition(startPt, endPt);
        lowCrossArray.add(area);

        setActiveDrawObiect(area);
        return area;
    }

    /**
     * The default custom-zone size is converted to grid cells and then to view units. For example,
     * a default of 1000 with nGridSize 50 gives 20 cells, and at Config_Scale 2 the far corner
     * lies 20 right and 20 down from the given point.
     */
    public DrawObj addD8CustomZone(PointF centerPt) {
        CustomZoneObj area = new CustomZoneObj(nMapCol, nMapRow, nGridSize);

        getActiveArea();
        PointF startPt = new PointF(centerPt.x, centerPt.y);
        // Integer division, so a default size that nGridSize does not divide evenly is rounded
        // down to whole cells.
        int Size = PublicDef.CUSTOM_ZONE_DEFAULT_SIZE / nGridSize;//默认2000mm大小
        PointF endPt = new PointF(centerPt.x, centerPt.y);
        endPt.x = startPt.x + PublicDef.getInstance().Config_Scale * Size / 2;
        endPt.y = startPt.y + PublicDef.getInstance().Config_Scale * Size / 2;

        area.setMapPosition(startPt, endPt);
        customZoneArrayD8.add(area);

        setActiveDrawObiect(area);
        return area;
    }

    /**
     * Square D8 curtain at the given point, ZONE_DEFAULT_SIZE on each side, added and selected.
     */
    public DrawObj addD8CurtainArea(PointF centerPt) {
        D8CurtainZoneObj area = new D8CurtainZoneObj(nMapCol, nMapRow, nGridSize);

        getActiveArea();
        PointF startPt = new PointF(centerPt.x, centerPt.y);

        PointF endPt = new PointF(centerPt.x, centerPt.y);
        endPt.x = startPt.x + ZONE_DEFAULT_SIZE;
        endPt.y = startPt.y + ZONE_DEFAULT_SIZE;

        area.setMapPosition(startPt, endPt);
        curtainAreaArrayD8.add(area);

        setActiveDrawObiect(area);
        return area;
    }

    /**
     * Square D8 carpet at the given point, ZONE_DEFAULT_SIZE on each side, added and selected.
     */
    public DrawObj addD8Carpet(PointF centerPt) {
        D8CarpetObj area = new D8CarpetObj(nMapCol, nMapRow, nGridSize);

        getActiveArea();
        PointF startPt = new PointF(centerPt.x, centerPt.y);

        PointF endPt = new PointF(centerPt.x, centerPt.y);
        endPt.x = startPt.x + ZONE_DEFAULT_SIZE;
        endPt.y = startPt.y + ZONE_DEFAULT_SIZE;

        area.setMapPosition(startPt, endPt);
        carpetArrayD8.add(area);

        setActiveDrawObiect(area);
        return area;
    }

    /**
     * Square D8 low-cross area at the given point, ZONE_DEFAULT_SIZE on each side, added and
     * selected.
     */
    public DrawObj addD8LowCross(PointF centerPt) {
        D8LowCrossObj area = new D8LowCrossObj(nMapCol, nMapRow, nGridSize);

        getActiveArea();
        PointF startPt = new PointF(centerPt.x, centerPt.y);

        PointF endPt = new PointF(centerPt.x, centerPt.y);
        endPt.x = startPt.x + ZONE_DEFAULT_SIZE;
        endPt.y = startPt.y + ZONE_DEFAULT_SIZE;

        area.setMapPosition(startPt, endPt);
        lowCrossArrayD8.add(area);

        setActiveDrawObiect(area);
        return area;
    }

    /**
     * Square D8 forbidden zone at the given point, ZONE_DEFAULT_SIZE on each side, added and
     * selected.
     */
    public DrawObj addD8ForbiddenArea(PointF centerPt) {
        D8ForbiddenZoneObj area = new D8ForbiddenZoneObj(nMapCol, nMapRow, nGridSize);

        getActiveArea();
        PointF startPt = new PointF(centerPt.x, centerPt.y);

        PointF endPt = new PointF(centerPt.x, centerPt.y);
        endPt.x = startPt.x + ZONE_DEFAULT_SIZE;
        endPt.y = startPt.y + ZONE_DEFAULT_SIZE;

        area.setMapPosition(startPt, endPt);
        forbiddenAreaArrayD8.add(area);

        setActiveDrawObiect(area);
        return area;
    }


    /**
     * Keeps at most one object flagged bSelect. activeObj must not be null, because its flag is
     * set without a check.
     */
    public void setActiveDrawObiect(DrawObj activeObj) {
        if (activeDrawObj != null) {
            activeDrawObj.bSelect = false;
        }
        activeDrawObj = activeObj;
        activeDrawObj.bSelect = true;
    }

    @Override
    public DrawObj tapHitTest(PointF tapPoint) {
        // Hit priority is walls, then forbidden, curtain and low-cross areas. The first object
        // whose own tapHitTest returns non-null becomes the selection and is returned, so an
        // overlapping object later in the order cannot be reached by tapping.
        for (VirtualWallObj obj : virtualWallArray) {
            if (obj.tapHitTest(tapPoint) != null) {
                setActiveDrawObiect(obj);
                return obj;
            }
        }

        for (ForbiddenZoneObj obj : forbiddenAreaArray) {
            if (obj.tapHitTest(tapPoint) != null) {
                setActiveDrawObiect(obj);
                return obj;
            }
        }

        for (CurtainZoneObj obj : curtainAreaArray) {
            if (obj.tapHitTest(tapPoint) != null) {
                setActiveDrawObiect(obj);
                return obj;
            }
        }

        for (LowCrossObj obj : lowCrossArray) {
            if (obj.tapHitTest(tapPoint) != null) {
                setActiveDrawObiect(obj);
                return obj;
            }
        }

        // Runs when the tap missed every object. A panHitTest result of 0 on the selected object
        // deletes it; any other result only deselects it. In both cases the method returns null.
        if (activeDrawObj != null) {
            int trashHole = activeDrawObj.panHitTest(tapPoint);
            if (trashHole == 0)                                                                    //点在垃圾桶内，去除它
            {
                deleteSelectDrawObj();
            } else {
                activeDrawObj.bSelect = false;
                activeDrawObj = null;
            }
        }
        return null;
    }

    public DrawObj tapHitTestD8(PointF tapPoint) {
        // In the D8 version, a wall that is already selected is skipped. Tapping it again
        // therefore falls through to the zone kinds and then to the delete-or-deselect step.
        // Custom zones are not tested here.
        for (D8VirtualWallObj obj : virtualWallArrayD8) {
            if ((obj.tapHitTest(tapPoint) != null) &&
                    (activeDrawObj != obj)) {
                setActiveDrawObiect(obj);
                return obj;
            }
        }

        for (D8ForbiddenZoneObj obj : forbiddenAreaArrayD8) {
            if (obj.tapHitTest(tapPoint) != null) {
                setActiveDrawObiect(obj);
                return obj;
            }
        }

        for (D8CurtainZoneObj obj : curtainAreaArrayD8) {
            if (obj.tapHitTest(tapPoint) != null) {
                setActiveDrawObiect(obj);
                return obj;
            }
        }

        for (D8CarpetObj obj : carpetArrayD8) {
            if (obj.tapHitTest(tapPoint) != null) {
                setActiveDrawObiect(obj);
                return obj;
            }
        }

        for (D8LowCrossObj obj : lowCrossArrayD8) {
            if (obj.tapHitTest(tapPoint) != null) {
                setActiveDrawObiect(obj);
                return obj;
            }
        }

        if (activeDrawObj != null) {
            int trashHole = activeDrawObj.panHitTest(tapPoint);
            if (trashHole == 0)                                                                    //点在垃圾桶内，去除它
            {
                deleteSelectDrawObj();
            } else {
                activeDrawObj.bSelect = false;
                activeDrawObj = null;
            }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    public String getVirtualWallString() {
        // Serializes the legacy walls as a two-digit lowercase hex count followed by each wall's
        // string, in 32-bit or 16-bit form depending on b32BitData. For example, two walls give
        // "02" followed by two records. The other legacy get...String methods use the same layout.
        String dataStr = new String();
        String wallString = String.format(Locale.ENGLISH, "%02x", virtualWallArray.size());

        for (VirtualWallObj obj : virtualWallArray) {
            if (b32BitData) {
                wallString += obj.getString32();
            } else {
                wallString += obj.getString();
            }
        }
        return wallString;
    }

    /**
     * Forbidden zones, same count-then-records layout, with the record width chosen by b32BitData.
     */
    public String getForbiddenString() {
        String dataStr = new String();
        String forbiddenString = String.format(Locale.ENGLISH, "%02x", forbiddenAreaArray.size());

        for (ForbiddenZoneObj obj : forbiddenAreaArray) {
            if (b32BitData) {
                forbiddenString += obj.getString32();
            } else {
                forbiddenString += obj.getString();
            }
        }
        return forbiddenString;
    }

    /**
     * Curtain zones, same count-then-records layout.
     */
    public String getCurtainString() {
        String dataStr = new String();
        String curtainString = String.format(Locale.ENGLISH, "%02x", curtainAreaArray.size());

        for (CurtainZoneObj obj : curtainAreaArray) {
            if (b32BitData) {
                curtainString += obj.getString32();
            } else {
                curtainString += obj.getString();
            }
        }
        return curtainString;
    }

    /**
     * Low-cross areas, same count-then-records layout.
     */
    public String getLowCrossString() {
        String dataStr = new String();
        String lowcrossString = String.format(Locale.ENGLISH, "%02x", lowCrossArray.size());

        for (LowCrossObj obj : lowCrossArray) {
            if (b32BitData) {
                lowcrossString += obj.getString32();
            } else {
                lowcrossString += obj.getString();
            }
        }
        return lowcrossString;
    }

    /**
     * The prefix is always the total number of rooms in roomObjArray. With nSelectDay 8, selected
     * rooms come first in tap order, followed by every room not enabled for day 8. For any other
     * day, every room is written in list order.
     */
    public String getRoomString() {
        String dataStr = new String();
        String roomString = String.format(Locale.ENGLISH, "%02x", roomObjArray.size());
        if (nSelectDay == 8) {//all schedule
            for (RoomObj obj : roomObjSelectedArray) {
                roomString += obj.getSaveString();
            }
            for (RoomObj obj : roomObjArray) {
                if (obj.isEnableDay(nSelectDay) == false) {
                    roomString += obj.getSaveString();
                }
            }
            return roomString;
        }

        for (RoomObj obj : roomObjArray) {
            roomString += obj.getSaveString();
        }
        return roomString;
    }

    /**
     * Removes the selected object from the first list that contains it. It checks the four legacy
     * kinds, then the D8 forbidden, curtain, carpet, wall and low-cross lists. activeDrawObj is
     * set to null whether or not any list held it.
     */
    public void deleteSelectDrawObj() {
        if (activeDrawObj != null) {
            if (virtualWallArray.contains(activeDrawObj)) {
                virtualWallArray.remove(activeDrawObj);
            } else if (forbiddenAreaArray.contains(activeDrawObj)) {
                forbiddenAreaArray.remove(activeDrawObj);
            } else if (curtainAreaArray.contains(activeDrawObj)) {
                curtainAreaArray.remove(activeDrawObj);
            } else if (lowCrossArray.contains(activeDrawObj)) {
                lowCrossArray.remove(activeDrawObj);
            } else if (forbiddenAreaArrayD8.contains(activeDrawObj)) {
                forbiddenAreaArrayD8.remove(activeDrawObj);
            } else if (curtainAreaArrayD8.contains(activeDrawObj)) {
                curtainAreaArrayD8.remove(activeDrawObj);
            } else if (carpetArrayD8.contains(activeDrawObj)) {
                carpetArrayD8.remove(activeDrawObj);
            } else if (virtualWallArrayD8.contains(activeDrawObj)) {
                virtualWallArrayD8.remove(activeDrawObj);
            } else if (lowCrossArrayD8.contains(activeDrawObj)) {
                lowCrossArrayD8.remove(activeDrawObj);
            }
        }
        activeDrawObj = null;
    }

    /**
     * Drops the selected overlay and empties the room selection. Room states are left alone;
     * clearRoomSelect resets those.
     */
    public void unselectAll() {
        if (activeDrawObj != null) {
            activeDrawObj.bSelect = false;
            activeDrawObj = null;
        }

        roomObjSelectedArray.clear();
    }

    /**
     * Parses a legacy combined message. The layout is a marker, then little-endian 16-bit offsets
     * for the room, wall and forbidden sections, optionally followed by curtain and low-cross
     * offsets. Each section is a count byte followed by fixed-size records.
     */
    public void processCombineData(byte byteData[]) {
        /* Msg_ID room_data wall_data room... Union...*/
        bSupportCurtain = false;
        bSupportLowCross = false;
        int nIndex = 0;
        // Marker byte values; both leading bytes must equal the same one for a marker to match.
        byte bFFFFFFFFData = -1;
        byte bFFFEFEFEData = -2;
        byte bFFFDFDFDData = -3;
        byte bFFFCFCFCData = -4;
        byte bFFFBFBFBData = -5;
        if (byteData.length < 2) {
            return;
        }
        // Every marker branch selects 32-bit records and a 4-byte prefix. Markers -2 and -3 add
        // curtains, and -4 and -5 add curtains and low-cross. Any other start is treated as a
        // 16-bit message with a 2-byte prefix.
        if (byteData[0] == bFFFFFFFFData &&
                byteData[1] == bFFFFFFFFData) {
            nIndex = 4;
            b32BitData = true;
        } else if (byteData[0] == bFFFEFEFEData &&
                byteData[1] == bFFFEFEFEData) {
            nIndex = 4;
            b32BitData = true;
            bSupportCurtain = true;
        } else if (byteData[0] == bFFFDFDFDData &&
                byteData[1] == bFFFDFDFDData) {
            nIndex = 4;
            b32BitData = true;
            bSupportCurtain = true;
        } else if (byteData[0] == bFFFCFCFCData &&
                byteData[1] == bFFFCFCFCData) {
            nIndex = 4;
            b32BitData = true;
            bSupportCurtain = true;
            bSupportLowCross = true;
        } else if (byteData[0] == bFFFBFBFBData &&
                byteData[1] == bFFFBFBFBData) {
            nIndex = 4;
            b32BitData = true;
            bSupportCurtain = true;
            bSupportLowCross = true;
        } else {
            b32BitData = false;
            nIndex = 2;
        }
        // The header must hold every offset the flags call for. For example, marker -4 needs 4 + 6
        // + 2 + 2 = 14 bytes. A shorter message returns here and leaves all lists as they were.
        int nHeaderLen = nIndex + 6 + (bSupportCurtain ? 2 : 0) + (bSupportLowCross ? 2 : 0);
        if (byteData.length < nHeaderLen) {
            return;
        }
        // Offsets are little-endian and counted from the start of byteData. For example, bytes
        // 0x34 then 0x12 give 0x1234 = 4660.
        int offset_room = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        int offset_wall = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        int offset_forbidden = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        int offset_curtain = 0;
        if (bSupportCurtain) {
            offset_curtain = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        }
        int offset_lowcross = 0;
        if (bSupportLowCross) {
            offset_lowcross = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        }

        // getItemCount returns 0 when the section would run past the end of the message, so a
        // cut-off section is treated as empty instead of being read out of range.
        int nWallSize = getItemCount(byteData, offset_wall, b32BitData ? 16 : 8);
        // All legacy lists and rooms are cleared before any section is parsed, so a kind missing
        // from this message ends up empty.
        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        curtainAreaArray.clear();
        lowCrossArray.clear();
        roomObjArray.clear();
        if (nWallSize > 0) {
            int nSize = 8;
            if (b32BitData) nSize = 16;
            int nSrcPos = offset_wall;  /*存在的数据*/
            // The slice keeps the leading count byte, hence the +1. For example, 3 walls of 16
            // bytes copy 49 bytes. processVirtualWallData reads that first byte back as its count.
            int nDstLen = nWallSize * nSize + 1; /*指定长度*/
            wall_data = new byte[nDstLen];
            System.arraycopy(byteData,  /*原始数据*/
                    nSrcPos,      /*原始位置Pos*/
                    wall_data,    /*目标数据*/
                    0,            /*目标位置Pos*/
                    nDstLen);       /*长度*/
            processVirtualWallData(wall_data);
        } else {
            wall_data = null;
        }

        int nForbiddenSize = getItemCount(byteData, offset_forbidden, b32BitData ? 16 : 8);
        if (nForbiddenSize > 0) {
            int nSize = 8;
            if (b32BitData) nSize = 16;
            int nSrcPos = offset_forbidden;  /*存在的数据*/
            int nDstLen = nForbiddenSize * nSize + 1; /*指定长度*/
            forbidden_data = new byte[nDstLen];
            System.arraycopy(byteData,  /*原始数据*/
                    nSrcPos,      /*原始位置Pos*/
                    forbidden_data,    /*目标数据*/
                    0,            /*目标位置Pos*/
                    nDstLen);       /*长度*/
            processForbiddenData(forbidden_data);
        } else {
            forbidden_data = null;
        }

        // Curtain and low-cross sections are read only when the marker announced them. Otherwise
        // their offsets stay 0 and are never used.
        if (bSupportCurtain == true) {
            int nCurtainSize = getItemCount(byteData, offset_curtain, b32BitData ? 16 : 8);
            if (nCurtainSize > 0) {
                int nSize = 8;
                if (b32BitData) nSize = 16;
                int nSrcPos = offset_curtain;  /*存在的数据*/
                int nDstLen = nCurtainSize * nSize + 1; /*指定长度*/
                curtain_data = new byte[nDstLen];
                System.arraycopy(byteData,  /*原始数据*/
                        nSrcPos,      /*原始位置Pos*/
                        curtain_data,    /*目标数据*/
                        0,            /*目标位置Pos*/
                        nDstLen);       /*长度*/
                processCurtainData(curtain_data);
            } else {
                curtain_data = null;
            }
        }

        if (bSupportLowCross == true) {
            int nLowCrossSize = getItemCount(byteData, offset_lowcross, b32BitData ? 16 : 8);
            if (nLowCrossSize > 0) {
                int nSize = 8;
                if (b32BitData) nSize = 16;
                int nSrcPos = offset_lowcross;  /*存在的数据*/
                int nDstLen = nLowCrossSize * nSize + 1; /*指定长度*/
                lowcross_data = new byte[nDstLen];
                System.arraycopy(byteData,  /*原始数据*/
                        nSrcPos,      /*原始位置Pos*/
                        lowcross_data,    /*目标数据*/
                        0,            /*目标位置Pos*/
                        nDstLen);       /*长度*/
                processLowCrossData(lowcross_data);
            } else {
                lowcross_data = null;
            }
        }


        // Room records are always 56 bytes, whatever b32BitData says.
        int nRoomSize = getItemCount(byteData, offset_room, 56);
        if (nRoomSize > 0) {
            int nSize = 56;
            int nSrcPos = offset_room;  /*存在的数据*/
            int nDstLen = nRoomSize * nSize + 1; /*指定长度*/
            room_data = new byte[nDstLen];
            System.arraycopy(byteData,  /*原始数据*/
                    nSrcPos,      /*原始位置Pos*/
                    room_data,    /*目标数据*/
                    0,            /*目标位置Pos*/
                    nDstLen);       /*长度*/
            processRoomData(room_data);
        } else {
            room_data = null;
        }

        // Taken after parsing, so later edits are compared with exactly what the message
        // contained. The order forbidden, walls, curtain, low-cross must match
        // isWallForbiddenChange.
        sLastStateString = getForbiddenString() + getVirtualWallString() + getCurtainString() + getLowCrossString();
        sLastRoomStateString = getRoomString();
    }

    public boolean isWallForbiddenChange() {
        // Returns true when no snapshot exists or when the current legacy serialization differs
        // from the snapshot taken at the last parse.
        if (sLastStateString == null) {
            return true;
        }
        String sThisState = getForbiddenString() + getVirtualWallString() + getCurtainString() + getLowCrossString();
        if (sThisState.compareTo(sLastStateString) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isWallForbiddenChangeLegee7Cleaning() {
        // Compares against the snapshot made by createLastCleaningStringLegee7 rather than the
        // parse snapshot.
        if (sLastStateStringCleaning == null) {
            return true;
        }
        String sThisState = getForbiddenString() + getVirtualWallString() + getCurtainString() + getLowCrossString();
        if (sThisState.compareTo(sLastStateStringCleaning) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isWallForbiddenChangeD8() {
        // D8 form: it adds carpets and uses the D8 record strings. For the formats to line up, the
        // snapshot must have been written by processCombineDataD8.
        if (sLastStateString == null) {
            return true;
        }
        String sThisState = getForbiddenStringD8() + getVirtualWallStringD8() + getCurtainStringD8() + getLowCrossStringD8() + getCarpetStringD8();
        if (sThisState.compareTo(sLastStateString) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isWallForbiddenChangeD8Cleaning() {
        // D8 counterpart that compares with the snapshot made by createLastCleaningString.
        if (sLastStateStringCleaning == null) {
            return true;
        }
        String sThisState = getForbiddenStringD8() + getVirtualWallStringD8() + getCurtainStringD8() + getLowCrossStringD8() + getCarpetStringD8();
        if (sThisState.compareTo(sLastStateStringCleaning) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public void processVirtualWallData(byte data[]) {
        // Legacy 16-bit walls: a count byte, then for each wall four little-endian 16-bit values
        // in the order start x, start y, end x, end y. 32-bit data is handed to
        // processVirtualWallData32 instead.
        if (b32BitData) {
            processVirtualWallData32(data);
            return;
        }
        virtualWallArray.clear();

        int offset = 0;
        // The count byte is signed, so a value of 0x80 or more reads as negative and no walls are
        // built.
        int virtualwall_count = data[offset++];
        if (virtualwall_count > 0) {
            int nStartPtX = 0;
            int nStartPtY = 0;
            int nEndPtX = 0;
            int nEndPtY = 0;
            for (int r = 0; r < virtualwall_count; ++r) {
                nStartPtX = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nStartPtY = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nEndPtX = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nEndPtY = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);

                /*16位有符号坐标*/
                if (nStartPtX > 32767) {
                    // Each unsigned 16-bit value is read back as signed. For example, 65526
                    // (0xFFF6) becomes 65526 - 65536 = -10.
                    nStartPtX -= 65536;
                }
                if (nStartPtY > 32767) {
                    nStartPtY -= 65536;
                }
                if (nEndPtX > 32767) {
                    nEndPtX -= 65536;
                }
                if (nEndPtY > 32767) {
                    nEndPtY -= 65536;
                }

                VirtualWallObj virtualwall = new VirtualWallObj(nMapCol, nMapRow, nGridSize);
                PointF startPt = new PointF(nStartPtX, nStartPtY);
                PointF endPt = new PointF(nEndPtX, nEndPtY);
                virtualwall.setPosition(startPt, endPt);
                virtualWallArray.add(virtualwall);
            }
        }
    }

    //4个字节(小端)转int
    public int bytesToInt(byte[] src, int offset) {
        // Little-endian 32-bit read; bytes offset through offset+3 must exist. For example, 10 00
        // 00 00 gives 16, and FF FF FF FF gives -1 because the top byte lands in the sign bit.
        int result = 0;
        result = src[offset] & 0xFF;
        result |= (src[offset + 1] & 0xFF) << 8;
        result |= (src[offset + 2] & 0xFF) << 16;
        result |= (src[offset + 3] & 0xFF) << 24;
        return result;
    }

    //读取数量字节，数据长度不足时返回0
    private static int getItemCount(byte[] data, int offset, int nItemSize) {
        // Returns the signed count byte at offset, or 0 when the offset lies outside data or when
        // count records plus the count byte do not fit. For example, at offset 100 with 3 records
        // of 16 bytes, 49 bytes are needed, so data.length must be at least 149. A negative count
        // passes through, and callers skip it because they test for > 0.
        if (offset < 0 || offset >= data.length) {
            return 0;
        }
        int nCount = data[offset];
        // The product is computed as a long so the size check itself cannot overflow.
        if (nCount > 0 && (long) nCount * nItemSize + 1 > data.length - offset) {
            return 0;
        }
        return nCount;
    }

    /**
     * 32-bit walls: a count byte, then 16 bytes per wall read with bytesToInt. The values are
     * already signed, so no sign fix is applied.
     */
    public void processVirtualWallData32(byte data[]) {
        virtualWallArray.clear();
        int nIndex = 0;
        int wall_total = data[nIndex++];
        if (wall_total > 0) {
            for (int i = 0; i < wall_total; i++) {
                int StartPtSizeX = bytesToInt(data, nIndex);
                nIndex += 4;
                int StartPtSizeY = bytesToInt(data, nIndex);
                nIndex += 4;
                int EndPtX = bytesToInt(data, nIndex);
                nIndex += 4;
                int EndPtY = bytesToInt(data, nIndex);
                nIndex += 4;
                VirtualWallObj virtualwall = new VirtualWallObj(nMapCol, nMapRow, nGridSize);
                PointF startPt = new PointF(StartPtSizeX, StartPtSizeY);
                PointF endPt = new PointF(EndPtX, EndPtY);
                virtualwall.setPosition(startPt, endPt);
                virtualWallArray.add(virtualwall);
            }
        }
    }

    /**
     * Forbidden zones use the same 16-bit record layout and sign handling as legacy walls; 32-bit
     * data goes to processForbiddenData32.
     */
    public void processForbiddenData(byte data[]) {
        if (b32BitData) {
            processForbiddenData32(data);
            return;
        }
        forbiddenAreaArray.clear();

        int offset = 0;
        int forbidden_count = data[offset++];
        if (forbidden_count > 0) {
            int nStartPtX = 0;
            int nStartPtY = 0;
            int nEndPtX = 0;
            int nEndPtY = 0;
            for (int r = 0; r < forbidden_count; ++r) {
                nStartPtX = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nStartPtY = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nEndPtX = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nEndPtY = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);

                /*16位有符号坐标*/
                if (nStartPtX > 32767) {
                    nStartPtX -= 65536;
                }
                if (nStartPtY > 32767) {
                    nStartPtY -= 65536;
                }
                if (nEndPtX > 32767) {
                    nEndPtX -= 65536;
                }
                if (nEndPtY > 32767) {
                    nEndPtY -= 65536;
                }

                ForbiddenZoneObj forbidden = new ForbiddenZoneObj(nMapCol, nMapRow, nGridSize);
                PointF startPt = new PointF(nStartPtX, nStartPtY);
                PointF endPt = new PointF(nEndPtX, nEndPtY);
                forbidden.setPosition(startPt, endPt);
                forbiddenAreaArray.add(forbidden);
            }
        }
    }

    /**
     * 32-bit forbidden zones: a count byte, then four bytesToInt values per zone for the two
     * corners.
     */
    public void processForbiddenData32(byte data[]) {
        forbiddenAreaArray.clear();
        int nIndex = 0;
        int forbidden_total = data[nIndex++];
        if (forbidden_total > 0) {
            for (int i = 0; i < forbidden_total; i++) {
                int StartPtSizeX = bytesToInt(data, nIndex);
                nIndex += 4;
                int StartPtSizeY = bytesToInt(data, nIndex);
                nIndex += 4;
                int EndPtX = bytesToInt(data, nIndex);
                nIndex += 4;
                int EndPtY = bytesToInt(data, nIndex);
                nIndex += 4;
                ForbiddenZoneObj forbidden = new ForbiddenZoneObj(nMapCol, nMapRow, nGridSize);
                PointF startPt = new PointF(StartPtSizeX, StartPtSizeY);
                PointF endPt = new PointF(EndPtX, EndPtY);
                forbidden.setPosition(startPt, endPt);
                forbiddenAreaArray.add(forbidden);
            }
        }
    }

    /**
     * Curtains use the same 16-bit layout and sign handling as walls; 32-bit data goes to
     * processCurtainData32.
     */
    public void processCurtainData(byte data[]) {
        if (b32BitData) {
            processCurtainData32(data);
            return;
        }
        curtainAreaArray.clear();

        int offset = 0;
        int curtain_count = data[offset++];
        if (curtain_count > 0) {
            int nStartPtX = 0;
            int nStartPtY = 0;
            int nEndPtX = 0;
            int nEndPtY = 0;
            for (int r = 0; r < curtain_count; ++r) {
                nStartPtX = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nStartPtY = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nEndPtX = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nEndPtY = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);

                /*16位有符号坐标*/
                if (nStartPtX > 32767) {
                    nStartPtX -= 65536;
                }
                if (nStartPtY > 32767) {
                    nStartPtY -= 65536;
                }
                if (nEndPtX > 32767) {
                    nEndPtX -= 65536;
                }
                if (nEndPtY > 32767) {
                    nEndPtY -= 65536;
                }

                CurtainZoneObj curtain = new CurtainZoneObj(nMapCol, nMapRow, nGridSize);
                PointF startPt = new PointF(nStartPtX, nStartPtY);
                PointF endPt = new PointF(nEndPtX, nEndPtY);
                curtain.setPosition(startPt, endPt);
                curtainAreaArray.add(curtain);
            }
        }
    }

    /**
     * 32-bit curtains: a count byte, then 16 bytes per curtain.
     */
    public void processCurtainData32(byte data[]) {
        curtainAreaArray.clear();
        int nIndex = 0;
        int curtain_total = data[nIndex++];
        if (curtain_total > 0) {
            for (int i = 0; i < curtain_total; i++) {
                int StartPtSizeX = bytesToInt(data, nIndex);
                nIndex += 4;
                int StartPtSizeY = bytesToInt(data, nIndex);
                nIndex += 4;
                int EndPtX = bytesToInt(data, nIndex);
                nIndex += 4;
                int EndPtY = bytesToInt(data, nIndex);
                nIndex += 4;
                CurtainZoneObj curtain = new CurtainZoneObj(nMapCol, nMapRow, nGridSize);
                PointF startPt = new PointF(StartPtSizeX, StartPtSizeY);
                PointF endPt = new PointF(EndPtX, EndPtY);
                curtain.setPosition(startPt, endPt);
                curtainAreaArray.add(curtain);
            }
        }
    }

    /**
     * Low-cross areas use the same 16-bit layout and sign handling as walls; 32-bit data goes to
     * processLowCrossData32.
     */
    public void processLowCrossData(byte data[]) {
        if (b32BitData) {
            processLowCrossData32(data);
            return;
        }
        lowCrossArray.clear();

        int offset = 0;
        int lowcross_count = data[offset++];
        if (lowcross_count > 0) {
            int nStartPtX = 0;
            int nStartPtY = 0;
            int nEndPtX = 0;
            int nEndPtY = 0;
            for (int r = 0; r < lowcross_count; ++r) {
                nStartPtX = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nStartPtY = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nEndPtX = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);
                nEndPtY = (data[offset++] & 0XFF) + ((data[offset++] & 0XFF) << 8);

                /*16位有符号坐标*/
                if (nStartPtX > 32767) {
                    nStartPtX -= 65536;
                }
                if (nStartPtY > 32767) {
                    nStartPtY -= 65536;
                }
                if (nEndPtX > 32767) {
                    nEndPtX -= 65536;
                }
                if (nEndPtY > 32767) {
                    nEndPtY -= 65536;
                }

                LowCrossObj lowcross = new LowCrossObj(nMapCol, nMapRow, nGridSize);
                PointF startPt = new PointF(nStartPtX, nStartPtY);
                PointF endPt = new PointF(nEndPtX, nEndPtY);
                lowcross.setPosition(startPt, endPt);
                lowCrossArray.add(lowcross);
            }
        }
    }

    /**
     * 32-bit low-cross areas: a count byte, then 16 bytes per area.
     */
    public void processLowCrossData32(byte data[]) {
        lowCrossArray.clear();
        int nIndex = 0;
        int cross_total = data[nIndex++];
        if (cross_total > 0) {
            for (int i = 0; i < cross_total; i++) {
                int StartPtSizeX = bytesToInt(data, nIndex);
                nIndex += 4;
                int StartPtSizeY = bytesToInt(data, nIndex);
                nIndex += 4;
                int EndPtX = bytesToInt(data, nIndex);
                nIndex += 4;
                int EndPtY = bytesToInt(data, nIndex);
                nIndex += 4;
                LowCrossObj lowcross = new LowCrossObj(nMapCol, nMapRow, nGridSize);
                PointF startPt = new PointF(StartPtSizeX, StartPtSizeY);
                PointF endPt = new PointF(EndPtX, EndPtY);
                lowcross.setPosition(startPt, endPt);
                lowCrossArray.add(lowcross);
            }
        }
    }

    /**
     * data[0] is the room count. Record i is the 56 bytes starting at 1 + 56*i, so the second room
     * starts at byte 57. Each record is copied into one buffer that is refilled every time and
     * handed to RoomObj.setWithStruct.
     */
    public void processRoomData(byte data[]) {
        roomObjArray.clear();

        int room_count = data[0];
        if (room_count > 0) {
            int nSize = 56;
            byte Tmp[] = new byte[nSize];
            for (int i = 0, offset = 1; i < room_count; ++i, offset += nSize) {
                System.arraycopy(data,  /*原始数据*/
                        offset,      /*原始位置Pos*/
                        Tmp,    /*目标数据*/
                        0,            /*目标位置Pos*/
                        nSize);       /*长度*/

                RoomObj room = new RoomObj(nMapCol, nMapRow, nGridSize);
                room.setWithStruct(Tmp);
                roomObjArray.add(room);
            }
        }
    }

    /**
     * Reparses the kept room slice, replacing roomObjArray with fresh rooms. If the last message
     * had no rooms, the current list is left as is.
     */
    public void restoreRoomData() {
        if (room_data != null) {
            processRoomData(room_data);
        }
    }

    /**
     * Discards edits to legacy walls and zones by clearing the lists and reparsing the kept
     * slices. Kinds whose slice is null stay empty.
     */
    public void restoreWallData() {
        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        curtainAreaArray.clear();
        lowCrossArray.clear();
        if (wall_data != null) {
            processVirtualWallData(wall_data);
        }
        if (forbidden_data != null) {
            processForbiddenData(forbidden_data);
        }
        if (curtain_data != null) {
            processCurtainData(curtain_data);
        }
        if (lowcross_data != null) {
            processLowCrossData(lowcross_data);
        }
    }

    /**
     * D8 counterpart, covering the wall, forbidden, curtain, carpet and low-cross lists.
     */
    public void restoreWallDataD8() {
        virtualWallArrayD8.clear();
        forbiddenAreaArrayD8.clear();
        curtainAreaArrayD8.clear();
        carpetArrayD8.clear();
        lowCrossArrayD8.clear();

        if (wall_data != null) {
            processVirtualWallDataD8(wall_data);
        }
        if (forbidden_data != null) {
            processForbiddenDataD8(forbidden_data);
        }
        if (curtain_data != null) {
            processCurtainDataD8(curtain_data);
        }
        if (carpet_data != null) {
            processCarpetDataD8(carpet_data);
        }
        if (lowcross_data != null) {
            processLowCrossDataD8(lowcross_data);
        }
    }

    /**
     * Replaces this map's grid with another map's bounds, run-length header and cell bytes, then
     * redraws it as the current map. The source cell array must not be longer than this one, or
     * arraycopy throws IndexOutOfBoundsException.
     */
    public void zoneMapCopy(MapObj _oObj) {
        resetAllData();
        //将对应的数据 行 列 最小最大值 重新赋值
        mMaxPointX = _oObj.mMaxPointX;
        mMinPointX = _oObj.mMinPointX;
        mMaxPointY = _oObj.mMaxPointY;
        mMinPointY = _oObj.mMinPointY;
        //将对应的runlength重新赋值附进来
        mapRLHeader = _oObj.getRunLengthHeader();
        //将对应的数据map重新直接赋值进来
        byte[] srcMapData = _oObj.getMapData();
        System.arraycopy(srcMapData, 0, map, 0, srcMapData.length);

        mapType = PublicDef.MapType.CurrentMap;
        drawAllBitmap();
    }

    /**
     * Draws every room's name label.
     */
    public void drawRegionName(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {

        for (RoomObj obj : roomObjArray) {
            obj.drawText(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    /**
     * Draws clean-mode marks only for rooms enabled on nSelectDay.
     */
    public void drawRegionMode(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {

        for (RoomObj obj : roomObjArray) {
            if (obj.isEnableDay(nSelectDay)) {
                obj.drawCleanMode(canvas, dstRect, centerPt, fCurrentRatio);
            }
        }
    }

    /**
     * Draws clean-mode marks only for rooms whose schedule is enabled.
     */
    public void drawScheduleRegionMode(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {

        for (RoomObj obj : roomObjArray) {
            if (obj.isScheduleEnable()) {
                obj.drawCleanMode(canvas, dstRect, centerPt, fCurrentRatio);
            }
        }
    }

    public void drawRegionNameCleanMode(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        // All-schedule mode (day 8) uses the clean-mode label style; every other day draws plain
        // names.
        if (nSelectDay == 8) {
            for (RoomObj obj : roomObjArray) {
                obj.drawTextCleanMode(canvas, dstRect, centerPt, fCurrentRatio);
            }
        } else {
            for (RoomObj obj : roomObjArray) {
                obj.drawText(canvas, dstRect, centerPt, fCurrentRatio);
            }
        }
    }

    /**
     * Always uses the clean-mode label style for every room.
     */
    public void drawScheduleRegionNameCleanMode(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (RoomObj obj : roomObjArray) {
            obj.drawTextCleanMode(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    /**
     * Draws each room's outline.
     */
    public void drawRegionBoard(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        for (RoomObj obj : roomObjArray) {
            obj.drawBoard(canvas, dstRect, centerPt, fCurrentRatio);
        }
    }

    public void cleanRenameJob() {
        // Ends a rename: deselects the room and redraws all rooms in their normal state.
        if (activeDrawObj != null) {
            activeDrawObj.bSelect = false;
            activeDrawObj = null;
        }
        drawNormalRoom();
    }

    public boolean isRoomChange() {
        // Same snapshot comparison, for rooms. getRoomString depends on nSelectDay and on the
        // current selection, so both must match the state at parse time for this to return false.
        if (sLastRoomStateString == null) {
            return true;
        }
        String sThisState = getRoomString();
        if (sThisState.compareTo(sLastRoomStateString) == 0) {
            return false;
        } else {
            return true;
        }
    }

    //创建通信命令，
    public String getMergeString() {
        // Concatenates the selected rooms' strings in tap order; the result is empty when nothing
        // is selected.
        String mergeString = new String();
        for (RoomObj obj : roomObjSelectedArray) {
            mergeString += obj.getString();
        }
        return mergeString;
    }

    //获取要分割的房间
    public String getSplitString() {
        // Needs at least one selected room, or get(0) throws. The output is that room's string
        // followed by every split line's string in list order.
        String splitString = new String();

        RoomObj obj = roomObjSelectedArray.get(0);
        splitString = String.format(Locale.ENGLISH, "%s", obj.getString());

        for (SplitLineObj line : splitLineArray) {
            splitString += line.getString();
        }
        return splitString;
    }

    /*返回房间名称是否有重复*/
    public boolean isRoomNameExist(String sName) {
        // Uses an exact, case-sensitive match through compareTo, so obj.sName must not be null.
        for (RoomObj obj : roomObjArray) {
            if (obj.sName.compareTo(sName) == 0) {
                return true;
            }
        }
        return false;
    }

    public void clearRoomSelect() {
        // Redraws rooms normally, returns each selected room to the Normal state, and drops the
        // split lines, the selection and the active object.
        drawNormalRoom();
        /* update the room array */
        for (RoomObj obj : roomObjSelectedArray) {
            obj.roomState = RoomObj.RoomState.Normal;
        }

        splitLineArray.clear();
        roomObjSelectedArray.clear();
        if (activeDrawObj != null) {
            activeDrawObj.bSelect = false;
            activeDrawObj = null;
        }
        activeDrawObj = null;
    }

    public DrawObj addSplitLine() {
        if (roomObjSelectedArray.size() <= 0) {
            return null;
        }

        RoomObj roomObj = roomObjSelectedArray.get(0);
        SplitLineObj wall = new SplitLineObj(nMapCol, nMapRow, nGridSize);

        PointF centerPt = roomObj.getMapCenterPt();
        PointF startPt = new PointF();
        startPt.x = centerPt.x;
        startPt.y = centerPt.y;

        PointF endPt = new PointF();
        endPt.x = startPt.x;
        endPt.y = startPt.y + 100;

        wall.setMapPosition(startPt, endPt);
        splitLineArray.add(wall);

        setActiveDrawObiect(wall);
        return wall;
    }

    //两个选中房间相邻像素超过5个即认为相连
    public boolean checkRoomConnect() {
        // Scans cells inside the map bounds for the first room's id and counts 4-neighbour cells
        // holding the second room's id. More than 5 contacts means connected. Every contact
        // counts, so one cell touching the other room on two sides adds 2.
        if (roomObjSelectedArray.size() < 2) {
            return false;
        }
        Log.d("8888", "checkRoomConnect >>");
        RoomObj room1 = roomObjSelectedArray.get(0);
        RoomObj room2 = roomObjSelectedArray.get(1);
        int nRoomID1 = room1.nRoomID;
        int nRoomID2 = room2.nRoomID;

        int nLeftIndex = 0;
        int nRightIndex = 0;
        int nTopIndex = 0;
        int nBottomIndex = 0;

        int nPixelSize = nMapCol * nMapRow;
        int nConnectCount = 0;

        // Bounds are half-open: the rows mMaxPointY and columns mMaxPointX themselves are not
        // scanned.
        int y = mMinPointY;
        for (; y < mMaxPointY; y++) {
            int nRowIndex = y * nMapCol;
            int x = mMinPointX;
            for (; x < mMaxPointX; x++) {
                int nIndex = nRowIndex + x;
                int nValue = map[nIndex] & 0XFF;
                if (nValue != nRoomID1) {
                    continue;
                }

                nLeftIndex = nIndex - 1;
                // Left and top neighbours are read only at a positive index; right and bottom
                // neighbours only below nMapCol * nMapRow.
                if (nLeftIndex > 0) {
                    nValue = map[nLeftIndex] & 0XFF;
                    if (nValue == nRoomID2) {
                        nConnectCount++;
                    }
                }

                nRightIndex = nIndex + 1;
                if (nRightIndex < nPixelSize) {
                    nValue = map[nRightIndex] & 0XFF;
                    if (nValue == nRoomID2) {
                        nConnectCount++;
                    }
                }

                nTopIndex = nIndex - nMapCol;
                if (nTopIndex > 0) {
                    nValue = map[nTopIndex] & 0XFF;
                    if (nValue == nRoomID2) {
                        nConnectCount++;
                    }
                }

                nBottomIndex = nIndex + nMapCol;
                if (nBottomIndex < nPixelSize) {
                    nValue = map[nBottomIndex] & 0XFF;
                    if (nValue == nRoomID2) {
                        nConnectCount++;
                    }
                }

                // Checked after each cell, so the scan stops as soon as the sixth contact is
                // found.
                if (nConnectCount > 5) {
                    return true;
                }

            }
        }
        return false;
    }

    public boolean isInRoom() {
        // Walks the first split line cell by cell and returns true once more than 5 of its cells
        // lie in the first selected room. It needs a selected room and a split line, or get(0)
        // throws.
        RoomObj roomObj = roomObjSelectedArray.get(0);
        int nSeletAreaID = roomObj.nRoomID;

        SplitLineObj splitLine = splitLineArray.get(0);
        PointF startSplitPt = splitLine.getStartPtMap();
        PointF endSplitPt = splitLine.getEndPtMap();

        // Endpoints are truncated to whole cells so that vertical and horizontal lines are
        // detected by exact equality.
        startSplitPt.x = (int) startSplitPt.x;
        startSplitPt.y = (int) startSplitPt.y;
        endSplitPt.x = (int) endSplitPt.x;
        endSplitPt.y = (int) endSplitPt.y;

        int nStartPos = 0;
        int nEndPos = 0;

        double k = 0.0f;
        // Vertical line: y is walked from the lower endpoint up to, but not including, the higher
        // one.
        if (startSplitPt.x == endSplitPt.x)/*竖直线*/
        {
            if (endSplitPt.y > startSplitPt.y) {
                nStartPos = (int) startSplitPt.y;
                nEndPos = (int) endSplitPt.y;
            } else {
                nStartPos = (int) endSplitPt.y;
                nEndPos = (int) startSplitPt.y;
            }

            int nRightLen = 0;
            for (int y = nStartPos; y < nEndPos; y++) {
                PointF mapPt = new PointF(startSplitPt.x, y);
                int nAreaID = getArrayValue(mapPt);
                if (nAreaID == nSeletAreaID) {
                    nRightLen++;
                }

                if (nRightLen > 5) {
                    return true;
                }
            }
        } else if (startSplitPt.y == endSplitPt.y)/*水平线*/
        {
            if (endSplitPt.x > startSplitPt.x) {
                nStartPos = (int) startSplitPt.x;
                nEndPos = (int) endSplitPt.x;
            } else {
                nStartPos = (int) endSplitPt.x;
                nEndPos = (int) startSplitPt.x;
            }

            int nRightLen = 0;
            for (int x = nStartPos; x < nEndPos; x++) {
                PointF mapPt = new PointF(x, startSplitPt.y);
                int nAreaID = getArrayValue(mapPt);
                if (nAreaID == nSeletAreaID) {
                    nRightLen++;
                }

                if (nRightLen > 5) {
                    return true;
                }
            }
        } else
        {
            // Sloped line: the walk steps along the longer axis so each step moves one cell. For
            // example, (10,20) to (30,25) has |dx| 20 > |dy| 5 and k 0.25, so at x 14 the y value
            // is 20 + 4*0.25 = 21.
            k = (endSplitPt.y - startSplitPt.y) / (endSplitPt.x - startSplitPt.x);
            if (Math.abs(endSplitPt.x - startSplitPt.x) > Math.abs(endSplitPt.y - startSplitPt.y))//|k|<1
            {
                /*水平方向长*/
                int nStartY = 0;
                if (endSplitPt.x > startSplitPt.x) {
                    nStartPos = (int) startSplitPt.x;
                    nEndPos = (int) endSplitPt.x;
                    nStartY = (int) startSplitPt.y;
                } else {
                    nStartPos = (int) endSplitPt.x;
                    nEndPos = (int) startSplitPt.x;
                    nStartY = (int) endSplitPt.y;
                }

                int nRightLen = 0;
                for (int xpos = nStartPos; xpos < nEndPos; xpos++) {
                    float ypos = (float) ((xpos - nStartPos) * k + nStartY);
                    PointF mapPt = new PointF(xpos, ypos);
                    int nAreaID = getArrayValue(mapPt);

                    if (nAreaID == nSeletAreaID) {
                        nRightLen++;
                    }

                    if (nRightLen > 5) {
                        return true;
                    }
                }
            } else
                /*垂直方向长*/
            {
                int nStartX = 0;
                if (endSplitPt.y > startSplitPt.y) {
                    nStartPos = (int) startSplitPt.y;
                    nEndPos = (int) endSplitPt.y;
                    nStartX = (int) startSplitPt.x;
                } else {
                    nStartPos = (int) endSplitPt.y;
                    nEndPos = (int) startSplitPt.y;
                    nStartX = (int) endSplitPt.x;
                }

                int nRightLen = 0;
                for (int ypos = nStartPos; ypos < nEndPos; ypos++) {
                    // Steep case: x moves by 1/k per row. For example, k 4 moves x a quarter cell
                    // per row, and a negative k moves it the other way.
                    float xpos = (float) ((ypos - nStartPos) / k) + nStartX;
                    PointF mapPt = new PointF(xpos, ypos);
                    int nAreaID = getArrayValue(mapPt);

                    if (nAreaID == nSeletAreaID) {
                        nRightLen++;
                    }

                    if (nRightLen > 5) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isCrossRoom() {
        // Returns true only when neither endpoint of the first split line lies in the selected
        // room, that is, when both ends are outside it.
        RoomObj roomObj = roomObjSelectedArray.get(0);
        int nSeletAreaID = roomObj.nRoomID;

        SplitLineObj splitLine = splitLineArray.get(0);
        PointF startPt = splitLine.getStartPtMap();
        PointF endPt = splitLine.getEndPtMap();

        int nAreaID = getArrayValue(startPt);
        if (nAreaID == nSeletAreaID) {
            return false;
        }

        nAreaID = getArrayValue(endPt);
        if (nAreaID == nSeletAreaID) {
            return false;
        }

        return true;
    }

    public int getArrayValue(PointF mapPt) {
        // Reads the cell at truncated coordinates in row-major order. For example, with nMapCol
        // 400, point (5,2) is index 805. The value is returned unsigned, from 0 to 255.
        int nX = (int) mapPt.x;
        int nY = (int) mapPt.y;
        int nIndex = nY * nMapCol + nX;
        return map[nIndex] & 0XFF;
    }

    public void cleanSelectRoom(int day) {
        // Turns the given day off for every room.
        for (RoomObj obj : roomObjArray) {
            obj.disableDay(day);
        }
    }

    public void setupCleanModeRoom(int nSelectDay) {
        // Builds a 256-entry mask indexed by room id, defaulting to 1. Each room's entry is then
        // set to its nSelectClean when the day is 8, or to its nCleanMask bit for that day
        // otherwise. For example, day 2 uses bit value 4: mask 0b0101 gives 4 and mask 0b0011
        // gives 0.
        byte[] cMap = new byte[256];
        this.nSelectDay = nSelectDay;
        Arrays.fill(cMap, (byte) 1);

        int nFirstEnableMode = 1;
        if (nSelectDay < 8) {
            nFirstEnableMode = (1 << nSelectDay);
        }
        /*RoomObj ID 设置 index */
        for (RoomObj obj : roomObjArray) {
            int nRoomID = obj.nRoomID;
            obj.nCleanIndex = -1;
            if (nSelectDay == 8) {
                cMap[nRoomID] = (byte) (obj.nSelectClean);
            } else {
                cMap[nRoomID] = (byte) (obj.nCleanMask & nFirstEnableMode);
            }
        }
        // Every room's nCleanIndex was reset to -1 above; selected rooms now get 0, 1, 2 and so on
        // in tap order before drawCleanModeRoom paints.
        int nCleanIndex = 0;
        for (RoomObj obj : roomObjSelectedArray) {
            obj.nCleanIndex = nCleanIndex;
            nCleanIndex++;
        }
        drawCleanModeRoom(cMap);
    }


    //判断是否点击了区域
    public RoomObj tapHitCleanModeRoom(PointF tapPt) {
        // mapToArray turns the tap into a grid cell, whose unsigned value is the room id used
        // below; the tap must fall inside the grid for the index to be valid.
        PointF mapPt = mapToArray(tapPt);
        int nX = (int) mapPt.x;
        int nY = (int) mapPt.y;
        int inddex = nY * nMapCol + nX;
        int nRoomID = map[inddex] & 0XFF;

        // A tap on the clean-mode widget of an enabled room returns that room without changing the
        // selection.
        for (RoomObj room : roomObjArray) {
            if (room.isEnableDay(nSelectDay)) {
                if (room.hitCleanMode(tapPt)) {
                    return room;
                }
            }
        }

        // Otherwise the day is toggled for the room under the tap, the room is added to or removed
        // from the selection, and the view is redrawn. The method returns null either way.
        for (RoomObj room : roomObjArray) {
            if (room.isYourRoomNum(nRoomID)) {
                if (room.isEnableDay(nSelectDay)) {
                    room.disableDay(nSelectDay);
                    roomObjSelectedArray.remove(room);
                    setupCleanModeRoom(nSelectDay);
                } else {
                    room.enableDay(nSelectDay);
                    roomObjSelectedArray.add(room);
                    setupCleanModeRoom(nSelectDay);
                }
                return null;
            }
        }
        return null;
    }


    public RoomObj tapHitScheduleCleanModeRoom(PointF tapPt) {
        // Same flow as tapHitCleanModeRoom, using schedule enablement instead of a day.
        PointF mapPt = mapToArray(tapPt);
        int nX = (int) mapPt.x;
        int nY = (int) mapPt.y;
        int inddex = nY * nMapCol + nX;
        int nRoomID = map[inddex] & 0XFF;

        for (RoomObj room : roomObjArray) {
            if (room.isScheduleEnable()) {
                if (room.hitCleanMode(tapPt)) {
                    return room;
                }
            }
        }

        for (RoomObj room : roomObjArray) {
            if (room.isYourRoomNum(nRoomID)) {
                if (room.isScheduleEnable()) {
                    room.disableSchedule();
                    roomObjSelectedArray.remove(room);
                    setupScheduleCleanModeRoom();
                } else {
                    room.enableSchedule();
                    roomObjSelectedArray.add(room);
                    setupScheduleCleanModeRoom();
                }
                return null;
            }
        }
        return null;
    }


    public void reinitRoomScheduleStatus() {
        // Rebuilds the schedule selection from roomArray. It clears the flags and the selection,
        // then selects each room named in an id/mode pair, up to the first zero id, and sets that
        // room's mode.
        for (RoomObj obj : roomObjArray) {
            obj.bScheduleSelectClean = false;
        }
        roomObjSelectedArray.clear();
        for (int i = 0; i < 200; i += 2) {
            if (roomArray[i] == 0) {
                break;
            }
            RoomObj room = getRoomByNum(roomArray[i]);
            if (room != null) {
                room.bScheduleSelectClean = true;
                // On the D7 and D8 models the low 4 bits hold the mode and bit 0x80 holds
                // anti-entanglement; for example, 0x83 gives mode 3 with 0x80 set. Other models
                // take the whole byte as the mode.
                if (EltadorApplication.getInstance().isLEGEED7()) {
                    room.nCleanMode = (roomArray[i + 1] & 0x0f);
                    room.nAntiEntanglement = (roomArray[i + 1] & 0x80);
                } else if (EltadorApplication.getInstance().isLEGEED8()) {
                    room.nCleanMode = (roomArray[i + 1] & 0x0f);
                    room.nAntiEntanglement = (roomArray[i + 1] & 0x80);
                } else {
                    room.nCleanMode = roomArray[i + 1];
                    room.nAntiEntanglement = 0;
                }
                roomObjSelectedArray.add(room);
            }
        }
    }


    public void setupScheduleCleanModeRoom() {
        // Mask entries are 1 for scheduled rooms and 0 for other rooms; ids with no room keep the
        // default of 1. Selected rooms get their clean index in tap order.
        byte[] cMap = new byte[256];
        Arrays.fill(cMap, (byte) 1);

        for (RoomObj obj : roomObjArray) {
            int nRoomID = obj.nRoomID;
            obj.nCleanIndex = -1;
            if (obj.bScheduleSelectClean) {
                cMap[nRoomID] = 1;
            } else {
                cMap[nRoomID] = 0;
            }
        }
        int nCleanIndex = 0;
        for (RoomObj obj : roomObjSelectedArray) {
            obj.nCleanIndex = nCleanIndex;
            nCleanIndex++;
        }
        drawCleanModeRoom(cMap);
    }

    /**************************************************************************
     *判断是否点击了区域
     **************************************************************************/
    public RoomObj tapHitRenameRoom(PointF tapPt) {
        // Selects and highlights the room under the tap for renaming, or returns null when the
        // cell holds no known room id.
        PointF mapPt = mapToArray(tapPt);
        int nX = (int) mapPt.x;
        int nY = (int) mapPt.y;
        int inddex = nY * nMapCol + nX;
        int nRoomID = map[inddex] & 0XFF;

        for (RoomObj room : roomObjArray) {
            if (room.isYourRoomNum(nRoomID)) {
                setActiveDrawObiect(room);
                drawSelectRoom(nRoomID);
                return room;
            }
        }
        return null;
    }


    /**************************************************************************
     *判断是否点击了区域
     **************************************************************************/
    public boolean tapHitMergeRoom(PointF tapPt) {
        // Toggles the tapped room in a selection of at most two. A Normal room is added only while
        // fewer than two are selected, and a selected room is removed.
        PointF mapPt = mapToArray(tapPt);
        int nX = (int) mapPt.x;
        int nY = (int) mapPt.y;
        int inddex = nY * nMapCol + nX;
        int nRoomID = map[inddex] & 0XFF;

        for (RoomObj room : roomObjArray) {
            if (room.isYourRoomNum(nRoomID)) {
                /* mybe we just have one room is already selected, if this one is hit,
                 * we will cencel it, if not, this will be the second hit.
                 * */
                if (room.roomState == RoomObj.RoomState.Normal) {
                    if (roomObjSelectedArray.size() < 2) {
                        room.roomState = RoomObj.RoomState.Select;
                        roomObjSelectedArray.add(room);
                    }
                } else if (room.roomState == RoomObj.RoomState.Select) {
                    room.roomState = RoomObj.RoomState.Normal;
                    roomObjSelectedArray.remove(room);
                }

                // The first two selected ids drive the merge highlight; the second stays 0 while
                // only one room is selected.
                int nRoomID1 = 0;
                int nRoomID2 = 0;
                int nRoomIndex = 0;
                for (RoomObj obj : roomObjSelectedArray) {
                    if (nRoomIndex == 0) {
                        nRoomID1 = obj.nRoomID;
                    } else if (nRoomIndex == 1) {
                        nRoomID2 = obj.nRoomID;
                    }
                    nRoomIndex++;
                }

                if (roomObjSelectedArray.size() > 0) {
                    drawMergeSelectRoom(nRoomID1, nRoomID2);
                } else {
                    drawNormalRoom();
                }
                break;
            }
        }

        // Returns true only when exactly two rooms are selected, meaning a merge can proceed.
        if (roomObjSelectedArray.size() == 2) {
            return true;
        } else {
            return false;
        }
    }

    public boolean tapHitSplitRoom(PointF tapPt) {
        // The split selection holds one room. Tapping another room while one is selected keeps the
        // existing selection but redraws using the tapped room's id.
        PointF mapPt = mapToArray(tapPt);
        int nX = (int) mapPt.x;
        int nY = (int) mapPt.y;
        int inddex = nY * nMapCol + nX;
        int nRoomID = map[inddex] & 0XFF;
        for (RoomObj room : roomObjArray) {
            if (room.isYourRoomNum(nRoomID)) {
                if (room.roomState == RoomObj.RoomState.Normal) {
                    if (roomObjSelectedArray.size() < 1) {
                        room.roomState = RoomObj.RoomState.Select;
                        roomObjSelectedArray.add(room);
                    }
                }
                if (roomObjSelectedArray.size() > 0) {
                    int nSplitRoomID = room.nRoomID;
                    drawSplitSelectRoom(nSplitRoomID);
                } else {
                    drawNormalRoom();
                }
                break;
            }
        }
        // Returns true when exactly one room is selected.
        if (roomObjSelectedArray.size() == 1) {
            return true;
        } else {
            return false;
        }
    }

    public DrawObj tapHitSplitLineTest(PointF tapPt) {
        // Ignores the tap and returns the current active object.
        return activeDrawObj;
    }

    public boolean isAnyRoomEnable(int day) {
        // True when at least one room is enabled for the day.
        for (RoomObj room : roomObjArray) {
            if (room.isEnableDay(day)) {
                return true;
            }
        }
        return false;
    }

    public int getFirstEnableRoomMode(int day) {
        // Returns the mode of the first room, in list order, that is enabled for the day, or 0
        // when none is.
        for (RoomObj room : roomObjArray) {
            if (room.isEnableDay(day)) {
                return room.nCleanMode;
            }
        }
        return 0;
    }

    public boolean isDockerFree(RectF rcDocker) {
        // The docker is free when no legacy wall or forbidden zone intersects its rect; curtain
        // and low-cross areas are not checked. Returns false at the first intersection.
        for (VirtualWallObj wall : virtualWallArray) {
            if (wall.isIntersect(rcDocker)) {
                return false;
            }
        }

        for (ForbiddenZoneObj forbidden : forbiddenAreaArray) {
            if (forbidden.isIntersect(rcDocker)) {
                return false;
            }
        }

        return true;
    }

    public boolean isRobotFree(RectF rcRobot) {
        // Same test for the robot's rect, using isIntersectRobot.
        for (VirtualWallObj wall : virtualWallArray) {
            if (wall.isIntersectRobot(rcRobot)) {
                return false;
            }
        }

        for (ForbiddenZoneObj forbidden : forbiddenAreaArray) {
            if (forbidden.isIntersectRobot(rcRobot)) {
                return false;
            }
        }

        return true;
    }

    public void removeAllWallRoom() {
        // Clears legacy walls, forbidden zones and rooms.
        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        roomObjArray.clear();
    }


    public void setRoomScheduleStatus(byte[] byData) {
        // Copies at most 200 bytes into a zeroed roomArray, so a shorter input leaves the rest at
        // zero and the pair list ends there. The selection is then rebuilt in the same way as
        // reinitRoomScheduleStatus.
        int nSize = Math.min(byData.length, roomArray.length);
        Arrays.fill(roomArray, (byte) 0);
        System.arraycopy(byData,  /*原始数据*/
                0,      /*原始位置Pos*/
                roomArray,    /*目标数据*/
                0,            /*目标位置Pos*/
                nSize);       /*长度*/
        for (RoomObj obj : roomObjArray) {
            obj.bScheduleSelectClean = false;
        }
        roomObjSelectedArray.clear();
        for (int i = 0; i < 200; i += 2) {
            if (roomArray[i] == 0) {
                break;
            }
            RoomObj room = getRoomByNum(roomArray[i]);
            if (room != null) {
                room.bScheduleSelectClean = true;
                if (EltadorApplication.getInstance().isLEGEED7()) {
                    room.nCleanMode = (roomArray[i + 1] & 0x0f);
                    room.nAntiEntanglement = (roomArray[i + 1] & 0x80);
                } else if (EltadorApplication.getInstance().isLEGEED8()) {
                    room.nCleanMode = (roomArray[i + 1] & 0x0f);
                    room.nAntiEntanglement = (roomArray[i + 1] & 0x80);
                } else {
                    room.nCleanMode = roomArray[i + 1];
                    room.nAntiEntanglement = 0;
                }
                roomObjSelectedArray.add(room);
            }
        }
    }


    public void getRoomScheduleStatus(byte[] byData) {
        // Copies out as many bytes as the smaller of the two arrays holds.
        int nSize = Math.min(byData.length, roomArray.length);
        System.arraycopy(roomArray,  /*原始数据*/
                0,      /*原始位置Pos*/
                byData,    /*目标数据*/
                0,            /*目标位置Pos*/
                nSize);       /*长度*/
    }

    public void getSelectSchedule() {
        // Writes the selection back into a zeroed roomArray as id/mode pairs in tap order. D7 and
        // D8 models OR the anti-entanglement bit into the mode byte; for example, mode 3 with 0x80
        // gives 0x83.
        int nCleanIndex = 0;
        Arrays.fill(roomArray, (byte) 0);
        for (RoomObj obj : roomObjSelectedArray) {
            roomArray[nCleanIndex++] = (byte) obj.nRoomID;
            if (EltadorApplication.getInstance().isLEGEED7()) {
                roomArray[nCleanIndex++] = (byte) (obj.nCleanMode | obj.nAntiEntanglement);
            } else if (EltadorApplication.getInstance().isLEGEED8()) {
                roomArray[nCleanIndex++] = (byte) (obj.nCleanMode | obj.nAntiEntanglement);
            } else {
                roomArray[nCleanIndex++] = (byte) (obj.nCleanMode);
            }
        }
    }

    public RoomObj getRoomByNum(int num) {
        // Returns the first room whose isYourRoomNum accepts num, or null.
        for (RoomObj room : roomObjArray) {
            if (room.isYourRoomNum(num)) {
                return room;
            }
        }
        return null;
    }

    /**
     * Paint order is walls, forbidden, curtain, low-cross, so later kinds appear over earlier
     * ones.
     */
    public void drawD7Obj(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        //LegeeZone
        drawVirtualWall(canvas, dstRect, centerPt, fCurrentRatio);
        drawForbidden(canvas, dstRect, centerPt, fCurrentRatio);
        drawCurtain(canvas, dstRect, centerPt, fCurrentRatio);
        drawLowCross(canvas, dstRect, centerPt, fCurrentRatio);
    }

    /**
     * D8 paint order puts carpets at the bottom and low-cross areas on top.
     */
    public void drawD8Obj(Canvas canvas, RectF dstRect, PointF centerPt, float fCurrentRatio) {
        //D8Zone
        drawD8Carpet(canvas, dstRect, centerPt, fCurrentRatio);
        drawD8Curtain(canvas, dstRect, centerPt, fCurrentRatio);
        drawD8VirtualWall(canvas, dstRect, centerPt, fCurrentRatio);
        drawD8Forbidden(canvas, dstRect, centerPt, fCurrentRatio);
        drawD8LowCross(canvas, dstRect, centerPt, fCurrentRatio);
    }

    /**
     * Uses the board-style Cleaning helpers, with custom zones drawn last.
     */
    public void drawD8ObjDownShift(Canvas canvas, RectF dstRect, PointF centerPt,
                                   float fCurrentRatio, int nWidth, int nHeigth) {
        //D8Zone
        drawCarpetDownShiftD8Cleaning(canvas, dstRect, centerPt, fCurrentRatio, nWidth, nHeigth);
        drawCurtainDownShiftD8Cleaning(canvas, dstRect, centerPt, fCurrentRatio, nWidth, nHeigth);
        drawVirtualWallDownShiftD8Cleaning(canvas, dstRect, centerPt, fCurrentRatio, nWidth, nHeigth);
        drawForbiddenDownShiftD8Cleaning(canvas, dstRect, centerPt, fCurrentRatio, nWidth, nHeigth);
        drawLowCrossDownShiftD8Cleaning(canvas, dstRect, centerPt, fCurrentRatio, nWidth, nHeigth);
        drawCustomZoneDownShiftCleaning(canvas, dstRect, centerPt, fCurrentRatio, nWidth, nHeigth);
    }

    //选择已选区域
    public void setRoomRestoreStatus(byte[] byData) {
        // Marks rooms from id/mode pairs as selected for cleaning. It stops at a zero id, after
        // 200 bytes, or when a pair would be incomplete. Matched rooms are appended to the
        // existing selection, which is not cleared first.
        int nSize = byData.length;
        for (int i = 0; i < 200 && i + 1 < nSize; i += 2) {
            if (byData[i] == 0) {
                break;
            }
            RoomObj room = getRoomByNum(byData[i]);
            if (room != null) {
                room.nSelectClean = 1;
                if (EltadorApplication.getInstance().isLEGEED7()) {
                    room.nCleanMode = (byData[i + 1] & 0x0f);
                    room.nAntiEntanglement = (byData[i + 1] & 0x80);
                } else if (EltadorApplication.getInstance().isLEGEED8()) {
                    room.nCleanMode = (byData[i + 1] & 0x0f);
                    room.nAntiEntanglement = (byData[i + 1] & 0x80);
                } else {
                    room.nCleanMode = byData[i + 1];
                    room.nAntiEntanglement = 0;
                }
                roomObjSelectedArray.add(room);
            }
        }
    }

    /**
     * Recognizes the D8 marker when both bytes are equal. Values 248 to 250 enable the curtain,
     * low-cross, custom-zone and timestamp offsets; 245 to 247 also enable carpet. It returns 4 as
     * the header start.
     */
    public int getCombineDataIndex(int nByteHigh, int nByteLow) {
        int nIndex = 0;
        if (nByteHigh == nByteLow &&
                (nByteHigh == 248 ||
                        nByteHigh == 249 ||
                        nByteHigh == 250)) {                //虚拟墙,窗帘,跨越物,自定义区
            nIndex = 4;
            bSupportCurtain = true;
            bSupportLowCross = true;
            bSupportCustomZone = true;
            bSupportThumbTimestamp = true;
            bSupportCarpet = false;
        } else if (nByteHigh == nByteLow &&
                (nByteHigh == 245 ||
                        nByteHigh == 246 ||
                        nByteHigh == 247)) {                //地毯,虚拟墙,窗帘,跨越物,自定义区
            nIndex = 4;
            bSupportCurtain = true;
            bSupportLowCross = true;
            bSupportCustomZone = true;
            bSupportThumbTimestamp = true;
            bSupportCarpet = true;
        } else {
            // Any other start returns 0 and leaves the flags as the caller reset them, so the
            // offsets are then read from byte 0.
            return 0;
        }
        return nIndex;
    }

    public void clearAllObj() {
        // Empties both overlay families and the room list; the selection and the kept slices stay.
        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        curtainAreaArray.clear();
        lowCrossArray.clear();
        roomObjArray.clear();

        virtualWallArrayD8.clear();
        forbiddenAreaArrayD8.clear();
        curtainAreaArrayD8.clear();
        lowCrossArrayD8.clear();
        customZoneArrayD8.clear();
        carpetArrayD8.clear();
    }

    public void processCombineDataD8(byte byteData[]) {
        /* Msg_ID room_data wall_data room... Union...*/
        bSupportCurtain = false;
        bSupportLowCross = false;
        bSupportCustomZone = false;
        bSupportThumbTimestamp = false;
        bSupportCarpet = false;

        if (byteData.length < 2) {
            return;
        }
        int nByteHigh = byteData[0] & 0xFF;
        int nByteLow = byteData[1] & 0xFF;
        int nIndex = getCombineDataIndex(nByteHigh, nByteLow);
        // For example, marker 245,245 gives nIndex 4 and a header of 4 + 6 + 2*5 = 20 bytes;
        // marker 248 gives 18. A shorter message returns here with the lists unchanged.
        int nHeaderLen = nIndex + 6 + (bSupportCurtain ? 2 : 0) + (bSupportLowCross ? 2 : 0)
                + (bSupportCustomZone ? 2 : 0) + (bSupportThumbTimestamp ? 2 : 0) + (bSupportCarpet ? 2 : 0);
        if (byteData.length < nHeaderLen) {
            return;
        }
        int offset_room = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        int offset_wall = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        int offset_forbidden = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        int offset_curtain = 0;
        if (bSupportCurtain) {
            offset_curtain = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        }
        int offset_lowcross = 0;
        if (bSupportLowCross) {
            offset_lowcross = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        }
        int offset_customzone = 0;
        if (bSupportCustomZone) {
            offset_customzone = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        }

        int offset_timestamp = 0;
        if (bSupportThumbTimestamp) {
            offset_timestamp = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        }

        int offset_carpet = 0;
        if (bSupportCarpet) {
            offset_carpet = (byteData[nIndex++] & 0XFF) + ((byteData[nIndex++] & 0XFF) << 8);
        }

        // D8 walls and custom zones always use 16-byte records, and the other D8 kinds 32-byte
        // records, whatever b32BitData says.
        int nWallSize = getItemCount(byteData, offset_wall, 16);
        // Both families and the rooms are cleared before parsing, so kinds absent from the message
        // end up empty.
        clearAllObj();
        if (nWallSize > 0) {
            int nSize = 16;
            int nSrcPos = offset_wall;  /*存在的数据*/
            int nDstLen = nWallSize * nSize + 1; /*指定长度*/
            wall_data = new byte[nDstLen];
            System.arraycopy(byteData,  /*原始数据*/
                    nSrcPos,      /*原始位置Pos*/
                    wall_data,    /*目标数据*/
                    0,            /*目标位置Pos*/
                    nDstLen);       /*长度*/
            processVirtualWallDataD8(wall_data);
        } else {
            wall_data = null;
        }

        int nForbiddenSize = getItemCount(byteData, offset_forbidden, 32);
        if (nForbiddenSize > 0) {
            int nSize = 32;
            int nSrcPos = offset_forbidden;  /*存在的数据*/
            int nDstLen = nForbiddenSize * nSize + 1; /*指定长度*/
            forbidden_data = new byte[nDstLen];
            System.arraycopy(byteData,  /*原始数据*/
                    nSrcPos,      /*原始位置Pos*/
                    forbidden_data,    /*目标数据*/
                    0,            /*目标位置Pos*/
                    nDstLen);       /*长度*/
            processForbiddenDataD8(forbidden_data);
        } else {
            forbidden_data = null;
        }

        if (bSupportCurtain == true) {
            int nCurtainSize = getItemCount(byteData, offset_curtain, 32);
            if (nCurtainSize > 0) {
                int nSize = 32;
                int nSrcPos = offset_curtain;  /*存在的数据*/
                int nDstLen = nCurtainSize * nSize + 1; /*指定长度*/
                curtain_data = new byte[nDstLen];
                System.arraycopy(byteData,  /*原始数据*/
                        nSrcPos,      /*原始位置Pos*/
                        curtain_data,    /*目标数据*/
                        0,            /*目标位置Pos*/
                        nDstLen);       /*长度*/
                processCurtainDataD8(curtain_data);
            } else {
                curtain_data = null;
            }
        }

        if (bSupportLowCross == true) {
            int nLowCrossSize = getItemCount(byteData, offset_lowcross, 32);
            if (nLowCrossSize > 0) {
                int nSize = 32;
                int nSrcPos = offset_lowcross;  /*存在的数据*/
                int nDstLen = nLowCrossSize * nSize + 1; /*指定长度*/
                lowcross_data = new byte[nDstLen];
                System.arraycopy(byteData,  /*原始数据*/
                        nSrcPos,      /*原始位置Pos*/
                        lowcross_data,    /*目标数据*/
                        0,            /*目标位置Pos*/
                        nDstLen);       /*长度*/
                processLowCrossDataD8(lowcross_data);
            } else {
                lowcross_data = null;
            }
        }

        if (bSupportCustomZone == true) {
            int nCustomCount = getItemCount(byteData, offset_customzone, 16);
            if (nCustomCount > 0) {
                int nSize = 16;
                int nSrcPos = offset_customzone;  /*存在的数据*/
                int nDstLen = nCustomCount * nSize + 1; /*指定长度*/
                custom_zone__data = new byte[nDstLen];
                System.arraycopy(byteData,  /*原始数据*/
                        nSrcPos,      /*原始位置Pos*/
                        custom_zone__data,    /*目标数据*/
                        0,            /* 目标位置Pos */
                        nDstLen);       /*长度*/
                processCustomZoneDataD8(custom_zone__data);
            } else {
                custom_zone__data = null;
            }
        }

        if (bSupportThumbTimestamp == true) {
            // Cleared whenever the marker announces timestamps, even if the section turns out
            // empty.
            dictThumbstamp.clear();
            // Each timestamp entry is 7 bytes: a 1-byte zone id and a 6-byte stamp.
            int nTimeCount = getItemCount(byteData, offset_timestamp, 7);
            if (nTimeCount > 0) {
                int count = 6;
                String sTimestamp = "";
                byte [] bData = new byte[6];
                /*每项: 1字节区域ID + 6字节时间戳*/
                for (int row = 0, offset = offset_timestamp + 1; row < nTimeCount; ++row, offset += count) {
                    // The offset++ for the zone id plus the loop's step of 6 advance 7 bytes per
                    // entry. For example, with offset_timestamp 100 the first id is at 101, its
                    // stamp at 102 to 107, and the next id at 108.
                    int nZoneID = byteData[offset++] & 0XFF;
                    System.arraycopy(byteData,  /*原始数据*/
                            offset,      /*原始位置Pos*/
                            bData,    /* 目标数据 */
                            0,            /* 目标位置Pos */
                            6);       /*长度*/
                    sTimestamp = HexStrUtils.bytesToHexString(bData);
                    dictThumbstamp.put(String.valueOf(nZoneID), sTimestamp);
                }
            }
        }

        if (bSupportCarpet) {
            int nCarpetSize = getItemCount(byteData, offset_carpet, 32);
            if (nCarpetSize > 0) {
                int nSize = 32;
                int nSrcPos = offset_carpet;  /*存在的数据*/
                int nDstLen = nCarpetSize * nSize + 1; /*指定长度*/
                carpet_data = new byte[nDstLen];
                System.arraycopy(byteData,  /*原始数据*/
                        nSrcPos,      /*原始位置Pos*/
                        carpet_data,    /*目标数据*/
                        0,            /* 目标位置Pos */
                        nDstLen);       /*长度*/
                processCarpetDataD8(carpet_data);
            } else {
                carpet_data = null;
            }
        }

        // Rooms are parsed last with the same 56-byte records as the legacy path.
        int nRoomSize = getItemCount(byteData, offset_room, 56);
        if (nRoomSize > 0) {
            int nSize = 56;
            int nSrcPos = offset_room;  /*存在的数据*/
            int nDstLen = nRoomSize * nSize + 1; /*指定长度*/
            room_data = new byte[nDstLen];
            System.arraycopy(byteData,  /*原始数据*/
                    nSrcPos,      /*原始位置Pos*/
                    room_data,    /*目标数据*/
                    0,            /*目标位置Pos*/
                    nDstLen);       /*长度*/
            processRoomData(room_data);
        } else {
            room_data = null;
        }

        // D8 snapshot order is forbidden, walls, curtain, low-cross, carpet, matching
        // isWallForbiddenChangeD8.
        sLastStateString = getForbiddenStringD8() + getVirtualWallStringD8() +
                getCurtainStringD8() + getLowCrossStringD8() + getCarpetStringD8();
        sLastRoomStateString = getRoomString();
    }


    public void processVirtualWallDataD8(byte data[]) {
        // D8 walls: a count byte, then four 32-bit little-endian values per wall.
        virtualWallArrayD8.clear();
        int offset = 0;
        int virtualwall_count = data[offset++];
        if (virtualwall_count > 0) {
            int nStartPtSizeX = 0;
            int nStartPtSizeY = 0;
            int nEndPtX = 0;
            int nEndPtY = 0;
            for (int r = 0; r < virtualwall_count; ++r) {
                nStartPtSizeX = bytesToInt(data, offset);
                offset += 4;
                nStartPtSizeY = bytesToInt(data, offset);
                offset += 4;
                nEndPtX = bytesToInt(data, offset);
                offset += 4;
                nEndPtY = bytesToInt(data, offset);
                offset += 4;
                D8VirtualWallObj virtualwall = new D8VirtualWallObj(nMapCol, nMapRow, nGridSize);
                PointF startPt = new PointF(nStartPtSizeX, nStartPtSizeY);
                PointF endPt = new PointF(nEndPtX, nEndPtY);
                virtualwall.setPosition(startPt, endPt);
                virtualWallArrayD8.add(virtualwall);
            }
        }
    }


    public void processForbiddenDataD8(byte data[]) {
        // The count is limited to PublicDef.MaxD8ForbiddenCount and extra records are ignored.
        // Each 32-byte record is parsed by setRobotPosition from its own offset: 1, 33, 65 and so
        // on.
        forbiddenAreaArrayD8.clear();

        int nSrcPos = 0;
        int nLen = 32;
        int nForbiddenCount = data[nSrcPos++];
        if (nForbiddenCount > 0) {
            // The limit is applied only to a positive count.
            if (nForbiddenCount > PublicDef.MaxD8ForbiddenCount) {
                nForbiddenCount = PublicDef.MaxD8ForbiddenCount;
            }
            for (int r = 0; r < nForbiddenCount; r++) {
                D8ForbiddenZoneObj forbidden = new D8ForbiddenZoneObj(nMapCol, nMapRow, nGridSize);
                forbidden.setRobotPosition(data, nSrcPos);
                forbiddenAreaArrayD8.add(forbidden);
                nSrcPos += nLen;
            }
        }
    }

    public void processCurtainDataD8(byte data[]) {
        // Curtains use the same 32-byte records, limited to PublicDef.MaxD8CurtainCount.
        curtainAreaArrayD8.clear();

        int nSrcPos = 0;
        int nLen = 32;
        int nForbiddenCount = data[nSrcPos++];
        if (nForbiddenCount > 0) {
            if (nForbiddenCount > PublicDef.MaxD8CurtainCount) {
                nForbiddenCount = PublicDef.MaxD8CurtainCount;
            }
            for (int r = 0; r < nForbiddenCount; r++) {
                D8CurtainZoneObj curtain = new D8CurtainZoneObj(nMapCol, nMapRow, nGridSize);
                curtain.setRobotPosition(data, nSrcPos);
                curtainAreaArrayD8.add(curtain);
                nSrcPos += nLen;
            }
        }
    }

    public void processCarpetDataD8(byte data[]) {
        // Carpets use the same 32-byte records, limited to PublicDef.MaxD8CarpetCount.
        carpetArrayD8.clear();

        int nSrcPos = 0;
        int nLen = 32;
        int nForbiddenCount = data[nSrcPos++];
        if (nForbiddenCount > 0) {
            if (nForbiddenCount > PublicDef.MaxD8CarpetCount) {
                nForbiddenCount = PublicDef.MaxD8CarpetCount;
            }
            for (int r = 0; r < nForbiddenCount; r++) {
                D8CarpetObj carpet = new D8CarpetObj(nMapCol, nMapRow, nGridSize);
                carpet.setRobotPosition(data, nSrcPos);
                carpetArrayD8.add(carpet);
                nSrcPos += nLen;
            }
        }
    }


    public void processLowCrossDataD8(byte data[]) {
        // Low-cross areas use 32-byte records. Here the limit is applied before the positive test,
        // and a negative count still builds none.
        lowCrossArrayD8.clear();

        int nSrcPos = 0;
        int nLen = 32;
        int nForbiddenCount = data[nSrcPos++];
        if (nForbiddenCount > PublicDef.MaxD8LowCrossCount) {
            nForbiddenCount = PublicDef.MaxD8LowCrossCount;
        }
        if (nForbiddenCount > 0) {
            for (int r = 0; r < nForbiddenCount; r++) {
                D8LowCrossObj lowcross = new D8LowCrossObj(nMapCol, nMapRow, nGridSize);
                lowcross.setRobotPosition(data, nSrcPos);
                lowCrossArrayD8.add(lowcross);
                nSrcPos += nLen;
            }
        }
    }

    public void processCustomZoneDataD8(byte byteData[]) {
        // Custom zones use 16-byte records of four 32-bit values, as D8 walls do.
        customZoneArrayD8.clear();
        int offset = 0;
        int wall_total = byteData[offset++];
        if( wall_total  > 0 ) {
            int nStartPtSizeX = 0;
            int nStartPtSizeY = 0;
            int nEndPtX = 0;
            int nEndPtY = 0;
            for (int i = 0; i < wall_total; i++) {
                nStartPtSizeX = bytesToInt(byteData,offset);
                offset += 4;
                nStartPtSizeY = bytesToInt(byteData,offset);
                offset += 4;
                nEndPtX = bytesToInt(byteData,offset);
                offset += 4;
                nEndPtY = bytesToInt(byteData,offset);
                offset += 4;
                CustomZoneObj customzone = new CustomZoneObj(nMapCol, nMapRow, nGridSize);
                PointF startPt = new PointF(nStartPtSizeX, nStartPtSizeY);
                PointF endPt = new PointF(nEndPtX, nEndPtY);
                customzone.setPosition(startPt, endPt);
                customZoneArrayD8.add(customzone);
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////
    public String getVirtualWallStringD8() {
        // D8 walls are always serialized in the 32-bit form, after a two-digit hex count.
        String dataStr = new String();
        String wallString = String.format(Locale.ENGLISH, "%02x", virtualWallArrayD8.size());

        for (D8VirtualWallObj obj : virtualWallArrayD8) {
            wallString += obj.getString32();
        }
        return wallString;
    }


    public String getForbiddenStringD8() {
        // D8 zones, curtains, carpets and low-cross areas use getString32D8 after the same
        // two-digit hex count.
        String dataStr = new String();
        String forbiddenString = String.format(Locale.ENGLISH, "%02x", forbiddenAreaArrayD8.size());

        for (D8ForbiddenZoneObj obj : forbiddenAreaArrayD8) {
            forbiddenString += obj.getString32D8();
        }
        return forbiddenString;
    }

    public String getCurtainStringD8() {
        String dataStr = new String();
        String curtainString = String.format(Locale.ENGLISH, "%02x", curtainAreaArrayD8.size());

        for (D8CurtainZoneObj obj : curtainAreaArrayD8) {
            curtainString += obj.getString32D8();
        }
        return curtainString;
    }

    public String getCarpetStringD8() {
        String dataStr = new String();
        String carpetString = String.format(Locale.ENGLISH, "%02x", carpetArrayD8.size());

        for (D8CarpetObj obj : carpetArrayD8) {
            carpetString += obj.getString32D8();
        }
        return carpetString;
    }


    public String getLowCrossStringD8() {
        String dataStr = new String();
        String lowcrossString = String.format(Locale.ENGLISH, "%02x", lowCrossArrayD8.size());

        for (D8LowCrossObj obj : lowCrossArrayD8) {
            lowcrossString += obj.getString32D8();
        }
        return lowcrossString;
    }

    /**
     * D8 shift helpers negate nHeigth the same way as the legacy ones.
     */
    public void drawVirtualWallDownShiftD8(Canvas canvas, RectF dstRect, PointF centerPt,
                                           float fCurrentRatio, int nWidth, int nHeigth) {
        for (D8VirtualWallObj wall : virtualWallArrayD8) {
            wall.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawForbiddenDownShiftD8(Canvas canvas, RectF dstRect, PointF centerPt,
                                         float fCurrentRatio, int nWidth, int nHeigth) {
        for (D8ForbiddenZoneObj obj : forbiddenAreaArrayD8) {
            obj.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawCurtainDownShiftD8(Canvas canvas, RectF dstRect, PointF centerPt,
                                       float fCurrentRatio, int nWidth, int nHeigth) {
        for (D8CurtainZoneObj obj : curtainAreaArrayD8) {
            obj.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawCarpetDownShiftD8(Canvas canvas, RectF dstRect, PointF centerPt,
                                      float fCurrentRatio, int nWidth, int nHeigth) {
        for (D8CarpetObj obj : carpetArrayD8) {
            obj.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawLowCrossDownShiftD8(Canvas canvas, RectF dstRect, PointF centerPt,
                                        float fCurrentRatio, int nWidth, int nHeigth) {
        for (D8LowCrossObj obj : lowCrossArrayD8) {
            obj.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawCustomZoneDownShift(Canvas canvas, RectF dstRect, PointF centerPt,
                                        float fCurrentRatio, int nWidth, int nHeigth) {
        for (CustomZoneObj obj : customZoneArrayD8) {
            obj.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public String getZonMapMapTimeStamp(int nCleanZoneID) {
        // The zone id is formatted in decimal to match the dictionary keys. Returns null when the
        // last parse held no stamp for that zone.
        String sZoneID = String.format(Locale.ENGLISH, "%d", nCleanZoneID);
        return dictThumbstamp.get(sZoneID);
    }

    public void removeCustomZone() {
        // Clears custom zones and drops the selection.
        customZoneArrayD8.clear();
        if (activeDrawObj != null) {
            activeDrawObj.bSelect = false;
            activeDrawObj = null;
        }
    }

    public CustomZoneObj tapHitCustomZone(PointF tapPt) {
        // Returns the first custom zone whatever the tap position, or null when there is none.
        if (customZoneArrayD8.size() > 0) {
            return customZoneArrayD8.get(0);
        }
        return null;
    }

    public void selectAllRoom(int day) {
        // Turns the given day on for every room.
        for (RoomObj obj : roomObjArray) {
            obj.enableDay(day);
        }
    }

    //获取自定义区域字符串信息
    public String getCustomZoneString() {
        // Writes a two-digit hex count followed by each zone's getSaveString32 output.
        String customzoneString = new String();
        customzoneString = String.format(Locale.ENGLISH, "%02x", customZoneArrayD8.size());
        for (CustomZoneObj obj : customZoneArrayD8) {
            customzoneString += obj.getSaveString32();
        }
        return customzoneString;
    }

    public boolean isDockerFreeD8(Region rgDocker) {
        // Region-based D8 docker check: false as soon as any D8 wall or forbidden zone intersects
        // the region.
        for (D8VirtualWallObj wall : virtualWallArrayD8) {
            if (wall.isIntersectD8(rgDocker)) {
                return false;
            }
        }

        for (D8ForbiddenZoneObj forbidden : forbiddenAreaArrayD8) {
            if (forbidden.isIntersectD8(rgDocker)) {
                return false;
            }
        }

        return true;
    }

    public boolean isRobotFreeD8(Region rcRobot) {
        // Same region test for the robot's footprint.
        for (D8VirtualWallObj wall : virtualWallArrayD8) {
            if (wall.isIntersectD8(rcRobot)) {
                return false;
            }
        }

        for (D8ForbiddenZoneObj forbidden : forbiddenAreaArrayD8) {
            if (forbidden.isIntersectD8(rcRobot)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The Cleaning helpers call drawDownShiftBoard with nHeigth negated; custom zones use plain
     * drawDownShift.
     */
    public void drawVirtualWallDownShiftD8Cleaning(Canvas canvas, RectF dstRect, PointF centerPt,
                                                   float fCurrentRatio, int nWidth, int nHeigth) {
        for (D8VirtualWallObj wall : virtualWallArrayD8) {
            wall.drawDownShiftBoard(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawForbiddenDownShiftD8Cleaning(Canvas canvas, RectF dstRect, PointF centerPt,
                                                 float fCurrentRatio, int nWidth, int nHeigth) {
        for (D8ForbiddenZoneObj obj : forbiddenAreaArrayD8) {
            obj.drawDownShiftBoard(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawCurtainDownShiftD8Cleaning(Canvas canvas, RectF dstRect, PointF centerPt,
                                               float fCurrentRatio, int nWidth, int nHeigth) {
        for (D8CurtainZoneObj obj : curtainAreaArrayD8) {
            obj.drawDownShiftBoard(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawCarpetDownShiftD8Cleaning(Canvas canvas, RectF dstRect, PointF centerPt,
                                              float fCurrentRatio, int nWidth, int nHeigth) {
        for (D8CarpetObj obj : carpetArrayD8) {
            obj.drawDownShiftBoard(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawLowCrossDownShiftD8Cleaning(Canvas canvas, RectF dstRect, PointF centerPt,
                                                float fCurrentRatio, int nWidth, int nHeigth) {
        for (D8LowCrossObj obj : lowCrossArrayD8) {
            obj.drawDownShiftBoard(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void drawCustomZoneDownShiftCleaning(Canvas canvas, RectF dstRect, PointF centerPt,
                                                float fCurrentRatio, int nWidth, int nHeigth) {
        for (CustomZoneObj obj : customZoneArrayD8) {
            obj.drawDownShift(canvas, dstRect, centerPt, fCurrentRatio, nWidth, -nHeigth);
        }
    }

    public void offset(int nWidth, int nHeigth) {
        // Calls offset on every D8 wall, zone, carpet and low-cross object with nWidth and the
        // negated nHeigth.
        for(D8VirtualWallObj wall : virtualWallArrayD8) {
            wall.offset(nWidth,-nHeigth);
        }

        for(D8ForbiddenZoneObj forbidden : forbiddenAreaArrayD8) {
            forbidden.offset(nWidth,-nHeigth);
        }

        for(D8CurtainZoneObj curtain : curtainAreaArrayD8) {
            curtain.offset(nWidth,-nHeigth);
        }

        for(D8CarpetObj carpet : carpetArrayD8) {
            carpet.offset(nWidth,-nHeigth);
        }

        for(D8LowCrossObj lowcross : lowCrossArrayD8) {
            lowcross.offset(nWidth,-nHeigth);
        }
    }

    /**
     * Snapshot used by the Cleaning change checks, written by createLastCleaningString or
     * createLastCleaningStringLegee7 in the matching family's format.
     */
    String sLastStateStringCleaning = "";
    public void createLastCleaningString() {
        // D8 snapshot in the same order as the parse snapshot.
        sLastStateStringCleaning = getForbiddenStringD8() + getVirtualWallStringD8() +
                getCurtainStringD8() + getLowCrossStringD8() + getCarpetStringD8();
    }


    public void createLastCleaningStringLegee7() {
        // Legacy snapshot in the same order as isWallForbiddenChangeLegee7Cleaning builds its
        // string.
        sLastStateStringCleaning = getForbiddenString() + getVirtualWallString() +
                getCurtainString() + getLowCrossString();
    }


    public boolean isD8CurtainOverCount() {
        // Returns true once the D8 curtain count has reached the limit; being exactly at the limit
        // counts as over.
        if( curtainAreaArrayD8.size() >= PublicDef.MaxD8CurtainCount ) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isD8CarpetOverCount() {
        // Returns true once the carpet count has reached PublicDef.MaxD8CarpetCount.
        if( carpetArrayD8.size() >= PublicDef.MaxD8CarpetCount ) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isD8LowCrossOverCount() {
        // Returns true once the D8 low-cross count has reached its limit.
        if( lowCrossArrayD8.size() >= PublicDef.MaxD8LowCrossCount ) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isD8ForbiddenOverCount() {
        // Returns true once the D8 forbidden count has reached its limit.
        if(forbiddenAreaArrayD8.size() >= PublicDef.MaxD8ForbiddenCount ) {
            return true;
        }
        else {
            return false;
        }
    }

    public void offsetLegee7(int nWidth, int nHeigth) {
        // Legacy counterpart of offset: shifts every legacy wall, zone and low-cross area by
        // nWidth and the negated nHeigth.
        for(VirtualWallObj wall : virtualWallArray) {
            wall.offset(nWidth,-nHeigth);
        }

        for(ForbiddenZoneObj forbidden : forbiddenAreaArray) {
            forbidden.offset(nWidth,-nHeigth);
        }

        for(CurtainZoneObj curtain : curtainAreaArray) {
            curtain.offset(nWidth,-nHeigth);
        }

        for(LowCrossObj lowcross : lowCrossArray) {
            lowcross.offset(nWidth,-nHeigth);
        }
    }
}
