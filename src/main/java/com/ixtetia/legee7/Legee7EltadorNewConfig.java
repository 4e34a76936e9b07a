/*
 * Downloads a robot's maps over a command and reply protocol, decodes them, and feeds the decoded
 * cells to map, robot and docker objects that draw them. gotoNextAction switches on
 * legee7EltadorTaskState. Each ask or query method sets a waiting state and then sends a hex
 * command through legeeDevice. The matching add handler drops replies that arrive in any other
 * state, parses the ones it accepts, then sets the next state and dispatches it. The chain runs
 * from createMapObj to the all-map info, then to the current zone map with its virtual walls and
 * forbidden areas when the robot reports one, and then branches on the configured cleaning flag to
 * a static map, the stored zone map or no map. Methods ending in 7 or D8 take a whole payload in
 * one array and set the state without dispatching it.
 */
package com.ixtetia.legee7;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.util.Size;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.draw.CurrentMapObj;
import com.ixtetia.legee7.draw.DrawObj;
import com.ixtetia.legee7.draw.ForbiddenZoneObj;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.draw.MapObj;
import com.ixtetia.legee7.draw.PublicDef;
import com.ixtetia.legee7.draw.RobotObj;
import com.ixtetia.legee7.draw.StationObj;
import com.ixtetia.legee7.draw.VirtualWallObj;

import java.util.Locale;

/**
 * Uses static-map buffers and counters that are not declared in this class, such as
 * staticMapArrayCompress, nReceiveStaticMapData and nTotalCompressStaticMapData, and fills them in
 * the same way for zone maps. As the view's DrawMapViewListener it answers draw, getBitmapSize and
 * getActiveArea from mapObj.
 */
public class Legee7EltadorNewConfig extends Eltador implements DrawMapViewListener {

    /**
     * Current step of the download chain. Request methods set it before they send their command,
     * so that a fast reply still passes the handler's state check, which discards anything
     * received in another state.
     */
    public Legee7EltadorState legee7EltadorTaskState = Legee7EltadorState.STATE_NONE;
    /**
     * Several states, including the waiting states STATE_GET_ZONE_MAP_DATA and
     * STATE_GET_STATIC_MAP_DATA, have no case in gotoNextAction. Calling it in those states does
     * nothing, so the state changes only when a reply handler or another setter replaces it.
     */
    public enum Legee7EltadorState{
        STATE_NONE,
        STATE_CREATE_MAP_OBJ,
        STATE_CREATE_MAP_OBJ_FINISH,

        STATE_ASK_ALL_MAP_INFO,             //所有圖資
        STATE_ASK_ALL_MAP_INFO_FINISH,

        STATE_QUERY_ZONE_MAP,
        STATE_QUERY_ZONE_MAP_ERROR,
        STATE_QUERY_ZONE_MAP_FINISH,

        STATE_GET_ZONE_MAP_DATA,
        STATE_GET_CURRENT_MAP_DATA_FINISH,
        STATE_GET_VIRTUAL_WALL_DATA,
        STATE_GET_VIRTUAL_WALL_DATA_FINISH,
        STATE_GET_FORBIDDEN_AREA_DATA,
        STATE_GET_FORBIDDEN_AREA_DATA_FINISH,

        STATE_QUERY_STATIC_MAP,             //是否有靜態地圖
        STATE_QUERY_STATIC_MAP_FINISH,
        STATE_GET_STATIC_MAP_DATA,
        STATE_GET_STATIC_MAP_DATA_FINISH,   // 取得靜態地圖完成

        STATE_NONE_CLEAN_MAP,             //沒有清掃地圖

        STATE_GET_CLEAN_MAP_DATA_FINISH,  //取得清掃地圖完成

        STATE_GET_CURRENT_MAP_DATA_ERROR,
        STATE_GET_CLEAN_MAP_DATA_ERROR,
        STATE_UPDATE_DRAWVIEW,
        STATE_CHECK_MAP_CONFIG,
        STATE_ASK_USER_SAVE,
        STATE_DONE

    }

    /**
     * Shared by the static and zone map config handlers. Each reply is parsed into it from offset
     * 2, which overwrites the previous values.
     */
    public Legee7StaticMapHeader staticMapHeader=new Legee7StaticMapHeader();
    /**
     * mapInitConfig holds the most recent config accepted by addConfigData. mapInitConfigStart is
     * the snapshot that checkMapConfig compares it with to detect a change of the cleaning flag
     * during the chain.
     */
    MapInitConfig  mapInitConfig=new MapInitConfig();
    MapInitConfig mapInitConfigStart=new MapInitConfig();

    /**
     * Grid size defaults taken when the object is built. createMapObj reads them again from
     * PublicDef unless setMapConfig or addConfigData has already set bSetMapConfig, and every
     * drawable object is sized from them.
     */
    int nMapRow= PublicDef.getInstance().getRow();
    int nMapCol=PublicDef.getInstance().getCol();
    int nGridSize= PublicDef.getInstance().getPitch();


    /**
     * Zone map ID placed in the zone query and data commands. After the download, comparing it
     * with m_app.nCurrentMapID decides which files are written and which state comes next.
     */
    byte nAskZoneMapID=0;
    /**
     * Set by processHasCleanMap, the 7 handlers and the loaders. While it is false, checkMapConfig
     * never enters STATE_ASK_USER_SAVE.
     */
    public boolean bHasCleanMap;
    boolean bSetMapConfig=false;


    /**
     * These objects are created by createMapObj or createMapObj7 and are reused after that. draw
     * and most of the decoders call them with no null check, so one of those creators must run
     * before any map data is processed.
     */
    public MapObj mapObj;               //地圖資料
    public RobotObj robotObj;               //機器人位置和角度資料
    public StationObj stationObj;           //充電座資料


    /**
     * nMapShiftIndex counts how many times addDynamicMapData has seen the shift change. Each
     * static or zone decode resets it to 0. nMapShiftX and nMapShiftY keep the last shift so the
     * next change can be detected.
     */
    public int nMapShiftIndex =0;
    public int nMapShiftX =0;
    public int nMapShiftY =0;
    public EltadorApplication m_app;


    public String  sGetCurrentMapCommandStr =null;


    public Legee7DrawMapView drawMapView;

    /**
     * Registers this object as the view's listener, so the view can call draw and the size queries
     * as soon as construction ends.
     */
    public Legee7EltadorNewConfig(Handler handler, Legee7DrawMapView drawMapView, LEGEE legee) {
        super(handler, drawMapView, legee);
        this.drawMapView=drawMapView;
        drawMapView.setListener(this);
        m_app = EltadorApplication.getInstance();
    }



    /**
     * Replaces the view and the handler while holding viewLock. updateMapView holds the same lock,
     * so a redraw request cannot run in the middle of the swap.
     */
    public void setViewAndHander(Legee7DrawMapView view, Handler handler){
        android.util.Log.d("8888","Eltador::setVieAndHander");
        super.setViewAndHander(view, handler);
        synchronized (viewLock) {
            this.mHandler = handler;
            this.drawMapView=view;
            if(null != this.mapView) {
                this.drawMapView.setListener(this);
            }
        }
    }

    @Override
    protected void createThread() {
    }

    /**
     * Stops any running thread, then resets the state to STATE_NONE. Dispatching STATE_NONE calls
     * createMapObj, so each call restarts the whole chain from the beginning.
     */
    public void doMainJob(){
        stopThread();
        this.legee7EltadorTaskState=Legee7EltadorState.STATE_NONE;
        gotoNextAction();
    }

    /**
     * Formatting 0x85 with "%02x9900" gives the command "859900". The reply reaches addAllMapData,
     * which accepts it only while this state is still set.
     */
    public void queryAllMapInfo(){
        android.util.Log.d("8888"," getStaticMap ");

        legee7EltadorTaskState=Legee7EltadorState.STATE_ASK_ALL_MAP_INFO;
        getListener().showProgress("連線機器人詢問所有地圖資訊,請稍候...",10000);
        String send = String.format(Locale.ENGLISH, "%02x9900", 0x85);
        legeeDevice.sendUserCommand(send);
    }

    /**
     * Parses the all-map info reply and decides whether the current zone map has to be downloaded.
     */
    public void addAllMapData(byte[] data){

        android.util.Log.d("8888"," Eltador:addAllMapData 所有地圖資訊");
        // Progress is hidden before the state check, so a reply that arrives late or unexpectedly
        // still removes the progress display.
        getListener().hideProgress();
        if(legee7EltadorTaskState!=Legee7EltadorState.STATE_ASK_ALL_MAP_INFO){
            android.util.Log.d("8888"," legee7EltadorTaskState!=Legee7EltadorState.STATE_ASK_ALL_MAP_INFO");
            return;
        }

        // Only replies that begin with the bytes 0x86 0x99 are processed. Any other reply leaves
        // the state unchanged and dispatches nothing.
        if ((data[0]&0xFF) == 0x86) {
            if ((data[1]&0xFF) == 0x99){

                m_app.processMapInfo(legeeDevice.getMacAddress(),data);


                // When a current map exists and needs updating, its ID is downloaded. When it is
                // up to date, the chain goes straight to the virtual walls. If currentMapInfoObj
                // is null, nothing is dispatched. With no current map, the chain skips the walls
                // and forbidden areas and goes to processRobotCleanStatus.
                if (m_app.isHasCurrentMap()){
                    android.util.Log.d("8888"," 有當前地圖");
                    if (m_app.currentMapInfoObj!=null) {
                        if (m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {
                            nAskZoneMapID = m_app.nCurrentMapID;
                            legee7EltadorTaskState = Legee7EltadorState.STATE_QUERY_ZONE_MAP;
                        }
                        else {
                            legee7EltadorTaskState = Legee7EltadorState.STATE_GET_CURRENT_MAP_DATA_FINISH;
                        }
                        gotoNextAction();
                    }
                }
                else{
                    android.util.Log.d("8888"," 無當前地圖");
                    legee7EltadorTaskState=Legee7EltadorState.STATE_GET_FORBIDDEN_AREA_DATA_FINISH;
                    gotoNextAction();
                }
            }

        }

    }

    /**
     * Chooses the branch for the robot's cleaning state. A cleaning flag of 1 fetches the static
     * map. Any other value lets checkShowWhatMap choose between the stored zone map and no map.
     */
    public void processRobotCleanStatus(){
        // The assignment shares the reference, so checkMapConfig sees a difference only if
        // addConfigData has since replaced mapInitConfig with a new object whose cleaning flag
        // differs.
        mapInitConfigStart = mapInitConfig;

        if (mapInitConfig.bCleaning==1){
            android.util.Log.d("8888", " 清掃中,取得靜態地圖");
            legee7EltadorTaskState=Legee7EltadorState.STATE_QUERY_STATIC_MAP;
            gotoNextAction();
        }
        else{//處理停止狀態
            android.util.Log.d("8888"," 停止狀態");
            checkShowWhatMap();
        }
    }


    /**
     * When the config reports a map, this asks for zone map ID 104. The bytes of that map are
     * later routed by ProcessZoneMapData to the ZoneMap files. Otherwise processNoneCleanMap shows
     * the stored current map or a blank map.
     */
    public void checkShowWhatMap(){
        android.util.Log.d("8888"," checkShowWhatMap");
        if (mapInitConfig.bMapExist>0){
            android.util.Log.d("8888"," 停止狀態->有地圖");
            legee7EltadorTaskState=Legee7EltadorState.STATE_QUERY_ZONE_MAP;
            nAskZoneMapID=104;
        }
        else{
            android.util.Log.d("8888"," 停止狀態->無地圖,不需要下載");
            legee7EltadorTaskState=Legee7EltadorState.STATE_NONE_CLEAN_MAP;
        }
        gotoNextAction();
    }




    /**
     * Formatting 0x83 with "%02xAA00" gives "83AA00". The reply is parsed by addForbiddenAreaData,
     * whose FINISH state then leads to processRobotCleanStatus.
     */
    public void askForbiddenAreaData(){
        android.util.Log.d("8888"," askForbiddenAreaData ");
        legee7EltadorTaskState=Legee7EltadorState.STATE_GET_FORBIDDEN_AREA_DATA;
        getListener().showProgress("連線機器人取得Forbidden資料,請稍候...",10000);
        String send = String.format(Locale.ENGLISH, "%02xAA00", 0x83);
        legeeDevice.sendUserCommand(send);
    }

    /**
     * Rebuilds m_app.currentMapObj's forbidden-area list from the reply. The list is cleared
     * first, so a reply with a count of 0 leaves it empty.
     */
    public void addForbiddenAreaData(byte[] data){

        android.util.Log.d("8888"," addForbiddenAreaData ");
        getListener().hideProgress();
        if(legee7EltadorTaskState!=Legee7EltadorState.STATE_GET_FORBIDDEN_AREA_DATA){
            android.util.Log.d("8888"," legee7EltadorTaskState!=Legee7EltadorState.STATE_GET_FORBIDDEN_AREA_DATA");
            return;
        }
        m_app.currentMapObj.forbiddenAreaArray.clear();

        // The count in data[3] is read as a signed byte. A count above 127 therefore comes out
        // negative and the loop is skipped. Each zone takes 8 bytes starting at index 4, so zone i
        // begins at 4 + 8i.
        int nID=data[3];
        if (nID>0){
            int nIndex=4;
            for (int i=0;i<nID;i++){
                // Java evaluates the left operand first, so the first nIndex++ reads the low byte
                // of each little-endian 16-bit value. For example, the bytes 0x34 0x12 give
                // 0x1234, which is 4660.
                int startX=(data[nIndex++]&0xFF)+((data[nIndex++]&0xFF)<<8);
                int startY=(data[nIndex++]&0xFF)+((data[nIndex++]&0xFF)<<8);
                int endX=(data[nIndex++]&0xFF)+((data[nIndex++]&0xFF)<<8);
                int endY=(data[nIndex++]&0xFF)+((data[nIndex++]&0xFF)<<8);

                // Reinterprets each 16-bit value as signed. For example, 0xFFF6 is 65526 as read,
                // and subtracting 65536 gives -10, so coordinates can lie left of or above the
                // origin.
                if (startX>32767) startX=startX-65536;
                if (startY>32767) startY=startY-65536;
                if (endX>32767) endX=endX-65536;
                if (endY>32767) endY=endY-65536;

                // Each zone is sized from the current grid values, so those values must already be
                // final when this reply arrives.
                ForbiddenZoneObj forbiddenZoneObj=new ForbiddenZoneObj(nMapCol,nMapRow,nGridSize);
                forbiddenZoneObj.setPosition(new PointF(startX, startY), new PointF(endX, endY));
                m_app.currentMapObj.forbiddenAreaArray.add(forbiddenZoneObj);

            }

        }

        legee7EltadorTaskState=Legee7EltadorState.STATE_GET_FORBIDDEN_AREA_DATA_FINISH;


        gotoNextAction();
    }


    /**
     * Formatting 0x81 with "%02xAA00" gives "81AA00". The reply is parsed by addVirtualWallData.
     */
    public void askVirtualWallData(){
        android.util.Log.d("8888"," askVirtualWallData ");
        legee7EltadorTaskState=Legee7EltadorState.STATE_GET_VIRTUAL_WALL_DATA;
        getListener().showProgress("連線機器人取得VirtualWall資料,請稍候...",10000);
        String send = String.format(Locale.ENGLISH, "%02xAA00", 0x81);
        legeeDevice.sendUserCommand(send);
    }

    /**
     * Uses the same 8-byte-per-entry layout and the same signed conversion as
     * addForbiddenAreaData, but fills virtualWallArray. Its FINISH state dispatches
     * askForbiddenAreaData, so walls are always fetched before forbidden areas.
     */
    public void addVirtualWallData(byte[] data){

        android.util.Log.d("8888"," addVirtualWallData ");
        getListener().hideProgress();
        if(legee7EltadorTaskState!=Legee7EltadorState.STATE_GET_VIRTUAL_WALL_DATA){
            android.util.Log.d("8888"," legee7EltadorTaskState!=Legee7EltadorState.STATE_GET_VIRTUAL_WALL_DATA");
            return;
        }

        m_app.currentMapObj.virtualWallArray.clear();

        int nID=data[3];
        if (nID>0){
            int nIndex=4;
            for (int i=0;i<nID;i++){
                int startX=(data[nIndex++]&0xFF)+((data[nIndex++]&0xFF)<<8);
                int startY=(data[nIndex++]&0xFF)+((data[nIndex++]&0xFF)<<8);
                int endX=(data[nIndex++]&0xFF)+((data[nIndex++]&0xFF)<<8);
                int endY=(data[nIndex++]&0xFF)+((data[nIndex++]&0xFF)<<8);

                if (startX>32767) startX=startX-65536;
                if (startY>32767) startY=startY-65536;
                if (endX>32767) endX=endX-65536;
                if (endY>32767) endY=endY-65536;

                VirtualWallObj virtualWallObj=new VirtualWallObj(nMapCol,nMapRow,nGridSize);
                virtualWallObj.setPosition(new PointF(startX, startY), new PointF(endX, endY));
                m_app.currentMapObj.virtualWallArray.add(virtualWallObj);

            }

        }

        legee7EltadorTaskState=Legee7EltadorState.STATE_GET_VIRTUAL_WALL_DATA_FINISH;


        gotoNextAction();
    }

    /**
     * Builds the query from 0x4f and the zone ID. For ID 3 the command is "4f9903". Java formats a
     * negative byte with %x as unsigned, so the field always has two hex digits.
     */
    public void queryZoneMapInfo(){
        android.util.Log.d("8888"," queryZoneMapInfo ");

        legee7EltadorTaskState=Legee7EltadorState.STATE_QUERY_ZONE_MAP;
        getListener().showProgress("連線機器人詢問分區地圖資訊,請稍候..."+(int)nAskZoneMapID,10000);
        String send = String.format(Locale.ENGLISH, "%02x99%02x", 0x4f,nAskZoneMapID);
        legeeDevice.sendUserCommand(send);
    }
    /**
     * Handles the zone map config reply. A column count of 0 means no zone map exists, and the
     * chain goes through processMapError to checkMapConfig. Otherwise the header values are copied
     * into the shared static-map fields and a data buffer is prepared.
     */
    public void addZoneMapConfigData(byte[] data){
        android.util.Log.d("8888"," addZoneMapConfigData ");
        getListener().hideProgress();
        if(legee7EltadorTaskState!=Legee7EltadorState.STATE_QUERY_ZONE_MAP){
            android.util.Log.d("8888"," legee7EltadorTaskState!=Legee7EltadorState.STATE_QUERY_ZONE_MAP");
            return;
        }


        staticMapHeader.processData(data,2);

        if (staticMapHeader.nReceiveStaticMapCol==0){//沒有分區地圖

            bHasStaticMap =false;
            android.util.Log.d("8888"," 沒有掃完的分區地圖 ="+nAskZoneMapID);

            legee7EltadorTaskState=Legee7EltadorState.STATE_QUERY_ZONE_MAP_ERROR;
            gotoNextAction();
        }
        else{
            bFromHistory=false;
            bHasStaticMap =true;
            nReceiveStaticMapCol =staticMapHeader.nReceiveStaticMapCol;
            nReceiveStaticMapRow =staticMapHeader.nReceiveStaticMapRow;
            nReceiveStaticMapPinch =staticMapHeader.nReceiveStaticMapPinch;
            mapinitial[0] = staticMapHeader.nReceiveStaticMapRow;
            mapinitial[1] = staticMapHeader.nReceiveStaticMapCol;
            mapinitial[2] = staticMapHeader.nReceiveStaticMapPinch;

            nStaticMapColOffset = staticMapHeader.nStaticMapColOffset;
            nStaticMapRowOffset = staticMapHeader.nStaticMapRowOffset;
            nDockerX = staticMapHeader.nDockerX;
            nDockerY = staticMapHeader.nDockerY;


            nTotalCompressStaticMapData = staticMapHeader.nDataLength;
            nDrawStaticMapRow=nReceiveStaticMapRow;
            nDrawStaticMapCol=nReceiveStaticMapCol;
            // The buffer is allocated to the exact length announced in the header.
            // processMapOneBlock never writes past it, and addZoneMapData treats the download as
            // complete once that many bytes have arrived.
            staticMapArrayCompress = new byte[nTotalCompressStaticMapData];


            nReceiveStaticMapData = 0;
            bAskStaticMapData=true;
            legee7EltadorTaskState=Legee7EltadorState.STATE_QUERY_ZONE_MAP_FINISH;
            nCurrentStaticMapPacketNum=0;
            nCRCRetryCount=0;

            gotoNextAction();
        }

    }

    /**
     * Resets the received count so the data blocks fill the buffer from offset 0, then sends 0x47
     * with the zone ID, which gives "47AA03" for ID 3.
     */
    public void askZoneMapData(){
        android.util.Log.d("8888"," askZoneMapData ");

        nReceiveStaticMapData = 0;
        legee7EltadorTaskState=Legee7EltadorState.STATE_GET_ZONE_MAP_DATA;
        getListener().showProgress("連線機器人讀取分區地圖資料,請稍候...",10000);
        String send = String.format(Locale.ENGLISH, "%02xAA%02x", 0x47,nAskZoneMapID);
        legeeDevice.sendUserCommand(send);
    }

    /**
     * Called once per data block. Progress stays visible until the byte count reaches the total.
     * The buffer is then decoded by ProcessZoneMapData and released.
     */
    public void addZoneMapData(byte[] data){

        android.util.Log.d("8888"," addZoneMapData");
        if(legee7EltadorTaskState!=Legee7EltadorState.STATE_GET_ZONE_MAP_DATA) {
            android.util.Log.d("8888"," Legee7EltadorState.STATE_GET_ZONE_MAP_DATA");
            return;
        }
        processMapOneBlock(data);
        if(nReceiveStaticMapData >= nTotalCompressStaticMapData){
            getListener().hideProgress();
            bAskStaticMapData=false;
            ProcessZoneMapData();
            staticMapArray=null;
            staticMapArrayCompress=null;


            // For example, with current map ID 2 and a request for 2, the state becomes
            // CURRENT_MAP_DATA_FINISH, so walls and forbidden areas follow. A request for 104 from
            // checkShowWhatMap leads to processHasCleanMap instead, unless the current ID is also
            // 104.
            if (nAskZoneMapID== m_app.nCurrentMapID){
                legee7EltadorTaskState=Legee7EltadorState.STATE_GET_CURRENT_MAP_DATA_FINISH;
            }
            else{
                legee7EltadorTaskState=Legee7EltadorState.STATE_GET_CLEAN_MAP_DATA_FINISH;
            }
            gotoNextAction();
        }

    }


    /**
     * Reuses existing objects and clears mapObj. m_app.currentMapObj is created and loaded from
     * storage only once, by device MAC. The docker position from the stored map is applied only
     * when stationObj is first created. The method then moves to STATE_ASK_ALL_MAP_INFO and
     * dispatches it.
     */
    public  void createMapObj(){

        if (!bSetMapConfig){
            nMapRow= PublicDef.getInstance().getRow();
            nMapCol=PublicDef.getInstance().getCol();
            nGridSize= PublicDef.getInstance().getPitch();
        }

        if (m_app.currentMapObj==null) {
            m_app.currentMapObj = new CurrentMapObj(nMapCol, nMapRow, nGridSize);
            m_app.loadCurrentMapData(legeeDevice.getMacAddress());
        }

        if (mapObj==null)
            mapObj=new MapObj(nMapCol,nMapRow,nGridSize);
        else
            mapObj.resetAllData();
        if(null == robotObj) {
            robotObj = new RobotObj(nMapCol,nMapRow,nGridSize);
            robotObj.m_Context = m_Context;
        }
        if(null == stationObj){
            stationObj =new StationObj(nMapCol,nMapRow,nGridSize);
            stationObj.m_Context = m_Context;
            if (m_app.currentMapObj!=null) stationObj.setDockerPosition(m_app.currentMapObj.nDockerX,m_app.currentMapObj.nDockerY);
        }

        legee7EltadorTaskState=Legee7EltadorState.STATE_ASK_ALL_MAP_INFO;
        gotoNextAction();
    }

    @Override
    public  void  queryStaticMap(){
        android.util.Log.d("8888"," getStaticMap ");

        legee7EltadorTaskState=Legee7EltadorState.STATE_QUERY_STATIC_MAP;
        getListener().showProgress("連線機器人詢問靜態地圖,請稍候...",10000);
        String send = "109968";
        legeeDevice.sendUserCommand(send);
    }

    @Override
    public void addStaticMapConfigData(byte[] data){
        android.util.Log.d("8888"," Eltador:addStaticMapConfigData bStart ="+bStart);
        getListener().hideProgress();
        if(legee7EltadorTaskState!=Legee7EltadorState.STATE_QUERY_STATIC_MAP){
            android.util.Log.d("8888"," Legee7EltadorState.STATE_QUERY_STATIC_MAP");
            return;
        }

        if(data[0] == (byte)0x11 && (data[1]&0xFF) == 0x99 ) {
            staticMapHeader.processData(data,2);

            if (staticMapHeader.nReceiveStaticMapCol==0){//沒有靜態地圖

                bHasStaticMap =false;
                android.util.Log.d("8888"," 沒有靜態地圖 =");
                legee7EltadorTaskState=Legee7EltadorState.STATE_GET_STATIC_MAP_DATA_FINISH;
                gotoNextAction();

            }
            else{
                bFromHistory=false;
                bHasStaticMap =true;
                nReceiveStaticMapCol =staticMapHeader.nReceiveStaticMapCol;
                nReceiveStaticMapRow =staticMapHeader.nReceiveStaticMapRow;
                nReceiveStaticMapPinch =staticMapHeader.nReceiveStaticMapPinch;
                mapinitial[0] = staticMapHeader.nReceiveStaticMapRow;
                mapinitial[1] = staticMapHeader.nReceiveStaticMapCol;
                mapinitial[2] = staticMapHeader.nReceiveStaticMapPinch;

                nStaticMapColOffset = staticMapHeader.nStaticMapColOffset;
                nStaticMapRowOffset = staticMapHeader.nStaticMapRowOffset;
                nDockerX = staticMapHeader.nDockerX;
                nDockerY = staticMapHeader.nDockerY;
                // The docker is placed at the position from the header before any map data is
                // requested.
                if (stationObj!=null){
                stationObj.setDockerPosition(nDockerX,nDockerY);
                }

                nTotalCompressStaticMapData = staticMapHeader.nDataLength;
                nDrawStaticMapRow=nReceiveStaticMapRow;
                nDrawStaticMapCol=nReceiveStaticMapCol;
                staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
                bAskStaticMapData=true;
                nCurrentStaticMapPacketNum=0;
                nCRCRetryCount=0;
                nReceiveStaticMapData = 0;
                legee7EltadorTaskState=Legee7EltadorState.STATE_QUERY_STATIC_MAP_FINISH;
                sStaticMapCommandStr="12AA68";
                gotoNextAction();
            }
        }
    }


    @Override
    public void addStaticMapData(byte[] data){

        android.util.Log.d("8888"," Eltador:addStaticMapData ");

        if(legee7EltadorTaskState!=Legee7EltadorState.STATE_GET_STATIC_MAP_DATA) {
            android.util.Log.d("8888"," legee7EltadorTaskState!=Legee7EltadorState.STATE_GET_STATIC_MAP_DATA");
            return;
        }


        processMapOneBlock(data);
        if(nReceiveStaticMapData >= nTotalCompressStaticMapData){



            // The last byte holds the low 8 bits of the sum of all earlier bytes. For example, the
            // bytes 0x10 and 0x20 need a checksum of 0x30. Summing signed bytes and then masking
            // gives the same 8 bits as summing unsigned ones.
            nStaticMapDataCRC=staticMapArrayCompress[nReceiveStaticMapData-1]&0xFF;
            int nCRC=0;
            for (int i=0;i<nTotalCompressStaticMapData-1;i++){
                nCRC=nCRC+ staticMapArrayCompress[i];
            }
            nCRC=nCRC&0xFF;
            if (nCRC!= nStaticMapDataCRC) {
                android.util.Log.d("8888", "77777 nCRC !=nStaticMapDataCRC");
                SDKLog.c("77777 nCRC !=nStaticMapDataCRC nCRC= "+nCRC+"nStaticMapDataCRC="+nStaticMapDataCRC+"nCRCRetryCount="+ nCRCRetryCount);
                // The retry count is reset to 0 by the config handlers. Mismatches 1, 2 and 3
                // request the data again. The fourth gives up.
                nCRCRetryCount=nCRCRetryCount+1;
                if (nCRCRetryCount<4){
                    android.util.Log.d("8888", " askStaticMapData ="+ nCRCRetryCount);
                    nCurrentStaticMapPacketNum = 0;
                    nReceiveStaticMapData = 0;
                    // When bFromHistory is set, the buffer is dropped and the total reset.
                    // processMapOneBlock then allocates a new buffer sized to the first block it
                    // receives.
                    if (bFromHistory){
                        nTotalCompressStaticMapData=0;
                        if (staticMapArrayCompress!=null)  staticMapArrayCompress = null;
                    }
                    askStaticMapData();
                    return;
                }
                else{
                    android.util.Log.d("8888", " retry out of times");
                    bAskStaticMapData=false;
                    // After too many retries the map is cleared and the buffers are released. The
                    // chain still moves to STATIC_MAP_DATA_FINISH, so the view update and the
                    // config check still run.
                    eltadorTaskState = WORK_STATE_STOP;
                    initMap();

                    android.util.Log.d("8888", " 取得CRC錯誤, 靜態地圖完成 =");

                    staticMapArray=null;
                    staticMapArrayCompress=null;
                    map = null;
                    eltadorTaskState = WORK_STATE_STOP;
                    getListener().hideProgress();
                    legee7EltadorTaskState=Legee7EltadorState.STATE_GET_STATIC_MAP_DATA_FINISH;
                    gotoNextAction();

                }
                return;
            }
            getListener().hideProgress();
            bAskStaticMapData=false;
            ProcessStaticMapData();

            android.util.Log.d("8888", "111 drawStatic 取得靜態地圖完成 >>");
            staticMapArray=null;
            staticMapArrayCompress=null;
            legee7EltadorTaskState=Legee7EltadorState.STATE_GET_STATIC_MAP_DATA_FINISH;
            gotoNextAction();
            android.util.Log.d("8888", "111 drawStatic 取得靜態地圖完成 <<");

        }

    }


    @Override
    public void askStaticMapData(){
        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData = 0;
        legee7EltadorTaskState=Legee7EltadorState.STATE_GET_STATIC_MAP_DATA;
        legeeDevice.sendUserCommand(sStaticMapCommandStr);
        getListener().showProgress("連線機器人讀取靜態地圖資料,請稍候...",20000);
    }


    /**
     * Appends one block to staticMapArrayCompress at the current received offset. If no buffer
     * exists, it is created with the block's length, so that single block completes the download.
     */
    public void processMapOneBlock(byte[] data){
        if (staticMapArrayCompress==null){
            nTotalCompressStaticMapData = data.length;
            staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
        }
        // The copy is limited to the space left in the buffer. For example, with a capacity of
        // 100, 90 bytes already received and a 20-byte block, only 10 bytes are copied and the
        // extra bytes are dropped.
        int nLengthCurrent = Math.max(0, Math.min(data.length, staticMapArrayCompress.length - nReceiveStaticMapData));
        System.arraycopy(data, 0, staticMapArrayCompress, nReceiveStaticMapData, nLengthCurrent);
        nReceiveStaticMapData = nReceiveStaticMapData + nLengthCurrent;

        nCurrentStaticMapPacketNum=nCurrentStaticMapPacketNum+1;
    }


    /**
     * Decodes a static map buffer that starts with a RunLengthHeader and ends with a checksum
     * byte. It resets the shift tracking to the header's shift, stores the cells as a StaticMap
     * and places the robot from the header.
     */
    public void ProcessStaticMapData(){

        RunLengthHeader header = new RunLengthHeader(staticMapArrayCompress);
        int mapSize=header.width*header.height;
        android.util.Log.d("8888", "1000000 mapType==StaticMap x="+header.startX+"y="+header.startY+"w="+header.width+"h="+header.height);

        nMapShiftIndex=0;
        nMapShiftX=header.shiftX;
        nMapShiftY =header.shiftY;
        SDKLog.c("MapShift:11 ProcessStaticMapData "+"  nMapShiftX ="+ nMapShiftX +",nMapShiftY ="+ nMapShiftY);

        byte[] map=new byte[mapSize];
        int nSizeRunLength=RunLengthHeader.size();
        // The count excludes the header and the trailing checksum byte, so only the run-length
        // bytes are decoded.
        int nCompressDataNum=nReceiveStaticMapData-nSizeRunLength-1;
        byte nData0=0x0;
        Byte[] m_Table = { nData0, (byte)0x01, (byte)0x04, (byte)0x07};
        byte data;
        int  nMapIndex=0;
        int nLength;
        int nData;
        for (int i=0;i<nCompressDataNum;i++){
            // low 6 bits: run length, high 2 bits: table index
            nLength=staticMapArrayCompress[nSizeRunLength+i]&0x3F;
            // A signed byte is sign-extended by >>6, so &0x3 is needed to keep the index between 0
            // and 3. For example, the byte 0xC3 gives index 3 and length 3, which writes
            // m_Table[3] three times.
            nData=  (staticMapArrayCompress[nSizeRunLength+i]>>6)&0x3;
            data=m_Table[nData];
            // Runs that go past width*height are cut off. If the data runs out first, the
            // remaining cells stay 0.
            for( int j=0;j<nLength && nMapIndex<map.length;j++){
                map[nMapIndex++]=data;
            }
        }

        mapObj.addMapData(header,map, PublicDef.MapType.StaticMap);

        setRobotPosiotionByRLHeader(header);


    }

    /**
     * Decodes a zone map payload that begins with a 4-byte identifier. The identifier selects
     * version 0 or 1, and any other value returns false before anything is written. Version 1 also
     * checks a 32-bit checksum. The cells are then saved to files chosen by nAskZoneMapID and
     * loaded into the map objects.
     */
    public boolean ProcessZoneMapDataNew(){


        int nID1 = staticMapArrayCompress[0] & 0xFF;
        int nID2 = staticMapArrayCompress[1] & 0xFF;
        int nID3 = staticMapArrayCompress[2] & 0xFF;
        int nID4 = staticMapArrayCompress[3] & 0xFF;
        // The identifier is read little-endian from bytes 0 to 3, so byte 0 is the lowest byte.
        int nID = (nID4 << 24) + (nID3 << 16) + (nID2 << 8) + (nID1);
        int nVersion;
        if (nID == 0x55AA0345) {
            nVersion = 0;
        } else if (nID == 0x55BB0345) {
            nVersion = 1;
        } else {
            return false;
        }


        // Docker X and Y are signed 16-bit little-endian values at bytes 8 to 11. The flag and the
        // angle at bytes 12 to 15 stay unsigned.
        int nDockerX=staticMapArrayCompress[8]&0xFF;
        int nDockerY=staticMapArrayCompress[10]&0xFF;
        nDockerX=nDockerX+((staticMapArrayCompress[9]&0xFF)<<8);
        nDockerY=nDockerY+((staticMapArrayCompress[11]&0xFF)<<8);
        if (nDockerX>32767) nDockerX=nDockerX-65536;
        if (nDockerY>32767) nDockerY=nDockerY-65536;

        int nDockerFlag=staticMapArrayCompress[12]&0xFF;
        nDockerFlag=nDockerFlag+((staticMapArrayCompress[13]&0xFF)<<8);
        int nDockerAngle=staticMapArrayCompress[14]&0xFF;
        nDockerAngle=nDockerAngle+((staticMapArrayCompress[15]&0xFF)<<8);
        SDKLog.c("ProcessZoneMapDataNew 充電座   x=" + nDockerX  + ",y =" + nDockerY + ",角度 ="+nDockerAngle);


        byte[] temp;
        temp = new byte[RunLengthHeader.size()];
        // The RunLengthHeader begins at offset 24. Two objects are built from the same bytes so
        // that header2 can be changed without affecting header.
        System.arraycopy(staticMapArrayCompress, 24, temp, 0, RunLengthHeader.size());
        RunLengthHeader header=new RunLengthHeader(temp);
        RunLengthHeader header2=new RunLengthHeader(temp);

        nMapShiftIndex=0;
        nMapShiftX=header.shiftX;
        nMapShiftY =header.shiftY;

        // In header2, bytes 8 to 11 of the payload (docker X and Y) go to positions 12 to 15, and
        // bytes 12 to 15 (flag and angle) go to positions 8 to 11. header2 is what gets written to
        // files, while mapObj receives the unchanged header.
        System.arraycopy(staticMapArrayCompress, 8, header2.data, 12, 4);
        System.arraycopy(staticMapArrayCompress, 12, header2.data, 8, 4);

        int mapSize=header.width*header.height;
        byte[] map=new byte[mapSize];


        int nSizeRunLength=RunLengthHeader.size();
        int nCompressDataNum=nReceiveStaticMapData-nSizeRunLength-1;


        int  nMapIndex=0;

        byte data;

        int i = 24;


        if (nVersion != 0) {
            // 32-bit little-endian word sum from offset 8, compared with bytes 4..7
            int nCheckLen = nReceiveStaticMapData - 8;
            long nWordSum = 0;
            long nRemain = 0;
            int k = 8;
            for (int w = 0; w < nCheckLen / 4; w++) {
                int b0 = staticMapArrayCompress[k++] & 0xFF;
                int b1 = (staticMapArrayCompress[k++] & 0xFF) << 8;
                int b2 = (staticMapArrayCompress[k++] & 0xFF) << 16;
                nWordSum = nWordSum + (long) b0 + b1 + b2 + ((staticMapArrayCompress[k++] & 0xFF) << 24);
            }
            int nRest = nCheckLen % 4;
            if (nRest == 1) {
                nRemain = staticMapArrayCompress[k] & 0xFF;
            } else if (nRest == 2) {
                nRemain = (long) (staticMapArrayCompress[k] & 0xFF) + ((staticMapArrayCompress[k + 1] & 0xFF) << 8);
            } else if (nRest == 3) {
                nRemain = (long) (staticMapArrayCompress[k] & 0xFF) + ((staticMapArrayCompress[k + 1] & 0xFF) << 8)
                        + ((staticMapArrayCompress[k + 2] & 0xFF) << 16);
            }
            // The cast to int keeps only the low 32 bits, so the sum is compared with bytes 4 to 7
            // modulo 2^32.
            int nCheckSum = (int) (nWordSum + nRemain);

            int nRealCheckSum = (staticMapArrayCompress[4] & 0xFF) | ((staticMapArrayCompress[5] & 0xFF) << 8)
                    | ((staticMapArrayCompress[6] & 0xFF) << 16) | ((staticMapArrayCompress[7] & 0xFF) << 24);

            if (nCheckSum != nRealCheckSum) {
                Log.d("8888", "ProcessZoneMapData check sum error " );
                return false;
            }
        }


        byte nLength;
        byte nData;
        for (; i < nCompressDataNum; i += 2) {
            // pairs of (value, run length)
            nLength = staticMapArrayCompress[nSizeRunLength + i + 1];
            nData = staticMapArrayCompress[nSizeRunLength + i];
            data = staticMapArrayCompress[nSizeRunLength + i];

            int nRunLength=nLength&0xFF;
            for (int j = 0; j < nRunLength && nMapIndex < map.length; j++) {
                map[nMapIndex++] = data;
            }
        }


        // For the cleaning map, the CurrentMap file, its timestamp and m_app.currentMapObj are all
        // updated. The docker angle is stored and applied only when the flag equals 0x55AA.
        if (nAskZoneMapID== m_app.nCurrentMapID){///清掃中地圖

            String sCurrentMapFile=String.format(Locale.ENGLISH, "CurrentMap-%s.dat",legeeDevice.macAddress);
            FileUtil.writeZoneMapData(m_Context, sCurrentMapFile,header2,map,mapSize);
            m_app.saveCurrentMapTimeStamp(legeeDevice.macAddress,m_app.currentMapInfoObj.sTimeStamp);
            m_app.currentMapObj.addMapData(header,map,m_app.currentMapInfoObj.sTimeStamp);
            m_app.currentMapObj.nDockerX=nDockerX;
            m_app.currentMapObj.nDockerY=nDockerY;
            if( nDockerFlag==0x55AA)
            {
                m_app.currentMapObj.nDockerAngle=nDockerAngle;
                m_app.currentMapObj.nDockerFlag=nDockerFlag;
                stationObj.setAngle(nDockerAngle);
            }
            SDKLog.c(" ProcessZoneMapData::nAskZoneMapID == m_app.nCurrentMapID stationObj.setDockerPosition=>>");
            stationObj.setDockerPosition(nDockerX, nDockerY);
        }
        else {
            // ID 104 writes header2 to ZoneMap with its shift reset, and writes the unchanged
            // header to ZoneMapHeader, from which loadLastZoneMapData later reads the shift. Other
            // IDs write both EditZoneMap and an indexed ZoneMap-mac-ID file, which
            // loadIndexZoneMapData reads back.
            if (nAskZoneMapID == 104) {
                header2.resetShift();
                String sZoneMapFile=String.format(Locale.ENGLISH, "ZoneMap-%s.dat",legeeDevice.macAddress);
                FileUtil.writeZoneMapData(m_Context, sZoneMapFile,header2,map,mapSize);

                String sZoneMapHeaderFile=String.format(Locale.ENGLISH, "ZoneMapHeader-%s.dat",legeeDevice.macAddress);
                FileUtil.writeZoneMapHeader(m_Context, sZoneMapHeaderFile,header);
            } else {
                String sEditZoneMapFile=String.format(Locale.ENGLISH, "EditZoneMap-%s.dat",legeeDevice.macAddress);
                FileUtil.writeZoneMapData(m_Context, sEditZoneMapFile,header2,map,mapSize);

                String sIndexZoneMapFile=String.format(Locale.ENGLISH, "ZoneMap-%s-%d.dat",legeeDevice.macAddress,nAskZoneMapID);
                FileUtil.writeZoneMapData(m_Context, sIndexZoneMapFile,header2,map,mapSize);
                m_app.saveIndexZoneMapTimeStamp(legeeDevice.macAddress,m_app.getZonMapMapTimeStamp(nAskZoneMapID),nAskZoneMapID);
            }
            mapObj.addMapData(header,map, PublicDef.MapType.ZoneMap);
            setRobotPosiotionByRLHeader(header);
            SDKLog.c(" ProcessZoneMapData::stationObj.setDockerPosition=>>");
            stationObj.setDockerPosition(nDockerX,nDockerY);


        }
        return true;

    }

    /**
     * Decodes the zone map layout used by addZoneMapData and addZoneMapData7Old. There is no
     * identifier or checksum check. Only the docker bytes 8 to 11 go into header2's positions 12
     * to 15, no angle is read, and the method always returns true.
     */
    public  boolean ProcessZoneMapData(){

        int nDockerX=staticMapArrayCompress[8]&0xFF;
        int nDockerY=staticMapArrayCompress[10]&0xFF;

        nDockerX=nDockerX+((staticMapArrayCompress[9]&0xFF)<<8);
        nDockerY=nDockerY+((staticMapArrayCompress[11]&0xFF)<<8);
        if (nDockerX>32767) nDockerX=nDockerX-65536;
        if (nDockerY>32767) nDockerY=nDockerY-65536;


        byte[] temp;
        temp = new byte[RunLengthHeader.size()];
        System.arraycopy(staticMapArrayCompress, 24, temp, 0, RunLengthHeader.size());
        RunLengthHeader header=new RunLengthHeader(temp);
        RunLengthHeader header2=new RunLengthHeader(temp);

        System.arraycopy(staticMapArrayCompress, 8, header2.data, 12, 4);

        int mapSize=header.width*header.height;


        byte[] map=new byte[mapSize];
        int nSizeRunLength=RunLengthHeader.size();
        int nCompressDataNum=nReceiveStaticMapData-nSizeRunLength-1;
        byte data;
        int  nMapIndex=0;
        int nLength;
        // Pairs of a raw value and a run length start right after the header at offset 24. The
        // second byte of each pair is read masked, so lengths run from 0 to 255.
        for (int i=24;i<nCompressDataNum;i=i+2){
            // pairs of (value, run length)
            nLength=staticMapArrayCompress[nSizeRunLength+i+1]&0xFF;

            data=staticMapArrayCompress[nSizeRunLength+i];

            for( int j=0;j<nLength && nMapIndex<map.length;j++){
                map[nMapIndex++]=data;
            }
        }


        if (nAskZoneMapID==m_app.nCurrentMapID){///清掃中地圖
            String sCurrentMapFile=String.format(Locale.ENGLISH, "CurrentMap-%s.dat",legeeDevice.macAddress);
            FileUtil.writeZoneMapData(m_Context, sCurrentMapFile,header2,map,mapSize);
            m_app.saveCurrentMapTimeStamp(legeeDevice.macAddress,m_app.currentMapInfoObj.sTimeStamp);
            m_app.currentMapObj.addMapData(header,map,m_app.currentMapInfoObj.sTimeStamp);
            m_app.currentMapObj.nDockerX=nDockerX;
            m_app.currentMapObj.nDockerY=nDockerY;
            SDKLog.c(" ProcessZoneMapData::nAskZoneMapID == m_app.nCurrentMapID stationObj.setDockerPosition=>>");
            stationObj.setDockerPosition(nDockerX, nDockerY);
        }
        else {
            if (nAskZoneMapID == 104) {
                String sZoneMapFile=String.format(Locale.ENGLISH, "ZoneMap-%s.dat",legeeDevice.macAddress);
                FileUtil.writeZoneMapData(m_Context, sZoneMapFile,header2,map,mapSize);
                String sZoneMapHeaderFile=String.format(Locale.ENGLISH, "ZoneMapHeader-%s.dat",legeeDevice.macAddress);
                FileUtil.writeZoneMapHeader(m_Context, sZoneMapHeaderFile,header);
            } else {
                String sEditZoneMapFile=String.format(Locale.ENGLISH, "EditZoneMap-%s.dat",legeeDevice.macAddress);
                FileUtil.writeZoneMapData(m_Context, sEditZoneMapFile,header2,map,mapSize);
            }
            mapObj.addMapData(header,map, PublicDef.MapType.ZoneMap);
            setRobotPosiotionByRLHeader(header);
            SDKLog.c(" ProcessZoneMapData::stationObj.setDockerPosition=>>");
            stationObj.setDockerPosition(nDockerX,nDockerY);
        }
        return true;
    }



    /**
     * Replaces the CurrentMap file with a copy of the ZoneMap file when one exists. The shift is
     * zeroed and the docker is taken from stationObj. Marking mapObj as CurrentMap makes draw add
     * the wall, forbidden and curtain overlays.
     */
    public void copyZoneMapToCurrentMap(){
        String sZoneMapFile=String.format(Locale.ENGLISH, "ZoneMap-%s.dat",legeeDevice.macAddress);
        if(FileUtil.hasExternalStoragePrivateFile(m_Context,sZoneMapFile) ){
            String sCurrentMapFile=String.format(Locale.ENGLISH, "CurrentMap-%s.dat",legeeDevice.macAddress);
            FileUtil.deleteCurrentMapFile(m_Context,sCurrentMapFile);
            FileUtil.copyZoneToCurrentMapFile(m_Context,sZoneMapFile,sCurrentMapFile);
        }
        if (m_app.currentMapObj!=null){

            nMapShiftIndex = 0;
            nMapShiftX = 0;
            nMapShiftY = 0;
            if (stationObj!=null) {
                m_app.currentMapObj.nDockerX=stationObj.nDockerX;
                m_app.currentMapObj.nDockerY=stationObj.nDockerY;
            }
            m_app.currentMapObj.zoneMapCopy(mapObj);
        }
        mapObj.mapType= PublicDef.MapType.CurrentMap;
    }

    /**
     * Works like copyZoneMapToCurrentMap but uses the EditZoneMap file as the source and leaves
     * the shift values unchanged.
     */
    public void copyEditZoneMapToCurrentMap(){
        String sEditZoneMapFile=String.format(Locale.ENGLISH, "EditZoneMap-%s.dat",legeeDevice.macAddress);
        if(FileUtil.hasExternalStoragePrivateFile(m_Context,sEditZoneMapFile) ){
            String sCurrentMapFile=String.format(Locale.ENGLISH, "CurrentMap-%s.dat",legeeDevice.macAddress);
            FileUtil.deleteCurrentMapFile(m_Context,sCurrentMapFile);
            FileUtil.copyZoneToCurrentMapFile(m_Context,sEditZoneMapFile,sCurrentMapFile);
        }
        if (m_app.currentMapObj!=null){

            if (stationObj!=null) {
                m_app.currentMapObj.nDockerX=stationObj.nDockerX;
                m_app.currentMapObj.nDockerY=stationObj.nDockerY;
            }
            m_app.currentMapObj.zoneMapCopy(mapObj);
        }
        mapObj.mapType= PublicDef.MapType.CurrentMap;
    }

    /**
     * Copies in the other direction: the CurrentMap file replaces EditZoneMap. No in-memory object
     * is touched.
     */
    public void copyCurrentMapToEditZoneMap(){
        String sCurrentMapFile=String.format(Locale.ENGLISH, "CurrentMap-%s.dat",legeeDevice.macAddress);
        if(FileUtil.hasExternalStoragePrivateFile(m_Context,sCurrentMapFile) ){
            String sEditZoneMapFile=String.format(Locale.ENGLISH, "EditZoneMap-%s.dat",legeeDevice.macAddress);
            FileUtil.deleteCurrentMapFile(m_Context,sEditZoneMapFile);
            FileUtil.copyZoneToCurrentMapFile(m_Context,sCurrentMapFile,sEditZoneMapFile);
        }

    }
    /**
     * Renames the file instead of copying it, so the ZoneMap file is gone afterwards. The
     * in-memory copy into currentMapObj and the CurrentMap marking happen even when no ZoneMap
     * file existed.
     */
    public void renameZoneMapToCurrentMap(){
        String sZoneMapFile=String.format(Locale.ENGLISH, "ZoneMap-%s.dat",legeeDevice.macAddress);
        if(FileUtil.hasExternalStoragePrivateFile(m_Context,sZoneMapFile) ){
            String sCurrentMapFile=String.format(Locale.ENGLISH, "CurrentMap-%s.dat",legeeDevice.macAddress);

            FileUtil.deleteCurrentMapFile(m_Context,sCurrentMapFile);
            FileUtil.renameZoneToCurrentMapFile(m_Context,sZoneMapFile,sCurrentMapFile);
        }

        m_app.currentMapObj.zoneMapCopy(mapObj);
        mapObj.mapType= PublicDef.MapType.CurrentMap;
    }


    /**
     * Queues a raw dynamic map packet under lock without decoding it. If mapData is null, the
     * packet is dropped.
     */
    public void addDynamicMapData2(byte[] data){

        android.util.Log.d("8888", " addData()=>>");
        if(null == mapData) {
            android.util.Log.d("8888", " mapData ==null");
            return;
        }
        synchronized(lock) {
            mapData.add(data);
            // 将接收到的数据加入队列
             int count = mapData.size();
            android.util.Log.d("8888", " count= "+ count);
            // The frame count follows the queue length, with 1 as the minimum.
            nUpdateFramePerCount = count;
            if (nUpdateFramePerCount < 1) nUpdateFramePerCount = 1;
        }
    }


    @Override
    public void updateDynamicMap() {
    }


    @Override
    public  void  addDynamicMapData(byte[] data){


            android.util.Log.d("8888", " processDynamicMapData");
            if(null == mapObj) return;


        int nRunLengthHeaderSize=RunLengthHeader.size();
        int nLength = data.length;
        RunLengthHeader header = new RunLengthHeader(data);



        SDKLog.c( "MapShift:22 addDynamicMapData "+"  nMapShiftX ="+ nMapShiftX +",nMapShiftY ="+ nMapShiftY+",nMapShiftIndex ="+nMapShiftIndex);
        SDKLog.c("MapShift:33 addDynamicMapData "+"  header.shiftX ="+ header.shiftX +",header.shiftY ="+ header.shiftY);


        int mapSize=header.width*header.height;
        // The count excludes the header and the final checksum byte.
        int nCompressDataNum=nLength-nRunLengthHeaderSize-1;


        // The low 8 bits of the unsigned sum of every byte except the last must equal the last
        // byte. For example, 0xF0 plus 0x20 gives 0x110, so the checksum byte must be 0x10.
        int nSum=0;
        for (int k=0;k<(nLength-1);k++){
            nSum=nSum+(data[k]&0xFF);
        }

        int nDataSum=data[nLength-1]&0xFF;

        if ((nSum&0xFF)!= nDataSum) {
            android.util.Log.d("8888", "check sum error ");
            return;
        }


        // A changed shift bumps nMapShiftIndex. For example, going from (0,0) to (2,0) makes the
        // index 1, and the new shift becomes the reference for the next packet.
        if ((nMapShiftX != header.shiftX)||(nMapShiftY != header.shiftY)) {
            nMapShiftX = header.shiftX;
            nMapShiftY = header.shiftY;
            nMapShiftIndex++;
            SDKLog.c("MapShift: 有Shift>>addDynamicMapData nMapShiftIndex ="+nMapShiftIndex);
            SDKLog.c("MapShift: 有Shift>> nMapShiftX ="+ nMapShiftX +",nMapShiftY ="+ nMapShiftY);
           }


            byte[] map=new byte[mapSize];
        byte nData0=0x0;
        Byte[] m_Table = { nData0, (byte)0x01, (byte)0x04, (byte)0x07};
        byte data0;
        int nMapIndex=0;
        for (int n=0;n<nCompressDataNum;n++){
            data0=m_Table[(data[nRunLengthHeaderSize+n]>>6)&0x03];
            int nLength0=data[nRunLengthHeaderSize+n]&0x3F;
            for( int j=0;j<nLength0 && nMapIndex<map.length;j++){
                map[nMapIndex++]=data0;
            }
        }
        mapObj.addMapData(header,map, PublicDef.MapType.DynamicMap);
        setRobotPosiotionByRLHeader(header);

        // Replayed history data updates the objects without requesting a redraw for each packet.
        if (!bFromHistory) {
            updateMapView();
        }

    }


    /**
     * Places the robot at the position and posture index from a map header. The charging flag is
     * set to 1 only while the device's work state equals 5.
     */
    public void setRobotPosiotionByRLHeader(RunLengthHeader header){
        RobotPosture mPos=new RobotPosture();
        mPos.robotX= header.robotX;
        mPos.robotY= header.robotY;
        mPos.nRobotPostureIndex = header.nRobotPostureIndex;
        mPos.bChargingStatus=(legeeDevice.data_status_work_state==5)?1:0;
        robotObj.addRobotPosition(mPos);
    }

    /**
     * Parses a robot position packet that ends with an 8-bit sum checksum. Packets of length 11 or
     * 13 also carry the docker X and Y at bytes 6 to 9, and a 13-byte packet adds the docker
     * angle.
     */
    public void addRobotPositionData(byte[] data){

        if(null == robotObj) return;

        int robotLen = data.length;
        int sum = 0;
        for (int i = 0; i < robotLen - 1; i++) {
            sum += data[i] & 0xff;
        }
        int sumValue = data[robotLen - 1] & 0xff;
        if (sumValue != (sum&0xff)) {
            SDKLog.c("addRobotPositionData check sum error");
            return;
        }
        RobotPosture mPos=new RobotPosture(data);
        robotObj.addRobotPosition(mPos);

        if (data.length==11){
            byte[] d=new byte[4];
            System.arraycopy(data,6,d,0,4);
            addDockerData(d);
        }
        else if (data.length==13){
            byte[] d=new byte[4];
            System.arraycopy(data,6,d,0,4);
            addDockerData(d);
            // The angle is read as an unsigned little-endian value from bytes 10 and 11, with no
            // signed conversion.
            int angle=(data[10 ]&0xFF)+ ((data[11 ]&0xFF)<<8);
            stationObj.setAngle(angle);
        }
        if(!bFromHistory) {
            updateMapView();
        }
    }

    /**
     * Requests a redraw through the listener while holding viewLock, so it cannot overlap
     * setViewAndHander replacing the view.
     */
    public void updateMapView(){
        synchronized (viewLock) {
            if (mListener!=null) mListener.eltadorUpdateView();
        }

    }


    @Override
    public void doAutoCleanTask(int nErrorCode,int nCurrentWorkState){
        android.util.Log.d("8888"," doAutoCleanTask eltadorTaskState="+this.eltadorTaskState +"data_status_work_state="+nCurrentWorkState);
        this.nCurrentWorkState=nCurrentWorkState;
    }

    public void processFromHomingState(int curState) { }

    public void processFromStopState(int curState) { }


    @Override
    public void updateRobotWorkState(int nWorkState){
        android.util.Log.d("8888", " updateRobotWorkState ");
        if (nCurrentWorkState==nWorkState) return;
        nCurrentWorkState=nWorkState;
        robotObj.ChargingStatusChange((nWorkState==5)?1:0);
        updateMapView();
    }

    @Override
    public void addDockerData(byte[] data){
        if(null == stationObj) return;
        int dockerTempLen = 4;
        int[] temp = new int[dockerTempLen];
        for (int i = 0; i < dockerTempLen; i++) {
            temp[i] = data[i] & 0xff;
        }
        android.util.Log.d("8888", " addDockerData::=>>");
        nDockerX =((temp[1] <<8) + temp[0]);
        nDockerY =((temp[3] <<8) + temp[2]);
        if(nDockerX>32767) nDockerX=nDockerX-65536;
        if(nDockerY>32767) nDockerY=nDockerY-65536;
        SDKLog.c(" 1234 addDockerData::=<< nDockerX="+nDockerX+" nDockerY="+nDockerY);
        stationObj.setDockerPosition(nDockerX, nDockerY);
        updateMapView();

    }

    @Override
    public Size getBitmapSize() {
        return mapObj.getBitmapSize();
    }

    @Override
    public Rect getActiveArea() {
        Rect r=mapObj.getActiveArea();
        android.util.Log.d("8888","pppp l="+r.left+" t="+r.top+"r="+r.right+"b="+r.bottom);
        return r;
    }

    @Override
    public void draw(Canvas canvas, RectF rect, PointF offset, float scale) {
        mapObj.draw(canvas, rect, offset, scale);
        stationObj.draw(canvas, rect, offset, scale);
        robotObj.draw(canvas, rect, offset, scale);
        if (mapObj.mapType== PublicDef.MapType.CurrentMap) {
            m_app.currentMapObj.drawVirtualWall(canvas, rect, offset, scale);
            m_app.currentMapObj.drawForbidden(canvas, rect, offset, scale);
            m_app.currentMapObj.drawCurtain(canvas, rect, offset, scale);
        }
    }

    @Override
    public void deleteSelectDrawObj() {



    }

    @Override
    public DrawObj tapHitTest(PointF screenTap) {
        return null;
    }


    @Override
    public void gotoNextAction() {


        switch (legee7EltadorTaskState){

            case STATE_NONE:
                createMapObj();
                break;
            case STATE_ASK_ALL_MAP_INFO:
                queryAllMapInfo();
                break;
            case STATE_QUERY_ZONE_MAP:
                queryZoneMapInfo();
                break;
            case STATE_QUERY_ZONE_MAP_ERROR:
                processMapError();
                break;
            case STATE_QUERY_ZONE_MAP_FINISH:
                askZoneMapData();
                break;
            case STATE_GET_CURRENT_MAP_DATA_FINISH:
                askVirtualWallData();
                break;
            case STATE_GET_VIRTUAL_WALL_DATA_FINISH:
                askForbiddenAreaData();
                break;
            case STATE_GET_FORBIDDEN_AREA_DATA_FINISH:
                processRobotCleanStatus();
                break;


            case STATE_QUERY_STATIC_MAP:
                queryStaticMap();
                break;

            case STATE_QUERY_STATIC_MAP_FINISH:
                askStaticMapData();
                break;

            case STATE_GET_STATIC_MAP_DATA_FINISH:
                processHasStaticMap();
                break;

            case STATE_NONE_CLEAN_MAP:
                processNoneCleanMap();
                break;

            case STATE_GET_CLEAN_MAP_DATA_FINISH:
                processHasCleanMap();
                break;

            case STATE_GET_CLEAN_MAP_DATA_ERROR:
                processMapError();
                break;
            case STATE_UPDATE_DRAWVIEW:
                processUpdateDrawView();
                break;
            case STATE_CHECK_MAP_CONFIG:
                checkMapConfig();
                break;
            // Notifies the listener with the config timestamp, then resets to STATE_NONE without
            // dispatching it. The chain starts over only on the next gotoNextAction or doMainJob
            // call.
            case STATE_ASK_USER_SAVE:
                if (getListener()!=null) {
                    getListener().eltadorReadyForAsk(mapInitConfig.sTimeStamp);
                }
                legee7EltadorTaskState=Legee7EltadorState.STATE_NONE;
                break;
            // The state is not changed here, so every later dispatch while DONE notifies
            // eltadorReadyForNextTask again.
            case STATE_DONE:
                if (getListener()!=null)  getListener().eltadorReadyForNextTask();
                break;

        }
    }


    /**
     * Both error states end up in checkMapConfig, so a missing zone or clean map still reaches a
     * final state.
     */
    public void processMapError(){
        legee7EltadorTaskState=Legee7EltadorState.STATE_CHECK_MAP_CONFIG;
        gotoNextAction();
    }

    /**
     * If the cleaning flag has not changed since the snapshot, the chain finishes. A cleaning
     * robot triggers eltadorReadyForDynamic. An idle robot asks the user to save only when a clean
     * map exists, the config requests it and the application agrees for this timestamp. If the
     * flag has changed, the cleaning branch is chosen again.
     */
    public void checkMapConfig(){
        if (mapInitConfigStart.bCleaning==mapInitConfig.bCleaning){
            legee7EltadorTaskState=Legee7EltadorState.STATE_DONE;
            if (mapInitConfig.bCleaning==1){
                if(getListener()!=null)  getListener().eltadorReadyForDynamic();
            }
            else {
                if ((bHasCleanMap)&&(mapInitConfig.bAskUserSave==1)&&m_app.isNeedAskUserSave(legeeDevice.macAddress,mapInitConfig.sTimeStamp)) {
                    legee7EltadorTaskState = Legee7EltadorState.STATE_ASK_USER_SAVE;
                }
            }
        }
        else {
            legee7EltadorTaskState=Legee7EltadorState.STATE_GET_FORBIDDEN_AREA_DATA_FINISH;
        }
        mapInitConfigStart = mapInitConfig;

        gotoNextAction();
    }

    /**
     * Fits the view to the map bitmap size and active area before the final config check.
     */
    public void processUpdateDrawView(){

        Size s=mapObj.getBitmapSize();
        Rect r=mapObj.getActiveArea();
        drawMapView.startAutoFitMode(s,r);
        legee7EltadorTaskState=Legee7EltadorState.STATE_CHECK_MAP_CONFIG;
        gotoNextAction();
    }

    /**
     * When no static map was found, the map is cleared so the view does not keep showing the
     * previous cells.
     */
    public void processHasStaticMap(){
        if (bHasStaticMap==false){
            mapObj.resetAllData();
        }
        legee7EltadorTaskState=Legee7EltadorState.STATE_UPDATE_DRAWVIEW;
        gotoNextAction();

    }

    /**
     * Shows the stored current map when the application has one and counts it as a static map.
     * Otherwise it shows a blank map.
     */
    public void processNoneCleanMap(){

        if (m_app.currentMapObj.isHaveMap()){
            mapObj.currentMapCopy(m_app.currentMapObj);
            bHasStaticMap =true;
        }
        else {
            mapObj.setBlankMap();
        }

        legee7EltadorTaskState=Legee7EltadorState.STATE_UPDATE_DRAWVIEW;
        gotoNextAction();

    }


    /**
     * Marks both flags so that checkMapConfig can offer the save prompt for the downloaded map.
     */
    public void processHasCleanMap(){
        bHasCleanMap =true;
        bHasStaticMap =true;
        legee7EltadorTaskState=Legee7EltadorState.STATE_UPDATE_DRAWVIEW;
        gotoNextAction();
    }


    @Override
    public void addConfigData(byte[] data) {
        android.util.Log.d("8888"," addConfigData()=>>");
        MapInitConfig config=new MapInitConfig(data);
        if (!bSetMapConfig){
            mapInitConfig=config;
            bSetMapConfig=true;
        }
        else {
            if (legee7EltadorTaskState==Legee7EltadorState.STATE_DONE){
               if (mapInitConfig.bCleaning!=config.bCleaning){
                   legee7EltadorTaskState=Legee7EltadorState.STATE_GET_FORBIDDEN_AREA_DATA_FINISH;
                   mapInitConfig=config;
                   gotoNextAction();
                }
            }
            else {
                mapInitConfig=config;
            }
        }

    }

    /**
     * Shows the stored current map in mapObj, then runs the fit-view and config-check steps.
     */
    public void copyCurrentMapData(){
        mapObj.currentMapCopy(m_app.currentMapObj);
        legee7EltadorTaskState=Legee7EltadorState.STATE_UPDATE_DRAWVIEW;
        gotoNextAction();
    }

    /**
     * Enters the chain at processRobotCleanStatus, skipping the object creation and the all-map
     * info request.
     */
    public void startStaticMap(){

        legee7EltadorTaskState=Legee7EltadorState.STATE_GET_FORBIDDEN_AREA_DATA_FINISH;

        gotoNextAction();
    }




    /**
     * Takes a whole zone map payload in one array. The buffer is cleared first, so
     * processMapOneBlock sizes it to the payload and the completion check passes. The method
     * returns false when ProcessZoneMapDataNew rejects the identifier or the checksum. It sets the
     * follow-up state but does not dispatch it.
     */
    public  boolean addZoneMapData7(byte[] data,byte nIndex){

        android.util.Log.d("8888"," addZoneMapData");
        nReceiveStaticMapData = 0;
        nCurrentStaticMapPacketNum = 0;
        staticMapArrayCompress=null;
        nAskZoneMapID=nIndex;
        processMapOneBlock(data);
        if(nReceiveStaticMapData >= nTotalCompressStaticMapData){

            bAskStaticMapData=false;
            if (!ProcessZoneMapDataNew()){

                staticMapArray=null;
                staticMapArrayCompress=null;
                return false;
            }
            staticMapArray=null;
            staticMapArrayCompress=null;

            if (nAskZoneMapID== m_app.nCurrentMapID){
                legee7EltadorTaskState=Legee7EltadorState.STATE_GET_CURRENT_MAP_DATA_FINISH;
            }
            else{
                legee7EltadorTaskState=Legee7EltadorState.STATE_GET_CLEAN_MAP_DATA_FINISH;
            }
            bHasCleanMap =true;
            bHasStaticMap =true;
            return true;
        }
        return false;
    }

    /**
     * Same flow as addZoneMapData7, but uses ProcessZoneMapData, which has no identifier or
     * checksum check and always succeeds.
     */
    public  boolean addZoneMapData7Old(byte[] data,byte nIndex){

        android.util.Log.d("8888"," addZoneMapData");
        nReceiveStaticMapData = 0;
        nCurrentStaticMapPacketNum = 0;
        staticMapArrayCompress=null;
        nAskZoneMapID=nIndex;
        processMapOneBlock(data);
        if(nReceiveStaticMapData >= nTotalCompressStaticMapData){

            bAskStaticMapData=false;
            ProcessZoneMapData();
            staticMapArray=null;
            staticMapArrayCompress=null;

            if (nAskZoneMapID== m_app.nCurrentMapID){
                legee7EltadorTaskState=Legee7EltadorState.STATE_GET_CURRENT_MAP_DATA_FINISH;
            }
            else{
                legee7EltadorTaskState=Legee7EltadorState.STATE_GET_CLEAN_MAP_DATA_FINISH;
            }
            bHasCleanMap =true;
            bHasStaticMap =true;
            return true;
        }
        return false;
    }


    /**
     * Single-array form of addStaticMapData. On a checksum mismatch it returns false without
     * retrying. On success it sets STATIC_MAP_DATA_FINISH without dispatching it.
     */
    public boolean addStaticMapData7(byte[] data){

        android.util.Log.d("8888"," Eltador:addStaticMapData ");

        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData = 0;
        staticMapArrayCompress=null;

        processMapOneBlock(data);
        if(nReceiveStaticMapData >= nTotalCompressStaticMapData){

            nStaticMapDataCRC=staticMapArrayCompress[nReceiveStaticMapData-1]&0xFF;
            int nCRC=0;
            for (int i=0;i<nTotalCompressStaticMapData-1;i++){
                nCRC=nCRC+ (staticMapArrayCompress[i]&0xFF);
            }
            nCRC=nCRC&0xFF;
            if (nCRC!= nStaticMapDataCRC) {
                android.util.Log.d("8888", "77777 nCRC !=nStaticMapDataCRC");
                nCurrentStaticMapPacketNum = 0;
                nReceiveStaticMapData = 0;
                staticMapArrayCompress=null;
                return false;
            }
            bAskStaticMapData=false;
            ProcessStaticMapData();

            android.util.Log.d("8888", "111 drawStatic 取得靜態地圖完成 >>");
            staticMapArray=null;
            staticMapArrayCompress=null;
            bHasCleanMap =true;
            bHasStaticMap =true;

            legee7EltadorTaskState=Legee7EltadorState.STATE_GET_STATIC_MAP_DATA_FINISH;
            android.util.Log.d("8888", "111 drawStatic 取得靜態地圖完成 <<");
            return true;
        }
        else{

            SDKLog.c("mapteam:nReceiveStaticMapData >= nTotalCompressStaticMapData "+nReceiveStaticMapData + "nTotalCompressStaticMapData= "+ nTotalCompressStaticMapData);
            return false;

        }

    }




    /**
     * Single-array form of addStaticMapConfigData without the state check. It returns true when
     * the reply is recognised, whether or not a static map exists, and false for any other reply.
     */
    public boolean addStaticMapConfigData7(byte[] data){

        android.util.Log.d("8888"," Eltador:addStaticMapConfigData bStart ="+bStart);

        if(data[0] == (byte)0x11 && (data[1]&0xFF) == 0x99 ) {

            staticMapHeader.processData(data,2);

            if (staticMapHeader.nReceiveStaticMapCol==0){//沒有靜態地圖
                bHasStaticMap =false;
                android.util.Log.d("8888"," 沒有靜態地圖 =");
                legee7EltadorTaskState=Legee7EltadorState.STATE_GET_STATIC_MAP_DATA_FINISH;
                return true;
            }
            else{
                bFromHistory=false;
                bHasStaticMap =true;
                nReceiveStaticMapCol =staticMapHeader.nReceiveStaticMapCol;
                nReceiveStaticMapRow =staticMapHeader.nReceiveStaticMapRow;
                nReceiveStaticMapPinch =staticMapHeader.nReceiveStaticMapPinch;
                mapinitial[0] = staticMapHeader.nReceiveStaticMapRow;
                mapinitial[1] = staticMapHeader.nReceiveStaticMapCol;
                mapinitial[2] = staticMapHeader.nReceiveStaticMapPinch;

                nStaticMapColOffset = staticMapHeader.nStaticMapColOffset;
                nStaticMapRowOffset = staticMapHeader.nStaticMapRowOffset;
                nDockerX = staticMapHeader.nDockerX;
                nDockerY = staticMapHeader.nDockerY;


                if (stationObj!=null){
                    SDKLog.c(" 1234 addStaticMapConfigData7 setDockerPosition::=<< nDockerX="+nDockerX+" nDockerY="+nDockerY);
                    stationObj.setDockerPosition(nDockerX,nDockerY);
                }

                nTotalCompressStaticMapData = staticMapHeader.nDataLength;
                nDrawStaticMapRow=nReceiveStaticMapRow;
                nDrawStaticMapCol=nReceiveStaticMapCol;
                staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
                bAskStaticMapData=true;
                nCurrentStaticMapPacketNum=0;
                nCRCRetryCount=0;
                nReceiveStaticMapData = 0;
                legee7EltadorTaskState=Legee7EltadorState.STATE_QUERY_STATIC_MAP_FINISH;
                sStaticMapCommandStr="12AA68";
                return true;
            }
        }

        return false;



    }

    /**
     * Single-array form of addZoneMapConfigData. It returns false when the column count is 0,
     * after setting the error state, and true once the buffer for the data is prepared.
     */
    public boolean addZoneMapConfigData7(byte[] data){
        android.util.Log.d("8888"," addZoneMapConfigData ");


        staticMapHeader.processData(data,2);

        if (staticMapHeader.nReceiveStaticMapCol==0){//沒有分區地圖

            bHasStaticMap =false;
            android.util.Log.d("8888"," 沒有清掃完成的地圖 =");

            legee7EltadorTaskState=Legee7EltadorState.STATE_QUERY_ZONE_MAP_ERROR;
            return false;
        }
        else{
            bFromHistory=false;
            bHasStaticMap =true;
            nReceiveStaticMapCol =staticMapHeader.nReceiveStaticMapCol;
            nReceiveStaticMapRow =staticMapHeader.nReceiveStaticMapRow;
            nReceiveStaticMapPinch =staticMapHeader.nReceiveStaticMapPinch;
            mapinitial[0] = staticMapHeader.nReceiveStaticMapRow;
            mapinitial[1] = staticMapHeader.nReceiveStaticMapCol;
            mapinitial[2] = staticMapHeader.nReceiveStaticMapPinch;

            nStaticMapColOffset = staticMapHeader.nStaticMapColOffset;
            nStaticMapRowOffset = staticMapHeader.nStaticMapRowOffset;
            nDockerX = staticMapHeader.nDockerX;
            nDockerY = staticMapHeader.nDockerY;

            nTotalCompressStaticMapData = staticMapHeader.nDataLength;
            nDrawStaticMapRow=nReceiveStaticMapRow;
            nDrawStaticMapCol=nReceiveStaticMapCol;
            staticMapArrayCompress = new byte[nTotalCompressStaticMapData];


            nReceiveStaticMapData = 0;
            bAskStaticMapData=true;
            legee7EltadorTaskState=Legee7EltadorState.STATE_QUERY_ZONE_MAP_FINISH;
            nCurrentStaticMapPacketNum=0;
            nCRCRetryCount=0;
            return true;
        }



    }

    /**
     * Sets the grid size used by createMapObj and the wall and zone objects. Setting bSetMapConfig
     * stops the create methods from loading the PublicDef defaults again.
     */
    public void setMapConfig(MapInitConfig config){

        nMapRow= config.nMapWidth;
        nMapCol=config.nMapHeight;
        nGridSize= config.nMapPitch;

        bSetMapConfig=true;

    }

    /**
     * Shows a blank map but counts it as a clean map, so the save prompt stays possible.
     */
    public void setStaticBlank(){
        bHasCleanMap =true;
        bHasStaticMap =true;
        mapObj.setBlankMap();
        legee7EltadorTaskState=Legee7EltadorState.STATE_UPDATE_DRAWVIEW;
    }
    /**
     * Shows a blank map and clears both flags, so checkMapConfig will not ask the user to save.
     */
    public void setZoneMapBlank(){
        bHasCleanMap =false;
        bHasStaticMap =false;
        mapObj.setBlankMap();
        legee7EltadorTaskState=Legee7EltadorState.STATE_UPDATE_DRAWVIEW;
    }
    public void stateFinish(){
        legee7EltadorTaskState=Legee7EltadorState.STATE_DONE;
    }

    /**
     * Fits the view like processUpdateDrawView but leaves the state and the chain untouched.
     */
    public void processUpdateDrawView7(){
        Size s=mapObj.getBitmapSize();
        Rect r=mapObj.getActiveArea();
        drawMapView.startAutoFitMode(s,r);
    }

    public void clearMap(){
        bHasCleanMap =false;
        bHasStaticMap =false;
        if (mapObj!=null) mapObj.resetAllData();
    }
    /**
     * Set by createMapObj7 and createMapObj7NoDocker, which return at once when it is already
     * true. Unlike createMapObj, they therefore build or clear the objects only once.
     */
    boolean bCreateObj=false;

    /**
     * Like createMapObj but also creates m_app.currentMapObjCleaning. It applies the stored docker
     * angle only when the stored flag equals 0x55AA, and it does not start the chain.
     */
    public  void  createMapObj7(){

        SDKLog.c("createMapObj7 >>");
        if (bCreateObj) return;

        if (!bSetMapConfig){
            nMapRow= PublicDef.getInstance().getRow();
            nMapCol=PublicDef.getInstance().getCol();
            nGridSize= PublicDef.getInstance().getPitch();
        }

        if (m_app.currentMapObj==null) {
            m_app.currentMapObj = new CurrentMapObj(nMapCol, nMapRow, nGridSize);
            m_app.loadCurrentMapData(legeeDevice.getMacAddress());
        }

        if (m_app.currentMapObjCleaning==null) {
            m_app.currentMapObjCleaning = new CurrentMapObj(nMapCol, nMapRow, nGridSize);
        }

        if (mapObj==null)
            mapObj=new MapObj(nMapCol,nMapRow,nGridSize);
        else
            mapObj.resetAllData();
        if(null == robotObj) {
            robotObj = new RobotObj(nMapCol,nMapRow,nGridSize);
            robotObj.m_Context = m_Context;
        }
        if(null == stationObj){
            stationObj =new StationObj(nMapCol,nMapRow,nGridSize);
            stationObj.m_Context = m_Context;
            if (m_app.currentMapObj!=null) {
                SDKLog.c(" createMapObj7::stationObj.setDockerPosition=>>");
                stationObj.setDockerPosition(m_app.currentMapObj.nDockerX,m_app.currentMapObj.nDockerY);
                if( m_app.currentMapObj.nDockerFlag==0x55AA)
                {
                    stationObj.setAngle(m_app.currentMapObj.nDockerAngle);
                }
            }
        }


        bCreateObj=true;
        SDKLog.c("createMapObj7 <<");
    }

    /**
     * Same as createMapObj7, except that a newly created stationObj gets no docker position or
     * angle from the stored map.
     */
    public  void  createMapObj7NoDocker(){

        SDKLog.c("createMapObj7 >>");
        if (bCreateObj) return;

        if (!bSetMapConfig){
            nMapRow= PublicDef.getInstance().getRow();
            nMapCol=PublicDef.getInstance().getCol();
            nGridSize= PublicDef.getInstance().getPitch();
        }

        if (m_app.currentMapObj==null) {
            m_app.currentMapObj = new CurrentMapObj(nMapCol, nMapRow, nGridSize);
            m_app.loadCurrentMapData(legeeDevice.getMacAddress());
        }

        if (m_app.currentMapObjCleaning==null) {
            m_app.currentMapObjCleaning = new CurrentMapObj(nMapCol, nMapRow, nGridSize);
        }

        if (mapObj==null)
            mapObj=new MapObj(nMapCol,nMapRow,nGridSize);
        else
            mapObj.resetAllData();
        if(null == robotObj) {
            robotObj = new RobotObj(nMapCol,nMapRow,nGridSize);
            robotObj.m_Context = m_Context;
        }
        if(null == stationObj){
            stationObj =new StationObj(nMapCol,nMapRow,nGridSize);
            stationObj.m_Context = m_Context;

        }


        bCreateObj=true;
        SDKLog.c("createMapObj7 <<");
    }



    public void copyCurrentMapData7(){
        mapObj.currentMapCopy(m_app.currentMapObj);
    }

    public void processCurrentToZone(){
        android.util.Log.d("8888", " processCurrentToZone>>");
        copyCurrentMapData7();
    }


    /**
     * Reads the indexed zone map file written by ProcessZoneMapDataNew, copies it to EditZoneMap
     * and shows it as a ZoneMap. The docker is placed at the header's robotX and robotY, which in
     * the stored header2 come from the bytes the docker coordinates were copied into. Returns
     * false when the file is missing or cannot be read.
     */
    public boolean loadIndexZoneMapData(String sMac,int nIndex){
        boolean bFind=false;
        String sIndexZoneMapFile=String.format(Locale.ENGLISH, "ZoneMap-%s-%d.dat",sMac,nIndex);
        if(!FileUtil.hasExternalStoragePrivateFile(m_Context,sIndexZoneMapFile) ){
            return bFind;
        }
        byte[] zoneMapData=FileUtil.readZoneMapData(m_Context,sIndexZoneMapFile);

        if (zoneMapData!=null){
            RunLengthHeader header=new RunLengthHeader(zoneMapData);
            int nMapLen=zoneMapData.length-RunLengthHeader.size();
            byte[] map=new byte[nMapLen];
            System.arraycopy(zoneMapData,RunLengthHeader.size(),map,0,nMapLen);

            String sEditZoneMapFile=String.format(Locale.ENGLISH, "EditZoneMap-%s.dat",legeeDevice.macAddress);
            FileUtil.writeZoneMapData(m_Context, sEditZoneMapFile,header,map,nMapLen);

            mapObj.addMapData(header,map, PublicDef.MapType.ZoneMap);
            int dockerX=header.robotX;
            int dockerY=header.robotY;
            SDKLog.c(" loadLastZoneMapData ::stationObj.setDockerPosition=>> nDockerX="+dockerX+"nDockerY="+dockerY);
            stationObj.setDockerPosition(dockerX,dockerY);
            bHasCleanMap=true;
            bHasStaticMap=true;
            bFind=true;
        }
        return  bFind;
    }

    /**
     * Needs both the ZoneMap and ZoneMapHeader files. The cells and the docker come from the first
     * file. The shift values and the robot position come from the second, which holds the header
     * without the docker bytes moved in.
     */
    public boolean loadLastZoneMapData(String sMac){

        boolean bFind=false;
        String sZoneMapFile=String.format(Locale.ENGLISH, "ZoneMap-%s.dat",sMac);
        String sZoneMapHeaderFile=String.format(Locale.ENGLISH, "ZoneMapHeader-%s.dat",sMac);

        if(!FileUtil.hasExternalStoragePrivateFile(m_Context,sZoneMapFile) ){
            return bFind;
        }
        if(!FileUtil.hasExternalStoragePrivateFile(m_Context,sZoneMapHeaderFile) ){
            return bFind;
        }

        byte[] zoneMapData=FileUtil.readZoneMapData(m_Context,sZoneMapFile);
        byte[] zoneMapHeaderData=FileUtil.readZoneMapData(m_Context,sZoneMapHeaderFile);

        if (zoneMapData!=null){
            RunLengthHeader header=new RunLengthHeader(zoneMapData);
            int nMapLen=zoneMapData.length-RunLengthHeader.size();
            byte[] map=new byte[nMapLen];
            System.arraycopy(zoneMapData,RunLengthHeader.size(),map,0,nMapLen);
            mapObj.addMapData(header,map, PublicDef.MapType.ZoneMap);

            RunLengthHeader zoneMapHeader=new RunLengthHeader(zoneMapHeaderData);

            nMapShiftIndex =zoneMapHeader.shiftX;
            nMapShiftX=zoneMapHeader.shiftX;
            nMapShiftY =zoneMapHeader.shiftY;

            int dockerX=header.robotX;
            int dockerY=header.robotY;
            setRobotPosiotionByRLHeader(zoneMapHeader);
            SDKLog.c(" loadLastZoneMapData ::stationObj.setDockerPosition=>> nDockerX="+dockerX+"nDockerY="+dockerY);
            stationObj.setDockerPosition(dockerX,dockerY);

            bHasCleanMap=true;
            bHasStaticMap=true;
            bFind=true;

        }

        return  bFind;
    }

    /**
     * Unlike addConfigData, this replaces the config every time, without checking the state or the
     * cleaning flag.
     */
    public void addConfigData7(byte[] data) {
        android.util.Log.d("8888"," addConfigData()=>>");
        mapInitConfig=new MapInitConfig(data);
    }

    /**
     * Tests the docker's drawn area against the stored current map.
     */
    public boolean isDockerFree(){
        RectF r=stationObj.getStationArea();
        return m_app.currentMapObj.isDockerFree(r);
    }

    public void copyCleaningMapData(MapObj mo){
        mapObj.cleaningMapCopy(mo);
    }


    /**
     * Single-array static map download in the D8 layout. It uses the same checksum rule as
     * addStaticMapData7 and decodes with ProcessStaticMapDataD8.
     */
    public boolean addStaticMapDataD8(byte[] data){

        android.util.Log.d("8888"," Eltador:addStaticMapData ");

        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData = 0;
        staticMapArrayCompress=null;

        processMapOneBlock(data);
        if(nReceiveStaticMapData >= nTotalCompressStaticMapData){

            nStaticMapDataCRC=staticMapArrayCompress[nReceiveStaticMapData-1]&0xFF;
            int nCRC=0;
            for (int i=0;i<nTotalCompressStaticMapData-1;i++){
                nCRC=nCRC+ (staticMapArrayCompress[i]&0xFF);
            }
            nCRC=nCRC&0xFF;
            if (nCRC!= nStaticMapDataCRC) {
                android.util.Log.d("8888", "77777 nCRC !=nStaticMapDataCRC");
                nCurrentStaticMapPacketNum = 0;
                nReceiveStaticMapData = 0;
                staticMapArrayCompress=null;
                return false;
            }
            bAskStaticMapData=false;
            ProcessStaticMapDataD8();

            android.util.Log.d("8888", "111 drawStatic 取得靜態地圖完成 >>");
            staticMapArray=null;
            staticMapArrayCompress=null;
            bHasCleanMap =true;
            bHasStaticMap =true;

            legee7EltadorTaskState=Legee7EltadorState.STATE_GET_STATIC_MAP_DATA_FINISH;
            android.util.Log.d("8888", "111 drawStatic 取得靜態地圖完成 <<");
            return true;
        }
        else{

            SDKLog.c("mapteam:nReceiveStaticMapData >= nTotalCompressStaticMapData "+nReceiveStaticMapData + "nTotalCompressStaticMapData= "+ nTotalCompressStaticMapData);
            return false;

        }

    }


    /**
     * In the D8 layout, six extra bytes follow the header: docker X and Y as signed little-endian
     * values, then the angle as an unsigned value. The run-length cells begin after them. The
     * docker position and angle are applied after the map is stored.
     */
    public void ProcessStaticMapDataD8(){

        RunLengthHeader header = new RunLengthHeader(staticMapArrayCompress);
        int mapSize=header.width*header.height;
        android.util.Log.d("8888", "1000000 mapType==StaticMap x="+header.startX+"y="+header.startY+"w="+header.width+"h="+header.height);

        nMapShiftIndex=0;
        nMapShiftX=header.shiftX;
        nMapShiftY =header.shiftY;

        SDKLog.c("MapShift:11 ProcessStaticMapData "+"  nMapShiftX ="+ nMapShiftX +",nMapShiftY ="+ nMapShiftY);

        byte[] map=new byte[mapSize];
        int nSizeRunLength=RunLengthHeader.size();

        int nDockerX=staticMapArrayCompress[nSizeRunLength]&0xFF;
        nDockerX=nDockerX+((staticMapArrayCompress[nSizeRunLength+1]&0xFF)<<8);
        int nDockerY=staticMapArrayCompress[nSizeRunLength+2]&0xFF;
        nDockerY=nDockerY+((staticMapArrayCompress[nSizeRunLength+3]&0xFF)<<8);
        int nDockerAngle=staticMapArrayCompress[nSizeRunLength+4]&0xFF;
        nDockerAngle=nDockerAngle+((staticMapArrayCompress[nSizeRunLength+5]&0xFF)<<8);

        if (nDockerX>32767) nDockerX=nDockerX-65536;
        if (nDockerY>32767) nDockerY=nDockerY-65536;

         // The run-length data begins after the header and the six docker bytes, so the later
         // count of compressed bytes excludes those six as well.
         nSizeRunLength=RunLengthHeader.size()+6;

        SDKLog.c("ProcessStaticMapDataD8 充電座   x=" + nDockerX + ",y =" + nDockerY + ",角度 =" + nDockerAngle);


        int nCompressDataNum=nReceiveStaticMapData-nSizeRunLength-1;
        byte nData0=0x0;
        Byte[] m_Table = { nData0, (byte)0x01, (byte)0x04, (byte)0x07};
        byte data;
        int  nMapIndex=0;
        int nLength;
        int nData;
        for (int i=0;i<nCompressDataNum;i++){
            // low 6 bits: run length, high 2 bits: table index
            nLength=staticMapArrayCompress[nSizeRunLength+i]&0x3F;
            nData=  (staticMapArrayCompress[nSizeRunLength+i]>>6)&0x3;
            data=m_Table[nData];
            for( int j=0;j<nLength && nMapIndex<map.length;j++){
                map[nMapIndex++]=data;
            }
        }

        mapObj.addMapData(header,map, PublicDef.MapType.StaticMap);

        setRobotPosiotionByRLHeader(header);
        stationObj.setDockerPosition(nDockerX,nDockerY);
        stationObj.setAngle(nDockerAngle);


    }
}
