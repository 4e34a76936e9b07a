/*
 * Fetches a robot's cleaning map over user commands, unpacks its run-length data into the
 * 1000x1000 int grid map7 and draws it into bitmaps for the map view. For a static map,
 * queryStaticMap sends the request, addStaticMapConfigData parses the header reply and asks for
 * data, and addStaticMapData or addStaticMapDataLegee7 checks each data block's byte-sum checksum
 * before initMap and ProcessStaticMapData render it. For live updates, createThread starts a
 * worker thread that drains frames queued by addDynamicMapData and passes each through
 * DrawScanBlock, ProcessDynamicMapData and drawMap. Blocks tagged 0x55 0xAA, 0xBB or 0xCC also
 * carry virtual walls, zones and a map name, which drawMap paints over the grid. eltadorTaskState
 * decides which handler accepts an incoming reply, so the request methods must set it before
 * sending.
 */
package com.ixtetia.legee7;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.draw.CurtainZoneObj;
import com.ixtetia.legee7.draw.ForbiddenZoneObj;
import com.ixtetia.legee7.draw.LowCrossObj;
import com.ixtetia.legee7.draw.PublicDef;
import com.ixtetia.legee7.draw.VirtualWallObj;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Legee7Eltador extends Eltador {
    /**
     * Cell colours drawMap uses for map7 values 1, 4 and 7. Cells holding 0 are left as the white
     * background.
     */
    public static int scannedColor7 = 0xFFF4F3F9;
    public static int traccColor7 = 0xFFA4E4F7;
    public static int wallColor7 = 0xFF546DA0;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    /**
     * Filled by addStaticMapConfigData from the 0x11 0x99 reply. Its fields are then copied into
     * the inherited size, offset and docker fields.
     */
    public Legee7StaticMapHeader staticMapHeader = new Legee7StaticMapHeader();
    /**
     * These four lists are rebuilt by the processCombineData* parsers each time a tagged block
     * arrives. drawMap paints them only while bNewRecordFormat is true.
     */
    public ArrayList<VirtualWallObj> virtualWallArray = new ArrayList<>();
    public ArrayList<ForbiddenZoneObj> forbiddenAreaArray = new ArrayList<>();
    public ArrayList<CurtainZoneObj> curtainAreaArray = new ArrayList<>();
    public ArrayList<LowCrossObj> lowCrossArray = new ArrayList<>();
    /**
     * Grid indexed [row][col] that holds the decoded cell values 0, 1, 4 and 7. fillArray writes
     * into it, drawMap reads from it, and clearMapMemory and initMap zero it.
     */
    int[][] map7;
    int nMapRow = 1000;
    int nMapCol = 1000;
    /**
     * Set to true only when the last parsed block had a zone section that fit inside the packet.
     * It decides whether drawMap overlays the zone lists.
     */
    boolean bNewRecordFormat =false;
    /**
     * This class only sets this flag to true, on 0xBB and 0xCC blocks. Nothing shown here clears
     * it.
     */
    public Boolean b32BitData=false;
    /**
     * Map name decoded by the 32-bit combine parsers. It is null when the name flag is 0, when the
     * data runs short or when decoding fails.
     */
    public String sMapName=null;
    /**
     * Base icon sizes before zoom. drawZoomDockerX and drawZoomRobotIndex scale these by the zoom
     * ratio to get the side of the square they draw into.
     */
    int Docker_Dim = 15;
    int Robot_Dim = 15;
    /**
     * The grid is allocated here, before any data arrives, because clearMapMemory and fillArray
     * index map7 without a null check.
     */
    public Legee7Eltador(Handler handler, CMapView mapView, LEGEE l) {
        super(handler, mapView, l);
        allocMapMemory();
    }

    /**
     * Allocates nMapRow by nMapCol ints, which is 1,000,000 ints or about 4 MB at the default
     * size. The row and column counts must be set before this is called.
     */
    public void allocMapMemory(){
        map7 = new int[nMapRow][nMapCol];
    }

    /**
     * Resets every cell to 0, which drawMap treats as nothing to paint. Called before a static
     * download starts and at the end of initMap.
     */
    public void clearMapMemory(){
        for(int row=0;row<nMapRow;row++) {
            for (int col = 0; col < nMapCol; col++) {
                map7[row][col]=0;
            }
        }
    }

    /**
     * The task state is set before the command is sent so that addStaticMapConfigData accepts the
     * reply instead of dropping it.
     */
    @Override
    public void queryStaticMap() {
        Log.d("8888", " getStaticMap ");
        eltadorTaskState = WORK_STATE_QUERY_STATIC_MAP;
        getListener().showProgress("連線機器人詢問靜態地圖,請稍候...",10000 );
        legeeDevice.sendUserCommand("109968");
    }

    /**
     * Accepts the reply only while a static-map query is pending. A reply that starts with 0x11
     * 0x99 is parsed from offset 2. A column count of 0 means the robot has no stored map, and the
     * state goes to stop. Otherwise the geometry is copied into the inherited fields, the data
     * phase begins and the data request is sent. Any other reply also ends the task with a stop
     * state and moves to the next action.
     */
    @Override
    public void addStaticMapConfigData(byte[] data_user_command) {
        Log.d("8888", " Eltador:addStaticMapConfigData bStart =" + bStart);
        getListener().hideProgress();
        if (eltadorTaskState != WORK_STATE_QUERY_STATIC_MAP) {
            Log.d("8888", " eltadorTaskState!=WORK_STATE_QUERY_STATIC_MAP");
            return;
        }
        //2.2 開始詢問要求靜態地圖
        if (data_user_command[0] == 0x11 && (data_user_command[1] & 0xFF) == 0x99) {
            staticMapHeader.processData(data_user_command, 2);

            if (staticMapHeader.nReceiveStaticMapCol == 0) {//若地圖Size=0
                bHasStaticMap = false;
                Log.d("8888", " 沒有靜態地圖 =");
                eltadorTaskState = WORK_STATE_STOP;
                gotoNextAction();
                return;
            }
            // Marks the download as live, so a successful load does not write a file and drawMap
            // posts UPDATE_VIEW to the handler.
            bFromHistory =false;
            bHasStaticMap = true;
            nReceiveStaticMapCol = staticMapHeader.nReceiveStaticMapCol;
            nReceiveStaticMapRow = staticMapHeader.nReceiveStaticMapRow;
            nReceiveStaticMapPinch = staticMapHeader.nReceiveStaticMapPinch;
            // mapinitial holds columns, rows and pitch in that order. initMap reads it to size the
            // view.
            mapinitial[0] = staticMapHeader.nReceiveStaticMapCol;
            mapinitial[1] = staticMapHeader.nReceiveStaticMapRow;
            mapinitial[2] = staticMapHeader.nReceiveStaticMapPinch;
            nStaticMapColOffset = staticMapHeader.nStaticMapColOffset;
            nStaticMapRowOffset = staticMapHeader.nStaticMapRowOffset;
            nDockerX = staticMapHeader.nDockerX;
            nDockerY = staticMapHeader.nDockerY;
            nTotalCompressStaticMapData = staticMapHeader.nDataLength;
            nDrawStaticMapRow = nReceiveStaticMapRow;
            nDrawStaticMapCol = nReceiveStaticMapCol;


            staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
            // The state switch has to come before askStaticMapData so that addStaticMapData
            // accepts the blocks that follow. The retry counter starts at zero for the checksum
            // retries.
            bAskStaticMapData = true;
            eltadorTaskState = WORK_STATE_GET_STATIC_MAP_DATA;
            nCurrentStaticMapPacketNum = 0;
            nCRCRetryCount = 0;
            clearMapMemory();
            // The command is kept in a field so that askStaticMapData and reaskStaticMapData can
            // resend exactly the same request after a checksum failure.
            sStaticMapCommandStr = "12AA68";
            askStaticMapData();
        } else {
            Log.d("8888", " data_user_command[0] ==0x11 && (data_user_command[1]& 0xFF) ==0x99");
            bAskStaticMapData = false;
            eltadorTaskState = WORK_STATE_STOP;
            gotoNextAction();
        }
    }

    /**
     * Splits one received block into map bytes and an optional zone section. Layout: bytes 0-1 are
     * a tag, 2-5 a little-endian map length, 6-9 a little-endian zone length, then map bytes from
     * offset 10 followed by zone bytes. Tag 0x55 0xAA uses the 16-bit zone parser, 0xBB the 32-bit
     * one, and 0xCC the 32-bit one with low-cross zones. Any other block is treated as raw map
     * bytes after offset 10. The copy at the end writes at nReceiveStaticMapData into a buffer of
     * exactly nLength bytes, so it fits only when that counter is 0 on entry.
     */
    public void processMapOneBlock(byte[] data_user_command) {
        int combineDataLength;
        int nLength = 0;
        if (staticMapArrayCompress != null) {
            staticMapArrayCompress = null;
        }
        if (data_user_command.length >= 10 && (data_user_command[0] & 0xFF) == 0x55 && (data_user_command[1] & 0xFF) == 0xAA) {
            // Little-endian assembly: for example, bytes 00 01 00 00 give 0x100 = 256 map bytes.
            nLength = (data_user_command[2] & 0xFF) + ((data_user_command[3] & 0xFF) << 8) + ((data_user_command[4] & 0xFF) << 16) + ((data_user_command[5] & 0xFF) << 24);
            combineDataLength = (data_user_command[6] & 0xFF) + ((data_user_command[7] & 0xFF) << 8) + ((data_user_command[8] & 0xFF) << 16) + ((data_user_command[9] & 0xff) << 24);
            // Clips the claimed length to what the packet actually holds, so a header that
            // overstates the size cannot push the copy past the array.
            nLength = boundedLength(data_user_command, 10, nLength);
            // The zone section must fit after the map bytes. For example, a 300-byte packet with
            // 256 map bytes leaves at most 300 - 10 - 256 = 34 zone bytes. A larger or zero claim
            // skips zones and turns the overlay off.
            if (combineDataLength > 0 && combineDataLength <= data_user_command.length - 10 - nLength) {
                byte[] combineData = new byte[combineDataLength];
                System.arraycopy(data_user_command, nLength + 10, combineData, 0, combineDataLength);
                processCombineData(combineData);
                bNewRecordFormat = true;
            }
            else{
                bNewRecordFormat =false;
            }
        }
        else if (data_user_command.length >= 10 && (data_user_command[0] & 0xFF) == 0x55 && (data_user_command[1] & 0xFF) == 0xBB) {
            nLength = (data_user_command[2] & 0xFF) + ((data_user_command[3] & 0xFF) << 8) + ((data_user_command[4] & 0xFF) << 16) + ((data_user_command[5] & 0xFF) << 24);
            combineDataLength = (data_user_command[6] & 0xFF) + ((data_user_command[7] & 0xFF) << 8) + ((data_user_command[8] & 0xFF) << 16) + ((data_user_command[9] & 0xff) << 24);
            nLength = boundedLength(data_user_command, 10, nLength);
            b32BitData =true;
            if(combineDataLength>0 && combineDataLength <= data_user_command.length - 10 - nLength)
            {
                byte[] combineData = new byte[combineDataLength];
                System.arraycopy(data_user_command, nLength + 10, combineData, 0, combineDataLength);
                processCombineData32(combineData);
                bNewRecordFormat = true;
            }
            else{
                bNewRecordFormat =false;
            }
        }
        else if (data_user_command.length >= 10 && (data_user_command[0] & 0xFF) == 0x55 && (data_user_command[1] & 0xFF) == 0xCC) {
            nLength = (data_user_command[2] & 0xFF) + ((data_user_command[3] & 0xFF) << 8) + ((data_user_command[4] & 0xFF) << 16) + ((data_user_command[5] & 0xFF) << 24);
            combineDataLength = (data_user_command[6] & 0xFF) + ((data_user_command[7] & 0xFF) << 8) + ((data_user_command[8] & 0xFF) << 16) + ((data_user_command[9] & 0xff) << 24);
            nLength = boundedLength(data_user_command, 10, nLength);
            b32BitData =true;
            if(combineDataLength>0 && combineDataLength <= data_user_command.length - 10 - nLength)
            {
                byte[] combineData = new byte[combineDataLength];
                System.arraycopy(data_user_command, nLength + 10, combineData, 0, combineDataLength);
                processD7CombineData32(combineData);
                bNewRecordFormat = true;
            }
            else{
                bNewRecordFormat =false;
            }
        }
        else {
            // Untagged blocks take everything after the 10-byte prefix as map data. For example, a
            // 300-byte packet gives min(300, 290) = 290 bytes.
            nLength = boundedLength(data_user_command, 10, data_user_command.length);
            bNewRecordFormat = false;
        }
        // Setting the total equal to this block's length is what makes the caller's completeness
        // check pass after a single block whenever nLength is positive.
        nTotalCompressStaticMapData = nLength;
        staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
        if (nLength > 0) {
            System.arraycopy(data_user_command, 10, staticMapArrayCompress, nReceiveStaticMapData, nLength);
        }
        nReceiveStaticMapData += nLength;
        nCurrentStaticMapPacketNum++;
    }

    /**
     * Expands the run-length body that follows the RunLengthHeader. The last received byte is the
     * checksum and is not read as a run. Each run byte packs a count in its low 6 bits and a value
     * index in its top 2 bits, which select from {0, 1, 4, 7}. For example, 0x85 becomes five
     * cells of 4, and 0xC3 becomes three cells of 7. Headers wider or taller than the grid are
     * rejected before the buffer is allocated.
     */
    public void ProcessStaticMapData() {
            RunLengthHeader header = new RunLengthHeader(staticMapArrayCompress);
            if (header.width < 0 || header.height < 0 || header.width > nMapCol || header.height > nMapRow) {
                return;
            }
            byte[] unZipArray = new byte[header.width *header.height];
        // The runs begin right after the fixed-size header, so nFindData is both the header length
        // and the index of the first run byte.
        int nFindData = RunLengthHeader.size();
        int nRunCount =nReceiveStaticMapData -nFindData;
        nRunCount -=1;
            Byte m_nObstacle = 0;

            Byte[] nChecker = {m_nObstacle, 1, 4, 7};
            int nIndex =0;
            int nCount;
            for(int i = 0; i<nRunCount; i++){
                nCount= staticMapArrayCompress[i + nFindData]&0x3f;
                // The byte is sign-extended before the shift, so the mask with 0x03 is needed to
                // keep the index in 0-3. For example, 0x85 is -123, -123 >> 6 gives -2, and -2 & 3
                // gives 2.
                Byte Value =nChecker[(staticMapArrayCompress[i + nFindData]>>6)&0x03];

                // Runs that overshoot width*height are cut off, and cells that no run reaches stay
                // 0.
                for(int j=0; j<nCount && nIndex < unZipArray.length; j++){
                    unZipArray[nIndex++] = Value;
                }
            }
            this.drawMap(header, unZipArray, PublicDef.MapType.StaticMap);
    }

    /**
     * Copies the unpacked rectangle into map7 at (startX, startY), clipped to the grid, then
     * widens the bounding box that drawMap crops to. For example, startX = -5 with width 20 writes
     * columns 0 to 14, and x - startX maps each column back to source offsets 5 to 19.
     */
    public void fillArray(RunLengthHeader runLengthHeader,byte[] unzipArray){
        Log.d("8888","x="+runLengthHeader.startX+"y="+runLengthHeader.startY+"w="+runLengthHeader.width+"h="+runLengthHeader.height);
        int nMaxPointY = Math.max(0, Math.min(runLengthHeader.startY + runLengthHeader.height, nMapRow));
        int nMaxPointX = Math.max(0, Math.min(runLengthHeader.startX + runLengthHeader.width, nMapCol));
        int nMinPointY = Math.min(Math.max(runLengthHeader.startY, 0), nMapRow);
        int nMinPointX = Math.min(Math.max(runLengthHeader.startX, 0), nMapCol);
        for(int y = nMinPointY; y<nMaxPointY; y++){
            for(int x = nMinPointX; x<nMaxPointX; x++){
                int nIndex = (y - runLengthHeader.startY) * runLengthHeader.width + (x - runLengthHeader.startX);
                if (nIndex >= 0 && nIndex < unzipArray.length) {
                    map7 [y][x] =unzipArray[nIndex];
                }
            }
        }
        // The box only grows, starting from the -1 and 2000 sentinels that initMap sets, so it
        // covers every block drawn since the last initMap.
        if(nMaxPointX>mRobatMaxPoint.x)
            mRobatMaxPoint.x =nMaxPointX;
        if(nMinPointX<mRobatMinPoint.x)
            mRobatMinPoint.x =nMinPointX;
        if(nMaxPointY>mRobatMaxPoint.y)
            mRobatMaxPoint.y =nMaxPointY;
        if(nMinPointY<mRobatMinPoint.y)
            mRobatMinPoint.y =nMinPointY;
    }

    /**
     * Handles a static-map data block while the task is in the data phase. The last byte must
     * equal the low 8 bits of the sum of all earlier bytes, read as signed bytes. For example,
     * 0x10 and 0xF0 sum to 16 - 16 = 0, so the checksum byte is 0x00. A mismatch resends the
     * request, and the fourth mismatch in a row gives up: it clears the view, drops the buffers
     * and moves to the next action. A match draws the map and ends the task.
     */
    @Override
    public void addStaticMapData(byte[] data_user_command) {
        Log.d("8888", " Eltador:addStaticMapData bStart =" + bStart);
        if (eltadorTaskState != WORK_STATE_GET_STATIC_MAP_DATA) {
            Log.d("8888", " eltadorTaskState!=WORK_STATE_GET_STATIC_MAP_DATA");
            return;
        }
        // Counters and buffers are reset on every block, so each block is treated as a complete
        // map rather than appended to an earlier one.
        bNewRecordFormat = false;
        nReceiveStaticMapData = 0;
        nTotalCompressStaticMapData = 0;
        if (staticMapArrayCompress != null) {
            staticMapArrayCompress = null;
        }
        // Only walls and forbidden zones are cleared here. The combine parsers clear curtain and
        // low-cross zones themselves when a tagged block arrives.
        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        processMapOneBlock(data_user_command);
        // With the total set by processMapOneBlock, this holds for any block that had at least one
        // map byte. An empty block is ignored and the state stays in the data phase.
        if(nReceiveStaticMapData > 0 && nReceiveStaticMapData >=nTotalCompressStaticMapData){
            nStaticMapDataCRC = staticMapArrayCompress[nReceiveStaticMapData -1] & 0xFF;
            int nCRC =0;
            for (int i = 0; i < nTotalCompressStaticMapData -1; i++) {
                nCRC += staticMapArrayCompress[i];
            }
            nCRC = nCRC & 0xFF;
            if (nCRC != nStaticMapDataCRC ) {
                Log.d("8888", "77777 nCRC !=nStaticMapDataCRC");
                SDKLog.c("77777 nCRC !=nStaticMapDataCRC nCRC= " + (nCRC & 0xFF) + "nStaticMapDataCRC=" + (nStaticMapDataCRC & 0xFF) + "nCRCRetryCount=" + nCRCRetryCount);
                nCRCRetryCount++;
                // The counter starts at 0 in addStaticMapConfigData and addCleanRecordConfigData,
                // so failures one to three resend the request and the fourth stops the task.
                if (nCRCRetryCount < 4) {
                    Log.d("8888", " askStaticMapData =" + nCRCRetryCount);
                    nCurrentStaticMapPacketNum = 0;
                    nReceiveStaticMapData = 0;
                    // History downloads also drop the buffer and the expected size, because their
                    // size came from the record and not from a header block.
                    if (bFromHistory) {
                        nTotalCompressStaticMapData = 0;
                        if (staticMapArrayCompress != null) {
                            staticMapArrayCompress = null;
                        }
                    }
                    askStaticMapData();
                    return;
                } else {
                    Log.d("8888", " retry out of times");
                    bAskStaticMapData = false;
                    eltadorTaskState = WORK_STATE_STOP;
                    initMap();
                    Log.d("8888", " 取得CRC錯誤, 靜態地圖完成 =");
                    staticMapArray = null;
                    staticMapArrayCompress = null;
                    map = null;
                    eltadorTaskState = WORK_STATE_STOP;
                    gotoNextAction();
                    return;
                }
            }
            else{
                getListener().hideProgress();
                bAskStaticMapData = false;
                // Only history maps are written to a file, and this must happen before the buffers
                // are released below, because saveMapFile writes staticMapArrayCompress.
                if(bFromHistory) {
                    saveMapFile();
                }

                // initMap zeroes map7 and resets the bounding box, so it has to run before
                // ProcessStaticMapData fills and draws the grid.
                initMap();
                ProcessStaticMapData();
                Log.d("8888", "111 drawStatic 取得靜態地圖完成 >>");
                staticMapArray = null;
                staticMapArrayCompress = null;
                map = null;
                eltadorTaskState = WORK_STATE_STOP;
                gotoNextAction();
                Log.d("8888", "111 drawStatic 取得靜態地圖完成 <<");
            }
        }
    }

    /**
     * Performs the same teardown as the checksum give-up path but does not call gotoNextAction, so
     * the caller decides what runs next.
     */
    public void resetMapData(){
        bAskStaticMapData = false;
        eltadorTaskState = WORK_STATE_STOP;
        initMap();
        Log.d("8888", " 取得CRC錯誤, 靜態地圖完成 =");
        staticMapArray = null;
        staticMapArrayCompress = null;
        map = null;
        eltadorTaskState = WORK_STATE_STOP;
    }
    /**
     * Variant that reports the result instead of retrying: it returns true only after the checksum
     * matched and the map was drawn. It returns false when the state is wrong, when no bytes
     * arrived, or when the checksum failed, in which case counters and buffer are reset so the
     * caller can resend. It does not zero nReceiveStaticMapData before parsing. askStaticMapData,
     * reaskStaticMapData, addCleanRecordConfigData and the failure branch below do that. Unlike
     * addStaticMapData, it neither hides the progress dialog nor counts retries.
     */
    public boolean addStaticMapDataLegee7(byte[] data_user_command) {
        Log.d("8888", " Eltador:addStaticMapData bStart =" + bStart);
        if (eltadorTaskState != WORK_STATE_GET_STATIC_MAP_DATA) {
            Log.d("8888", " eltadorTaskState!=WORK_STATE_GET_STATIC_MAP_DATA");
            return false;
        }
        processMapOneBlock(data_user_command);
        if(nReceiveStaticMapData > 0 && nReceiveStaticMapData >=nTotalCompressStaticMapData){
            nStaticMapDataCRC = staticMapArrayCompress[nReceiveStaticMapData -1] & 0xFF;
            int nCRC =0;
            for (int i = 0; i < nTotalCompressStaticMapData -1; i++) {
                nCRC += staticMapArrayCompress[i];
            }
            nCRC = nCRC & 0xFF;
            if (nCRC != nStaticMapDataCRC ) {
                Log.d("8888", "77777 nCRC !=nStaticMapDataCRC");
                SDKLog.c("77777 nCRC !=nStaticMapDataCRC nCRC= " + (nCRC & 0xFF) + "nStaticMapDataCRC=" + (nStaticMapDataCRC & 0xFF) + "nCRCRetryCount=" + nCRCRetryCount);

                    nCurrentStaticMapPacketNum = 0;
                    nReceiveStaticMapData = 0;
                    nTotalCompressStaticMapData = 0;
                    if (staticMapArrayCompress != null) {
                        staticMapArrayCompress = null;
                    }
                return false;

            }
            else{
                bAskStaticMapData = false;
                if(bFromHistory) {
                    saveMapFile();
                }
                initMap();
                ProcessStaticMapData();
                Log.d("8888", "111 drawStatic 取得靜態地圖完成 >>");
                staticMapArray = null;
                staticMapArrayCompress = null;
                map = null;
                eltadorTaskState = WORK_STATE_STOP;
                gotoNextAction();
                Log.d("8888", "111 drawStatic 取得靜態地圖完成 <<");
                return true;
            }
        }
        return false;
    }



    /**
     * Logs each received compressed byte from a fixed index up to the received count. It prints
     * nothing when fewer bytes than that index arrived.
     */
    public void dumpData(){
        for(int i=2390; i<nReceiveStaticMapData; i++){
            Log.d("8888","x=" + i + "data"+staticMapArrayCompress[i]);
        }
    }

    /**
     * Derives view geometry from mapinitial (columns, rows, pitch) and the view width, then
     * rebuilds every bitmap and zeroes map7. Any grid content or drawing from before this call is
     * lost. It does nothing until a row count is known.
     */
    @Override
    public  void initMap(){
        if(mapinitial[1]==0)return;
        bCheckSpeed = true;
        nDelayMs = 100;
        nUpdateFramePerCount = 1;
        nUpdateFrameCount = 0;

        int nMapWidth = mapView.getWidth();
        int nMapHeight = mapView.getWidth();
        int nScreenWidth = mapView.getWidth();
        int nScreenHeight = mapView.getWidth();
        Log.d("SIZE initMap", String.valueOf(nMapWidth) + "," + String.valueOf(nMapHeight));
        // mapinitial is ordered columns, rows, pitch, so index 1 is the row count and index 0 the
        // column count.
        MapSizeRow = mapinitial[1];
        MapSizeCol = mapinitial[0];
        GridLength = mapinitial[2];
        nDrawStaticMapCol = MapSizeCol;
        nDrawStaticMapRow = MapSizeRow;

        STATIC_WALL_WIDTH = GridLength / 2;
        WALL_WIDTH = GridLength / 2;
        nAlignGridXP1 = (int) (WALL_WIDTH / 2.0f / MapScaleX);
        nAlignGridXP2 = (int) (WALL_WIDTH / MapScaleX);
        nAlignGridYP1 = (int) (WALL_WIDTH / 2.0f / MapScaleY);
        nAlignGridYP2 = (int) (WALL_WIDTH / MapScaleY);
        isMapConfigured = true;

        MapWinSizeX = nMapWidth - MapWinPorchX * 2;
        MapWinSizeY = nMapHeight - MapWinPorchY * 2;
        // Map millimetres per window pixel. For example, 200 columns at a pitch of 50 over a
        // 1000-px window give 10000 / 1000 = 10.
        MapScaleX = (MapSizeCol * GridLength) / (float) (MapWinSizeX); //mm/Pixels
        MapScaleY = (MapSizeRow * GridLength) / (float) (MapWinSizeY); //mm/Pixels
        MapRealSizeX = (MapSizeCol * GridLength) / WALL_WIDTH;
        MapRealSizeY = (MapSizeRow * GridLength) / WALL_WIDTH;

        // Despite the name, this is view pixels per map millimetre. For example, 1000 px over 200
        // rows at a pitch of 50 gives 1000 / 10000 = 0.1. The robot sizes and laser size below
        // scale with it.
        MmPerPixels =nScreenWidth /(float)(MapSizeRow * GridLength); //短邊以地圖比較地圖的短邊
        //若1公尺的pixels，除上 1m的毫米；所以 1mm對應的pixels為何
        MmRobotDim1 = MmPerPixels * (ROBOT_DIM1);
        MmRobotDim2 = MmPerPixels * (ROBOT_DIM2);
        MmRobotDim3 = MmPerPixels * (ROBOT_DIM3);
        MmRobotDim4 = MmPerPixels * (ROBOT_DIM4);
        nLaserSize = (int) (3.0f * MmRobotDim1 / 2.0f);

        PointF porch = new PointF(MapWinPorchX, MapWinPorchY);
        PointF size = new PointF(MapWinSizeX, MapWinSizeY);
        mOriginPoint.x = (int) (MapWinSizeX / 2 + MapWinPorchX);
        mOriginPoint.y = (int) (MapWinSizeY / 2 + MapWinPorchY);
        // Sentinel values outside any cell index make the first drawn cell set the box. drawMap
        // also reads a max of -1 as nothing drawn yet and skips posture-only frames.
        mRobatMaxPoint.x =-1;
        mRobatMaxPoint.y =-1;
        mRobatMinPoint.x =2000;
        mRobatMinPoint.y = 2000;
        mRobatDistancePoint.x =0;
        mRobatDistancePoint.y =0;
        // Zoom ladder with 12 entries, so SCALE_STEP must not exceed 12. widthArray holds the
        // content width each step can show: with a 1000-px screen, scale 10 gives 100 and scale 2
        // gives 500. scaleRect is the scaled image centred on the screen. Scale 2 gives a 2000-px
        // square with a margin of -500, that is (-500, -500, 1500, 1500).
        float nScale[]={10, 9,  8,  7,  6,  5,  4,  3, 2.6f, 2.4f, 2.2f, 2};
        for(int i=0; i<SCALE_STEP; i++){
            widthArray[i] =(int) (nScreenHeight / nScale[i]);
            scaleRatio[i] =(float) nScale[i];
            float width =(nMapWidth * nScale[i]);
            float margin =(nScreenWidth - width) / 2;
            scaleRect[i] =new Rect((int) margin, (int) margin, (int) (width + margin), (int) (width + margin));
        }
        // The bitmaps are recreated on every call at screen size, so any earlier references to
        // them become stale.
        bitmapAll =new CLastScan8Bitmap(nScreenWidth, nScreenHeight);
        bitmapAll.setupArray();

        bitmapForView =new CBitmap(nScreenHeight, nScreenHeight);
        bitmapWall =new CBitmap(nScreenWidth, nScreenHeight);
        bitmapScanned =new CScanBitmap(nScreenWidth, nScreenHeight);
        bitmapScanned.initPoints();

        bitmapLastScanned =new CLastScan8Bitmap(nScreenWidth, nScreenHeight);
        bitmapLastScanned.setupArray();
        bitmapFlanger =new CBitmap(nScreenWidth, nScreenHeight);
        previousLocationX =0;
        previousLocationY =0;
        drawRightScanLaserX[0] =0;
        drawRightScanLaserX[1] =0;
        drawRightScanLaserY[0] =0;
        drawRightScanLaserY[1] =0;
        drawLeftScanLaserX[0] =0;
        drawLeftScanLaserX[1] =0;
        drawLeftScanLaserY[0] =0;
        drawLeftScanLaserY[1] =0;
        drawCenterScanLaserX[0] =0;
        drawCenterScanLaserX[1] =0;
        drawCenterScanLaserY[0] =0;
        drawCenterScanLaserY[1] =0;
        drawCenterScanRobotX[0] =0; //set scan line origin
        drawCenterScanRobotX[1] =0; //set scan line origin
        drawCenterScanRobotY[0] =0; //set scan line origin
        drawCenterScanRobotY[1] =0; //set scan line origin
        isLaserScanned =false;
        iLaserScanCount =0;
        isMapConfigured = true;
        // Points the view at the bitmap that drawMap and StaticMap copy their final image into.
        mapView.bitmap =bitmapForView;
        clearMapMemory();
    }

    /**
     * Reads three little-endian 16-bit values from bytes 0-5 into mapinitial. For example, 2C 01
     * gives 300. The data is ignored when bytes 0 and 1 are both 0.
     */
    @Override
    public void addConfigData(byte[] nDynamicMapConfig) {
        Log.d("8888", " addConfigData()=>>");
        if (nDynamicMapConfig[0] != 0 || nDynamicMapConfig[1] != 0) {
            mapinitial[0] = nDynamicMapConfig[0]& 0xFF;
            mapinitial[0] += (nDynamicMapConfig[1] & 0xFF) << 8;
            mapinitial[1] = nDynamicMapConfig[2]& 0xFF;
            mapinitial[1] += (nDynamicMapConfig[3] & 0xFF) << 8;
            mapinitial[2] = nDynamicMapConfig[4]& 0xFF;
            mapinitial[2] += (nDynamicMapConfig[5] & 0xFF) << 8;
        }
    }

    /**
     * Guards against a second start: it returns when a worker thread exists or bStart is already
     * true. The queue is created here, before the worker starts, because addDynamicMapData drops
     * frames while mapData is null. The listener is told only after the thread is running.
     */
    @Override
    protected void createThread() {
        Log.d("8888", " Eltador:createThread bStart =" + bStart);
        if (mUpdateMapThread != null || bStart) {
            Log.d("8888", "大問題  mUpdateMapThread!= null || bStart");
            return;
        }
        if (mapData == null) {
            mapData = new ArrayList();
        }
        nDelayMs = 100;
        updateDynamicMap();
        bStart = true;
        getListener().eltadorReadyForDynamic();
    }

    /**
     * Frames that arrive before createThread are dropped. The frame count per update is set to the
     * backlog size, and DrawScanBlock uses it to shorten its sleep to 1 ms until that many frames
     * have been drawn.
     */
    @Override
    public void addDynamicMapData(byte[] nMapData) {
        Log.d("8888", " addData()=>>");
        if (mapData == null) {
            Log.d("8888", " mapData ==null");
            return;
        }
        synchronized (lock) {
            mapData.add(nMapData);
            Log.d("8888", " count= " + mapData.size());
            nUpdateFramePerCount = mapData.size();
            if (nUpdateFramePerCount < 1) {
                nUpdateFramePerCount = 1;
            }
        }
    }

    /**
     * The worker takes the queue head under lock and draws outside it, so addDynamicMapData is not
     * blocked while a frame renders. String entries are logged and discarded. It handles at most
     * one frame per nDelayMs sleep and stops only when m_done is set; an interrupt is caught and the
     * loop continues.
     */
    @Override
    public void updateDynamicMap() {
        Log.d("8888", " Eltador:updateDynamicMap bStart =" + bStart);
        m_done = false;
        mUpdateMapThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while (!m_done) {
                    if (m_done) {
                        break;
                    }
                    // Only the head is read and removed, both under lock. Drawing happens after
                    // the lock is released.
                    ArrayList queue = mapData;
                    if (queue.size() > 0) {
                        byte[] data = null;
                        synchronized (lock) {
                            if (queue.get(0) instanceof String) {
                                String sStrData = (String) queue.get(0);
                                SDKLog.c("mapData.get(0) instanceof String>>" + sStrData);
                                Log.d("8888", " mapData.size() >0 " + sStrData);
                            } else {
                                data = (byte[]) queue.get(0);
                            }
                            queue.remove(0);
                        }
                        if (data != null) {
                            DrawScanBlock(data);
                        }
                    }

                    try {
                        Thread.sleep(nDelayMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mUpdateMapThread.setPriority(Thread.MAX_PRIORITY);
        mUpdateMapThread.start();
    }


    /**
     * A 6-byte frame is a posture only and redraws the robot over the current map7. Any other
     * frame must hold at least a RunLengthHeader and pass the same sum-of-bytes checksum as the
     * static map, or it is dropped.
     */
    private void ProcessDynamicMapData(byte[] nDynamicMapConfig) {
        int nLength = nDynamicMapConfig.length;

        // A 6-byte frame carries only a posture. The header is built empty apart from the robot
        // fields, so drawMap keeps the grid as it is and redraws the robot on it.
        if (nLength  == 6){
            RobotPosture posture = new RobotPosture(nDynamicMapConfig);
            RunLengthHeader header = new RunLengthHeader();
            header.robotX = posture.robotX;
            header.robotY = posture.robotY;
            header.nRobotPostureIndex= posture.nRobotPostureIndex;
            this.drawMap(header, null, PublicDef.MapType.RobotPosition);
            return;
        }
        if (nLength < RunLengthHeader.size() ) {
            return;
        }
        RunLengthHeader header = new RunLengthHeader(nDynamicMapConfig);
        if (header.width < 0 || header.height < 0 || header.width > nMapCol || header.height > nMapRow) {
            return;
        }
        int unZipLength = header.width * header.height;
        int nFindData = RunLengthHeader.size();
        // The byte-sum check covers every byte before the last, header included. For example, a
        // 40-byte frame sums bytes 0 to 38 and compares the low 8 bits with byte 39.
        int nRunCount = nLength - nFindData;
       int nSum =0;
        for(int i=0; i<nLength -1; i++){
            nSum+=nDynamicMapConfig[i];
        }
       nSum =nSum & 0xFF;
       if(nSum!= (nDynamicMapConfig [nLength -1] & 0xFF)) {
           Log.d("8888", "check sum error ");
           return;
       }

        // The trailing checksum byte is excluded from the runs. Decoding then follows the same
        // 2-bit value and 6-bit count packing as ProcessStaticMapData.
        nRunCount -= 1;
        byte[] unZipArray = new byte[unZipLength];
        Byte m_nObstacle = 0;
        Byte[] nChecker = {m_nObstacle, 1, 4, 7};

        int nIndex =0;
        int nCount;
        for(int i = 0; i<nRunCount; i++){
            nCount= nDynamicMapConfig[i + nFindData]&0x3f;
            Byte Value =nChecker[(nDynamicMapConfig[i + nFindData]>>6)&0x03];

            for(int j=0; j<nCount && nIndex < unZipArray.length; j++){
                unZipArray[nIndex++] = Value;
            }
        }
        this.drawMap(header, unZipArray, PublicDef.MapType.DynamicMap);
    }

    /**
     * Renders map7 cropped to its bounding box and scaled so that the longer side fills
     * MapWinSizeX, then draws the robot, the docker and, for tagged blocks, the zone overlays. Map
     * frames update the grid and the box first. Posture frames reuse them and return early when
     * nothing has been drawn since initMap. The finished image is copied into bitmapForView under
     * the mapView monitor.
     */
    public void drawMap(RunLengthHeader runLengthHeader, byte[] unzipArray,
                               PublicDef.MapType eMapType) {
        Log.d("8888", "drawDynamicMap>>");
        bitmapAll.fillColor(0xffffffff);
        bitmapScanned.clear();
        bitmapWall.clear();

        if (eMapType != PublicDef.MapType.RobotPosition) {
            this.fillArray(runLengthHeader, unzipArray);
        }
        else {
            if(mRobatMaxPoint.x ==-1 && mRobatMaxPoint.y ==-1 )return;
        }

        int nDx =mRobatMaxPoint.x - mRobatMinPoint.x;
        int nDy = mRobatMaxPoint.y - mRobatMinPoint.y;
        int nSize =0;
        if(nDx>nDy)
            nSize = nDx;
        else
            nSize = nDy;
        // A floor of 100 cells keeps a small map from being blown up. A 30x20 box is still drawn
        // at MapWinSizeX / 100 pixels per cell.
        if(nSize<=100)
            nSize =100;
        // For example, a 200x120 box in 1000 px gives 5 px per cell, and nPadY = (200 - 120) / 2 = 40
        // cells of top padding.
        float fScale = (float)MapWinSizeX/(float)nSize;
        int nPadY =(nSize -nDy)/2;
        int nPadX =(nSize -nDx)/2;
        // The extra pixel makes neighbouring cells overlap, so fractional scales leave no white
        // seams. For example, 1000 / 200 + 1 gives 6-px squares on a 5-px step.
        float nRectSize =(float) MapWinSizeX/(float)nSize+1;
        float fX, fY;
        int nIndexY = 0;
        for (int y = mRobatMinPoint.y; y < mRobatMaxPoint.y; y++) {
            int nIndexX = 0;
            for (int x = mRobatMinPoint.x; x < mRobatMaxPoint.x; x++) {
                int nValue = map7[y][x];
                if (nValue == 1) {
                    fX =(nIndexX +nPadX) *fScale;
                    fY =(nIndexY +nPadY) *fScale;
                    bitmapAll.FillRectangle(fX,  fY, fX + nRectSize, fY + nRectSize, scannedColor7);
                }
                else if (nValue == 4) {
                    fX =(nIndexX +nPadX) *fScale;
                    fY =(nIndexY +nPadY) *fScale;
                    bitmapAll.FillRectangle(fX,  fY, fX + nRectSize, fY + nRectSize, traccColor7);
                }
                else if (nValue == 7) {
                    fX =(nIndexX +nPadX) *fScale;
                    fY =(nIndexY +nPadY) *fScale;
                    bitmapAll.FillRectangle(fX, fY, fX + nRectSize, fY + nRectSize, wallColor7);
                }
                nIndexX++;
            }
            nIndexY++;
        }
        Rect src = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
        Rect src2 = new Rect(0, 0, bitmapAll.width, bitmapAll.height);

        //bitmapAll 是所有的點要放進去的位置，取代[各種BITMAP]
        int nCenter =MapSizeCol /2;
        int nCenterRow =MapSizeRow /2;
        nCenter = nCenter +nPadX -mRobatMinPoint.x;
        nCenterRow = nCenterRow +nPadY -mRobatMinPoint.y;
        //畫機器人，下面要計算機器人在"新"地圖的的中心是哪裡 ，把它畫上去
        fX =(float)runLengthHeader.robotX/GridLength;
        fY =(float)runLengthHeader.robotY/GridLength;
        fY = -fY;
        fX = (fX + nCenter) * fScale;
        fY = (fY + nCenterRow) * fScale;
        drawZoomRobotIndex(runLengthHeader.nRobotPostureIndex, (int) (fX), (int) (fY), fScale);

        //畫充電站
        if(nDockerX!= NONE_DOCKER_POSITION) {
            fX = (float) nDockerX / GridLength;
            fY = (float) nDockerY / GridLength;
            fY = -fY;
            fX = (fX + nCenter) * fScale;
            fY = (fY + nCenterRow) * fScale;
            drawZoomDockerX((int) (fX), (int) (fY), fScale);
        }
        // Zone objects receive the origin in cells together with the pitch and scale, and place
        // themselves using the same transform as the robot and docker.
        if(bNewRecordFormat){
            PointF originPoint =new PointF(nCenter, nCenterRow);
            for(ForbiddenZoneObj forbidden: forbiddenAreaArray){
                forbidden.drawRecord(bitmapAll.canvas, GridLength, originPoint, fScale);
            }
            for(VirtualWallObj wall: virtualWallArray){
                wall.drawRecord(bitmapAll.canvas, GridLength, originPoint, fScale);
            }
            for(CurtainZoneObj curtain: curtainAreaArray){
                curtain.drawRecord(bitmapAll.canvas, GridLength, originPoint, fScale);
            }
            for(LowCrossObj lowCross: lowCrossArray){
                lowCross.drawRecord(bitmapAll.canvas, GridLength, originPoint, fScale);
            }
        }

        //最後把所有的點進行真的縮放位置
        synchronized (mapView) {
            bitmapForView.DrawImage(bitmapAll, src, src2);
        }
        // History loads skip the view update message. Live data asks the handler to refresh the
        // view.
        if(!bFromHistory) {
            mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());
        }
        Log.d("8888", "drawDynamicMap <<");
    }

    /**
     * Composes the scanned and wall layers into bitmapAll, picks the first zoom step whose visible
     * width exceeds the content size plus nLaserSize, and copies the image into bitmapForView
     * shifted so the box centre lands on the screen centre. It then draws the robot and docker at
     * that zoom. For example, with widthArray values of 166 and 200 at steps 4 and 5, a size of
     * 180 selects step 5, scale 5.
     */
    private void drawRobot(RobotPosture posture) {
        Log.d("8888", "drawRobot>>");
        float nCurrentZoomPitch =MapWinSizeX/(nDrawStaticMapCol *2f);
        int nOriMapHeight =MapWinSizeY;
        int nRowCount =nDrawStaticMapRow;
        int nRowOffset =nStaticMapRowOffset;
        int nColOffset =nStaticMapColOffset;
        int nTotalCol =nDrawStaticMapCol;
        int nTotalRow =nDrawStaticMapRow;
        int nColCenter =nDrawStaticMapCol /2;
        int nColCenterRow =nDrawStaticMapRow /2;
        SDKLog.c("StaticMap>>>>");
        PointF porch = new PointF();
        porch.x =(float) (nColCenter * nCurrentZoomPitch +MapWinPorchX);
        porch.y =(float) (nColCenterRow * nCurrentZoomPitch +MapWinPorchX);

        PointF robotOffset=new PointF();
        robotOffset.x =mOriginPoint.x -porch.x;
        robotOffset.y = mOriginPoint.y -porch.y;

        int nDx =(int) (mRobatMaxPoint.x - mRobatMinPoint.x);
        int nDy = (int) (mRobatMaxPoint.y - mRobatMinPoint.y);

        if (nDx > mRobatDistancePoint.x)
            mRobatDistancePoint.x =nDx;
        if (nDy > mRobatDistancePoint.y)
            mRobatDistancePoint.y =nDy;

        Rect src = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
        Rect src2 = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
        bitmapAll.DrawImage(bitmapScanned, src, src2);
        bitmapAll.DrawImage(bitmapWall, src, src2);

        int nXP =mRobatMinPoint.x + (mRobatMaxPoint.x - mRobatMinPoint.x)/2 - mOriginPoint.x;
        int nYP =mRobatMinPoint.y + (mRobatMaxPoint.y - mRobatMinPoint.y)/2 - mOriginPoint.y;

        int nSize = (mRobatDistancePoint.x > mRobatDistancePoint.y ? mRobatDistancePoint.x : mRobatDistancePoint.y) + nLaserSize;
        int nLastStep= SCALE_STEP -1;
        for(int i=0; i<SCALE_STEP; i++){
            if(widthArray[i]>nSize){
                nLastStep =i;
                break;
            }
        }
        synchronized (mapView) {
            Rect src3 =new Rect();
            // The box-centre offset is scaled by the same ratio as the image, so subtracting it
            // from the step's centred rectangle moves the content centre to the screen centre.
            nXP =(int) (nXP * scaleRatio[nLastStep]);
            nYP =(int) (nYP * scaleRatio[nLastStep]);
            src3.left =(scaleRect[nLastStep].left -nXP);
            src3.right =(scaleRect[nLastStep].right -nXP);
            src3.top =(scaleRect[nLastStep].top -nYP);
            src3.bottom =(scaleRect[nLastStep].bottom -nYP);
            bitmapForView.DrawImage(bitmapAll, src, src3);  //把點轉到SCALE的画面上。

            // Robot millimetres become window pixels through MapScale, with Y negated. The result
            // is then zoomed and shifted by the rectangle's left and top edges, so the icon lines
            // up with the moved image.
            int nRobotX =(int) (posture.robotX /MapScaleX) +mOriginPoint.x ;
            int nRobotY =(int) (-posture.robotY /MapScaleY) +mOriginPoint.y ;
            nRobotX =(int) (nRobotX * scaleRatio[nLastStep]);
            nRobotY =(int) (nRobotY * scaleRatio[nLastStep]);
            int px = nRobotX - (-src3.left);
            int py = nRobotY - (-src3.top);
            drawZoomRobotIndex( posture.nRobotPostureIndex, px, py, scaleRatio[nLastStep]);
            if (nDockerX !=NONE_DOCKER_POSITION ) {
                int nDockerPx =(int) (nDockerX /MapScaleX) +mOriginPoint.x ;
                int nDockerPy =(int) (-nDockerY /MapScaleY) +mOriginPoint.y ;
                nDockerPx =(int) (nDockerPx * scaleRatio[nLastStep]);
                nDockerPy =(int) (nDockerPy * scaleRatio[nLastStep]);
                int px2 = nDockerPx - (-src3.left);
                int py2 = nDockerPy - (-src3.top);
                drawZoomDockerX(px2, py2, scaleRatio[nLastStep]);
            }
        }

        // 底下是放到handler 去處理
        if(!bFromHistory) {
            mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());
        }
        Log.d("8888", "drawRobot <<");
    }
    /**
     * Draws one queued frame and sets how long the worker sleeps next. While a backlog remains,
     * the sleep is 1 ms. Once nUpdateFramePerCount frames have been drawn, the counter resets and,
     * with bCheckSpeed on, the frame time is subtracted from 100 ms: a 30 ms render gives a 70 ms
     * sleep, and 100 ms or more gives 1 ms. The return value is always 0.
     */
    private int DrawScanBlock(byte[] data_user_command) {
        long fTimeStart = SystemClock.uptimeMillis();
        // The map view is initialised on the first frame, so createThread can run before any
        // static map has been loaded.
        if(!isMapConfigured) {//初始化
            initMap();
        }

        bitmapAll.clear();
        bitmapAll.fillColor(0xffffffff);
        ProcessDynamicMapData(data_user_command);
        nUpdateFrameCount++;
        if (nUpdateFrameCount >= nUpdateFramePerCount) {
            nUpdateFrameCount = 0;
            if (bCheckSpeed) {
                long fTimeEnd = SystemClock.uptimeMillis();
                long fMSec = (fTimeEnd - fTimeStart);
                Log.d("8888", " fMSec= " + fMSec);
                if (fMSec < 100) {
                    nDelayMs = (int) (100 - fMSec);
                } else {
                    nDelayMs = 1;
                }


            }
        } else {
            nDelayMs = 1;
        }
        return 0;
    }

    /**
     * Draws the inherited map grid, not map7, at half a cell pitch per column. For example, a
     * 1000-px window with 200 columns gives 2.5 px per cell. The grid centre is shifted onto
     * mOriginPoint, the pixel bounding box is tracked, and the layers are merged. The docker is
     * drawn as two ellipses and the image is copied at the chosen zoom step without locking
     * mapView.
     */
    @Override
    public void StaticMap() {
        Log.d("8888", "222 StaticMap>>");
        float nCurrentZoomPitch = MapWinSizeX / (nDrawStaticMapCol * 2f);
        float nCurrentZoomPitchY = MapWinSizeY / (nDrawStaticMapRow * 2f);
        int nRowOffset = nStaticMapRowOffset;
        int nColOffset = nStaticMapColOffset;
        int nTotalCol = nDrawStaticMapCol;
        int nTotalRow = nDrawStaticMapRow;
        int nColCenter = nDrawStaticMapCol / 2;
        int nRowCenter = nDrawStaticMapRow / 2;
        Log.d("8888", "nTotalCol=" + nTotalCol + "nTotalRow=" + nTotalRow);
        Log.d("8888", "pitchX=" + nCurrentZoomPitch + "rowOffset=" + nRowOffset + "colOffset=" + nColOffset);
        PointF porch = new PointF();
        porch.x = (float) (nColCenter * nCurrentZoomPitch + MapWinPorchX);
        porch.y = (float) (nRowCenter * nCurrentZoomPitchY + MapWinPorchX);

        // Shifts the whole grid so its centre sits on mOriginPoint. For example, 100 centre
        // columns at 2.5 px give 250 + porch, and the origin is 500 + porch, so every point moves
        // 250 px.
        PointF robotOffset = new PointF();
        robotOffset.x = mOriginPoint.x - porch.x;
        robotOffset.y = mOriginPoint.y - porch.y;

        Log.d("8888", "StaticMap>>>>");
        float rectangleWidth = (STATIC_WALL_WIDTH / MapScaleX);
        float plx;
        float ply;
        for (int j = 0; j < nDrawStaticMapRow; j++) {
            for (int i = 0; i < nDrawStaticMapCol; i++) {
                int nValue = map[j][i];   //0 is Obstacle, 1 is scanned points, 7 is wall points , 4 is tracc points

                if (nValue == 1) {
                    plx = (i * nCurrentZoomPitch + MapWinPorchX) + robotOffset.x;
                    ply = (j * nCurrentZoomPitchY + MapWinPorchY) + robotOffset.y;
                    bitmapScanned.FillRectangle(plx, ply, plx + rectangleWidth, ply + rectangleWidth, scannedColor);
                    int nX = (int) (plx);
                    int nY = (int) (ply);
                    // Here the bounding box is kept in window pixels, not cells as in fillArray,
                    // because it feeds the pixel-based zoom step selection below.
                    if (nX > mRobatMaxPoint.x)
                        mRobatMaxPoint.x = (nX);
                    if (nX < mRobatMinPoint.x)
                        mRobatMinPoint.x = (nX);
                    if (nY > mRobatMaxPoint.y)
                        mRobatMaxPoint.y = (nY);
                    if (nY < mRobatMinPoint.y)
                        mRobatMinPoint.y = (nY);
                } else if (nValue == 4) {
                    plx = (i * nCurrentZoomPitch + MapWinPorchX) + robotOffset.x;
                    ply = (j * nCurrentZoomPitchY + MapWinPorchY) + robotOffset.y;
                    bitmapScanned.FillRectangle(plx, ply, plx + rectangleWidth, ply + rectangleWidth, traccColor);
                    int nX = (int) (plx);
                    int nY = (int) (ply);
                    if (nX > mRobatMaxPoint.x)
                        mRobatMaxPoint.x = (nX);
                    if (nX < mRobatMinPoint.x)
                        mRobatMinPoint.x = (nX);
                    if (nY > mRobatMaxPoint.y)
                        mRobatMaxPoint.y = (nY);
                    if (nY < mRobatMinPoint.y)
                        mRobatMinPoint.y = (nY);
                } else if (nValue == 7) {
                    plx = (i * nCurrentZoomPitch + MapWinPorchX) + robotOffset.x;
                    ply = (j * nCurrentZoomPitchY + MapWinPorchY) + robotOffset.y;
                    bitmapWall.FillRectangle(plx, ply, plx + rectangleWidth, ply + rectangleWidth, wallColor);
                    int nX = (int) (plx);
                    int nY = (int) (ply);
                    if (nX > mRobatMaxPoint.x)
                        mRobatMaxPoint.x = (nX);
                    if (nX < mRobatMinPoint.x)
                        mRobatMinPoint.x = (nX);
                    if (nY > mRobatMaxPoint.y)
                        mRobatMaxPoint.y = (nY);
                    if (nY < mRobatMinPoint.y)
                        mRobatMinPoint.y = (nY);
                }
            }
        }
        Log.d("8888", "3333 StaticMap>>>>");

        float nDx = (int) (mRobatMaxPoint.x - mRobatMinPoint.x);
        float nDy = (int) (mRobatMaxPoint.y - mRobatMinPoint.y);

        if (nDx > mRobatDistancePoint.x)
            mRobatDistancePoint.x = (int) nDx;
        if (nDy > mRobatDistancePoint.y)
            mRobatDistancePoint.y = (int) nDy;

        Rect src = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
        Rect src2 = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
        bitmapAll.DrawImage(bitmapFlanger, src, src2);
        bitmapAll.DrawImage(bitmapScanned, src, src2);
        bitmapAll.DrawImage(bitmapWall, src, src2);

        float nX, nY;
        {//畫充電站 新的地圖
            if (nDockerX != NONE_DOCKER_POSITION) {
                nX = (int) (nDockerX / MapScaleX) + mOriginPoint.x;
                nY = (int) (-nDockerY / MapScaleY) + mOriginPoint.y;
                // The two ellipse sizes switch at API level 23 (Android 6.0). The inner ellipse is
                // 2 px smaller than the outer one, so it leaves a ring.
                int nDockerSize = Build.VERSION.SDK_INT < 23 ? 8 : 10;
                bitmapAll.FillEllipse(new PointF(nX, nY), new Size(nDockerSize / 2, nDockerSize / 2), robotOuterCoreColor);
                nDockerSize = Build.VERSION.SDK_INT < 23 ? 6 : 8;
                bitmapAll.FillEllipse(new PointF(nX, nY), new Size(nDockerSize / 2, nDockerSize / 2), dockerInnerCoreColor);
            }
        }
        int nXP = mRobatMinPoint.x + (int) ((mRobatMaxPoint.x - mRobatMinPoint.x) / 2) - mOriginPoint.x;
        int nYP = mRobatMinPoint.y + (int) ((mRobatMaxPoint.y - mRobatMinPoint.y) / 2) - mOriginPoint.y;

        // The zoom step is chosen as in drawRobot: the first step wider than the largest content
        // span plus the laser margin, or the last step if none is wider.
        int nSize = (mRobatDistancePoint.x > mRobatDistancePoint.y ? mRobatDistancePoint.x : mRobatDistancePoint.y) + nLaserSize;
        int nLastStep = SCALE_STEP - 1;
        for (int i = 0; i < SCALE_STEP; i++) {
            if (widthArray[i] > nSize) {
                nLastStep = i;
                break;
            }
        }
        Log.d("8888", "4444 synchronized (mapView)>>>>");
        Rect src3 = new Rect();
        nXP = (int) (nXP * scaleRatio[nLastStep]);
        nYP = (int) (nYP * scaleRatio[nLastStep]);
        src3.left = (scaleRect[nLastStep].left - nXP);
        src3.right = (scaleRect[nLastStep].right - nXP);
        src3.top = (scaleRect[nLastStep].top - nYP);
        src3.bottom = (scaleRect[nLastStep].bottom - nYP);
        //bitmapForView 是真正要放入的位置
        bitmapForView.DrawImage(bitmapAll, src, src3);
        Log.d("8888", "5555 synchronized (mapView)>>");
        if(!bFromHistory) {
            mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());
        }

        Log.d("8888", "6666 StaticMap <<");

    }

    /**
     * Resets the packet and byte counters before resending the stored command. addStaticMapData
     * relies on this reset for its retries.
     */
    @Override
    public void askStaticMapData() {

        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData = 0;

        legeeDevice.sendUserCommand(sStaticMapCommandStr);

        getListener().showProgress("連線機器人讀取靜態地圖資料,請稍候...",20000);
    }

    /**
     * Starts loading a stored cleaning record. The record supplies the geometry, docker, checksum
     * and byte count that a header reply would otherwise provide, and bFromHistory makes a
     * successful load save a file and skip view messages. The request is sent directly without a
     * progress dialog. The state is set to the data phase first, so addStaticMapData accepts the
     * reply.
     */
    @Override
    public void addCleanRecordConfigData(RecordInfoObj nRecordInfoObj ){
        Log.d("8888", " Eltador:addCleanRecordConfigData bStart =" + bStart);
        freeBitmap();
        resetMapConfig();
        eltadorTaskState = WORK_STATE_QUERY_STATIC_MAP;
        bHasStaticMap =true;
        bFromHistory =true;
        nDockerX =nRecordInfoObj.nDockerX;
        nDockerY =nRecordInfoObj.nDockerY;
        nStaticMapDataCRC =nRecordInfoObj.nCRC;
        // mapinitial is ordered columns, rows, pitch, column offset, row offset. The receive
        // fields are then copied back from it.
        mapinitial[0] =nRecordInfoObj.nMaxCol;
        mapinitial[1] =nRecordInfoObj.nMaxRow;
        mapinitial[2] =nRecordInfoObj.nPitch;
        mapinitial[3] =nRecordInfoObj.nOffsetX;
        mapinitial[4] =nRecordInfoObj.nOffsetY;
        nReceiveStaticMapCol =mapinitial[0];
        nReceiveStaticMapRow =mapinitial[1];
        nReceiveStaticMapPinch =mapinitial[2];
        nStaticMapColOffset =mapinitial[3];
        nStaticMapRowOffset =mapinitial[4];
        nStaticMapSN =nRecordInfoObj.nMapSN;
        nTotalCompressStaticMapData =nRecordInfoObj.nLength;
        nDrawStaticMapRow = nReceiveStaticMapRow;
        nDrawStaticMapCol = nReceiveStaticMapCol;
        nTotalStaticMapData = nReceiveStaticMapCol * nReceiveStaticMapRow;
        staticMapArray = new byte[nTotalStaticMapData];
        staticMapArrayCompress =null;
        bAskStaticMapData =true;
        eltadorTaskState = WORK_STATE_GET_STATIC_MAP_DATA;
        nCurrentStaticMapPacketNum =0;
        nCRCRetryCount =0;

        // The record index is inserted as two lowercase hex digits. For example, index 5 gives
        // "12AA050101" and index 26 gives "12AA1a0101".
        sStaticMapCommandStr = String.format(Locale.ENGLISH, "12AA%02x0101", nRecordInfoObj.nMapIndex);
        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData = 0;
        legeeDevice.sendUserCommand(sStaticMapCommandStr);
    }

    /**
     * Resends the stored request with counters reset but no progress dialog, which lets a caller
     * retry after addStaticMapDataLegee7 returns false.
     */
    public  void reaskStaticMapData(){
        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData = 0;
        legeeDevice.sendUserCommand(sStaticMapCommandStr);
    }


    /**
     * Decodes the docker drawable on every call and draws it into a square centred on (nX, nY)
     * whose side scales with the zoom. For example, zoom 5 gives (int)(15 * 5) / 2 = 37, so the
     * square spans 74 px. The decoded bitmap is recycled right after drawing.
     */
    public void drawZoomDockerX( int nX, int nY, float nZoomRatio) {
        int nRobotType =R.drawable.charging_station;
        Bitmap temp = BitmapFactory.decodeResource(m_Context.getResources(), nRobotType);
        Rect src = new Rect(0, 0, temp.getWidth(), temp.getHeight());
        int nH = (int) (Docker_Dim *nZoomRatio)/2;
        Rect dst = new Rect(nX -nH, nY -nH, nX +nH, nY +nH);
        bitmapAll.DrawUIImageFlip(temp, src, dst);
        temp.recycle();
    }

    public  void drawZoomRobotIndex( int nRobotNumber, int nX, int nY, float nZoomRatio) {
        // The posture index is used as an offset from bot_0's resource id, so it must match a
        // drawable at that offset or decoding fails.
        int nRobotType =R.drawable.bot_0 +nRobotNumber;
        Bitmap temp = BitmapFactory.decodeResource(m_Context.getResources(), nRobotType);
        Rect src = new Rect(0, 0, temp.getWidth(), temp.getHeight());
        int nH = (int)(Robot_Dim *nZoomRatio)/2;
        Rect dst = new Rect(nX -nH, nY -nH, nX +nH, nY +nH);
        bitmapAll.DrawUIImageFlip(temp, src, dst);
        temp.recycle();
    }

    @Override
    public void updateRobotWorkState(int nCurrentWorkState) {
        Log.d("8888", " updateRobotWorkState ");
        if (this.nCurrentWorkState == nCurrentWorkState) return;

        if (this.nCurrentWorkState == 6) {

            if (nCurrentWorkState == 0 || nCurrentWorkState == 1 || nCurrentWorkState == 2) {
                resumeClean();
            } else {
                Log.d("8888", " eltador updateRobotWorkState 奇怪的state=" + nCurrentWorkState);

            }
        } else if (this.nCurrentWorkState == 7) {//從停止起來
            processFromStopState(nCurrentWorkState);
        } else if (this.nCurrentWorkState == 4) {
            processFromHomingState(nCurrentWorkState);
        } else if (nCurrentWorkState == 6) {//充電中
            pauseClean();
        }
        this.nCurrentWorkState = nCurrentWorkState;
        // This mirrors the work state into eltadorTaskState, except while a static map query or
        // download (state 9 or 10) is pending.
        if (eltadorTaskState != WORK_STATE_QUERY_STATIC_MAP && eltadorTaskState != WORK_STATE_GET_STATIC_MAP_DATA) {
            eltadorTaskState = nCurrentWorkState;
        }
    }

    /**
     * For new states 0, 1, 2 or 5, it continues when a static map was found and starts fresh
     * otherwise. For state 6 it calls ContinueCleanPause only when a map exists. Any other state
     * does nothing.
     */
    public void processFromStopState(int nCurrentWorkState) {
        if (nCurrentWorkState == 0 || nCurrentWorkState == 1 || nCurrentWorkState == 2 || nCurrentWorkState == 5) {
            if (bHasStaticMap) {
                Log.d("8888", " processFromStopState=ContinueClean ");
                ContinueClean();
            } else {
                Log.d("8888", " processFromStopState=StartClean ");
                StartClean();
            }
        } else if (nCurrentWorkState == 6) {
            if (bHasStaticMap) {
                Log.d("8888", " processFromStopState 暫停有靜態地圖=");
                ContinueCleanPause();
            } else {
                Log.d("8888", " processFromStopState 暫停卻沒有靜態地圖=");
            }
        }
    }

    /**
     * Same start-or-continue choice as processFromStopState for 0, 1, 2 and 5, but state 6 pauses
     * whether or not a static map exists.
     */
    public void processFromHomingState(int nCurrentWorkState) {
        if (nCurrentWorkState == 0 || nCurrentWorkState == 1 || nCurrentWorkState == 2 || nCurrentWorkState == 5) {
            if (bHasStaticMap) {
                Log.d("8888", " processFromStopState=ContinueClean ");
                ContinueClean();
            } else {
                Log.d("8888", " processFromStopState=StartClean ");
                StartClean();
            }
        } else if (nCurrentWorkState == 6) {
            pauseClean();
        }
    }
    /**
     * Writes the received compressed bytes, trailing checksum included, to the public Documents
     * directory under a name built from the current time as yyyyMMdd_HHmmss.bin. Two saves in the
     * same second replace the same file. It returns quietly when storage is not mounted or the
     * directory cannot be made, and write errors are only logged.
     */
    public void saveMapFile(){

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }

        File documentsDirectory = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOCUMENTS);
        if (! documentsDirectory.exists()) {
            if (! documentsDirectory.mkdirs()) {
                return;
            }

        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String mImageName = timeStamp + ".bin";

        String path =documentsDirectory.getPath() + File.separator + mImageName;
        File mediaFile = new File(path);


        try (FileOutputStream fos = new FileOutputStream(mediaFile)) {
            fos.write(staticMapArrayCompress, 0, nReceiveStaticMapData);
            fos.flush();
        } catch (FileNotFoundException e) {
            Log.d("SAVE", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("SAVE", "Error accessing file: " + e.getMessage());
        }

    }

    /**
     * Parses a 32-bit zone section: a wall count byte followed by 16 bytes per wall, then the
     * forbidden, curtain and name sections in turn. Each entry is four little-endian ints, two
     * corner points. For example, two walls put the forbidden count at 2 * 16 + 1 = 33. If any
     * section runs past the data, parsing stops with sMapName null, and the lists already filled
     * are kept.
     */
    public void processCombineData32(byte[] nCommingData) {
        // Counts are signed bytes. A count of 0x80 or more is negative, so it is skipped here, and
        // the next offset goes negative, which hasBytes rejects.
        byte nVirtualWallNumbers =nCommingData[0];
        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        curtainAreaArray.clear();
        lowCrossArray.clear();
        if(nVirtualWallNumbers>0) {
            int nVirtualWallBlock = nVirtualWallNumbers *16 +1;
            if (!hasBytes(nCommingData, 0, nVirtualWallBlock)) {
                sMapName =null;
                return;
            }
            // Each sub-array keeps its leading count byte, because the per-section parsers read
            // the count again from index 0.
            byte[] byte2 = new byte[nVirtualWallBlock];
            System.arraycopy(nCommingData, 0, byte2, 0, nVirtualWallBlock);
            processVirtualWallData32( byte2);
        }

        //處理禁區資料
        int nIndex =nVirtualWallNumbers *16 +1;
        if (!hasBytes(nCommingData, nIndex, 1)) {
            sMapName =null;
            return;
        }
        byte nForbiddenNumbers = nCommingData[nIndex];
        if(nForbiddenNumbers>0){
            int nForbiddenBlock = nForbiddenNumbers * 16 + 1;
            if (!hasBytes(nCommingData, nIndex, nForbiddenBlock)) {
                sMapName =null;
                return;
            }
            byte[] byte2 = new byte[nForbiddenBlock];
            System.arraycopy(nCommingData, nIndex, byte2, 0, nForbiddenBlock);
            processForbiddenData32(byte2);
        }

        //處理窗簾資料
        int nIndex2 =nIndex + nForbiddenNumbers *16 +1;
        if (!hasBytes(nCommingData, nIndex2, 1)) {
            sMapName =null;
            return;
        }
        byte nCurtainNumbers = nCommingData[nIndex2];
        if(nCurtainNumbers>0) {
            int nCurtainBlock = nCurtainNumbers * 16 +1;
            if (!hasBytes(nCommingData, nIndex2, nCurtainBlock)) {
                sMapName =null;
                return;
            }
            byte[] byte2 = new byte[nCurtainBlock];
            System.arraycopy(nCommingData, nIndex2, byte2, 0, nCurtainBlock);
            processCurtainData32( byte2);
        }

        //處理地圖名字
        int nIndex3 =nIndex2 +nCurtainNumbers *16 +1;
        if (!hasBytes(nCommingData, nIndex3, 1)) {
            sMapName =null;
            return;
        }
        byte nMapNameNumbers = nCommingData[nIndex3];
        // A non-zero flag byte is followed by a UTF-8 name ending at the first NUL byte, at most
        // 80 bytes long, or cut short by the end of the data. A 0 flag clears the name.
        if(nMapNameNumbers >0) {
            nIndex3 =nIndex3 +1;
            if(nIndex3 >=nCommingData.length){
                sMapName =null;
                return;
            }
            byte len =0;
            for(byte i=0; i<80 && nIndex3 + i < nCommingData.length; i++) {
                if (nCommingData [nIndex3 + i] == 0x00)
                    break;
                len++;
            }
            byte[] byte2 = new byte[len];
            System.arraycopy(nCommingData, nIndex3, byte2, 0, len);
            try {
                sMapName = new String(byte2, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                sMapName =null;
                e.printStackTrace();
            }
        }
        else{
            sMapName =null;
        }
    }

    /**
     * Same layout as processCombineData32, with a low-cross section inserted between the curtain
     * and name sections. For example, one wall, no forbidden zones and two curtains put the
     * forbidden count at 17, the curtain count at 18, the low-cross count at 18 + 33 = 51, and the
     * name flag at 52 when there are no low-cross entries.
     */
    public void processD7CombineData32(byte[] nCommingData) {
        byte nVirtualWallNumbers =nCommingData[0];
        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        curtainAreaArray.clear();
        lowCrossArray.clear();
        if(nVirtualWallNumbers>0) {
            int nVirtualWallBlock = nVirtualWallNumbers *16 +1;
            if (!hasBytes(nCommingData, 0, nVirtualWallBlock)) {
                sMapName =null;
                return;
            }
            byte[] byte2 = new byte[nVirtualWallBlock];
            System.arraycopy(nCommingData, 0, byte2, 0, nVirtualWallBlock);
            processVirtualWallData32( byte2);
        }

        //處理禁區資料
        int nIndex =nVirtualWallNumbers *16 +1;
        if (!hasBytes(nCommingData, nIndex, 1)) {
            sMapName =null;
            return;
        }
        byte nForbiddenNumbers = nCommingData[nIndex];
        if(nForbiddenNumbers>0){
            int nForbiddenBlock = nForbiddenNumbers * 16 + 1;
            if (!hasBytes(nCommingData, nIndex, nForbiddenBlock)) {
                sMapName =null;
                return;
            }
            byte[] byte2 = new byte[nForbiddenBlock];
            System.arraycopy(nCommingData, nIndex, byte2, 0, nForbiddenBlock);
            processForbiddenData32(byte2);
        }

        //處理窗簾資料
        int nIndex2 =nIndex + nForbiddenNumbers *16 +1;
        if (!hasBytes(nCommingData, nIndex2, 1)) {
            sMapName =null;
            return;
        }
        byte nCurtainNumbers = nCommingData[nIndex2];
        if(nCurtainNumbers>0) {
            int nCurtainBlock = nCurtainNumbers * 16 +1;
            if (!hasBytes(nCommingData, nIndex2, nCurtainBlock)) {
                sMapName =null;
                return;
            }
            byte[] byte2 = new byte[nCurtainBlock];
            System.arraycopy(nCommingData, nIndex2, byte2, 0, nCurtainBlock);
            processCurtainData32( byte2);
        }
        //lowcross 經過區zone
        int nIndex3 =nIndex2 + nCurtainNumbers *16 +1;
        if (!hasBytes(nCommingData, nIndex3, 1)) {
            sMapName =null;
            return;
        }
        byte nLowCrossNumbers = nCommingData[nIndex3];
        if(nLowCrossNumbers>0) {
            int nLowCrossBlock = nLowCrossNumbers * 16 +1;
            if (!hasBytes(nCommingData, nIndex3, nLowCrossBlock)) {
                sMapName =null;
                return;
            }
            byte[] byte2 = new byte[nLowCrossBlock];
            System.arraycopy(nCommingData, nIndex3, byte2, 0, nLowCrossBlock);
            processLowCrossData32( byte2);
        }

        //處理地圖名字
        int nIndex4 =nIndex3 + nLowCrossNumbers *16 +1;
        if (!hasBytes(nCommingData, nIndex4, 1)) {
            sMapName =null;
            return;
        }
        byte nMapNameNumbers = nCommingData[nIndex4];
        if(nMapNameNumbers >0) {
            nIndex4 =nIndex4 +1;
            if(nIndex4 >=nCommingData.length){
                sMapName =null;
                return;
            }
            byte len =0;
            for(byte i=0; i<80 && nIndex4 + i < nCommingData.length; i++) {
                if (nCommingData [nIndex4 + i] == 0x00)
                    break;
                len++;
            }
            byte[] byte2 = new byte[len];
            System.arraycopy(nCommingData, nIndex4, byte2, 0, len);
            try {
                sMapName = new String(byte2, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                sMapName =null;
                e.printStackTrace();
            }
        }
        else{
            sMapName =null;
        }
    }

    /**
     * Builds one wall per 16-byte entry from two corner points read as little-endian ints, using
     * the grid size and pitch from PublicDef. The array must hold 1 + count * 16 bytes, which the
     * combine parsers check before copying.
     */
    public void processVirtualWallData32(byte[] nVirtualWallData) {
        int nLeftX, nLeftY;
        int nRightX, nRightY;
        virtualWallArray.clear();
        int nIndex = 0;
        byte nVirtualWallNumbers = nVirtualWallData[nIndex++];
        if (nVirtualWallNumbers > 0) {
            int row =PublicDef.getInstance().getRow();
            int col =PublicDef.getInstance().getCol();
            int pitch =PublicDef.getInstance().getPitch();
                for (int i = 0; i < nVirtualWallNumbers; i++) {
                    nLeftX = bytesToInt(nVirtualWallData,nIndex);
                    nIndex +=4;
                    nLeftY = bytesToInt(nVirtualWallData,nIndex);
                    nIndex +=4;
                    nRightX = bytesToInt(nVirtualWallData,nIndex);
                    nIndex +=4;
                    nRightY = bytesToInt(nVirtualWallData,nIndex);
                    nIndex +=4;
                    VirtualWallObj wall = new VirtualWallObj(col, row, pitch);
                    wall.setPosition(new PointF(nLeftX, nLeftY), new PointF(nRightX, nRightY));
                    virtualWallArray.add(wall);
            }
        }
    }
    /**
     * Same 16-byte entry decoding as processVirtualWallData32, producing forbidden zones.
     */
    public void processForbiddenData32(byte[] nForbiddenArray) {
        int nLeftX, nLeftY;
        int nRightX, nRightY;
        //forbiddenArray 處理的地方；資料已經是像素了；
        forbiddenAreaArray.clear();
        int nIndex = 0;
        byte nForbiddenNumbers = nForbiddenArray[nIndex++];
        if (nForbiddenNumbers > 0) {
            int row =PublicDef.getInstance().getRow();
            int col =PublicDef.getInstance().getCol();
            int pitch =PublicDef.getInstance().getPitch();
            for (int i = 0; i < nForbiddenNumbers; i++) {
                nLeftX = bytesToInt(nForbiddenArray,nIndex);
                nIndex +=4;
                nLeftY = bytesToInt(nForbiddenArray,nIndex);
                nIndex +=4;
                nRightX = bytesToInt(nForbiddenArray,nIndex);
                nIndex +=4;
                nRightY = bytesToInt(nForbiddenArray,nIndex);
                nIndex +=4;
                ForbiddenZoneObj forbidden = new ForbiddenZoneObj(col, row, pitch);
                forbidden.setPosition(new PointF(nLeftX, nLeftY), new PointF(nRightX, nRightY));
                forbiddenAreaArray.add(forbidden);
            }
        }
    }


    /**
     * Same 16-byte entry decoding, producing curtain zones.
     */
    public void processCurtainData32(byte[] nCurtainArray) {
        int nLeftX, nLeftY;
        int nRightX, nRightY;

        curtainAreaArray.clear();
        int nIndex = 0;
        byte nCurtainNumbers = nCurtainArray[nIndex++];
        if (nCurtainNumbers > 0) {
            int row =PublicDef.getInstance().getRow();
            int col =PublicDef.getInstance().getCol();
            int pitch =PublicDef.getInstance().getPitch();
                for (int i = 0; i < nCurtainNumbers; i++) {
                    nLeftX = bytesToInt(nCurtainArray,nIndex);
                    nIndex +=4;
                    nLeftY = bytesToInt(nCurtainArray,nIndex);
                    nIndex +=4;
                    nRightX = bytesToInt(nCurtainArray,nIndex);
                    nIndex +=4;
                    nRightY = bytesToInt(nCurtainArray,nIndex);
                    nIndex +=4;
                    CurtainZoneObj curtain = new CurtainZoneObj(col, row, pitch);
                    curtain.setPosition(new PointF(nLeftX, nLeftY), new PointF(nRightX, nRightY));
                    curtainAreaArray.add(curtain);
            }
        }
    }

    /**
     * Same 16-byte entry decoding, producing low-cross zones.
     */
    public void processLowCrossData32(byte[] nLowCrossArray) {
        int nLeftX, nLeftY;
        int nRightX, nRightY;

        lowCrossArray.clear();
        int nIndex = 0;
        byte nLowCrossNumbers = nLowCrossArray[nIndex++];
        if (nLowCrossNumbers > 0) {
            int row =PublicDef.getInstance().getRow();
            int col =PublicDef.getInstance().getCol();
            int pitch =PublicDef.getInstance().getPitch();
                for (int i = 0; i < nLowCrossNumbers; i++) {
                    nLeftX = bytesToInt(nLowCrossArray,nIndex);
                    nIndex +=4;
                    nLeftY = bytesToInt(nLowCrossArray,nIndex);
                    nIndex +=4;
                    nRightX = bytesToInt(nLowCrossArray,nIndex);
                    nIndex +=4;
                    nRightY = bytesToInt(nLowCrossArray,nIndex);
                    nIndex +=4;
                    LowCrossObj curtain = new LowCrossObj(col, row, pitch);
                    curtain.setPosition(new PointF(nLeftX, nLeftY), new PointF(nRightX, nRightY));
                    lowCrossArray.add(curtain);
            }
        }
    }
    /**
     * 16-bit variant used for 0xAA blocks. Each entry is 8 bytes, and only wall and forbidden
     * sections are read. For example, three walls put the forbidden count at 3 * 8 + 1 = 25. It
     * clears curtains but not low-cross zones and never sets the map name.
     */
    public void processCombineData(byte[] nCommingData) {
        byte nVirtualWallNumbers =nCommingData[0];
        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        curtainAreaArray.clear();
        if(nVirtualWallNumbers>0) {
            int nVirtualWallBlock = nVirtualWallNumbers * 8 + 1;
            if (!hasBytes(nCommingData, 0, nVirtualWallBlock)) {
                return;
            }
            byte[] byte2 = new byte[nVirtualWallBlock];
            System.arraycopy(nCommingData, 0, byte2, 0, nVirtualWallBlock);
            processVirtualWallData( byte2);
        }

        //處理禁區資料
        int nIndex =nVirtualWallNumbers *8 +1;
        if (!hasBytes(nCommingData, nIndex, 1)) {
            return;
        }
        byte nForbiddenNumbers = nCommingData[nIndex];
        if(nForbiddenNumbers>0){
            int nForbiddenBlock = nForbiddenNumbers * 8 + 1;
            if (!hasBytes(nCommingData, nIndex, nForbiddenBlock)) {
                return;
            }
            byte[] byte2 = new byte[nForbiddenBlock];
            System.arraycopy(nCommingData, nIndex, byte2, 0, nForbiddenBlock);
            processForbiddenData(byte2);
        }
    }

    /**
     * Each coordinate is an unsigned little-endian 16-bit value turned into a signed one. For
     * example, FF FF gives 65535 - 65536 = -1, and 00 80 gives 32768 - 65536 = -32768.
     */
    public void processVirtualWallData(byte[] nVirtualWallData) {
        int nLeftX, nLeftY;
        int nRightX, nRightY;
        virtualWallArray.clear();
        int nIndex = 0;
        byte nVirtualWallNumbers = nVirtualWallData[nIndex++];
        if (nVirtualWallNumbers > 0) {
                int row =PublicDef.getInstance().getRow();
                int col =PublicDef.getInstance().getCol();
                int pitch =PublicDef.getInstance().getPitch();
            for (int i = 0; i < nVirtualWallNumbers; i++) {
                    nLeftX = (nVirtualWallData[nIndex++]& 0xFF) + ((nVirtualWallData[nIndex++] & 0xFF) << 8);
                        nLeftY = (nVirtualWallData[nIndex++]& 0xFF) + ((nVirtualWallData[nIndex++] & 0xFF) << 8);
                        nRightX = (nVirtualWallData[nIndex++]& 0xFF) + ((nVirtualWallData[nIndex++] & 0xFF) << 8);
                        nRightY = (nVirtualWallData[nIndex++]& 0xFF) + ((nVirtualWallData[nIndex++] & 0xFF) << 8);
                        if (nLeftX > 32767) nLeftX = nLeftX - 65536;//for negative number.
                        if (nLeftY > 32767) nLeftY = nLeftY - 65536;
                        if (nRightX > 32767) nRightX = nRightX - 65536;
                        if (nRightY > 32767) nRightY = nRightY - 65536;
                    VirtualWallObj wall = new VirtualWallObj(col, row, pitch);
                    wall.setPosition(new PointF(nLeftX, nLeftY), new PointF(nRightX, nRightY));
                    virtualWallArray.add(wall);
            }
        }
    }

    /**
     * Forbidden zones use the same 8-byte, signed 16-bit point encoding as processVirtualWallData.
     */
    public void processForbiddenData(byte[] nForbiddenArray) {
        int nLeftX, nLeftY;
        int nRightX, nRightY;
        int row =PublicDef.getInstance().getRow();
        int col =PublicDef.getInstance().getCol();
        int pitch =PublicDef.getInstance().getPitch();
        //forbiddenArray 處理的地方；資料已經是像素了；
        forbiddenAreaArray.clear();
        int nIndex = 0;
        byte nForbiddenNumbers = nForbiddenArray[nIndex++];
        if (nForbiddenNumbers > 0) {
            for (int i = 0; i < nForbiddenNumbers; i++) {
                nLeftX = (nForbiddenArray[nIndex++]& 0xFF) + ((nForbiddenArray[nIndex++] & 0xFF) << 8);
                nLeftY = (nForbiddenArray[nIndex++]& 0xFF) + ((nForbiddenArray[nIndex++] & 0xFF) << 8);
                nRightX = (nForbiddenArray[nIndex++]& 0xFF) + ((nForbiddenArray[nIndex++] & 0xFF) << 8);
                nRightY = (nForbiddenArray[nIndex++]& 0xFF) + ((nForbiddenArray[nIndex++] & 0xFF) << 8);
                    if (nLeftX > 32767) nLeftX = nLeftX - 65536;//for negative number.
                    if (nLeftY > 32767) nLeftY = nLeftY - 65536;
                    if (nRightX > 32767) nRightX = nRightX - 65536;
                    if (nRightY > 32767) nRightY = nRightY - 65536;

                ForbiddenZoneObj forbidden = new ForbiddenZoneObj(col, row, pitch);
                forbidden.setPosition(new PointF(nLeftX, nLeftY), new PointF(nRightX, nRightY));
                forbiddenAreaArray.add(forbidden);
            }
        }
    }
    /**
     * Returns the claimed length clipped to the bytes after nOffset, or 0 for a negative claim or
     * no bytes. For example, 300 bytes at offset 10 with a claim of 1000 give 290. A length whose
     * top byte has its high bit set arrives negative and yields 0.
     */
    private int boundedLength(byte[] data, int nOffset, int nLength) {
        int nAvailable = data.length - nOffset;
        if (nAvailable <= 0 || nLength < 0) {
            return 0;
        }
        return Math.min(nLength, nAvailable);
    }

    /**
     * The test is written as nIndex <= length - nCount so that a large count cannot overflow an
     * addition. For example, 33 bytes at index 17 allow 16 bytes but not 17.
     */
    private boolean hasBytes(byte[] data, int nIndex, int nCount) {
        return nIndex >= 0 && nCount >= 0 && nIndex <= data.length - nCount;
    }

    /**
     * Reads a signed little-endian 32-bit int: 01 00 00 00 gives 1 and FF FF FF FF gives -1. The
     * caller must ensure index + 3 is inside the array.
     */
    public int bytesToInt(byte[] bytes, int index) {
        int addr = bytes[index] & 0xFF |
                (bytes[index + 1] & 0xFF) << 8 |
                (bytes[index + 2] & 0xFF) << 16 |
                (bytes[index + 3] & 0xFF) << 24;
        return  addr;
    }
}
