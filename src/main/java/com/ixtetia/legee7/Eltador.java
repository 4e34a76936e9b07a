/*
 * Turns a cleaning robot's reports into a map image for a CMapView and tracks the robot's task
 * state. Live frames reach addData, which splits them into hex strings on the mapData queue. A
 * worker thread started by createThread takes them off one at a time and passes them to
 * DrawScanArea. DrawScanArea paints the wall, contour and scanned layers, stacks them into
 * bitmapAll and scales the result into bitmapForView. A stored static map follows a longer path:
 * queryStaticMap, then addStaticMapConfigData, then addStaticMapData packets, a checksum,
 * run-length decoding and grid cleanup, and finally StaticMap draws it into the same layers.
 * eltadorTaskState decides which replies are accepted, and mapData is guarded by lock while the
 * bitmaps are shared between the worker and its callers.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Eltador {
    protected static final String KEY_USER_COMMAND = "user_command";
    public static final String LOGCAT = "8888";
    /**
     * Robot sizes in map units; initMap multiplies them by MmPerPixels to get pixel radii for the
     * robot circles, and DIM1 also sets the margin nLaserSize.
     */
    public static int ROBOT_DIM1 =1080;
    public static int ROBOT_DIM2 =240;
    public static int ROBOT_DIM3 =400;
    public static int ROBOT_DIM4 =360;
    /**
     * ARGB drawing colours; the top byte is alpha, so the skirt colours starting 0x99 and 0x4D
     * draw translucent over the layers below.
     */
    public static int scannedColor = 0xFFEAEEF5;
    public static int dockerOuterColor = 0xFFFFFFFF;
    public static int dockerInnerCoreColor = 0xFFFF7F27;
    public static int robotOuterCoreColor = 0xE6FFFFFF;
    public static int robotInnerCoreColor = 0xFF00CFFF;
    public static int robotInnerSkirtColor = 0x9900CFFF;
    public static int robotOuterSkirtColor = 0x4D00CFFF;
    public static int wallColor = 0xFFCFD8E9;
    public static int traccColor = 0xFFA0E6FF;
    public static int contourColor = 0xFF29529E;
    /**
     * Passed as the SN argument of sendCommandWithSN for the static-map query and for the data
     * request.
     */
    private static int QUERY_STATIC_MAP = 0x10;
    private static int ASK_STATIC_MAP = 0x12;
    /**
     * Values kept in nCurrentWorkState and eltadorTaskState; NOT_START, QUERY_STATIC_MAP and
     * GET_STATIC_MAP_DATA make isEltadorInitFinished return false. They are separate from the raw
     * state byte that DrawScanArea reads from each frame.
     */
    public static final int WORK_STATE_NOT_START = -1;
    public static final int WORK_STATE_ALIGNING = 0;
    public static final int WORK_STATE_SCANNING = 1;
    public static final int WORK_STATE_COASTING = 2;
    public static final int WORK_STATE_SPOTING = 3;
    public static final int WORK_STATE_HOMING = 4;
    public static final int WORK_STATE_DOCKED = 5;
    public static final int WORK_STATE_PAUSE = 6;
    public static final int WORK_STATE_STOP = 7; //Task完成
    public static final int WORK_STATE_REMOTING = 8;
    public static final int WORK_STATE_QUERY_STATIC_MAP = 9;
    public static final int WORK_STATE_GET_STATIC_MAP_DATA = 10;
    int nCurrentRemoteTask;
    int nCurrentWorkState;
    int eltadorTaskState;
    /**
     * Sentinel that resetMapConfig and resetStaticMapConfig store in nDockerX/nDockerY; while
     * either draw path sees it, no dock marker is drawn.
     */
    public final int NONE_DOCKER_POSITION = 32767;
    public final int n50Size =2;
    Handler mHandler;
    public LEGEE legeeDevice;
    CMapView mapView;
    private final int TASK_AUTOCLEAN = 0;
    private final int TASK_SCAN = 1;
    private final int TASK_COAST = 2;
    private final int TASK_SPOT = 3;
    private final int TASK_HOME = 4;
    private final int TASK_FORWARD = 5;
    private final int TASK_BACKWARD = 6;
    private final int TASK_LEFT = 7;
    private final int TASK_RIGHT = 8;
    private final int TASK_PAUSE = 9;
    private final int TASK_STOP = 10;
    private final int TASK_QUERY_STATIC_MAP = 11;
    private final int TASK_GET_STATIC_MAP_DATA = 12;
    /**
     * Layout: [0] column count, [1] row count, [2] grid length, [3] column offset, [4] row offset.
     * initMap uses [0] to [2] and does nothing while [1] is 0.
     */
    int [] mapinitial = new int[6];
    int [][] map;
    /**
     * bitmapAll is cleared and rebuilt on every composed frame. bitmapWall, bitmapScanned and
     * bitmapFlanger keep what is painted into them until cleanBitmap or initMap replaces them.
     */
    CLastScan8Bitmap bitmapAll;
    CBitmap bitmapWall;
    CScanBitmap bitmapScanned;
    CLastScan8Bitmap bitmapLastScanned;
    CBitmap bitmapFlanger;
    CBitmap bitmapRobotOrientation;
    Bitmap bitmapRobotIcon;
    /**
     * Pixels per map unit, set by initMap as view width over MapSizeRow*GridLength.
     */
    float MmPerPixels =0;
    float MmRobotDim1=0;
    float MmRobotDim2=0;
    float MmRobotDim3=0;
    float MmRobotDim4=0;
    /**
     * Pixel position of map coordinate (0,0), the centre of the drawing window; every robot, dock
     * and static-map coordinate is placed relative to it.
     */
    public Point mOriginPoint = new Point(0,0);
    /** Whether the map update thread is running */
    public boolean bStart = false;
    /**
     * Stop flag for the worker loop; stopThread sets it before joining and updateDynamicMap clears
     * it before starting a new thread.
     */
    public boolean m_done = false;
    Thread mUpdateMapThread = null;
    /**
     * Queue of 32-character hex strings, each holding one 16-byte frame. addData appends and the
     * worker removes from the head, both inside synchronized(lock). A null queue makes addData
     * drop incoming data.
     */
    ArrayList mapData;
    /**
     * Sleep between worker iterations; DrawScanArea retunes it so a composed frame plus the sleep
     * come to about 100 ms.
     */
    int nDelayMs;
    protected EltadorListener mListener;
    /**
     * Number of zoom levels; initMap fills widthArray, scaleRect and scaleRatio with one entry per
     * level from its 4.2 to 2.0 table.
     */
    public static int SCALE_STEP = 12;
    int[] widthArray = new int[SCALE_STEP];
    Rect[] scaleRect = new Rect[SCALE_STEP];
    float[] scaleRatio = new float[SCALE_STEP];
    /**
     * mRobatMinPoint/mRobatMaxPoint bound, in pixels, every robot centre and drawn static cell
     * since initMap. mRobatDistancePoint keeps the largest width and height seen, and that size
     * picks the zoom level.
     */
    Point mRobatDistancePoint = new Point();
    Point mRobatMaxPoint = new Point();
    Point mRobatMinPoint = new Point();
    final int Config_Scale = 2;
    /**
     * Set when the robot reports a stored map or a history record is loaded. It makes
     * doAutoCleanTask resume drawing instead of wiping the layers.
     */
    boolean bHasStaticMap = false;
    /**
     * setDevice resets the map configuration and puts the task state at WORK_STATE_NOT_START.
     */
    public Eltador(Handler mHandler, CMapView mapView, LEGEE legee)
    {
        this.mHandler = mHandler;
        this.mapView = mapView;
        setDevice(legee);

    }
    /**
     * Swapped under viewLock so exit, which also locks viewLock, sees a consistent view reference.
     */
    public void setViewAndHander(CMapView mapView,Handler mHandler) {
        Log.d(LOGCAT,"Eltador::setVieAndHander");
        synchronized (viewLock)
        {
        this.mHandler = mHandler;
        this.mapView = mapView;
        }

    }
    public void setListener(EltadorListener listener)
    {
        synchronized (viewLock) {
        this.mListener=listener;
        }
    }
    public EltadorListener getListener()
    {return this.mListener;}

    /**
     * Any previous map size, dock and static-map progress are discarded, so call this before
     * querying a new device.
     */
    public void setDevice(LEGEE legee) {
        this.legeeDevice = legee;
        resetMapConfig();
        initEltadorState();
    }



    /**
     * The state is stored first, so a later updateRobotWorkState with the same value returns early
     * and does not restart or stop the thread. Active or docked states resume drawing over an
     * existing static map, or start from blank layers when there is none. Pause with a static map
     * stops the worker and empties the queue. Other states change only the stored state.
     */
    public void doAutoCleanTask(int task,int data_status_work_state)
    {
        Log.d(LOGCAT," doAutoCleanTask eltadorTaskState=" + eltadorTaskState + "data_status_work_state=" + data_status_work_state);

        nCurrentWorkState = data_status_work_state;
        eltadorTaskState = data_status_work_state;
        if(data_status_work_state == WORK_STATE_ALIGNING  || data_status_work_state == WORK_STATE_SCANNING || data_status_work_state == WORK_STATE_COASTING || data_status_work_state == WORK_STATE_DOCKED)
        {
            if(bHasStaticMap)
            {
                Log.d(LOGCAT," doAutoCleanTask=ContinueClean ");
                ContinueClean();
            }else
            {
                Log.d(LOGCAT," doAutoCleanTask=StartClean ");
                StartClean();
            }
        }else if(data_status_work_state == WORK_STATE_PAUSE)
        {
            if(bHasStaticMap)
            {
                Log.d(LOGCAT," 暫停有靜態地圖=");
                ContinueCleanPause();
            }else
            {
                Log.d(LOGCAT," 暫停卻沒有靜態地圖=");
            }
        }

    }

    public void updateRobotWorkState(int state)
    {
        Log.d(LOGCAT," updateRobotWorkState ");
        // Repeated reports of the same state are ignored, so the thread is started or stopped only
        // on a real change.
        if (nCurrentWorkState == state)
            return;
        // Leaving pause for aligning, scanning or coasting restarts the worker, and entering pause
        // from any other state stops it. Other transitions just record the new state.
        if(nCurrentWorkState == WORK_STATE_PAUSE)
        {
            if(state == WORK_STATE_ALIGNING || state == WORK_STATE_SCANNING || state == WORK_STATE_COASTING)
            {
                resumeClean();
            }else{
                Log.d(LOGCAT," eltador updateRobotWorkState 奇怪的state=" + state);
            }
        }else
        {
            if(state == WORK_STATE_PAUSE)
            {
                pauseClean();
            }
        }
        nCurrentWorkState = state;
        eltadorTaskState = state;

    }
    /**
     * Marks the current task done and tells the listener, when one is set, that the next task may
     * begin; both static-map paths end here.
     */
    public void gotoNextAction()
    {
        eltadorTaskState = WORK_STATE_STOP;
        Log.d(LOGCAT," gotoNextAction eltadorTaskState="+eltadorTaskState);
        if(getListener() !=null)
        getListener().eltadorReadyForNextTask();
    }
    /**
     * Init counts as unfinished while nothing has started or a static-map query or download is in
     * progress; every other state counts as finished.
     */
    public boolean isEltadorInitFinished()
    {
        if(eltadorTaskState == WORK_STATE_GET_STATIC_MAP_DATA || eltadorTaskState == WORK_STATE_QUERY_STATIC_MAP || eltadorTaskState == WORK_STATE_NOT_START)
        {
            Log.d(LOGCAT," isEltadorInitFinished=false ");
            return false;
        }

        Log.d(LOGCAT," isEltadorInitFinished=true ");
        return true;
    }
    /**
     * Pause and resume only stop and restart the worker; the queue and the bitmaps are kept, so
     * drawing picks up where it stopped.
     */
    public void pauseClean(){
        stopThread();
    }
    public void resumeClean(){
        createThread();

    }
    /**
     * Full reset: the map size, serial number (-1), dock and static-map progress are cleared.
     * isMapConfigured goes false, so the next DrawScanArea calls initMap again.
     */
    public void resetMapConfig() {
        nStaticMapSN = -1;
        mapinitial[0] =0;
        mapinitial[1] =0;
        mapinitial[2] =0;
        mapinitial[3] =0;
        mapinitial[4] =0;
        mapinitial[5] =0;
        MapSizeRow =mapinitial[1];
        MapSizeCol =mapinitial[0];
        GridLength = mapinitial[2];
        isMapConfigured = false;
        nDockerX = NONE_DOCKER_POSITION;
        nDockerY = NONE_DOCKER_POSITION;
        nTotalStaticMapData =0;
        nReceiveStaticMapData =0;
        nReceiveStaticMapRow =0;
        nReceiveStaticMapCol =0;
        nReceiveStaticMapPinch =0;
        nDrawStaticMapRow =0;
        nDrawStaticMapCol =0;
        nStaticMapRowOffset=0;
        nStaticMapColOffset=0;
        staticMapArray= null;
        map = null;
    }
    /**
     * Clears only the dock and static-map download state. mapinitial, the sizes and the serial
     * number are kept, so StartClean can rebuild the bitmaps at the same size.
     */
    public void resetStaticMapConfig() {
        nDockerX = NONE_DOCKER_POSITION;
        nDockerY = NONE_DOCKER_POSITION;
        nTotalStaticMapData =0;
        nReceiveStaticMapData =0;
        nReceiveStaticMapRow =0;
        nReceiveStaticMapCol =0;
        nReceiveStaticMapPinch=0;
        nDrawStaticMapRow =0;
        nDrawStaticMapCol =0;
        nStaticMapRowOffset=0;
        nStaticMapColOffset=0;
        staticMapArray= null;
        map = null;
    }
    /**
     * Back to WORK_STATE_NOT_START with no data request pending; isEltadorInitFinished then
     * returns false until a new task state arrives.
     */
    public void initEltadorState() {
        bAskStaticMapData = false;
        eltadorTaskState = WORK_STATE_NOT_START;
    }

    /**
     * Stops the worker and gives it a fresh queue, so frames queued during the pause are dropped
     * and ContinueClean starts from an empty queue.
     */
    public void ContinueCleanPause() {
        Log.d(LOGCAT," Eltador:ContinueCleanPause bStart ="+bStart);
        stopThread();
        mapData = new ArrayList();
    }
    /**
     * Keeps the existing layers, so the static map drawn earlier stays under the new live frames.
     */
    public void ContinueClean() {
        Log.d(LOGCAT," Eltador:ContinueClean bStart ="+bStart);
        mapData = new ArrayList();
        createThread();
    }

    /**
     * The thread is stopped before the bitmaps are freed so the worker cannot draw into freed
     * bitmaps. The view's bitmap is detached under viewLock.
     */
    public void exit()
    {
        if(bStart) {
            stopThread();
            mapData = null;
        }
        synchronized (viewLock)
        {
        if(mapView != null) {
            mapView.bitmap = null;
        }
        }
        initEltadorState();
        freeBitmap();
    }

    /**
     * Wipes every layer to opaque white without reallocating. It calls the listener without a null
     * check, so a listener must be set first.
     */
    public void cleanBitmap()
    {
        if(bitmapAll!=null)
            bitmapAll.fillColor(0xffffffff);
        if(bitmapWall!=null)
            bitmapWall.fillColor(0xffffffff);
        if(bitmapScanned!=null)
            bitmapScanned.fillColor(0xffffffff);
        if(bitmapLastScanned!=null)
            bitmapLastScanned.fillColor(0xffffffff);
        if(bitmapFlanger!=null)
            bitmapFlanger.fillColor(0xffffffff);
        if(bitmapForView!=null)
            bitmapForView.fillColor(0xffffffff);
        getListener().eltadorUpdateView();
    }

    /**
     * Releases each layer and drops the reference; initMap must run again before anything can be
     * drawn.
     */
    public void freeBitmap()
    {
        if(bitmapAll!=null)
            bitmapAll.freeBitmap();
        bitmapAll = null;

        if(bitmapWall!=null)
            bitmapWall.freeBitmap();
        bitmapWall = null;

        if(bitmapScanned!=null)
            bitmapScanned.freeBitmap();
        bitmapScanned = null;

        if(bitmapLastScanned!=null)
            bitmapLastScanned.freeBitmap();
        bitmapLastScanned = null;

        if(bitmapFlanger!=null)
            bitmapFlanger.freeBitmap();
        bitmapFlanger = null;

        if(bitmapForView!=null)
            bitmapForView.freeBitmap();
        bitmapForView = null;
    }

    /**
     * Unlike pause, the queue is dropped and bHasStaticMap is cleared, so the next doAutoCleanTask
     * goes through StartClean and wipes the layers.
     */
    public void StopClean() {
        Log.d(LOGCAT," Eltador:StopClean bStart ="+bStart);
        stopThread();
        mapData = null;
        eltadorTaskState = WORK_STATE_STOP;
        bHasStaticMap = false;
    }

    /** Destroy the thread */
    public void stopThread()
    {
        Log.d(LOGCAT," Eltador:stopThread bStart ="+bStart);
        // Does nothing when the worker is not running, which makes repeated calls harmless.
        if (!bStart)
            return;
        boolean retry = true;
        // The worker checks the flag between iterations, so join returns after the current frame
        // and its sleep, at most about 100 ms.
        m_done = true;
        // An interrupt during join is logged and the join is tried again, so bStart goes false
        // only after the thread has ended.
        while (retry)
        {
            try
            {
                mUpdateMapThread.join();
                retry = false;
                mUpdateMapThread = null;
                retry = false;
            }
            catch (InterruptedException e)
            {
                e.getStackTrace();
                Log.d(LOGCAT, "catch IOException hit in stopPlayback", e);
            }
        }

        bStart = false;
    }
    /**
     * Starts a new map. Layers are wiped when they exist, the static-map state is reset, and
     * initMap then allocates new bitmaps before the worker starts.
     */
    public void StartClean()
    {
        Log.d(LOGCAT," Eltador:StartClean bStart ="+bStart);
        // Ignored while the worker runs, so a duplicate start keeps the current map.
        if(bStart)
            return ;
        mapData = new ArrayList();
        if (bitmapForView != null)
        {
            bitmapForView.fillColor(0xffffffff);
            cleanBitmap();
            getListener().eltadorUpdateView();
        }
        resetStaticMapConfig();
        initMap();
        createThread();
    }

    /**
     * Refuses to start a second worker while a thread reference exists or bStart is set. The delay
     * is reset to 100 ms before the thread starts.
     */
    protected void createThread()
    {
        Log.d(LOGCAT," Eltador:createThread bStart ="+bStart);
        if (mUpdateMapThread != null || bStart)
        {
            Log.d(LOGCAT,"大問題  mUpdateMapThread!= null || bStart");
            return;
        }

        if (mapData == null)
            mapData = new ArrayList();

        nDelayMs = 100;
        updateDynamicMap();
        bStart = true;
    }
    public void addDynamicMapData(byte[] readData)
    {

    }
    /**
     * The worker loops until m_done. Each pass takes at most one queued frame, decodes it to 16
     * unsigned values, draws it with DrawScanArea, and then sleeps nDelayMs.
     */
    public void updateDynamicMap()
    {
        Log.d(LOGCAT," Eltador:updateDynamicMap bStart ="+bStart);
        m_done = false;
        mUpdateMapThread = new Thread(new Runnable() //建立一個新的執行緒，
        {
            @Override
            public void run()
            {
                while (!m_done)
                {
                    if (!m_done)
                    {
                        // The field is read into a local on every pass, so a queue swapped in by
                        // ContinueClean or ContinueCleanPause is picked up on the next pass.
                        ArrayList queue = mapData;
                        if (queue.size() > 0)
                        {
                            String readLine = "";
                            // The head is read and removed under the same lock that addData uses
                            // to append, so no entry is lost or read twice.
                            synchronized (lock)
                            {
                                readLine = (String) queue.get(0);
                                queue.remove(0);

                            }

                            Log.d(LOGCAT," mapData.size() >0 " +readLine);
                            // A 6-character string cannot hold a 16-byte frame, so it is logged
                            // and skipped.
                            if( readLine.length() ==6)
                            {
                                Log.d(LOGCAT," 8888 error readLine.length() == 6 ");
                            }else{
                                byte[] decodeBytes = HexStrUtils.hexStringToBytes(readLine);
                                int[] uData = new int[16];
                                // Masking with 0xff turns the signed bytes into 0 to 255, so
                                // DrawScanArea can build 16-bit values from byte pairs.
                                for(int i =0; i< 16; i++)
                                {
                                    uData[i] = decodeBytes[i] & 0xff;
                                }
                                DrawScanArea(uData);
                            }
                        }
                        try
                        {
                            Thread.sleep(nDelayMs);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                    }
                }
            }

        });
        // Runs at the highest thread priority so frames keep pace with the robot's reports.
        mUpdateMapThread.setPriority(Thread.MAX_PRIORITY);
        mUpdateMapThread.start();// Start thread
    }
    /**
     * Bounds used by UpdateMapGrid.
     */
    int[] mapSize = new int[2];
    /**
     * Frame pacing: nUpdateFramePerCount is set by addData from the queue backlog, and
     * DrawScanArea composes one frame per that many queued frames, counting with
     * nUpdateFrameCount.
     */
    boolean bCheckSpeed;
    int nUpdateFramePerCount;
    int nUpdateFrameCount;
    /**
     * Sizes the map and allocates every layer from mapinitial and the view width. It must run
     * before DrawScanArea or StaticMap can draw, and it returns at once while mapinitial[1] is 0.
     * Example with width 1000 and no porch: 100 columns and 100 rows, each 50 units, double to
     * 200. MapScaleX is then 200*50/1000 = 10 units per pixel, MmPerPixels is 0.1, DIM1 becomes
     * 108 px, nLaserSize is 162, and the origin is at (500,500).
     */
    public void initMap()
    {

        if(mapinitial[1] ==0)
            return;
        bCheckSpeed= true;
        nDelayMs =100;
        nUpdateFramePerCount = 1;
        nUpdateFrameCount = 0;
        int h;
        int w;
        int len;
        // The view width is used for all three sizes, so every layer and zoom rectangle is square.
        w = mapView.getWidth();
        h = mapView.getWidth();
        len = mapView.getWidth();
        Log.d("SIZE initMap", String.valueOf(w) + "," + String.valueOf(h));
        MapSizeRow =mapinitial[1];
        MapSizeCol =mapinitial[0];
        GridLength = mapinitial[2];
        // Walls and static cells are drawn half a grid length wide, because the grid has just been
        // doubled to half-step resolution.
        STATIC_WALL_WIDTH = GridLength/2;
        WALL_WIDTH = GridLength/2;
        // Doubling gives the grid half-cell positions; expendStaticMapData uses the same layout
        // with data on even indices and gaps on odd ones.
        MapSizeRow = MapSizeRow*2;
        MapSizeCol = MapSizeCol*2;
        nAlignGridXP1 = (int)(WALL_WIDTH/2f/MapScaleX);
        nAlignGridXP2 = (int)(WALL_WIDTH/MapScaleX);
        nAlignGridYP1 = (int)(WALL_WIDTH/2f/MapScaleY);
        nAlignGridYP2 = (int)(WALL_WIDTH/MapScaleY);
        isMapConfigured =true;
        // Drawing window in pixels: the view width minus a porch on each side.
        MapWinSizeX = w-MapWinPorchX*2;
        MapWinSizeY = h-MapWinPorchY*2;
        MapScaleX = MapSizeCol* GridLength/ (float)MapWinSizeX;
        MapScaleY = MapSizeRow* GridLength/ (float)MapWinSizeY;
        // Grid length cancels out, so these come to twice the doubled size whenever GridLength is
        // even. For example, 200 columns at 50 units gives 200*50/25 = 400.
        MapRealSizeX = MapSizeCol* GridLength/(GridLength/2);
        MapRealSizeY = MapSizeRow* GridLength/(GridLength/2);
        MmPerPixels = w / (float) (MapSizeRow* GridLength);
        MmRobotDim1 = ROBOT_DIM1 *MmPerPixels;
        MmRobotDim2 = ROBOT_DIM2*MmPerPixels;
        MmRobotDim3 = ROBOT_DIM3*MmPerPixels;
        MmRobotDim4 = ROBOT_DIM4*MmPerPixels;
        // Margin added to the tracked extent when a zoom level is chosen, one and a half times the
        // DIM1 pixel size; 108 px gives 162.
        nLaserSize = (int)(MmRobotDim1*3/2f);
        PointF cenPnt = new PointF(MapWinPorchX,MapWinPorchY);
        PointF viewPnt = new PointF (MapWinSizeX,MapWinSizeY);
        mOriginPoint.x = Integer.valueOf((int) (MapWinSizeX / 2 + MapWinPorchX));
        mOriginPoint.y = Integer.valueOf((int) (MapWinSizeY / 2 + MapWinPorchY));
        mRobatMaxPoint.x = mOriginPoint.x;
        mRobatMaxPoint.y= mOriginPoint.y;
        mRobatMinPoint.x = mOriginPoint.x;
        mRobatMinPoint.y= mOriginPoint.y;
        mRobatDistancePoint.x = 0;
        mRobatDistancePoint.y = 0;
        // Zoom factors in descending order, so widthArray rises from w/4.2 to w/2.0. With w = 1000
        // it runs 238, 250, 263, 277, 294, 312, 333, 357, 384, 416, 454, 500.
        float[] scaleArray = { 4.2f, (float) 4.0f, (float) 3.8f, (float) 3.6f, (float) 3.4f, (float) 3.2f, (float) 3.0f, (float) 2.8f, (float) 2.6f, (float) 2.4f, (float) 2.2f, 2.0f };
        for (int i = 0; i < SCALE_STEP; i++)
        {
            float fRatio = scaleArray[i];
            widthArray[i] = (int) (w / fRatio);
            scaleRatio[i] = fRatio;
            // Each zoom rectangle is a square ratio*w on a side, centred on the view. For w = 1000
            // and ratio 3.2 the side is 3200, the shift is 1100, and the rectangle is
            // (-1100,-1100,2100,2100).
            float fRectLength = (float) (fRatio * w);
            float fCenterPoint = (fRectLength - len) / 2.0f;
            scaleRect[i] = new Rect((int) (0 - fCenterPoint), (int) (0 - fCenterPoint), (int) (fRectLength - fCenterPoint), (int) (fRectLength - fCenterPoint));
        }
        // New layers are created on every call, so anything drawn earlier is discarded. The laser
        // history is zeroed, so the next frame only primes it.
        bitmapAll = new CLastScan8Bitmap(w,h);
        bitmapAll.setupArray();
        bitmapForView = new CBitmap(w,h);
        bitmapWall = new CBitmap(w,h);
        bitmapScanned= new CScanBitmap(w,h);
        bitmapScanned.initPoints();
        bitmapLastScanned = new CLastScan8Bitmap(w,h);
        bitmapLastScanned.setupArray();
        bitmapFlanger = new CBitmap(w,h) ;
        previousLocationX = 0;
        previousLocationY = 0;
        drawRightScanLaserX[0] = 0;
        drawRightScanLaserX[1] = 0;
        drawRightScanLaserY[0] = 0;
        drawRightScanLaserY[1] = 0;
        drawLeftScanLaserX[0] = 0;
        drawLeftScanLaserX[1] = 0;
        drawLeftScanLaserY[0] = 0;
        drawLeftScanLaserY[1] = 0;
        drawCenterScanLaserX[0] = 0;
        drawCenterScanLaserX[1] = 0;
        drawCenterScanLaserY[0] = 0;
        drawCenterScanLaserY[1] = 0;
        drawCenterScanRobotX[0] = 0;
        drawCenterScanRobotX[1] = 0;
        drawCenterScanRobotY[0] = 0;
        drawCenterScanRobotY[1] = 0;
        isLaserScanned = false;
        iLaserScanCount = 0;
        isMapConfigured = true;
        // The view shows bitmapForView directly; each composed frame draws the scaled map into it.
        mapView.bitmap = bitmapForView;
    }
    int new_map_row;
    int new_map_col;
    int MapSizeRow;
    int MapSizeCol;
    int GridLength;
    int MapWinSizeX;
    int MapWinSizeY;
    int MapWinPorchX;
    int MapWinPorchY;
    float MapScaleX;
    float MapScaleY;
    public CBitmap bitmapForView = null;
    int MapRealSizeX;
    int MapRealSizeY;
    boolean isMapConfigured;
    int previousLocationX;
    int previousLocationY;
    boolean isMapZoomConfigured;
    boolean isLaserScanned;
    int iLaserScanCount;
    int[] drawRightScanLaserX = new int[2];
    int[] drawRightScanLaserY = new int[2];
    int[] drawLeftScanLaserX = new int[2];
    int[] drawLeftScanLaserY = new int[2];
    int[] drawCenterScanLaserX = new int[2];
    int[] drawCenterScanLaserY = new int[2];
    int[] drawCenterScanRobotX = new int[2];
    int[] drawCenterScanRobotY = new int[2];
    int nLaserSize;
    int ROBOT_WIDTH =330;
    int MOP_WIDTH =300;
    int WALL_WIDTH =120;
    int TRACE_WIDTH =40;
    int STATIC_WALL_WIDTH =120;
    int nAlignGridXP1 = 0;
    int nAlignGridXP2 = 0;
    int nAlignGridYP1 = 0;
    int nAlignGridYP2 = 0;
    /**
     * Guards mapData between addData and the worker; viewLock guards the view, handler and
     * listener references.
     */
    public Object lock = new Object();
    Object viewLock = new Object();
    /**
     * Decodes one 16-value frame and draws it. Pairs are little-endian 16-bit fields: pose_x,
     * pose_y, rightScan, leftScan, the robot position X and Y, and orientation. Value 14 is the
     * robot's state byte and bits 0 and 1 of value 15 mark borders. It extends the persistent
     * layers, updates the robot's bounding box, and then possibly composes a frame, scales it into
     * bitmapForView and posts UPDATE_VIEW. It also sets nDelayMs. It returns 0 on every path.
     */
    private int DrawScanArea(int[] uData  )
    {
        long start =  SystemClock.uptimeMillis();
        long fMSec = 0;
        // The first frame after a reset sizes the map and allocates the layers.
        if (!isMapConfigured)
        {
            initMap();
        }
        // Example: bytes 0x18,0xFC give 0xFC18 = 64536, which is above 0x7FFF and becomes 64536 -
        // 65536 = -1000 below.
        int pose_x = (uData[0]+ (uData[1]<<8));
        int pose_y = (uData[2]+ (uData[3]<<8));
        int rightScan = ((uData[4]+ (uData[5]<<8)));
        int leftScan = (uData[6]+ (uData[7]<<8));
        int positionX = ((uData[8]+ (uData[9]<<8)));
        int positionY = ((uData[10]+ (uData[11]<<8)));
        int nOrientation = ((uData[12]+ (uData[13]<<8)));
        int data_status_work_state = uData[14];
        int borderBit0 = (uData[15] & 0x01);
        int borderBit1 = ((uData[15] & 0x02) >> 1);
        if (pose_x > 0x7FFF)
        {
            pose_x = pose_x - 0x10000;
        }

        if (pose_y > 0x7FFF)
        {
            pose_y = pose_y - 0x10000;
        }

        if (rightScan > 0x7FFF)
        {
            rightScan = rightScan - 0x10000;
        }

        if (leftScan > 0x7FFF)
        {
            leftScan = leftScan - 0x10000;
        }

        if (positionX > 0x7FFF)
        {
            positionX = positionX - 0x10000;
        }

        if (positionY > 0x7FFF)
        {
            positionY = positionY - 0x10000;
        }

        nOrientation/=10;
        // when set, the laser scan area is not drawn for this frame
        boolean isRobotIdle = false;
        {
            // Frames whose state byte is not listed are skipped with no drawing and no change to
            // nDelayMs. States 0x0E and 0x11 still move the robot marker but add no scan area.
            switch (data_status_work_state)
            {
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x05:
                {

                }
                break;
                case 0x0E:
                case 0x11:
                    isRobotIdle = true;
                    break;
                case 0x64:
                case 0x6E:

                case 0x8C:
                    break;

                default:
                    return 0;
            }
        }
        try {
            // bitmapAll is rebuilt from the persistent layers on every frame, so nothing drawn
            // directly into it lasts into the next frame.
            bitmapLastScanned.fillColor(0xffffffff);
            bitmapAll.clear();
            bitmapAll.fillColor(0xffffffff);
            if(!isRobotIdle){
            // The current scan points become the previous ones. The area between the previous and
            // current scan lines is filled later as a quadrilateral.
            drawRightScanLaserX[1] = drawRightScanLaserX[0];
            drawRightScanLaserY[1] = drawRightScanLaserY[0];
            drawLeftScanLaserX[1] = drawLeftScanLaserX[0];
            drawLeftScanLaserY[1] = drawLeftScanLaserY[0];


            // Map units to pixels with y flipped, since screen y grows downward. Example with
            // MapScaleX 10 and origin 500: pose_x 1500 gives 650. The point is then snapped to the
            // wall grid.
            drawRightScanLaserX[0] = (int) (pose_x / MapScaleX + mOriginPoint.x);
            drawRightScanLaserY[0] = (int) (-pose_y / MapScaleY + mOriginPoint.y);
            drawRightScanLaserX[0] = allignGrid(drawRightScanLaserX[0], MapScaleX, WALL_WIDTH);
            drawRightScanLaserY[0] = allignGrid(drawRightScanLaserY[0], MapScaleY, WALL_WIDTH);
            drawLeftScanLaserX[0] = (int) (rightScan / MapScaleX + mOriginPoint.x);
            drawLeftScanLaserY[0] = (int) (- leftScan / MapScaleY + mOriginPoint.y);
            drawLeftScanLaserX[0] = allignGrid(drawLeftScanLaserX[0], MapScaleX, WALL_WIDTH);
            drawLeftScanLaserY[0] = allignGrid(drawLeftScanLaserY[0], MapScaleY, WALL_WIDTH);
            int borderRightX;
            int borderLeftX;
            int borderRightY;
            int borderLeftY;
            // Half a wall width in pixels; subtracting it centres the wall square on the reported
            // point instead of placing its corner there.
            float fBorderOffset = (WALL_WIDTH/2)/ MapScaleX;
            float fBorderOffsetY = (WALL_WIDTH/2)/ MapScaleY;
            // Each border bit adds a wall square to bitmapWall and a square 1 px larger in contour
            // colour to bitmapFlanger. bitmapFlanger is composed first, so the wall leaves a 1 px
            // outline around itself.
            if(borderBit0 ==1)
            {
                borderRightX = (int) (pose_x / MapScaleX + mOriginPoint.x- fBorderOffset);

                borderRightY = (int) (-pose_y / MapScaleY + mOriginPoint.y- fBorderOffsetY);
                borderRightX = allignGrid(borderRightX, MapScaleX, WALL_WIDTH);
                borderRightY = allignGrid(borderRightY, MapScaleY, WALL_WIDTH);
                bitmapWall.FillRectangle(borderRightX, borderRightY, borderRightX + WALL_WIDTH / MapScaleX, borderRightY + WALL_WIDTH / MapScaleY,wallColor);


                bitmapFlanger.FillRectangle(borderRightX - 1, borderRightY - 1, borderRightX + WALL_WIDTH / MapScaleX + 1, borderRightY + WALL_WIDTH / MapScaleY + 1, contourColor);
            }
            if(borderBit1 ==1)
            {
                borderLeftX = (int) (rightScan / MapScaleX + mOriginPoint.x- fBorderOffset);
                borderLeftY = (int) (- leftScan / MapScaleY + mOriginPoint.y- fBorderOffsetY);
                borderLeftX = allignGrid(borderLeftX, MapScaleX, WALL_WIDTH);
                borderLeftY = allignGrid(borderLeftY, MapScaleY, WALL_WIDTH);


                bitmapWall.FillRectangle(borderLeftX, borderLeftY, borderLeftX + WALL_WIDTH / MapScaleX, borderLeftY + WALL_WIDTH / MapScaleY,wallColor);


                bitmapFlanger.FillRectangle(borderLeftX-1,borderLeftY-1,borderLeftX + WALL_WIDTH / MapScaleX+1, borderLeftY + WALL_WIDTH / MapScaleY+1,contourColor);
            }
            // The first scanned frame after initMap has no previous scan line, because initMap
            // zeroed it, so it only primes the history and returns without composing.
            iLaserScanCount++;
            if (!isLaserScanned)
            {
                isLaserScanned = true;
                return 0;
            }
            Point[] curvePoints = new Point[4];
            for(int i=0;i<4;i++)
            {
                curvePoints[i] = new Point();
            }
            // Quadrilateral ordered left current, left previous, right previous, right current, so
            // the edges go round the swept area without crossing.
            curvePoints[0].x= drawLeftScanLaserX[0];
            curvePoints[0].y= drawLeftScanLaserY[0];
            curvePoints[1].x= drawLeftScanLaserX[1];
            curvePoints[1].y= drawLeftScanLaserY[1];
            curvePoints[2].x= drawRightScanLaserX[1];
            curvePoints[2].y= drawRightScanLaserY[1];
            curvePoints[3].x= drawRightScanLaserX[0];
            curvePoints[3].y= drawRightScanLaserY[0];
            // The sweep is painted permanently into bitmapScanned. bitmapAll gets the same points,
            // which FillPolygonPoint paints when the frame is composed.
            bitmapScanned.setCurvePoints(curvePoints);
            bitmapScanned.FillPolygonPoint(scannedColor);
            bitmapAll.setCurvePoints(curvePoints);
            }
            // The robot's centre in pixels. The bounds below grow to include it, and the distance
            // point keeps the largest width and height seen.
            int centerX = (int) (positionX / MapScaleX) + mOriginPoint.x;
            int centerY = (int) (-positionY / MapScaleY) + mOriginPoint.y;
            if(centerX > mRobatMaxPoint.x)
            {
                mRobatMaxPoint.x = centerX;
            }
            if(centerX < mRobatMinPoint.x)
            {
                mRobatMinPoint.x = centerX;
            }
            if(centerY > mRobatMaxPoint.y)
            {
                mRobatMaxPoint.y = centerY;
            }

            if(centerY < mRobatMinPoint.y)
            {
                mRobatMinPoint.y = centerY;
            }
            float fwidth = mRobatMaxPoint.x-mRobatMinPoint.x;
            float fheight = mRobatMaxPoint.y-mRobatMinPoint.y;
            if(fwidth > mRobatDistancePoint.x)
            {
                mRobatDistancePoint.x = (int) (fwidth);
            }
            if(fheight > mRobatDistancePoint.y)
            {
                mRobatDistancePoint.y = (int) (fheight);
            }
            // When the queue has a backlog, only every nUpdateFramePerCount-th frame is composed.
            // The persistent layers are still updated on every frame.
            nUpdateFrameCount++;
            if (nUpdateFrameCount >= nUpdateFramePerCount)
            {
            nUpdateFrameCount =0;
            Rect rect = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
            Rect drawrect = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
            // Layer order: contour, scanned area, current sweep, walls, then dock and robot on
            // top.
            bitmapAll.DrawImage(bitmapFlanger, rect, drawrect);
            bitmapAll.DrawImage(bitmapScanned, rect, drawrect);
            bitmapAll.FillPolygonPoint();
            bitmapAll.DrawImage(bitmapWall, rect, drawrect);



            if( nDockerX !=  NONE_DOCKER_POSITION)
            {
                int dockerX = (int) ((int) (nDockerX / MapScaleX) + mOriginPoint.x);
                int dockerY = (int) ((int) (-nDockerY / MapScaleY) + mOriginPoint.y);
                int isize = 10;
                // Below API 23 the dock marker uses smaller radii: 4 and 3 instead of 5 and 4.
                if(android.os.Build.VERSION.SDK_INT <23)
                    isize=8;
                bitmapAll.FillEllipse(new PointF(dockerX,dockerY),new Size(isize/2,isize/2),robotOuterCoreColor);
                isize = 8;
                if(android.os.Build.VERSION.SDK_INT <23)
                    isize=6;
                bitmapAll.FillEllipse(new PointF(dockerX,dockerY),new Size(isize/2,isize/2),dockerInnerCoreColor);
            }

            // Three concentric circles: the translucent outer skirt with radius DIM1/2, the outer
            // core with DIM3/2 and the inner core with DIM4/2, all in pixels.
            bitmapAll.FillEllipse(new PointF(centerX,centerY),new Size(((int) (MmRobotDim1/2f)),(int) (MmRobotDim1/2f)),robotOuterSkirtColor);
            bitmapAll.FillEllipse(new PointF(centerX,centerY),new Size(((int) (MmRobotDim3/2f)),((int) (MmRobotDim3/2f))),robotOuterCoreColor);
            bitmapAll.FillEllipse(new PointF(centerX,centerY),new Size(((int) (MmRobotDim4/2f)),((int) (MmRobotDim4/2f))),robotInnerCoreColor);

            previousLocationX = positionX;
            previousLocationY = positionY;
                // Centre of the bounding box as an offset from the origin. Example: x runs 400 to
                // 700 with the origin at 500, giving 400 + (150 - 500) = 50.
                centerX = (mRobatMinPoint.x+((mRobatMaxPoint.x-mRobatMinPoint.x)/2-mOriginPoint.x));
                centerY = (mRobatMinPoint.y+((mRobatMaxPoint.y-mRobatMinPoint.y)/2-mOriginPoint.y));
                // The larger of the two extents plus the laser margin picks the zoom. Example with
                // w = 1000: 140 + 162 = 302, and the first width above it is 312 at index 5, ratio
                // 3.2. When none is larger, the last level, 2.0, is used.
                float fRatio = mRobatDistancePoint.x>mRobatDistancePoint.y ? mRobatDistancePoint.x:mRobatDistancePoint.y;
                fRatio +=nLaserSize;
            int nIndex = SCALE_STEP - 1;
            for (int x = 0; x < SCALE_STEP; x++)
            {
                if (widthArray[x] > fRatio)
                {
                    nIndex = x;
                    break;
                }
            }
            Log.d(LOGCAT," nIndex="+ nIndex+"widthArray[x]"+widthArray[nIndex]+"fRatio="+fRatio);
            // Locks the view object so it is not read while bitmapForView is redrawn.
            synchronized (mapView)
            {
                Rect srcRect = new Rect();
                // The centre offset is scaled by the same ratio and subtracted from the zoom
                // rectangle, so the explored area is centred. Example: 50*3.2 = 160 turns
                // (-1100,-1100,2100,2100) into left -1260 and right 1940.
                centerX = (int) (centerX * scaleRatio[nIndex]);
                centerY = (int) (centerY * scaleRatio[nIndex]);
                srcRect.left = scaleRect[nIndex].left - centerX;
                srcRect.right = scaleRect[nIndex].right - centerX;
                srcRect.top = scaleRect[nIndex].top - centerY;
                srcRect.bottom = scaleRect[nIndex].bottom - centerY;

                bitmapForView.DrawImage(bitmapAll, rect, srcRect);
            }
            mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());
            // Example: a frame that took 30 ms leaves a 70 ms sleep, and one that took 100 ms or
            // more leaves 1 ms, keeping frames about 100 ms apart.
            if(bCheckSpeed ==true)
            {
                fMSec =  SystemClock.uptimeMillis() - start;
                Log.d(LOGCAT," fMSec= "+ fMSec);
                if(fMSec < 100)
                {
                    nDelayMs = (int) (100-fMSec);
                }else
                {
                    nDelayMs = 1;
                }
            }
        }else
        {
            // Frames that are not composed cost little, so the worker sleeps only 1 ms before
            // taking the next one and catches up on the backlog.
            nDelayMs = 1;
        }
    }catch (Exception e)
        {
            String error = e.toString();
            Log.d("",error);
        }

        return 0;
    }

    /**
     * Returns 0 when the column and row in the first two values are both below the sizes in
     * mapSize, and 1 otherwise.
     */
    private int UpdateMapGrid(int[] uData)
    {
        int nReturn = 1;
        new_map_col = uData[0];
        new_map_row = uData[1];
        if (!(new_map_row < mapSize[0] && new_map_col < mapSize[1]))
        {
            return nReturn;
        }

        nReturn = 0;
        return nReturn;
    }

    /**
     * Rounds a pixel coordinate to the nearest multiple of one wall width in pixels. Example with
     * length 120 and ratio 2: half a cell is 30 and a cell is 60, so 100 becomes 130 and then 130
     * - 10 = 120.
     */
    private int allignGrid(int pos, float ratio, int length)
    {
        pos += (int) (length / 2 / ratio);
        pos -= (pos % (int) (length / ratio));
        return pos;
    }
    /**
     * Same rounding as allignGrid, using the X and Y step sizes that initMap precomputes.
     */
    private int allignGridX(int pos )
    {
        pos += nAlignGridXP1;
        pos -= (pos % nAlignGridXP2);
        return pos;
    }
    private int allignGridY(int pos )
    {
        pos += nAlignGridYP1;
        pos -= (pos % nAlignGridYP2);
        return pos;
    }
    /**
     * Splits a batch into 18-byte records and queues bytes 2 to 17 of each as a hex string. It
     * stops early at a record equal to the zero string. It then sets how many queued frames share
     * one composed frame.
     */
    protected void addData(byte[] data)
    {
        Log.d(LOGCAT," addData()=>>");
        if (mapData == null)
        {
            Log.d(LOGCAT," mapData ==null");
            return;
        }
        int  row_count = data.length/18;

        int lastIndex = 0;
        String readLine = "";
        int count = 0;
        try {
            // Each pass skips the record's first 2 bytes and hex-encodes the next 16, giving the
            // 16 values that DrawScanArea reads.
            for(int line=0;line<data.length;){
                lastIndex = line+2;
                line+=18;
                readLine = HexStrUtils.bytesToHexString(Arrays.copyOfRange(data, lastIndex, line));
                if(readLine.equals("0000000000000000000000000000000000") )
                {
                    break;
                }
                // Appends under the same lock the worker uses to remove, so the two threads do not
                // change the list at once.
                synchronized (lock)
                {
                    mapData.add(readLine);
                }
            }
            count = mapData.size();
            Log.d(LOGCAT," count= " + count);
            // Backlog measured in batches. Example: a 90-byte batch has 5 records, and 15 queued
            // strings give 15/5 = 3, so every third frame is composed. A result below 1 is raised
            // to 1.
            nUpdateFramePerCount = (int)count/(int)row_count;
            if(nUpdateFramePerCount <1)
                nUpdateFramePerCount = 1;
        }catch (Exception e)
        {
            Log.d("Batch", e.getStackTrace().toString());
        }
    }
    /**
     * Static-map download state: size and offsets, serial number, compressed length, checksum and
     * packet counter. resetMapConfig and resetStaticMapConfig clear these fields.
     */
    int nStaticMapSN =-1;
    int nTotalStaticMapData;
    int nReceiveStaticMapData;
    int nReceiveStaticMapCol;
    int nReceiveStaticMapRow;
    int nReceiveStaticMapPinch;
    int nDrawStaticMapRow;
    int nDrawStaticMapCol;
    int nStaticMapRowOffset;
    int nStaticMapColOffset;
    int nDockerX;
    int nDockerY;
    byte[] staticMapArray;
    byte[] staticMapArrayCompress;
    int nTotalCompressStaticMapData;
    int nCurrentStaticMapPacketNum;
    int nCRCRetryCount = 0;
    int nStaticMapDataCRC = 0;
    String sStaticMapCommandStr = null;
    boolean bFromHistory = false;
    public Context m_Context = null;
    boolean bAskStaticMapData = false;
    /**
     * Handles the reply to queryStaticMap and is ignored in any other state. A reply without a
     * map, or with an unexpected header, ends the task with bHasStaticMap false. A map header
     * fills in the size, offsets, serial, compressed length and checksum, allocates both buffers
     * and requests the data.
     */
    public void addStaticMapConfigData(byte[] data)
    {
        Log.d(LOGCAT," Eltador:addStaticMapConfigData bStart ="+bStart);
        getListener().hideProgress();
        if(eltadorTaskState != WORK_STATE_QUERY_STATIC_MAP)
         {
             Log.d(LOGCAT," eltadorTaskState!=WORK_STATE_QUERY_STATIC_MAP");
             return;
         }
        // data[1] is masked because bytes are signed; 0x99 as a raw byte is -103.
        if(data[0] == 0x11 && (data[1]& 0xFF) ==0x99)
        {
            if((data[2]& 0xFF) == 0)
            {
                // 沒有靜態地圖
                bHasStaticMap = false;
                Log.d(LOGCAT," 沒有靜態地圖 =");
                eltadorTaskState = WORK_STATE_STOP;
                gotoNextAction();
                return;
            }else
            {
                // Column count, row count and pitch are read unsigned. The two offsets are read as
                // signed bytes, so 0xFE becomes -2.
                for(int i=0; i< 5; i++)
                {
                    if(i< 3){
                        mapinitial[i] = data[2+i] & 0xff;
                    }else
                    {
                        mapinitial[i] = (int) (data[2+i] );
                    }
                    StringBuffer sb = new StringBuffer();
                    sb.append(" addConfigData mapinitial= ");
                    sb.append(mapinitial[i]);
                    sb.append(data[i]);
                    Log.d(LOGCAT,sb.toString());
                }

                bFromHistory = false;
                bHasStaticMap = true;
                nReceiveStaticMapCol = mapinitial[0];  nReceiveStaticMapRow  =mapinitial[1];  nReceiveStaticMapPinch  = mapinitial[2];
                nStaticMapColOffset  = mapinitial[3];  nStaticMapRowOffset  =mapinitial[4];
                // Four bytes little-endian. Example: 01 02 00 00 gives 0x0201 = 513.
                nStaticMapSN = (data[7] & 0xff);nStaticMapSN = nStaticMapSN+((data[8] & 0xff)<<8);nStaticMapSN = nStaticMapSN+((data[9] & 0xff)<<16);nStaticMapSN = nStaticMapSN+((data[10] & 0xff)<<24);
                // Two bytes little-endian, the size of the run-length data that addStaticMapData
                // collects.
                nTotalCompressStaticMapData = (data[11] & 0xff);nTotalCompressStaticMapData = nTotalCompressStaticMapData+((data[12] & 0xff)<<8);
                // One-byte checksum that addStaticMapData compares with the low 8 bits of the byte
                // sum.
                nStaticMapDataCRC = (data[13] & 0xff);

                nDrawStaticMapRow = nReceiveStaticMapRow;
                nDrawStaticMapCol = nReceiveStaticMapCol;
                // The decoded buffer holds one byte per cell, so 100 columns by 80 rows gives 8000
                // bytes.
                nTotalStaticMapData = nReceiveStaticMapCol*nReceiveStaticMapRow;
                staticMapArray = new byte[nTotalStaticMapData];
                staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
                bAskStaticMapData = true;
                eltadorTaskState = WORK_STATE_GET_STATIC_MAP_DATA;
                nCurrentStaticMapPacketNum = 0;
                nCRCRetryCount = 0;
                // Request string that askStaticMapData sends; addCleanRecordConfigData puts a map
                // index in its last byte instead.
                sStaticMapCommandStr = "12AA68";

                askStaticMapData();
            }
            return;
        }else
        {
            Log.d(LOGCAT," data_user_command[0] ==0x11 && (data_user_command[1]& 0xFF) ==0x99");
            bAskStaticMapData = false;
            eltadorTaskState = WORK_STATE_STOP;
            gotoNextAction();
            return;
        }
    }

    /**
     * Starts or restarts a download from packet 0 with an empty buffer; used for the first request
     * and for each checksum retry.
     */
    public  void askStaticMapData()
    {
        nCurrentStaticMapPacketNum =0;
        nReceiveStaticMapData =0;
        legeeDevice.sendCommandWithSN(KEY_USER_COMMAND, HexStrUtils.hexStringToBytes(sStaticMapCommandStr), ASK_STATIC_MAP);
        getListener().showProgress("連線機器人讀取靜態地圖資料,請稍候...",20000);
    }
    /**
     * Takes one packet of the compressed map. data[1] is the packet number and must equal the
     * expected one. data[2..3] is the payload length, little-endian, and the payload starts at
     * data[4]. Once the full length has arrived, the checksum is checked and the map is decoded,
     * cleaned and drawn.
     */
    public void addStaticMapData(byte[] data)
    {
        Log.d(LOGCAT," Eltador:addStaticMapData bStart ="+bStart);
        if(eltadorTaskState != WORK_STATE_GET_STATIC_MAP_DATA)
        {
            Log.d(LOGCAT," eltadorTaskState!=WORK_STATE_GET_STATIC_MAP_DATA");
            return;
        }
        int nPacketNum;
        int nLength;
        int nCRC =0;
        nPacketNum = (data[1] & 0xff);
        Log.d(LOGCAT," Eltador:addStaticMapData nPacketNum ="+nPacketNum+"nCurrentStaticMapPacketNum="+nCurrentStaticMapPacketNum);
        // Out-of-order or repeated packets are dropped without a reply, so the download stalls
        // until the next request.
        if(nPacketNum !=nCurrentStaticMapPacketNum)
            return;
        nLength = (data[2] & 0xff); nLength = nLength + ((data[3] & 0xff) << 8);
        // A length longer than the packet or than the space left in the buffer drops the packet,
        // so the copy stays inside both arrays.
        if(nLength > data.length - 4 || nLength > staticMapArrayCompress.length - nReceiveStaticMapData)
        {
            Log.d(LOGCAT," Eltador:addStaticMapData invalid nLength ="+nLength);
            return;
        }
        System.arraycopy(data,4,staticMapArrayCompress,nReceiveStaticMapData,nLength );
        nReceiveStaticMapData+=nLength;
        nCurrentStaticMapPacketNum++;
        if(nReceiveStaticMapData >= nTotalCompressStaticMapData)
        {
            // Adding signed bytes gives the same low 8 bits as adding unsigned ones. Example: 0xF0
            // (-16) and 0x20 give 16, and 240 + 32 = 272 also ends in 0x10.
            for(int i=0;i< nTotalCompressStaticMapData;i++)
            {
                nCRC +=staticMapArrayCompress[i];
            }
            nCRC = nCRC & 0x0ff;
            if(nCRC !=nStaticMapDataCRC)
        {
            Log.d(LOGCAT,"77777 nCRC !=nStaticMapDataCRC");
            SDKLog.c("77777 nCRC !=nStaticMapDataCRC nCRC= "+nCRC+ "nStaticMapDataCRC="+nStaticMapDataCRC+"nCRCRetryCount="+nCRCRetryCount);
            // Failures 1 to 3 request the map again; the 4th gives up, draws empty layers through
            // initMap and moves to the next task.
            nCRCRetryCount++;
                   if(nCRCRetryCount < 4)
                   {
                       Log.d(LOGCAT," askStaticMapData ="+ nCRCRetryCount);
                       askStaticMapData();
                   }else
                   {
                       Log.d(LOGCAT," retry out of times");
                       bAskStaticMapData = false;
                       eltadorTaskState = WORK_STATE_STOP;
           initMap();
                       Log.d(LOGCAT," 取得CRC錯誤, 靜態地圖完成 =");
                       staticMapArray= null;
                       staticMapArrayCompress =null;
                       map = null;
                       gotoNextAction();
                   }
                    return;
                }

            // Order matters: decode fills staticMapArray, expendStaticMapData builds map from it,
            // initMap allocates the layers and scales, and StaticMap draws into them.
            getListener().hideProgress();
            bAskStaticMapData = false;
            decodeStaticData();
            expendStaticMapData();
            initMap();
            StaticMap();
            Log.d(LOGCAT," 取得靜態地圖完成 =");
            staticMapArray= null;
            staticMapArrayCompress =null;
            map = null;
            eltadorTaskState = WORK_STATE_STOP;
            gotoNextAction();
        }
    }
    /**
     * Example: 0x0E gives a run of 3 and index 2, so three cells become 7; 0x11 gives four cells
     * of 4. A run can be at most 63. Writes stop at the end of staticMapArray, and cells past the
     * decoded data stay 0.
     */
    protected void decodeStaticData()
    {
        Byte codebyte0 = 0;
        Byte codebyte4 = 4;
        Byte codebyte7 = 7;
        Byte codebyte8 = 8;
        // The decoded cell values StaticMap tests: 4 is drawn as scanned area, 7 as wall, and the
        // 0 and 8 entries it does not draw.
        Byte[] code = {codebyte0,codebyte4,codebyte7,codebyte8};

        // each compressed byte: bits 7..2 hold the run length, bits 1..0 the index into code
        int nStaticMapIndex =0;
        int nCount =0;
        for(int i=0;i<nTotalCompressStaticMapData;i++)
        {
            int nData = staticMapArrayCompress[i] & 0xff;
            int nMapCount = (nData>>2) & 0x3f;
            nCount = nData & 0x03;
            for(int j=0;j<nMapCount && nStaticMapIndex < staticMapArray.length;j++)
            {
                 staticMapArray[nStaticMapIndex] = code[nCount];
                nStaticMapIndex++;
            }
        }
    }
    /**
     * Spreads the row-major cell list onto the even positions of a grid 2*rows+1 by 2*cols+1. The
     * odd positions stay 0 for StaticMap's passes to fill. Example: with 3 columns and 2 rows,
     * cell 4 is row 1, column 1 and lands at map[2][2].
     */
    public void expendStaticMapData()
    {
        SDKLog.c("expendStaticMapData>>");
        int nTatalColum = 1+ nDrawStaticMapRow*2;
        int nTatolRow = 1+ nDrawStaticMapCol*2;
        map = new int[nTatalColum][nTatolRow];
        int nIndex = 0;
        for(int r=0;r<nDrawStaticMapRow*2;r+=2)
        {
            for(int c=0;c<nDrawStaticMapCol*2;c+=2)
            {
                map[r][c] = staticMapArray[nIndex];
                nIndex++;
            }
        }
        SDKLog.c("expendStaticMapData<<");
    }
    /**
     * Cleans the expanded grid in several passes, then draws cells equal to 4 as scanned area and
     * cells equal to 7 as walls with an outline. Map and drawn cells share the robot's bounding
     * box, which sets the zoom used to copy the result into bitmapForView. It needs map from
     * expendStaticMapData and the layers from initMap.
     */
    public void StaticMap()
    {
        SDKLog.c("StaticMap>>");
        // Pixels per grid step: half of the window over the doubled size. 1000 px for 100 columns
        // gives 2.5, so the full grid spans half the window.
        float pitchX = MapWinSizeX / (nDrawStaticMapCol *2f) /2f;
        float pitchY = MapWinSizeY / (nDrawStaticMapRow *2f) /2f;
        int STAT_ROW_OFFSET_BASE_2 = (nStaticMapRowOffset*2);
        int STAT_COL_OFFSET_BASE_2 = (nStaticMapColOffset*2);
        int MAP_COL_VAL_FOR_LEGEEMOP = (nDrawStaticMapCol *2);
        int MAP_ROW_VAL_FOR_LEGEEMOP = (nDrawStaticMapRow *2);
        SDKLog.c("nTotalCol="+ MAP_COL_VAL_FOR_LEGEEMOP + "nTotalRow="+ MAP_ROW_VAL_FOR_LEGEEMOP);
        SDKLog.c("pitchX="+pitchX+"rowOffset="+STAT_ROW_OFFSET_BASE_2+"colOffset="+STAT_COL_OFFSET_BASE_2);
        // Pass 1: every scanned cell (3 or 4) turns its 3 by 3 block into 4, filling the odd gaps
        // between neighbouring scanned cells.
        for(int r=2;r<MAP_ROW_VAL_FOR_LEGEEMOP;r+=2)
        {
            for(int c=2;c<MAP_COL_VAL_FOR_LEGEEMOP;c+=2)
            {
                if( map[r][c] ==3 || map[r][c] ==4)
                    for(int r2=-1;r2<2;r2++)
                        for(int c2=-1;c2<2;c2++)
                    map[r+r2][c+c2] = 4;
            }
        }
        // Pass 2: a wall cell (7 or more) with no scanned cell among its eight neighbours two
        // steps away is set to 0, so walls away from explored space are not drawn.
        for(int r=2;r<MAP_ROW_VAL_FOR_LEGEEMOP;r+=2)
        {
            for(int c=2;c<MAP_COL_VAL_FOR_LEGEEMOP;c+=2) {
                Boolean bExist = false;
                if (map[r][c] >= 7) {
                    for (int r2 = -2; r2 < 4; r2 += 2)
                        for (int c2 = -2; c2 < 4; c2 += 2) {
                            if (r2 != 0 || c2 != 0) {
                                if (map[r + r2][c + c2] == 4)
                                    bExist = true;
                            }
                        }
                    if (bExist == false)
                        map[r][c] = 0;
                }
            }
        }

        // Pass 3: for each remaining wall cell, every neighbour straight up, down, left or right
        // two steps away that is exactly 7 gets the cell between them set to 7. This joins the
        // wall cells into continuous lines.
        for(int r=2;r<MAP_ROW_VAL_FOR_LEGEEMOP;r+=2)
        {
            for(int c=2;c<MAP_COL_VAL_FOR_LEGEEMOP;c+=2)
            {
                if(map[r][c] >=7)
                    for(int r2 =-2;r2<4;r2+=2)
                        for(int c2 =-2;c2<4;c2+=2)
                        {
                            // Keeps only the centre and the four straight neighbours; the four
                            // diagonal corners are skipped.
                            if(r2 ==0 || c2==0)
                            {
                                if(map[r + r2][c + c2] == 7)// *wall
                                    map[r+r2/2][c+c2/2] = 7;

                            }
                        }

            }
        }
        //calculate map again
        for(int r=1;r<MAP_ROW_VAL_FOR_LEGEEMOP;r+=2)
        {
            // For an odd-position cell that is 0 or 1 with wall on all four sides, each nearby
            // cell that is also 0 or 1 clears the cell halfway to it. The lower-right one is
            // skipped by the condition below.
            for(int c=1;c<MAP_COL_VAL_FOR_LEGEEMOP;c+=2)
            {
                if(map[r][c] <=1 && map[r-1][c]>=7 && map[r+1][c]>=7 && map[r][c-1]>=7 && map[r][c+1]>=7)
                {
                    for(int r2 =-2;r2<3;r2+=2)
                        for(int c2 =-2;c2<3;c2+=2)
                        {
                            if(r2 <=1 || c2<=1)
                            {
                                if(map[r+r2][c+c2] <=1)
                                    map[r+r2/2][c+c2/2] =0;
                            }
                        }
                }
            }
        }
        //solve up or down rightup leftdown
        for(int r=1;r<MAP_ROW_VAL_FOR_LEGEEMOP;r+=2)
        {
            // Where wall cells meet only diagonally, for example top-left and bottom-right, and no
            // straight neighbour is wall, the middle cell becomes 7. This happens only when a cell
            // on the other diagonal is 0 or 1, so diagonal walls stay closed.
            for(int c=1;c<MAP_COL_VAL_FOR_LEGEEMOP;c+=2)
            {


                if(map[r][c] ==7)
                {


                }else if(map[r-1][c-1]>=7 && map[r+1][c+1]>=7 && map[r+1][c-1]<7 && map[r-1][c+1]<7)
                {


                if(map[r+1][c-1]<=1 || map[r-1][c+1]<=1)
                {
                    if( map[r-1][c] >=7 || map[r][c-1] >=7 || map[r+1][c] >=7 || map[r][c+1] >=7 )
                    {

                    }else{
                        map[r][c] =7;
                    }
                }
                }else if(map[r-1][c-1]<7 && map[r+1][c+1]<7 && map[r+1][c-1]>=7 &&map[r-1][c+1]>=7)
                {


                if(map[r-1][c-1]<=1 || map[r+1][c+1]<=1)
                {
                    if( map[r-1][c] >=7 || map[r][c-1] >=7 || map[r+1][c] >=7 || map[r][c+1] >=7 )
                    {

                    }else{
                        map[r][c] =7;
                    }
                }
            }
        }
    }
        SDKLog.c("StaticMap>>>>");
        //計算圖片的中心點
        PointF imageCenter = new PointF();
        // Pixel position of the grid's middle index, shifted by the offsets. Subtracting it from
        // the origin places the middle of the grid on mOriginPoint. Example: 100 columns at pitch
        // 2.5 with no offset gives 250, so index 100 lands at 100*2.5 + 250 = 500.
        imageCenter.x = (nDrawStaticMapCol+STAT_COL_OFFSET_BASE_2)*pitchX+MapWinPorchX;
        imageCenter.y = (nDrawStaticMapRow+STAT_ROW_OFFSET_BASE_2)*pitchY+MapWinPorchY;
        PointF matrixOrigin = new PointF();
        matrixOrigin.x = mOriginPoint.x-imageCenter.x;
        matrixOrigin.y = mOriginPoint.y-imageCenter.y;
        for (int r = 0; r <= nDrawStaticMapRow * 2; r++)
        {
            for (int c = 0; c <= nDrawStaticMapCol * 2; c++)
            {
                if (map[r][c] == 4)
                {
                    float x1 = c * pitchX + MapWinPorchX + matrixOrigin.x;
                    float y1 = r * pitchY + MapWinPorchY + matrixOrigin.y;
                    // Each cell is drawn one static wall width across in pixels, starting from its
                    // own top-left corner.
                    float x2 = x1 + STATIC_WALL_WIDTH / MapScaleX;
                    float y2 = y1 + STATIC_WALL_WIDTH / MapScaleY;

                    bitmapScanned.FillRectangle(x1, y1, x2, y2, scannedColor);
                    int nPosX =(int)x1;
                    int nPosY =(int)y1;
                    if(nPosX > mRobatMaxPoint.x)
                    {
                        mRobatMaxPoint.x = nPosX;
                    }
                    if(nPosX < mRobatMinPoint.x)
                    {
                        mRobatMinPoint.x = nPosX;
                    }
                    if(nPosY > mRobatMaxPoint.y)
                    {
                        mRobatMaxPoint.y = nPosY;
                    }
                    if(nPosY < mRobatMinPoint.y)
                    {
                        mRobatMinPoint.y = nPosY;
                    }
                }
            }
        }

        // Walls are drawn in a second sweep, after every scanned cell, into both the wall layer
        // and, 1 px larger, the contour layer.
        for (int r = 0; r <= nDrawStaticMapRow * 2; r++)
        {
            for (int c = 0; c <= nDrawStaticMapCol * 2; c++)
            {
                if (map[r][c] == 7)
                {
                    float x1 = c * pitchX + MapWinPorchX + matrixOrigin.x;
                    float y1 = r * pitchY + MapWinPorchY + matrixOrigin.y;
                    float x2 = x1 + STATIC_WALL_WIDTH / MapScaleX;
                    float y2 = y1 + STATIC_WALL_WIDTH / MapScaleY;

                    bitmapWall.FillRectangle(x1, y1, x2, y2, wallColor);
                    bitmapFlanger.FillRectangle(x1 - 1, y1 - 1, x2 + 1, y2 + 1, contourColor);
                    int nPosX =(int)x1;
                    int nPosY =(int)y1;
                    if(nPosX > mRobatMaxPoint.x)
                    {
                        mRobatMaxPoint.x = nPosX;
                    }
                    if(nPosX < mRobatMinPoint.x)
                    {
                        mRobatMinPoint.x = nPosX;
                    }
                    if(nPosY > mRobatMaxPoint.y)
                    {
                        mRobatMaxPoint.y = nPosY;
                    }
                    if(nPosY < mRobatMinPoint.y)
                    {
                        mRobatMinPoint.y = nPosY;
                    }
                }
            }
        }




        // Same extent and zoom logic as DrawScanArea, so the static map opens at the zoom the live
        // frames would choose.
        float fwidth = mRobatMaxPoint.x-mRobatMinPoint.x;
        float fheight = mRobatMaxPoint.y-mRobatMinPoint.y;
        if(fwidth > mRobatDistancePoint.x)
        {
            mRobatDistancePoint.x = (int) (fwidth);
        }
        if(fheight > mRobatDistancePoint.y)
        {
            mRobatDistancePoint.y = (int) (fheight);
        }

        Rect rect = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
        Rect drawrect = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
        bitmapAll.DrawImage(bitmapFlanger,rect,drawrect);
        bitmapAll.DrawImage(bitmapScanned,rect,drawrect);
        bitmapAll.DrawImage(bitmapWall,rect,drawrect);
        // The dock marker uses the same radii and API-level rule as DrawScanArea.
        if( nDockerX !=  NONE_DOCKER_POSITION)
        {
            int centerX = ((int) (nDockerX / MapScaleX) ) + mOriginPoint.x;
            int centerY = ((int) (-nDockerY / MapScaleY) ) + mOriginPoint.y;
            int isize = 10;
            if(android.os.Build.VERSION.SDK_INT <23)
                isize=8;
            bitmapAll.FillEllipse(new PointF(centerX,centerY),new Size(isize/2,isize/2),robotOuterCoreColor);
            isize = 8;
            if(android.os.Build.VERSION.SDK_INT <23)
                isize=6;
            bitmapAll.FillEllipse(new PointF(centerX,centerY),new Size(isize/2,isize/2),dockerInnerCoreColor);
        }
        Point centerPnt = new Point();
        centerPnt.x = (mRobatMinPoint.x + ((mRobatMaxPoint.x - mRobatMinPoint.x) / 2 - mOriginPoint.x));
        centerPnt.y = (mRobatMinPoint.y + ((mRobatMaxPoint.y - mRobatMinPoint.y) / 2 - mOriginPoint.y));
        float fRatio = mRobatDistancePoint.x > mRobatDistancePoint.y ? mRobatDistancePoint.x : mRobatDistancePoint.y;
        fRatio +=nLaserSize;
        int nIndex = SCALE_STEP - 1;
        for (int x = 0; x < SCALE_STEP; x++)
        {
            if (widthArray[x] > fRatio)
            {
                nIndex = x;
                break;
            }
        }
        // Locks the view object while bitmapForView is redrawn, as in DrawScanArea.
        synchronized (mapView)
        {
            Rect srcRect = new Rect();
            centerPnt.x = (int) (centerPnt.x * scaleRatio[nIndex]);
            centerPnt.y = (int) (centerPnt.y * scaleRatio[nIndex]);
            srcRect.left = scaleRect[nIndex].left - centerPnt.x;
            srcRect.right = scaleRect[nIndex].right - centerPnt.x;
            srcRect.top = scaleRect[nIndex].top - centerPnt.y;
            srcRect.bottom = scaleRect[nIndex].bottom - centerPnt.y;

            bitmapForView.DrawImage(bitmapAll, rect, srcRect);
            SDKLog.c("synchronized (mapView)>>");
        }
        // A map loaded from a history record does not post UPDATE_VIEW.
        if(!bFromHistory)
        mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());
        SDKLog.c("StaticMap <<");

    }

    /**
     * Fills the map size and grid length from three unsigned bytes. A first byte of 0 or 0xFF (-1
     * as a signed byte) leaves mapinitial as it was.
     */
    public void addConfigData(byte[] data)
    {
        Log.d(LOGCAT," addConfigData()=>>");

        if(data[0] == 0 || data[0] == -1)
        {
        }else{
            for(int i=0; i< 3; i++)
            {
                mapinitial[i] = data[i] & 0xff;
                StringBuffer sb = new StringBuffer();
                sb.append(" addConfigData mapinitial= ");
                sb.append(mapinitial[i]);
                sb.append((int) data[i]);
                Log.d(LOGCAT, sb.toString());
            }
        }
    }

    /**
     * Reads the dock position as two little-endian signed 16-bit values. When both X bytes are
     * zero the previous position, or the sentinel, is kept.
     */
    public void addDockerData(byte[] data)
    {
        int[] uData = new int[4];
        for(int i=0; i< 4; i++)
        {
                uData[i] = data[i] & 0xff;
        }
        Log.d(LOGCAT," addDockerData()=>>");
        if(uData[1]== 0 && uData[0]== 0)
        {
            return;
        }
        // Example: X bytes 0x2C,0x01 give 300, and bytes 0x00,0xFF give 65280, which becomes -256
        // after the check below.
        nDockerX = (uData[1]<<8) + uData[0];
        nDockerY = (uData[3]<<8) + uData[2];
        if (nDockerX > 0x7FFF) {
            nDockerX = nDockerX - 0x10000;
        }
        if (nDockerY > 0x7FFF) {
            nDockerY = nDockerY - 0x10000;
        }
        Log.d(LOGCAT," addDockerData()=<<");
    }

    /**
     * A disconnect stops the worker and frees the layers, just like exit.
     */
    public void processDevicDisconnect()
    {
        exit();
    }

    /**
     * Stored only; nothing else in the class reads it.
     */
    public void updateRobotRemoteTask(int state)
    {
        Log.d(LOGCAT," updateRobotRemoteTask = " + state);
        nCurrentRemoteTask = state;
    }

    /**
     * Moves into the query state before sending, so addStaticMapConfigData will accept the reply.
     * A progress dialog is shown for up to 10 seconds.
     */
    public void queryStaticMap() {
        Log.d(LOGCAT," getStaticMap ");
        eltadorTaskState = WORK_STATE_QUERY_STATIC_MAP;
        getListener().showProgress("連線機器人詢問靜態地圖,請稍候...",10000);
        legeeDevice.sendCommandWithSN(KEY_USER_COMMAND, HexStrUtils.hexStringToBytes("109968"), QUERY_STATIC_MAP);
    }

    /**
     * Sends the query without changing the task state, so addStaticMapConfigData still ignores the
     * reply unless the state is already QUERY_STATIC_MAP.
     */
    public void queryStaticMapNice() {
        Log.d(LOGCAT," getStaticMap ");
        legeeDevice.sendCommandWithSN(KEY_USER_COMMAND, QUERY_STATIC_MAP, QUERY_STATIC_MAP);
    }
    public boolean isbHasStaticMap() {
        return bHasStaticMap;
    }
    /**
     * Returns null after freeBitmap or before the first initMap.
     */
    public Bitmap getSaveBitmap()
    {
        if(bitmapForView == null)
            return null;
        return bitmapForView.bitmap;
    }
    /**
     * Returns "-1" until a map header or history record sets the serial.
     */
    public String getStaticMapSN()
    {
        return String.valueOf(nStaticMapSN);
    }

    /**
     * Rebuilds a saved map from a history record instead of a live header. It resets everything,
     * loads size, offsets, dock, serial and checksum from the record, and requests that map's
     * data. The reply then goes through addStaticMapData as usual. bFromHistory keeps StaticMap
     * from posting UPDATE_VIEW.
     */
    public void addCleanRecordConfigData(RecordInfoObj recordInfoObj)
    {
        Log.d(LOGCAT," Eltador:addCleanRecordConfigData bStart ="+bStart);
        freeBitmap();
        resetMapConfig();
        // Overwritten a few lines below by GET_STATIC_MAP_DATA, which is the state
        // addStaticMapData needs.
        eltadorTaskState = WORK_STATE_QUERY_STATIC_MAP;
        bHasStaticMap = true;
        bFromHistory = true;

        nDockerX = recordInfoObj.nDockerX;
        nDockerY = recordInfoObj.nDockerY;
        nStaticMapDataCRC = recordInfoObj.nCRC;
        mapinitial[0] = recordInfoObj.nMaxCol;
        mapinitial[1] = recordInfoObj.nMaxRow;
        mapinitial[2] = recordInfoObj.nPitch;
        mapinitial[3] = recordInfoObj.nOffsetX;
        mapinitial[4] = recordInfoObj.nOffsetY;
        nReceiveStaticMapCol = mapinitial[0];
        nReceiveStaticMapRow = mapinitial[1];
        nReceiveStaticMapPinch = mapinitial[2];
        nStaticMapColOffset = mapinitial[3];
        nStaticMapRowOffset = mapinitial[4];
        nStaticMapSN = recordInfoObj.nMapSN;
        nTotalCompressStaticMapData = recordInfoObj.nLength;
        nDrawStaticMapRow = nReceiveStaticMapRow;
        nDrawStaticMapCol = nReceiveStaticMapCol;
        nTotalStaticMapData = nReceiveStaticMapCol * nReceiveStaticMapRow;
        staticMapArray = new byte[nTotalStaticMapData];
        staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
        bAskStaticMapData = true;
        eltadorTaskState = WORK_STATE_GET_STATIC_MAP_DATA;
        nCurrentStaticMapPacketNum = 0;
        nCRCRetryCount = 0;
        // The map index is added as two lowercase hex digits, so index 5 gives "12AA05" and index
        // 26 gives "12AA1a".
        sStaticMapCommandStr = String.format(Locale.ENGLISH, "12AA%02x", recordInfoObj.nMapIndex);

        askStaticMapData();
    }

    /**
     * Creates the folder in external storage when it is missing; the result of mkdirs is not
     * checked.
     */
    public void createEltadorLegeeDir() {
        File dirFile = new File(Environment.getExternalStorageDirectory(), "EltadorLegee");
        if(!dirFile.exists())
            dirFile.mkdirs();
    }
}
