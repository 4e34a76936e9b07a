/*
 * Fetches a cleaning robot's map data over the device link, decodes its run-length compressed
 * cells into the 1000×1000 grid map7, and renders a fit-to-window thumbnail into bitmapAll and
 * then bitmapForView. For a static map, queryStaticMap sends a request, addStaticMapConfigData
 * reads the header reply, and askStaticMapData asks for the data. addStaticMapData,
 * addStaticMapDataLegee7 or addZoneMapThumbData then split the reply in processMapOneBlock, verify
 * its checksum and draw through initMap, ProcessStaticMapData, drawMap and fillArray. Live updates
 * are queued by addDynamicMapData and drained by the thread from updateDynamicMap into
 * DrawScanBlock. map7, the bounding box mRobatMinPoint/mRobatMaxPoint, the zone object lists and
 * eltadorTaskState are shared by all of these paths.
 */
package com.ixtetia.legee7;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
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
import com.ixtetia.legee7.draw.CustomZoneObj;
import com.ixtetia.legee7.draw.D8CarpetObj;
import com.ixtetia.legee7.draw.D8CurtainZoneObj;
import com.ixtetia.legee7.draw.D8ForbiddenZoneObj;
import com.ixtetia.legee7.draw.D8LowCrossObj;
import com.ixtetia.legee7.draw.D8VirtualWallObj;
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

public class LegeeD8EltadorThumb extends Eltador{
    /**
     * Cell colours used by drawMap for grid values 1, 4 and 7. The fields are static, so the
     * constructor's reassignment of wallColor7 applies to every instance.
     */
    public static int scannedColor7 = 0xFFF4F3F9;
    public static int traccColor7 = 0xFFA4E4F7;
    public static int wallColor7 = 0xFF546DA0;

    /**
     * Filled by addStaticMapConfigData from the header reply, starting at byte offset 2.
     */
    public Legee7StaticMapHeader staticMapHeader = new Legee7StaticMapHeader();

    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * Legacy-format zone lists, filled by the processCombineData*, process*Data and process*Data32
     * parsers. drawMap never draws these lists.
     */
    public ArrayList<VirtualWallObj> virtualWallArray = new ArrayList<VirtualWallObj>();
    public ArrayList<ForbiddenZoneObj> forbiddenAreaArray = new ArrayList<ForbiddenZoneObj>();
    public ArrayList<CurtainZoneObj> curtainAreaArray = new ArrayList<CurtainZoneObj>();
    public ArrayList<LowCrossObj> lowCrossArray = new ArrayList<LowCrossObj>();

    /**
     * Lists filled by processD8CombineData32 and processCustomZoneDataD8. drawMap draws every list
     * here except customZoneArrayD8, and only when bNewRecordFormat is true.
     */
    public ArrayList<D8VirtualWallObj> virtualWallArrayD8 = new ArrayList<D8VirtualWallObj>();
    public ArrayList<D8ForbiddenZoneObj> forbiddenAreaArrayD8 = new ArrayList<D8ForbiddenZoneObj>();
    public ArrayList<D8CurtainZoneObj> curtainAreaArrayD8 = new ArrayList<D8CurtainZoneObj>();
    public ArrayList<D8LowCrossObj> lowCrossArrayD8 = new ArrayList<D8LowCrossObj>();
    public ArrayList<CustomZoneObj> customZoneArrayD8 = new ArrayList<CustomZoneObj>();
    public ArrayList<D8CarpetObj> carpetArrayD8 = new ArrayList<D8CarpetObj>();

    /**
     * Seven zone colours, indexed in drawMap by (cellValue - 100) % 7 and copied from the
     * d8zoneColor fields by the constructor.
     */
    int zoneColorArray[] = new int[7];
    /**
     * Fixed grid size of map7. fillArray, ProcessStaticMapData and ProcessDynamicMapData check
     * decoded headers against these bounds before writing.
     */
    int nMapRow = 1000;
    int nMapCol= 1000;

    boolean bNewRecordFormat = false; //新的有2個陣列的8000須設為True

    /**
     * Set only for blocks that start with 0x66. processD8CombineData32 reads it to decide whether
     * to parse a carpet section after the low-cross section.
     */
    boolean bSupportCarpet = false;

    /**
     * Runs the base constructor, allocates map7 and fills zoneColorArray. The d8zoneColor fields
     * are declared below but are already set here, because Java runs all field initialisers before
     * the constructor body.
     */
    public LegeeD8EltadorThumb(Handler mHandler, CMapView mapView, LEGEE ld) {
        super(mHandler, mapView, ld);
        allocMapMemory();
        zoneColorArray[0]= d8zoneColor1;
        zoneColorArray[1]= d8zoneColor2;
        zoneColorArray[2]= d8zoneColor3;
        zoneColorArray[3]= d8zoneColor4;
        zoneColorArray[4]= d8zoneColor5;
        zoneColorArray[5]= d8zoneColor6;
        zoneColorArray[6]= d8zoneColor7;

        wallColor7 = 0xFF777C88;
        // Default grid of 250 columns, 250 rows and a pitch of 200, so initMap, which returns
        // early when mapinitial[1] is 0, can configure a drawing before any header has arrived.
        // With these defaults initMap gets STATIC_WALL_WIDTH = WALL_WIDTH = 100.
        mapinitial[0]=250;
        mapinitial[1]=250;
        mapinitial[2]=200;
    }

    /**
     * Set to true by processMapOneBlock for blocks that start with 0x55 or 0x66.
     */
    public Boolean b32BitData = false; //用來代表是不是pro8000 pmap資料要求最新協定32BIT

    /**
     * Map name decoded as UTF-8 by processCombineData32 and processD7CombineData32. It is null
     * when no name flag is present or decoding fails.
     */
    public String sMapName = null;
    //此定義用來解pro8000全地圖1個位元組無法表示地圖物件類別的問題
    public int d8zoneColor1 = 0xFFCCECFF;
    /**
     * These d8zoneColor values reach drawMap only through zoneColorArray, which the constructor
     * fills once. Changing a field afterwards does not change the colours drawn.
     */
    public int d8zoneColor2 = 0xFFCFF9B7;
    public int d8zoneColor3 = 0xFFFFD7D7;
    public int d8zoneColor4 = 0xFFFCD1B4;
    public int d8zoneColor5 = 0xFFFFFBAE;
    public int d8zoneColor6 = 0xFF98F9F9;
    public int d8zoneColor7 = 0xFFD4D4FF;

    /**
     * Indexed as map7[row][col], which is map7[y][x] in fillArray. Bytes are stored sign-extended,
     * so drawMap masks each cell with 0xFF. For example, byte 0x96 is stored as -106 and read back
     * as 150.
     */
    int map7[][];
    /**
     * Replaces map7 with a new zero-filled nMapRow × nMapCol grid.
     */
    public void allocMapMemory() {
        map7 = new int[nMapRow][nMapCol];
    }

    /**
     * Zeroes every cell, so any area a later block does not cover reads as 0 and drawMap paints it
     * white. initMap and addStaticMapConfigData call this before new data is written.
     */
    public void clearMapMemory() {
        for (int i = 0; i < nMapRow; i++) {
            for (int j = 0; j < nMapCol; j++) {
              map7[i][j] = 0;
            }
        }
    }

    @Override
    public void queryStaticMap() {
        Log.d("8888", " getStaticMap ");
        eltadorTaskState = WORK_STATE_QUERY_STATIC_MAP; // WORK_STATE_QUERY_STATIC_MAP
        getListener().showProgress("連線機器人詢問靜態地圖,請稍候...",10000);
        legeeDevice.sendUserCommand("109968");
    }

    @Override
    public void addStaticMapConfigData( byte[] data_user_command) {
        Log.d("8888", " Eltador:addStaticMapConfigData bStart ="+bStart);
        getListener().hideProgress();
        if (eltadorTaskState !=WORK_STATE_QUERY_STATIC_MAP) {
            Log.d("8888", " eltadorTaskState!=WORK_STATE_QUERY_STATIC_MAP");
            return ;
        }
        // The second byte is masked because Java bytes are signed: 0x99 reads as -103 and would
        // never equal 0x99 unmasked.
        if ( (data_user_command[0] ==0x11) && ((data_user_command[1]& 0xFF) ==0x99)){
            staticMapHeader.processData(data_user_command,2);
            // A header with zero columns means the robot has no static map, so the fetch stops and
            // control moves to the next queued action.
            if (staticMapHeader.nReceiveStaticMapCol ==0)
            {
                bHasStaticMap = false;
                Log.d("8888", " 沒有靜態地圖 =" );
                eltadorTaskState = WORK_STATE_STOP;
                gotoNextAction();
            }
            else {
                bFromHistory = false;
                bHasStaticMap = true;
                nReceiveStaticMapCol = staticMapHeader.nReceiveStaticMapCol;
                nReceiveStaticMapRow = staticMapHeader.nReceiveStaticMapRow;
                nReceiveStaticMapPinch = staticMapHeader.nReceiveStaticMapPinch;

                // The dimensions are copied into mapinitial so that the initMap call made after
                // the data arrives sizes the drawing from this header rather than from the
                // defaults.
                mapinitial[0] = staticMapHeader.nReceiveStaticMapCol;
                mapinitial[1] = staticMapHeader.nReceiveStaticMapRow;
                mapinitial[2] = staticMapHeader.nReceiveStaticMapPinch;

                nStaticMapColOffset = staticMapHeader.nStaticMapColOffset;
                nStaticMapRowOffset = staticMapHeader.nStaticMapRowOffset;

                nDockerX = staticMapHeader.nDockerX;
                nDockerY = staticMapHeader.nDockerY;

                nTotalCompressStaticMapData  = staticMapHeader.nDataLength;

                nDrawStaticMapRow = nReceiveStaticMapRow;
                nDrawStaticMapCol = nReceiveStaticMapCol;

                //取得壓縮資料
                staticMapArrayCompress = new byte[nTotalCompressStaticMapData];

                // Resetting the packet count and the CRC retry counter starts a new fetch. The
                // retry counter limits how often addStaticMapData asks again after a checksum
                // mismatch.
                bAskStaticMapData = true;
                eltadorTaskState = WORK_STATE_GET_STATIC_MAP_DATA; // WORK_STATE_GET_STATIC_MAP_DATA
                nCurrentStaticMapPacketNum = 0;
                nCRCRetryCount =0;
                // Clears map7 now, so cells from an earlier map cannot remain visible where the
                // new map has no data.
                clearMapMemory();

                //開始取得靜態地圖資料
                sStaticMapCommandStr = "12AA68";
                askStaticMapData();
            }
        }
        else {
            Log.d("8888", " data_user_command[0] ==0x11 && (data_user_command[1]& 0xFF) ==0x99" );
            bAskStaticMapData = false;
            eltadorTaskState = WORK_STATE_STOP;
            gotoNextAction();
        }

    }

    /**
     * Splits one received block into compressed map data and optional zone objects. Blocks
     * starting with 0x55 or 0x66 carry, in little-endian order, the first-block length in bytes
     * 2–5, the second-block length in bytes 6–9, the docker X in bytes 10–11 and the docker Y in
     * bytes 12–13. The payload starts at 14. Any other lead byte means the data starts at offset
     * 10 and runs to the end. The compressed buffer holds exactly one block, so the copy at
     * nReceiveStaticMapData fits only when that counter is 0 on entry.
     */
    public void processMapOneBlock(byte[] block) {
        int nBlockLength = 0;
        int nLocation = 10;
        // Dropping an old buffer also resets the received count, so the copy below starts at
        // offset 0 of the new buffer.
        if (staticMapArrayCompress !=null)
        {
            staticMapArrayCompress = null;
            nReceiveStaticMapData = 0;
        }

        bSupportCarpet = false;
        if( (block[0]&0xFF)==0x55)
        {
            // Assembles the two 32-bit little-endian lengths byte by byte. Each byte is masked so
            // a negative signed byte cannot set the upper bits.
            nBlockLength = (block[2]&0xFF) +((block[3]&0xFF)<<8) +((block[4]&0xFF)<<16) +((block[5]&0xFF)<<24);
            int second_blocklength = (block[6]&0xFF) +((block[7]&0xFF)<<8) +((block[8]&0xFF)<<16) +((block[9]&0xFF)<<24);

            nDockerX = block[10]&0xFF;
            nDockerX += (block[11]&0xFF)<<8;

            nDockerY = block[12]&0xFF;
            nDockerY += (block[13]&0xFF)<<8;

            // Turns the unsigned 16-bit docker coordinates into signed values. For example, bytes
            // 0xF6, 0xFF give 65526, which becomes -10.
            if (nDockerX >32767) {
                nDockerX -= 65536;
            }

            if (nDockerY >32767) {
                nDockerY -= 65536;
            }
            b32BitData = true;

            bNewRecordFormat =true;
            // The object block follows the map block and is parsed only if both lengths fit inside
            // this block. Otherwise the object lists stay as the caller left them.
            if (second_blocklength>0){
                nLocation = 14;
                if (nBlockLength >= 0 && nBlockLength <= block.length - nLocation
                        && second_blocklength <= block.length - nLocation - nBlockLength) {
                    byte[] combineData = new byte[second_blocklength];
                    System.arraycopy(block , nLocation+nBlockLength, combineData,
                            0, second_blocklength);
                    processD8CombineData32(combineData);
                }
            }
            // Set again after the branch because the assignment inside it runs only when a second
            // block exists.
            nLocation = 14;
        }
        else if((block[0]&0xFF)==0x66)
        {
            nBlockLength = (block[2]&0xFF) +((block[3]&0xFF)<<8) +((block[4]&0xFF)<<16) +((block[5]&0xFF)<<24);
            int second_blocklength = (block[6]&0xFF) +((block[7]&0xFF)<<8) +((block[8]&0xFF)<<16) +((block[9]&0xFF)<<24);

            nDockerX = block[10]&0xFF;
            nDockerX += (block[11]&0xFF)<<8;

            nDockerY = block[12]&0xFF;
            nDockerY += (block[13]&0xFF)<<8;

            if (nDockerX >32767) {
                nDockerX -= 65536;
            }

            if (nDockerY >32767) {
                nDockerY -= 65536;
            }
            b32BitData = true;

            bNewRecordFormat =true;
            bSupportCarpet = true;
            if (second_blocklength>0){
                nLocation = 14;
                if (nBlockLength >= 0 && nBlockLength <= block.length - nLocation
                        && second_blocklength <= block.length - nLocation - nBlockLength) {
                    byte[] combineData = new byte[second_blocklength];
                    System.arraycopy(block , nLocation+nBlockLength, combineData,
                            0, second_blocklength);
                    processD8CombineData32(combineData);
                }
            }
            nLocation = 14;
        }
        else {
            // Legacy blocks use the whole array length, which the clamp below then cuts to the
            // bytes that actually follow the 10-byte prefix.
            nLocation = 10;
            nBlockLength = block.length;
            bNewRecordFormat = false;
        }

        // Keeps the copy inside the block. For example, a 120-byte legacy block has nBlockLength
        // 120, which exceeds 120 - 10 = 110, so 110 bytes are copied. A negative length becomes 0.
        if (nBlockLength < 0 || nBlockLength > block.length - nLocation) {
            nBlockLength = Math.max(0, block.length - nLocation);
        }
        // The total equals this one block's length, so the callers' completeness test
        // nReceiveStaticMapData >= nTotalCompressStaticMapData passes after a single block, unless
        // the block was empty.
        nTotalCompressStaticMapData = nBlockLength;
        //取得壓縮資料
        staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
        System.arraycopy(block , nLocation, staticMapArrayCompress,
                nReceiveStaticMapData, nBlockLength);
        nReceiveStaticMapData += nBlockLength;
        nCurrentStaticMapPacketNum++;

    }

    /**
     * Expands the compressed static map into a width × height byte array and draws it. The
     * RunLengthHeaderThumb header comes first, then pairs of (value byte, count byte), and the
     * final byte is the checksum, which is excluded from length. For example, the pairs 07 03 01
     * 02 expand to 7,7,7,1,1. The result is passed to drawMap as a StaticMap.
     */
    public void ProcessStaticMapData()
    {
        // Without a complete header there is nothing to decode, and map7 keeps its cleared
        // contents.
        if (staticMapArrayCompress == null || nReceiveStaticMapData < RunLengthHeaderThumb.size()) {
            return;
        }
        RunLengthHeader rlHeader = new RunLengthHeader();
        RunLengthHeaderThumb rlThumb = new RunLengthHeaderThumb(staticMapArrayCompress);
        if (rlThumb.width < 0 || rlThumb.height < 0
                || rlThumb.width > nMapCol || rlThumb.height > nMapRow) {
            return;
        }
        // Only the window geometry is copied. The robot fields of rlHeader are left at their
        // defaults because drawMap does not read them for StaticMap.
        rlHeader.width = rlThumb.width;
        rlHeader.height = rlThumb.height;
        rlHeader.startX = rlThumb.startX;
        rlHeader.startY = rlThumb.startY;

        byte[] data = new byte[rlThumb.width*rlThumb.height];
        int offset = RunLengthHeaderThumb.size();
        int length = nReceiveStaticMapData - offset -1;
        int index=0;
        // Steps two bytes at a time. The largest index read is offset + length, which is
        // nReceiveStaticMapData - 1, so the loop never reads past the received bytes.
        for (int i=0;i<length;i+=2) {
            int nCount = staticMapArrayCompress[i+offset+1]&0xFF;
            byte nData = staticMapArrayCompress[i+offset];
            // Output is capped at width × height. If the data expands to fewer cells, the
            // remaining cells stay 0 and are drawn white.
            for (int j = 0; j < nCount && index < data.length; j++) {
                data[index++] = nData;
            }
        }
        drawMap( rlHeader,data, PublicDef.MapType.StaticMap);
    }

    /**
     * Copies a decoded window into map7 and widens the drawn bounding box. The window must lie
     * entirely inside the nMapRow × nMapCol grid and data must hold width × height bytes in
     * row-major order. Otherwise nothing is written and the box is unchanged.
     */
    public void fillArray( RunLengthHeader rlHeader,byte[] data)
    {
        //data array = byte array
        //0 = 無法掃瞄到
        //1 =  掃瞄到
        //4 =  走過的路徑
        //7 = 牆壁
        //>100= 各個地圖物件
        Log.d("8888", "x="+rlHeader.startX + "y="+rlHeader.startY+ "w="+rlHeader.width+"h="+rlHeader.height);
        if (data == null || rlHeader.startX < 0 || rlHeader.startY < 0
                || rlHeader.width < 0 || rlHeader.height < 0
                || rlHeader.width > nMapCol - rlHeader.startX
                || rlHeader.height > nMapRow - rlHeader.startY
                || data.length < rlHeader.width * rlHeader.height) {
            return;
        }
        // The maxima are exclusive. For example, startX = 400 and width = 100 give a minimum of
        // 400 and a maximum of 500, and drawMap then scans columns 400 to 499.
        int nMap7MaxX = rlHeader.startX+rlHeader.width;
        int nMap7MaxY = rlHeader.startY+rlHeader.height;
        int nMap7MinX = rlHeader.startX;
        int nMap7MinY = rlHeader.startY;

        int index=0;
        for (int y = rlHeader.startY; y < rlHeader.startY + rlHeader.height; y++) {
            for (int x = rlHeader.startX; x < rlHeader.startX + rlHeader.width; x++) {
                map7[y][x] = data[index];
                index++;
            }
        }

        // The box only grows until initMap resets it. A later smaller block therefore keeps the
        // earlier extent, and drawMap still scans the older area of map7.
        if (nMap7MaxX>mRobatMaxPoint.x)
            mRobatMaxPoint.x  = nMap7MaxX;
        if (nMap7MinX<mRobatMinPoint.x)
            mRobatMinPoint.x  = nMap7MinX;
        if (nMap7MaxY>mRobatMaxPoint.y)
            mRobatMaxPoint.y  = nMap7MaxY;
        if (nMap7MinY<mRobatMinPoint.y)
            mRobatMinPoint.y  = nMap7MinY;
    }

    /**
     * Empties all ten object lists, both legacy and D8, so objects from a previous map cannot be
     * drawn over a new one.
     */
    public void clearAllObj(){
        virtualWallArray.clear() ;
        forbiddenAreaArray.clear();
        curtainAreaArray.clear();
        lowCrossArray.clear();
        virtualWallArrayD8.clear();
        forbiddenAreaArrayD8.clear();
        curtainAreaArrayD8.clear();
        lowCrossArrayD8.clear();
        customZoneArrayD8.clear();
        carpetArrayD8.clear();
    }

    @Override
    public void addStaticMapData(byte[] data_user_command) {
        Log.d("8888", " Eltador:addStaticMapData bStart ="+bStart);
        if (eltadorTaskState !=WORK_STATE_GET_STATIC_MAP_DATA) {
            Log.d("8888", " eltadorTaskState!=WORK_STATE_GET_STATIC_MAP_DATA");
            return ;
        }
        // Resets the counters and drops the old buffer first, which processMapOneBlock needs to
        // copy the block at offset 0.
        bNewRecordFormat = false;
        nReceiveStaticMapData = 0;
        nTotalCompressStaticMapData  = 0;
        if (staticMapArrayCompress !=null)
            staticMapArrayCompress = null;
        clearAllObj();
        processMapOneBlock(data_user_command);

        // A block that decoded to zero bytes fails the > 0 test, so nothing further happens and
        // the state stays GET_STATIC_MAP_DATA.
        if (nReceiveStaticMapData > 0 && nReceiveStaticMapData  >= nTotalCompressStaticMapData )
        {
            int nCRC;
            // The checksum is the last byte of the compressed data.
            nStaticMapDataCRC = (staticMapArrayCompress[nReceiveStaticMapData -1]&0xFF);
            nCRC = 0;
            // The expected value is the low byte of the sum of all earlier bytes. Summing signed
            // bytes gives the same low byte as summing unsigned ones. For example, 0x10 + 0xF0
            // adds 16 + (-16) = 0, and (16 + 240) & 0xFF is also 0.
            for (int i = 0; i < (nTotalCompressStaticMapData -1); i++) {
                nCRC = nCRC + staticMapArrayCompress[i];
            }
            nCRC = nCRC & 0xFF;

            if (nCRC !=nStaticMapDataCRC){
                Log.d("8888", "77777 nCRC !=nStaticMapDataCRC");
                SDKLog.c("77777 nCRC !=nStaticMapDataCRC nCRC= "+nCRC+"nStaticMapDataCRC="+nStaticMapDataCRC+"nCRCRetryCount="+nCRCRetryCount);
                nCRCRetryCount++;
                // Allows three retries. After the fourth mismatch in a row nCRCRetryCount reaches
                // 4 and the fetch is abandoned.
                if (nCRCRetryCount < 4) {
                    Log.d("8888", " askStaticMapData ="+nCRCRetryCount);
                    nCurrentStaticMapPacketNum = 0;
                    nReceiveStaticMapData = 0;

                    // For a history record the buffer is also dropped, because
                    // addCleanRecordConfigData allocated none and processMapOneBlock will allocate
                    // a new one.
                    if(bFromHistory) {
                        nTotalCompressStaticMapData  = 0;
                        if (staticMapArrayCompress != null) {
                            staticMapArrayCompress = null;
                        }
                    }
                    askStaticMapData();
                }
                else {
                    // On giving up, initMap resets the view and the buffers are released without
                    // drawing, so the user sees an empty map before the next action runs.
                    Log.d("8888", " retry out of times");
                    bAskStaticMapData = false;
                    eltadorTaskState = WORK_STATE_STOP;
                    initMap();
                    Log.d("8888", " 取得CRC錯誤, 靜態地圖完成 =" );
                    staticMapArray = null;
                    staticMapArrayCompress = null;
                    map = null;
                    eltadorTaskState = WORK_STATE_STOP;
                    gotoNextAction();
                }
            }
            else {
                // On success the order matters. saveMapFile must run while staticMapArrayCompress
                // still exists. initMap must run before ProcessStaticMapData, because it clears
                // map7 and resets the bounding box and bitmaps that drawMap fills. The buffers are
                // released only afterwards.
                getListener().hideProgress();
                bAskStaticMapData = false;
                if (bFromHistory) {
                    saveMapFile();
                }
                initMap();
                ProcessStaticMapData();
                Log.d("8888", "111 drawStatic 取得靜態地圖完成 >>" );
                staticMapArray = null;
                staticMapArrayCompress = null;
                map = null;
                eltadorTaskState = WORK_STATE_STOP;
                gotoNextAction();
                Log.d("8888", "111 drawStatic 取得靜態地圖完成 <<" );
            }
        }
    }

    /**
     * Does the same cleanup as the give-up branch of addStaticMapData but does not call
     * gotoNextAction, so the caller decides what runs next.
     */
    public void resetMapData() {
        bAskStaticMapData = false;
        eltadorTaskState = WORK_STATE_STOP;
        initMap();
        Log.d("8888", " 取得CRC錯誤, 靜態地圖完成 =" );
        staticMapArray = null;
        staticMapArrayCompress = null;
        map = null;
        eltadorTaskState = WORK_STATE_STOP;

    }

    /**
     * Decodes and draws a map thumbnail from one block without checking eltadorTaskState. It
     * returns true when the checksum matches and the map was drawn. It returns false for an empty
     * block or a mismatch, and in those cases it makes no retry and does not call gotoNextAction.
     */
    public boolean addZoneMapThumbData(byte[] data_user_command) {
        Log.d("8888", " Eltador:addStaticMapData bStart ="+bStart);
        bNewRecordFormat = true;
        nReceiveStaticMapData = 0;
        nTotalCompressStaticMapData  = 0;
        clearAllObj();
        processMapOneBlock(data_user_command);

        if (nReceiveStaticMapData > 0 && nReceiveStaticMapData  >= nTotalCompressStaticMapData )
        {
            int nCRC;
            // Same checksum rule as in addStaticMapData: the low byte of the sum of every byte
            // before the last must equal the last byte.
            nStaticMapDataCRC = (staticMapArrayCompress[nReceiveStaticMapData -1]&0xFF);
            nCRC = 0;
            for (int i = 0; i < (nTotalCompressStaticMapData -1); i++) {
                nCRC = nCRC + staticMapArrayCompress[i];
            }
            nCRC = nCRC & 0xFF;

            // On a mismatch the counters and buffer are reset so the caller can pass in a new
            // block directly.
            if (nCRC !=nStaticMapDataCRC){
                Log.d("8888", "77777 nCRC !=nStaticMapDataCRC");
                SDKLog.c("77777 nCRC !=nStaticMapDataCRC nCRC= "+nCRC+"nStaticMapDataCRC="+nStaticMapDataCRC+"nCRCRetryCount="+nCRCRetryCount);
                nCurrentStaticMapPacketNum = 0;
                nReceiveStaticMapData = 0;
                nTotalCompressStaticMapData  = 0;
                if (staticMapArrayCompress != null) {
                    staticMapArrayCompress = null;
                }
                return false;
            }
            else {
                // Leaves eltadorTaskState at STOP after drawing, the same end state as the other
                // successful fetch paths.
                bAskStaticMapData = false;
                initMap();
                ProcessStaticMapData();
                Log.d("8888", "111 drawStatic 取得靜態地圖完成 >>" );
                staticMapArray = null;
                staticMapArrayCompress = null;
                map = null;
                eltadorTaskState = WORK_STATE_STOP;
                Log.d("8888", "111 drawStatic 取得靜態地圖完成 <<" );
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Variant of addStaticMapData that returns whether the map was drawn. Unlike addStaticMapData,
     * it does not reset the counters or clear the object lists before decoding, and on a mismatch
     * it returns false instead of resending. It relies on nReceiveStaticMapData being 0 on entry,
     * which askStaticMapData and the mismatch branch ensure.
     */
    public boolean addStaticMapDataLegee7(byte[] data_user_command) {
        Log.d("8888", " Eltador:addStaticMapData bStart ="+bStart);
        if (eltadorTaskState !=WORK_STATE_GET_STATIC_MAP_DATA) {
            Log.d("8888", " eltadorTaskState!=WORK_STATE_GET_STATIC_MAP_DATA");
            return false ;
        }
        processMapOneBlock(data_user_command);

        if (nReceiveStaticMapData > 0 && nReceiveStaticMapData  >= nTotalCompressStaticMapData )
        {
            int nCRC;
            nStaticMapDataCRC = (staticMapArrayCompress[nReceiveStaticMapData -1]&0xFF);
            nCRC = 0;
            for (int i = 0; i < (nTotalCompressStaticMapData -1); i++) {
                nCRC = nCRC + staticMapArrayCompress[i];
            }
            nCRC = nCRC & 0xFF;

            if (nCRC !=nStaticMapDataCRC){
                Log.d("8888", "77777 nCRC !=nStaticMapDataCRC");
                SDKLog.c("77777 nCRC !=nStaticMapDataCRC nCRC= "+nCRC+"nStaticMapDataCRC="+nStaticMapDataCRC+"nCRCRetryCount="+nCRCRetryCount);
                nCurrentStaticMapPacketNum = 0;
                nReceiveStaticMapData = 0;

                nTotalCompressStaticMapData  = 0;
                if (staticMapArrayCompress != null) {
                    staticMapArrayCompress = null;
                }
                return false;
            }
            else {
                // On success it follows the same order as addStaticMapData: save the raw data for
                // history records, reset through initMap, draw, free the buffers, stop and move
                // on.
                bAskStaticMapData = false;
                if (bFromHistory) {
                    saveMapFile();
                }
                initMap();
                ProcessStaticMapData();
                Log.d("8888", "111 drawStatic 取得靜態地圖完成 >>" );
                staticMapArray = null;
                staticMapArrayCompress = null;
                map = null;
                eltadorTaskState = WORK_STATE_STOP;
                gotoNextAction();
                Log.d("8888", "111 drawStatic 取得靜態地圖完成 <<" );

                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Debug helper that logs each compressed byte from index 2390 up to nReceiveStaticMapData. It
     * needs staticMapArrayCompress to be non-null.
     */
    public void dumpData() {
        for (int i=2390;i<nReceiveStaticMapData;i++) {
            Log.d("8888", "x="+i + "data" + staticMapArrayCompress[i]);
        }
    }

    @Override
    public void initMap(){
        if (mapinitial[1] ==0) {
            return;
        }
        // Resets frame pacing: DrawScanBlock checks the speed after every nUpdateFramePerCount
        // blocks and waits nDelayMs between them.
        bCheckSpeed = true;
        nDelayMs = 100;
        nUpdateFramePerCount =1;
        nUpdateFrameCount = 0;
        // All four sizes come from mapView.getWidth(), so every bitmap built here is square.
        int SystemWidth = mapView.getWidth();
        int SystemHeight = mapView.getWidth();
        int SystemOriginWidth = mapView.getWidth();
        int SystemOriginHeight = mapView.getWidth();

        Log.d("SIZE initMap", String.valueOf(SystemWidth) + ","+ String.valueOf(SystemHeight ));

        // mapinitial holds columns in [0], rows in [1] and grid pitch in [2]. With the defaults
        // 250, 250, 200, the wall widths are 100 and MapRealSizeX = 250 × 200 / 100 = 500.
        MapSizeRow  =(int) mapinitial[1];
        MapSizeCol =(int) mapinitial[0];

        GridLength =(int) mapinitial[2];

        nDrawStaticMapCol = MapSizeCol;
        nDrawStaticMapRow = MapSizeRow;

        STATIC_WALL_WIDTH = GridLength/2;
        WALL_WIDTH = GridLength/(2);

        nAlignGridXP1= ((int)(((WALL_WIDTH/2.0f)/MapScaleX)));
        nAlignGridXP2= ((int)(((WALL_WIDTH)/MapScaleX)));
        nAlignGridYP1= ((int)(((WALL_WIDTH/2.0f)/MapScaleY)));
        nAlignGridYP2= ((int)(((WALL_WIDTH)/MapScaleY)));

        isMapConfigured = true;

        MapWinSizeX = SystemHeight - MapWinPorchX*2;
        MapWinSizeY = SystemWidth - MapWinPorchY*2;

        // Map units per window pixel. For example, 250 columns × pitch 200 = 50000 units over a
        // 1000-pixel window gives 50.
        MapScaleX = (float) (MapSizeCol*GridLength) / (float) (MapWinSizeX);
        MapScaleY = (float) (MapSizeRow*GridLength) / (float) (MapWinSizeY);

        MapRealSizeX = MapSizeCol*GridLength/(WALL_WIDTH);
        MapRealSizeY = MapSizeRow*GridLength/WALL_WIDTH;
        // For example, a 1080-pixel view with pitch 200 and 250 rows gives 1080 / 50000 = 0.0216.
        MmPerPixels = (float) SystemHeight/(float) (GridLength*MapSizeRow);

        MmRobotDim1 = ROBOT_DIM1*MmPerPixels;
        MmRobotDim2 = ROBOT_DIM2*MmPerPixels;
        MmRobotDim3 = ROBOT_DIM3*MmPerPixels;
        MmRobotDim4 = ROBOT_DIM4*MmPerPixels;

        // The laser margin is 1.5 times the first robot dimension. drawRobot and StaticMap add it
        // to the map extent when they choose a zoom step.
        nLaserSize = (int) (MmRobotDim1*3.0f/2.0f);

        PointF ptPorch = new PointF(MapWinPorchX, MapWinPorchY);
        PointF ptMapWinSize = new PointF(MapWinSizeX, MapWinSizeY);

        // The origin is the centre of the drawing window, which is offset by the porch.
        mOriginPoint.x = MapWinSizeX/2 + MapWinPorchX;
        mOriginPoint.y = MapWinSizeY/2 + MapWinPorchY;

        // A maximum of -1 and a minimum of 2000 make the first fillArray replace both ends.
        // drawMap treats a maximum of (-1, -1) as meaning nothing has been drawn yet.
        mRobatMaxPoint.x = -1;
        mRobatMaxPoint.y = -1;

        mRobatMinPoint.x = 2000;
        mRobatMinPoint.y = 2000;

        mRobatDistancePoint.x = 0;
        mRobatDistancePoint.y = 0;

        // Zoom steps from 10× down to 2×. For step i, widthArray[i] is the view width divided by
        // the ratio, and scaleRect[i] is a square of side height × ratio centred on the view. For
        // example, a 1000-pixel view at ratio 2 gives widthArray 500 and the rectangle (-500,
        // -500, 1500, 1500).
        float[] ratioList ={10, 9, 8, 7, 6, 5, 4,3, (float)2.6, (float)2.4, (float)2.2, (float)2};

        // zoom steps: visible width and square target rect per ratio
        for (int i =0; i < SCALE_STEP;i++) {

            widthArray[i] = (int) (SystemOriginWidth / ratioList[i]);
            scaleRatio[i] = ratioList[i];
            float fNewSize = SystemHeight*ratioList[i];
            float fNewWidth  = (SystemOriginHeight - fNewSize)/2.0f;

            scaleRect[i] = new Rect((int) fNewWidth, (int) fNewWidth, (int) (fNewWidth + fNewSize),
                    (int) (fNewWidth + fNewSize));

        }

        // New bitmaps replace any previous ones. Assigning bitmapForView to mapView.bitmap below
        // makes the view show what drawMap and StaticMap copy into it.
        bitmapAll = new CLastScan8Bitmap(SystemHeight, SystemWidth);
        bitmapAll.setupArray();
        bitmapForView = new CBitmap(SystemOriginHeight, SystemOriginWidth);
        bitmapWall = new CBitmap(SystemHeight, SystemWidth);

        bitmapScanned = new CScanBitmap(SystemHeight, SystemWidth);
        bitmapScanned.initPoints();
        bitmapLastScanned = new CLastScan8Bitmap(SystemHeight, SystemWidth);
        bitmapLastScanned.setupArray();
        bitmapFlanger = new CBitmap(SystemHeight, SystemWidth);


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

        mapView.bitmap = bitmapForView;
        clearMapMemory();

    }

    @Override
    public void addConfigData(byte[] data_user_command) {
        Log.d("8888", " addConfigData()=>>");
        //是不是有map大小的資訊,
        if ( (data_user_command[0] !=0) || (data_user_command[1] !=0)){
            mapinitial[0] = data_user_command[0]&0xFF;
            mapinitial[0] += (data_user_command[1]&0xFF)<<8;

            mapinitial[1] = data_user_command[2]&0xFF;
            mapinitial[1] += (data_user_command[3]&0xFF)<<8;

            mapinitial[2] = data_user_command[4]&0xFF;
            mapinitial[2] += (data_user_command[5]&0xFF)<<8;
        }
    }

    @Override
    protected void createThread(){
        Log.d("8888", " Eltador:createThread bStart ="+bStart);
        if (mUpdateMapThread == null && !bStart) {
            if (mapData == null) {
                mapData = new ArrayList<Object>();
            }
            nDelayMs = 100;
            updateDynamicMap();
            bStart = true;
            getListener().eltadorReadyForDynamic(); //開始地圖向機器人要資料
        }
        else {
            Log.d("8888", "大問題  mUpdateMapThread!= null || bStart");
        }
    }

    @Override
    public void addDynamicMapData(byte[] data_user_command) {
        Log.d("8888", " addData()=>>");
        if (mapData == null) {
            Log.d("8888", " mapData ==null");
            return;
        }
        synchronized (lock) {
            mapData.add(data_user_command);

            Log.d("8888", " count= "+mapData.size());
            nUpdateFramePerCount = mapData.size();
            if (nUpdateFramePerCount<1)
                nUpdateFramePerCount =1;
        }
    }

    @Override
    public void updateDynamicMap()
    {
        Log.d("8888", " Eltador:updateDynamicMap bStart ="+bStart);
        m_done = false;

        mUpdateMapThread = new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] processBlock ;
                while (!m_done && !m_done) {
                    ArrayList queue = mapData;
                    if (queue.size() > 0) {
                        processBlock =null;
                        // Only the removal is done under lock. The block is drawn outside it, so
                        // addDynamicMapData can keep queueing while a frame is drawn.
                        synchronized (lock) {
                            if (queue.get(0) instanceof String) {
                                String s = (String) queue.get(0);
                                SDKLog.c("mapData.get(0) instanceof String>>"+s);
                                Log.d("8888", " mapData.size() >0 "+s);
                            }
                            else
                            {
                                processBlock = (byte[]) queue.get(0);
                            }
                            queue.remove(0);
                        }
                        if (processBlock !=null){
                            DrawScanBlock(processBlock );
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
     * Decodes one dynamic packet. A 6-byte packet is a robot posture only and redraws the current
     * map7 without new cells. Longer packets are a RunLengthHeader, run-length bytes and a
     * one-byte checksum. Packets shorter than the header, larger than the grid, or with a wrong
     * checksum are dropped.
     */
    private void ProcessDynamicMapData(byte[] data) {
        int nDataLength = data.length;

        if (nDataLength ==6 ){
            RobotPosture header = new RobotPosture(data);
            RunLengthHeader rlHeader = new RunLengthHeader();
            rlHeader.robotX = header.robotX;
            rlHeader.robotY = header.robotY;
            rlHeader.nRobotPostureIndex = header.nRobotPostureIndex;
            drawMap( rlHeader,null, PublicDef.MapType.RobotPosition);
            return;
        }
        else if(nDataLength<RunLengthHeader.size()) {
            return;
        }
        // compare check sum

        RunLengthHeader header = new RunLengthHeader(data);
        if (header.width < 0 || header.height < 0
                || header.width > nMapCol || header.height > nMapRow) {
            return;
        }

        int dataSize = header.width*header.height;
        int nRunLengthHeaderSize = RunLengthHeader.size();
        int nRunLengthDataSize = nDataLength - nRunLengthHeaderSize-1;

        int checkSum=0;
        // The checksum is the low byte of the sum of every byte except the last, compared after
        // masking both sides to 0..255.
        for (int i=0;i<nDataLength-1;i++) {
            checkSum += data[i];
        }
        if ((checkSum&0xFF)!=(data[nDataLength-1]&0xFF)) {
            Log.d("8888", "check sum error ");
            return;
        }
        byte[] resultData = new byte[dataSize];
        Byte defaultByteData = 0;
        Byte[] array = new Byte[]{0,1,4,7};

        int index = 0;

        // Each byte holds a 2-bit index into {0, 1, 4, 7} in its top bits and a run length of 0 to
        // 63 in its low six bits. For example, 0xC5 (11 000101) gives five cells of value 7, and
        // 0x4A (01 001010) gives ten cells of value 1.
        for (int i=0;i<nRunLengthDataSize;i++)
        {
            int offset = i+nRunLengthHeaderSize;
            int nCount = data[offset]&0x3F;
            // The sign-extending >> 6 is harmless because & 0x3 keeps only the two index bits.
            Byte bData = array[(data[offset]>>6)&0x3];
            for (int j =0;j<nCount && index < dataSize;j++) {
                resultData[index] = bData;
                index++ ;
            }
        }


        drawMap( header,resultData, PublicDef.MapType.DynamicMap);

    }

    /**
     * Renders map7 inside the current bounding box into bitmapAll, then draws D8 objects and the
     * docker, and copies the result into bitmapForView. Map data is first written into map7
     * through fillArray. A RobotPosition call only redraws, and it returns early if no map has
     * been drawn yet.
     */
    public void drawMap( RunLengthHeader header,byte[] data, PublicDef.MapType type) {
        Log.d("8888", "drawDynamicMap>>");
        bitmapAll.fillColor(0xffffffff); // make all white

        bitmapScanned.clear();
        bitmapWall.clear();

        if (type!=PublicDef.MapType.RobotPosition) {
            fillArray(header, data);
        }
        else {
            //第一次無資料可以draw喔.....
            if ( (mRobatMaxPoint.x==-1) && (mRobatMaxPoint.y==-1) ) {
                return;
            }
        }

        // Fits the box into a square window. The larger side, at least 100 cells, becomes
        // picWidth, and ratio is pixels per cell. nGapY is added to x and nGapX to y to centre the
        // shorter side. For example, a box 300 wide and 200 tall in a 900-pixel window gives ratio
        // 3, nGapY = 0 and nGapX = 50.
        int offsetX = mRobatMaxPoint.x - mRobatMinPoint.x;
        int offsetY = mRobatMaxPoint.y - mRobatMinPoint.y;
        int picWidth = 0;
        if (offsetX>offsetY)
            picWidth  = offsetX;
        else
            picWidth = offsetY;
        if (picWidth<=100) {
            picWidth = 100;
        }
        float ratio = MapWinSizeX/((float)picWidth);
        int nGapX = (picWidth-offsetY)/2;
        int nGapY = (picWidth-offsetX)/2;
        // Each cell is drawn one pixel larger than the cell pitch, so rounding of the float
        // positions leaves no white seams between neighbouring cells.
        float nMapGridL = (float)MapWinSizeX/((float)picWidth)+1;

        for (int i=mRobatMinPoint.y;i<mRobatMaxPoint.y;i++) {
            for (int j=mRobatMinPoint.x;j<mRobatMaxPoint.x;j++) {
                int value = map7[i][j]&0xFF;// 轉成unsigned int
                float x = ((j - mRobatMinPoint.x+nGapY)) * ratio;
                float y = ((i - mRobatMinPoint.y+nGapX)) * ratio;
                if (value==1) {
                    bitmapAll.FillRectangle(x, y, x + (nMapGridL), y + (nMapGridL), scannedColor7);
                }
                else if (value==4) {
                    bitmapAll.FillRectangle(x, y, x + (nMapGridL), y + (nMapGridL), traccColor7);
                }
                else if (value==7) {
                    bitmapAll.FillRectangle(x, y, x + (nMapGridL), y + (nMapGridL), wallColor7);
                }
                else if(value>99){
                    // Zone values cycle through the seven colours. For example, 100 and 107 use
                    // zoneColorArray[0] and 108 uses zoneColorArray[1]. Values 2, 3, 5, 6 and 8 to
                    // 99 fall through to white.
                    value = zoneColorArray[(value - 100)%7];
                    bitmapAll.FillRectangle(x, y, x + (nMapGridL), y + (nMapGridL), value);
                }
                else {
                    bitmapAll.FillRectangle(x, y, x + (nMapGridL), y + (nMapGridL), 0xFFFFFFFF);
                }
            }
        }

        int desHeight = bitmapAll.height;
        int desWidth = bitmapAll.width;
        Rect rect = new Rect(0, 0,bitmapAll.width, bitmapAll.height);
        Rect rect1 = new Rect(0, 0, desWidth, desHeight);

        // The map centre column and row are expressed in box-relative cells, including the
        // centring gap. The objects and the docker are placed relative to this point. For example,
        // 250 columns, min.x = 100 and nGapY = 0 give smallOriginX = 25.
        int smallOriginX = (MapSizeCol/2 + nGapY) - mRobatMinPoint.x;
        int smallOriginY = (MapSizeRow/2 + nGapX) - mRobatMinPoint.y;

        // Objects are painted in the order carpet, curtain, forbidden, virtual wall, low-cross, so
        // where they overlap the later types cover the earlier ones.
        if (bNewRecordFormat)
        {
            //都轉換到實體資料放大像素回去畫原來位置在圖上smallOriginX與 smallOriginY是中心

            PointF origin = new PointF(smallOriginX,smallOriginY);

            for (D8CarpetObj carpetObj:carpetArrayD8) {
                carpetObj.drawRecord( bitmapAll.canvas,GridLength,origin,ratio);
            }
            for (D8CurtainZoneObj curtainObj:curtainAreaArrayD8) {
                curtainObj.drawRecord( bitmapAll.canvas,GridLength,origin,ratio);
            }
            for (D8ForbiddenZoneObj forbiddenZoneObj:forbiddenAreaArrayD8) {
                forbiddenZoneObj.drawRecord( bitmapAll.canvas,GridLength,origin,ratio);
            }
            for (D8VirtualWallObj virtualObj:virtualWallArrayD8) {
                virtualObj.drawRecord( bitmapAll.canvas,GridLength,origin,ratio);
            }
            for (D8LowCrossObj lowObj:lowCrossArrayD8) {
                lowObj.drawRecord( bitmapAll.canvas,GridLength,origin,ratio);
            }
            }

        //draw docker

        if (nDockerX!=NONE_DOCKER_POSITION) {
            // Docker coordinates are divided by the pitch to get cells, and Y is negated so
            // positive robot Y points up the screen. For example, nDockerX = 400, pitch 200,
            // smallOriginX = 25 and ratio 3 give (2 + 25) × 3 = 81 px.
            float fdockerX = (((float)(nDockerX)/GridLength)+ smallOriginX)*ratio;
            float fdockerY = (((float)(-nDockerY)/GridLength)+ smallOriginY)*ratio;
            drawZoomDockerX( (int) (fdockerX), (int) (fdockerY), ratio);
        }

        // The copy into the bitmap the view displays is locked on mapView, the same monitor
        // drawRobot uses for its copy.
        synchronized (mapView){
            bitmapForView.DrawImage(bitmapAll, rect, rect1);
        }
        Log.d("8888", "drawDynamicMap <<");
    }

    /**
     * Composes the scanned and wall layers onto bitmapAll, picks a zoom step, and draws bitmapAll
     * scaled and centred on the bounding box into bitmapForView. It then places the robot icon and
     * the docker with the same transform. A view update is posted unless the map came from
     * history.
     */
    private void drawRobot(RobotPosture robotPosture){
        Log.d("8888", "drawRobot>>");
        float topX = (float)MapWinSizeX/(nDrawStaticMapCol*2.0f);

        int rowOffset = nStaticMapRowOffset;
        int colOffset = nStaticMapColOffset;
        int nTotalCol = nDrawStaticMapCol;
        int nTotalRow = nDrawStaticMapRow;
        int halfCol = nDrawStaticMapCol/2;
        int halfRow = nDrawStaticMapRow/2;
        SDKLog.c("StaticMap>>>>");
        PointF originPoint = new PointF();
        originPoint.x = halfCol*topX + MapWinPorchX;
        originPoint.y = halfRow*topX + MapWinPorchX;

        PointF centerPoint =	new PointF();
        centerPoint.x = mOriginPoint.x - originPoint.x;
        centerPoint.y = mOriginPoint.y - originPoint.y;

        float mapWidth = mRobatMaxPoint.x - mRobatMinPoint.x;
        float mapHeight = mRobatMaxPoint.y - mRobatMinPoint.y;

        // The distance extents only ever grow until initMap resets them, so the chosen zoom step
        // can only move to wider views during a session.
        if (mapWidth > mRobatDistancePoint.x)
            mRobatDistancePoint.x = (int) mapWidth;
        if (mapHeight > mRobatDistancePoint.y)
            mRobatDistancePoint.y = (int) mapHeight;


        final int desHeight = bitmapAll.height;
        final int desWidth = bitmapAll.width;
        Rect rect = new Rect(0, 0,bitmapAll.width, bitmapAll.height);
        Rect rect1 = new Rect(0, 0, desWidth, desHeight);

        bitmapAll.DrawImage(bitmapScanned, rect, rect1);
        bitmapAll.DrawImage(bitmapWall, rect, rect1);

        Point l_lastScannedMapPos = new Point();
        l_lastScannedMapPos.x = mRobatMinPoint.x + (mRobatMaxPoint.x - mRobatMinPoint.x)/2 - mOriginPoint.x;
        l_lastScannedMapPos.y = mRobatMinPoint.y + (mRobatMaxPoint.y - mRobatMinPoint.y)/2 - mOriginPoint.y;

        float	l_lastScannedWay = 0.0f;
        if (mRobatDistancePoint.x > mRobatDistancePoint.y)
            l_lastScannedWay = mRobatDistancePoint.x + nLaserSize;
        else
            l_lastScannedWay = mRobatDistancePoint.y +  nLaserSize;
        //check which scale ratio we should use
        int l_scaleRatioDepth=SCALE_STEP-1;
        // Picks the first step whose visible width exceeds the extent plus the laser margin, or
        // the last step if none does. For example, with a 1000-pixel view the widths start 100,
        // 111, 125, so an extent of 120 selects step 2 at ratio 8.
        for (int i = 0;i < SCALE_STEP;i++) {
            if (widthArray[i] > l_lastScannedWay) {
                l_scaleRatioDepth = i;
                break;
            }
        }

        synchronized (mapView){
            Rect bitmapRect = new Rect();
            l_lastScannedMapPos.x *= scaleRatio[l_scaleRatioDepth];
            l_lastScannedMapPos.y *= scaleRatio[l_scaleRatioDepth];
            bitmapRect.left = scaleRect[l_scaleRatioDepth].left - l_lastScannedMapPos.x;
            bitmapRect.right = scaleRect[l_scaleRatioDepth].right - l_lastScannedMapPos.x;
            bitmapRect.top = scaleRect[l_scaleRatioDepth].top - l_lastScannedMapPos.y;
            bitmapRect.bottom = scaleRect[l_scaleRatioDepth].bottom - l_lastScannedMapPos.y;
            bitmapForView.DrawImage(bitmapAll, rect, bitmapRect);

            int realPosX, realPosY;
            // Robot position in window pixels, scaled by the zoom ratio and then shifted by
            // bitmapRect.left/top. Subtracting the negated offset is the same as adding it.
            realPosX = (int)(robotPosture.robotX/MapScaleX) + mOriginPoint.x;
            realPosY = (int)(-robotPosture.robotY/MapScaleY) + mOriginPoint.y;
            //scale ration
            realPosX *= scaleRatio[l_scaleRatioDepth];
            realPosY *= scaleRatio[l_scaleRatioDepth];
            realPosX = realPosX - (-bitmapRect.left);
            realPosY = realPosY - (-bitmapRect.top);

            drawZoomRobotIndex(robotPosture.nRobotPostureIndex, realPosX, realPosY, scaleRatio[l_scaleRatioDepth]);

            if (nDockerX !=NONE_DOCKER_POSITION) {
                realPosX = (int)(nDockerX/MapScaleX) + mOriginPoint.x;
                realPosY = (int)(-nDockerY/MapScaleY) + mOriginPoint.y;
                //scale ration
                realPosX *= scaleRatio[l_scaleRatioDepth];
                realPosY *= scaleRatio[l_scaleRatioDepth];
                realPosX = realPosX - (-bitmapRect.left);
                realPosY = realPosY - (-bitmapRect.top);

                drawZoomDockerX( realPosX,realPosY, scaleRatio[l_scaleRatioDepth]);
            }
        }
        if (!bFromHistory){
            mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());
        }
        Log.d("8888", "drawRobot <<");
    }

    /**
     * Draws one queued dynamic block and sets how long the worker sleeps before the next one.
     * initMap runs first if the map is not yet configured. The method always returns 0.
     */
    private int DrawScanBlock(byte[] processBlock) {
        long startTime = SystemClock.uptimeMillis();

        if (!isMapConfigured) {
            initMap();
        }
        bitmapAll.clear();
        bitmapAll.fillColor(0xffffffff); // make all white

        //地圖解碼
        ProcessDynamicMapData(processBlock);

        nUpdateFrameCount++;
        // Every nUpdateFramePerCount frames the delay is set so that a block takes about 100 ms
        // including drawing; for example, 30 ms of work gives a 70 ms sleep and 100 ms or more
        // gives 1 ms. Between checkpoints the delay is 1 ms so a backlog drains quickly.
        if (nUpdateFrameCount>=nUpdateFramePerCount) {
            nUpdateFrameCount = 0;
            if (bCheckSpeed) {
                long endTime = SystemClock.uptimeMillis();
                long fMSec = endTime - startTime;
                Log.d("8888", " fMSec= " + fMSec);
                if (fMSec < 100) {
                    nDelayMs = (int) (100 - fMSec);
                } else
                    nDelayMs = 1;
            }
        }
        else {
            nDelayMs = 1;
        }
        return 0;
    }

    @Override
    public void StaticMap() {
        Log.d("8888", "222 StaticMap>>");
        // The cell pitch is a quarter of the window per hundred cells. For example, a 1000-pixel
        // window and 250 columns give 1000 / 500 = 2 px per cell.
        float topX = (float) MapWinSizeX/(nDrawStaticMapCol*2.0f);
        float topY = (float) MapWinSizeY/(nDrawStaticMapRow *2.0f);

        int rowOffset = nStaticMapRowOffset;
        int colOffset = nStaticMapColOffset;
        int nTotalCol = nDrawStaticMapCol;
        int nTotalRow = nDrawStaticMapRow;
        int halfCol = nDrawStaticMapCol/2;
        int halfRow = nDrawStaticMapRow/2;

        Log.d("8888", "nTotalCol="+ nTotalCol + "nTotalRow="+nTotalRow);
        Log.d("8888", "pitchX="+topX + "rowOffset="+rowOffset+"colOffset="+colOffset);
        PointF originPoint = new PointF();
        originPoint.x = halfCol*topX + MapWinPorchX;
        originPoint.y = halfRow*topY + MapWinPorchX;

        PointF centerPoint =	new PointF();
        centerPoint.x = mOriginPoint.x - originPoint.x;
        centerPoint.y = mOriginPoint.y - originPoint.y;
        Log.d("8888", "StaticMap>>>>");

        float scannedGridLength = STATIC_WALL_WIDTH/MapScaleX;
        int value=0;
        for (int i=0;i<nDrawStaticMapRow;i++)
        {
            for (int j=0;j<nDrawStaticMapCol;j++)
            {
                value = map[i][j];
                if (value ==1) {
                    float x = j*topX+ MapWinPorchX;
                    float y = i*topY+ MapWinPorchY;
                    x = x + centerPoint.x;
                    y = y + centerPoint.y;
                    bitmapScanned.FillRectangle( x,y,x + scannedGridLength, y + scannedGridLength,scannedColor);
                    int nX = (int) x;
                    int nY = (int) y;
                    // Here the bounding box is tracked in window pixels rather than in map7 cells,
                    // and it is later converted to zoom offsets relative to mOriginPoint.
                    if (nX >mRobatMaxPoint.x)
                        mRobatMaxPoint.x = (int) nX;
                    if (nX <mRobatMinPoint.x)
                        mRobatMinPoint.x = (int) nX;
                    if (nY >mRobatMaxPoint.y)
                        mRobatMaxPoint.y = (int) nY;
                    if (nY <mRobatMinPoint.y)
                        mRobatMinPoint.y = (int) nY;
                }
                else if (value ==4) {
                    float x = j*topX+ MapWinPorchX;
                    float y = i*topY+ MapWinPorchY;
                    x = x + centerPoint.x;
                    y = y + centerPoint.y;
                    bitmapScanned.FillRectangle( x,y,x + scannedGridLength, y + scannedGridLength,traccColor);
                    int nX = (int) x;
                    int nY = (int) y;
                    if (nX >mRobatMaxPoint.x)
                        mRobatMaxPoint.x = nX;
                    if (nX <mRobatMinPoint.x)
                        mRobatMinPoint.x = nX;
                    if (nY >mRobatMaxPoint.y)
                        mRobatMaxPoint.y = nY;
                    if (nY <mRobatMinPoint.y)
                        mRobatMinPoint.y = nY;
                }
                else if (value ==7) {
                    float x = j*topX+ MapWinPorchX;
                    float y = i*topY+ MapWinPorchY;
                    x = x + centerPoint.x;
                    y = y + centerPoint.y;
                    bitmapWall.FillRectangle( x,y,x + scannedGridLength, y + scannedGridLength,wallColor);
                    int nX = (int) x;
                    int nY = (int) y;
                    if (nX >mRobatMaxPoint.x)
                        mRobatMaxPoint.x = nX;
                    if (nX <mRobatMinPoint.x)
                        mRobatMinPoint.x = nX;
                    if (nY >mRobatMaxPoint.y)
                        mRobatMaxPoint.y = nY;
                    if (nY <mRobatMinPoint.y)
                        mRobatMinPoint.y = nY;
                }
            }
        }
        Log.d("8888", "3333 StaticMap>>>>");
        float mapWidth = mRobatMaxPoint.x-mRobatMinPoint.x;
        float mapHeight = mRobatMaxPoint.y-mRobatMinPoint.y;

        if (mapWidth > mRobatDistancePoint.x)
            mRobatDistancePoint.x = (int) mapWidth;
        if (mapHeight > mRobatDistancePoint.y)
            mRobatDistancePoint.y = (int) mapHeight;

        final int desHeight = bitmapAll.height;
        final int desWidth = bitmapAll.width;

        Rect rect = new Rect(0, 0,bitmapAll.width, bitmapAll.height);
        Rect rect1 = new Rect(0, 0, desWidth, desHeight);

        bitmapAll.DrawImage(bitmapFlanger, rect, rect1);
        bitmapAll.DrawImage(bitmapScanned, rect, rect1);
        bitmapAll.DrawImage(bitmapWall, rect, rect1);

        //draw docker
        if (nDockerX!=NONE_DOCKER_POSITION) {
            int realPosX, realPosY;
            realPosX = (int)(nDockerX/MapScaleX) + mOriginPoint.x;
            realPosY = (int)(-nDockerY/MapScaleY) + mOriginPoint.y;

            // draw a big circle
            PointF center;
            Size s;
            int circleRadius;
            // Smaller docker circles are used below API 23. The Size passed to FillEllipse is half
            // the radius value, so 10 becomes 5.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                circleRadius   = 8;
            }
            else {
                circleRadius   = 10;
            }
            center = new PointF(realPosX,realPosY);
            s = new Size(circleRadius/2,circleRadius/2);
            bitmapAll.FillEllipse(center, s, robotOuterCoreColor);

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                circleRadius   = 6;
            }
            else {
                circleRadius   = 8;
            }
            //draw a small inner circle
            center = new PointF(realPosX,realPosY);
            s = new Size(circleRadius/2,circleRadius/2);
            bitmapAll.FillEllipse(center, s, dockerInnerCoreColor);
        }

        Point l_lastScannedMapPos = new Point();
        l_lastScannedMapPos.x = mRobatMinPoint.x + (mRobatMaxPoint.x - mRobatMinPoint.x)/2 - mOriginPoint.x;
        l_lastScannedMapPos.y = mRobatMinPoint.y + (mRobatMaxPoint.y - mRobatMinPoint.y)/2 - mOriginPoint.y;

        float	l_lastScannedWay = 0.0f;
        if (mRobatDistancePoint.x > mRobatDistancePoint.y)
            l_lastScannedWay = mRobatDistancePoint.x + nLaserSize;
        else
            l_lastScannedWay = mRobatDistancePoint.y +  nLaserSize;
        //check which scale ratio we should use
        int l_scaleRatioDepth=SCALE_STEP-1;
        for (int i = 0;i < SCALE_STEP;i++) {
            if (widthArray[i] > l_lastScannedWay) {
                l_scaleRatioDepth = i;
                break;
            }
        }
        Log.d("8888", "4444 synchronized (mapView)>>>>");
        Rect bitmapRect = new Rect();
        l_lastScannedMapPos.x *= scaleRatio[l_scaleRatioDepth];
        l_lastScannedMapPos.y *= scaleRatio[l_scaleRatioDepth];
        bitmapRect.left = scaleRect[l_scaleRatioDepth].left - l_lastScannedMapPos.x;
        bitmapRect.right = scaleRect[l_scaleRatioDepth].right - l_lastScannedMapPos.x;
        bitmapRect.top = scaleRect[l_scaleRatioDepth].top - l_lastScannedMapPos.y;
        bitmapRect.bottom = scaleRect[l_scaleRatioDepth].bottom - l_lastScannedMapPos.y;
        bitmapForView.DrawImage(bitmapAll, rect, bitmapRect);
        Log.d("8888", "5555 synchronized (mapView)>>");
        if (!bFromHistory) {
            mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());
        }
        Log.d("8888", "6666 StaticMap <<");
    }

    @Override
    public void askStaticMapData() {
        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData =0;
        legeeDevice.sendUserCommand(sStaticMapCommandStr);
        getListener().showProgress("連線機器人讀取靜態地圖資料,請稍候...",20000);
    }

    //選中歷史清掃紀錄時
    @Override
    public void addCleanRecordConfigData(RecordInfoObj record_info_obj){
        Log.d("8888", " Eltador:addCleanRecordConfigData bStart ="+bStart);

        freeBitmap();
        resetMapConfig();

        eltadorTaskState = WORK_STATE_QUERY_STATIC_MAP;
        bHasStaticMap = true;
        bFromHistory = true;

        nDockerX = record_info_obj.nDockerX;
        nDockerY = record_info_obj.nDockerY;
        nStaticMapDataCRC = record_info_obj.nCRC;
        mapinitial[0] = record_info_obj.nMaxCol;
        mapinitial[1] = record_info_obj.nMaxRow;
        mapinitial[2] = record_info_obj.nPitch;
        // For history records, mapinitial[3] and mapinitial[4] hold the column and row offsets.
        mapinitial[3] = record_info_obj.nOffsetX;
        mapinitial[4] = record_info_obj.nOffsetY;

        nReceiveStaticMapCol = mapinitial[0];
        nReceiveStaticMapRow = mapinitial[1];
        nReceiveStaticMapPinch = mapinitial[2];
        nStaticMapColOffset = mapinitial[3];
        nStaticMapRowOffset = mapinitial[4];
        nStaticMapSN = record_info_obj.nMapSN;

        nTotalCompressStaticMapData  = record_info_obj.nLength;
        nDrawStaticMapRow = nReceiveStaticMapRow;
        nDrawStaticMapCol = nReceiveStaticMapCol;

        //取得全部排列完成的資料
        nTotalStaticMapData = nReceiveStaticMapCol * nReceiveStaticMapRow;
        staticMapArray = new byte[nTotalStaticMapData];
        //取得壓縮資料
        staticMapArrayCompress = null;

        bAskStaticMapData = true;
        eltadorTaskState = WORK_STATE_GET_STATIC_MAP_DATA;
        nCurrentStaticMapPacketNum = 0;
        nCRCRetryCount =0;

        // The map index is inserted as two lowercase hex digits with Locale.ENGLISH. For example,
        // index 10 gives "12AA0a0101".
        sStaticMapCommandStr = String.format( Locale.ENGLISH,"12AA%02x0101",record_info_obj.nMapIndex);

        //開始取得靜態地圖資料
        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData =0;
        legeeDevice.sendUserCommand(sStaticMapCommandStr);
    }

    /**
     * Resends the current static-map request like askStaticMapData but without showing a progress
     * dialog.
     */
    public void reaskStaticMapData(){
        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData =0;
        legeeDevice.sendUserCommand(sStaticMapCommandStr);
    }

    /**
     * Draws the charging-station icon centred on the given pixel position. Here the parameters
     * nDockerX and nDockerY hide the fields of the same name. The drawable is decoded on every
     * call and recycled after drawing. The icon side is half of Docker_Dim × ratio; for example,
     * ratio 3 gives 45 / 2 = 22 px.
     */
    public void drawZoomDockerX( int nDockerX, int nDockerY, float ratio){

        Bitmap myLogo = BitmapFactory.decodeResource(m_Context.getResources(),R.drawable.charging_station);
        Rect src = new Rect(0, 0, myLogo.getWidth(), myLogo.getHeight());

        int nDiagonal = (int)(Docker_Dim*ratio);
        int nIconWidth = nDiagonal/2;

        Rect dst = new Rect(nDockerX - nIconWidth/2 , nDockerY - nIconWidth/2, nDockerX + nIconWidth/2 , nDockerY + nIconWidth/2);
        bitmapAll.DrawUIImageFlip(myLogo, src, dst);//需要flip

        myLogo.recycle();
    }

    /**
     * Draws the robot icon for the given posture. The drawable is chosen by adding the posture
     * index to R.drawable.robot_1, so the posture images must have consecutive resource ids. The
     * icon side is Robot_Dim × ratio; for example, ratio 4 gives 60 px.
     */
    public void drawZoomRobotIndex(int nRobotPostureIndex, int nDockerX, int nDockerY, float ratio){

        Bitmap myLogo = BitmapFactory.decodeResource(m_Context.getResources(),R.drawable.robot_1+nRobotPostureIndex);
        Rect src = new Rect(0, 0, myLogo.getWidth(), myLogo.getHeight());

        int nDiagonal = (int)(Robot_Dim*ratio);
        int nIconWidth = nDiagonal/1;

        Rect dst = new Rect(nDockerX - nIconWidth/2 , nDockerY - nIconWidth/2, nDockerX + nIconWidth/2 , nDockerY + nIconWidth/2);
        bitmapAll.DrawUIImageFlip(myLogo, src, dst);//需要flip

        myLogo.recycle();
    }

    /**
     * Base icon sizes that drawZoomDockerX and drawZoomRobotIndex multiply by the current zoom
     * ratio.
     */
    int Docker_Dim = 15;
    int Robot_Dim = 15;

    // states: 0/1/2 cleaning, 4 homing, 5 resumed, 6 paused, 7 stopped
    @Override
    public void updateRobotWorkState(int nCurrentWorkState) {
        Log.d("8888", " updateRobotWorkState ");
        // A repeated state does nothing, so each transition runs its action only once.
        if (this.nCurrentWorkState ==nCurrentWorkState) {
            return;
        }
        // Out of pause (6), only a return to cleaning (0, 1 or 2) resumes; any other new state is
        // just logged.
        if (this.nCurrentWorkState ==6){
            if ((nCurrentWorkState ==0) || (nCurrentWorkState ==1)
                    || (nCurrentWorkState ==2)) {
                resumeClean();
            }
            else {
                Log.d("8888", " eltador updateRobotWorkState 奇怪的state="+nCurrentWorkState);
            }
        }
        else if(this.nCurrentWorkState ==7) {
            processFromStopState(nCurrentWorkState);
        }
        else if(this.nCurrentWorkState ==4) {
            processFromHomingState(nCurrentWorkState);
        }
        else if(nCurrentWorkState ==6) {
            pauseClean();
        }
        this.nCurrentWorkState = nCurrentWorkState;
        // The robot state is mirrored into eltadorTaskState unless a static-map fetch is running,
        // because the fetch handlers drop replies in any other state.
        if (eltadorTaskState != WORK_STATE_QUERY_STATIC_MAP && eltadorTaskState != WORK_STATE_GET_STATIC_MAP_DATA) {
            eltadorTaskState = nCurrentWorkState;
        }
    }

    /**
     * Leaving stop (7) for cleaning or resume (0, 1, 2 or 5) continues the clean when a static map
     * exists and otherwise starts a new one. A pause (6) is handled only when a static map exists.
     */
    public void processFromStopState(int nCurrentWorkState){
        if ((nCurrentWorkState ==0) || (nCurrentWorkState ==1)
                || (nCurrentWorkState ==2) ||(nCurrentWorkState ==5)) {
            if (bHasStaticMap) {
                Log.d("8888", " processFromStopState=ContinueClean ");
                ContinueClean();
            } else {
                Log.d("8888", " processFromStopState=StartClean ");
                StartClean();
            }
        }
        else if (nCurrentWorkState ==6) {
            if (bHasStaticMap) {
                Log.d("8888", " processFromStopState 暫停有靜態地圖=");
                ContinueCleanPause();
            } else {
                Log.d("8888", " processFromStopState 暫停卻沒有靜態地圖=");
            }
        }
    }

    /**
     * Same cleaning rule as processFromStopState, but a pause while homing always calls
     * pauseClean, whether or not a static map exists.
     */
    public void processFromHomingState(int nCurrentWorkState){
        if ((nCurrentWorkState ==0) || (nCurrentWorkState ==1)
                || (nCurrentWorkState ==2) ||(nCurrentWorkState ==5)) {

            if (bHasStaticMap) {
                Log.d("8888", " processFromStopState=ContinueClean ");
                ContinueClean();
            } else {
                Log.d("8888", " processFromStopState=StartClean ");
                StartClean();
            }
        }
        else if (nCurrentWorkState ==6) {
            pauseClean();
        }
    }

    /**
     * Writes the raw compressed map, the first nReceiveStaticMapData bytes, to a timestamped .bin
     * file in the public Documents directory. It must run before staticMapArrayCompress is
     * released. If storage is not mounted or the directory cannot be created, it returns silently,
     * and write errors are only logged.
     */
    public void saveMapFile() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }

        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                return;
            }
        }

        // The name has one-second resolution, so two saves within the same second write to the
        // same file and the second overwrites the first.
        String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".bin";
        String path = file.getPath() + File.separator + imageFileName;

        File newFile = new File(path);
        try (FileOutputStream outStream = new FileOutputStream(newFile)) {
            outStream.write(staticMapArrayCompress, 0, nReceiveStaticMapData);
            outStream.flush();
        } catch (FileNotFoundException e) {
            Log.d("SAVE", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("SAVE", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Parses the legacy 32-bit combined block. It holds sections for walls, forbidden zones and
     * curtains, each a count byte followed by count × 16 bytes, and then a name flag byte and a
     * zero-terminated name of up to 80 bytes. It expects combineData to contain every section it
     * announces.
     */
    public void processCombineData32( byte[] combineData) {
        int nDataLength = 0;
        int nIndex = 0;
        byte data = combineData[nIndex];
        nIndex = nIndex + 1;
        virtualWallArray.clear(); //virtual wall
        forbiddenAreaArray.clear(); //forbidden Area
        curtainAreaArray.clear(); //curtain Area
        lowCrossArray.clear();// 越障

        nDataLength = data*16 +1;
        if (data >0) {
            byte[] wallData = new byte[nDataLength];
            System.arraycopy(combineData , 0, wallData,
                    0, nDataLength);
            processVirtualWallData32( wallData);
        }

        // The wall section starts at 0, so its length is also the offset of the next count. For
        // example, two walls take 33 bytes and the forbidden count is at offset 33.
        nIndex = nDataLength;
        data =   combineData[nIndex];

        nDataLength = data * 16 +1;
        if (data>0) {
            byte[] forbiddenData = new byte[nDataLength];
            System.arraycopy(combineData , nIndex, forbiddenData,
                    0, nDataLength);
            processForbiddenData32(forbiddenData);
        }

        nIndex = nIndex+nDataLength;
        data =  combineData[nIndex];

        nDataLength = data * 16 +1;
        if (data>0) {
            byte[] curtainData = new byte[nDataLength];
            System.arraycopy(combineData , nIndex, curtainData,
                    0, nDataLength);
            processCurtainData32( curtainData);
        }

        nIndex = nIndex+nDataLength;
        data =  combineData[nIndex];

        // The name follows the flag byte and ends at the first zero or after 80 bytes, whichever
        // comes first.
        if ((data>0) && (nIndex+1<combineData.length)) {
            byte nameLength = 0;

            for (int i = 0; i < 80; i++) {
                if (combineData[nIndex + i + 1] == 0) {
                    break;
                } else
                    nameLength++;
            }

            byte[] name_Data = new byte[nameLength];

            System.arraycopy(combineData, nIndex + 1, name_Data,
                    0, nameLength);
            try {
                sMapName = new String(name_Data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                sMapName = null;
                e.printStackTrace();
            }
        }
        else {
            sMapName = null;
           }
    }

    /**
     * Same layout as processCombineData32 with a low-cross section between the curtains and the
     * name. For example, one wall and no other objects put the forbidden count at 17, the curtain
     * count at 18, the low-cross count at 19, the name flag at 20 and the name from 21.
     */
    public void processD7CombineData32( byte[] combineData) {
        int nIndex = 0;
        int nDataLength = 0;
        byte data = combineData[nIndex];
        nIndex = nIndex + 1;
        virtualWallArray.clear(); //virtual wall
        forbiddenAreaArray.clear(); //forbidden Area
        curtainAreaArray.clear(); //curtain Area
        lowCrossArray.clear();// 越障

        nDataLength = data*16 +1;
        if (data >0) {
            byte[] wallData = new byte[nDataLength];
            System.arraycopy(combineData , 0, wallData,
                    0, nDataLength);
            processVirtualWallData32( wallData);
        }

        nIndex = nDataLength;
        data =   combineData[nIndex];

        nDataLength = data * 16 +1;
        if (data>0) {
            byte[] forbiddenData = new byte[nDataLength];
            System.arraycopy(combineData , nIndex, forbiddenData,
                    0, nDataLength);
            processForbiddenData32(forbiddenData);
        }

        nIndex = nIndex+nDataLength;
        data =  combineData[nIndex];

        nDataLength = data * 16 +1;
        if (data>0) {
            byte[] curtainData = new byte[nDataLength];
            System.arraycopy(combineData , nIndex, curtainData,
                    0, nDataLength);
            processCurtainData32( curtainData);
        }

        nIndex = nIndex+nDataLength;
        data =  combineData[nIndex];

        nDataLength = data * 16 +1;
        if (data>0) {
            byte[] lowcrossData = new byte[nDataLength];
            System.arraycopy(combineData , nIndex, lowcrossData,
                    0, nDataLength);
            processLowCrossData32( lowcrossData);
        }

        nIndex = nIndex+nDataLength;
        data =  combineData[nIndex];

        if ((data>0) && (nIndex+1<combineData.length)) {
            byte nameLength = 0;

            for (int i = 0; i < 80; i++) {
                if (combineData[nIndex + i + 1] == 0) {
                    break;
                } else
                    nameLength++;
            }

            byte[] name_Data = new byte[nameLength];

            System.arraycopy(combineData, nIndex + 1, name_Data,
                    0, nameLength);
            try {
                sMapName = new String(name_Data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                sMapName = null;
                e.printStackTrace();
            }
        }
        else {
            sMapName = null;
        }
    }

    /**
     * Reads a count byte and then 16 bytes per wall: x0, y0, x1, y1 as little-endian ints from
     * bytesToInt. Each wall gets the grid size from PublicDef and is stored in virtualWallArray,
     * replacing its previous contents.
     */
    public void processVirtualWallData32(byte[] data) {
        virtualWallArray.clear() ;
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex+1;
        if (nCounts >0) {
            int row = PublicDef.getInstance().getRow();
            int col = PublicDef.getInstance().getCol();
            int pitch = PublicDef.getInstance().getPitch();

            for (int j = 0 ; j < nCounts ; j++) {
                int x0, y0,x1,y1;

                x0 = bytesToInt( data, nIndex); //原為左上
                nIndex+= 4;
                y0 = bytesToInt( data, nIndex);
                nIndex+= 4;
                x1 = bytesToInt( data, nIndex);
                nIndex+= 4;
                y1 = bytesToInt( data, nIndex);
                nIndex+= 4;

                VirtualWallObj virtualWall = new VirtualWallObj(col,row,pitch);
                virtualWall.setPosition( new PointF(x0,y0), new PointF(x1,y1));
                virtualWallArray.add(virtualWall);
            }
        }
    }

    /**
     * Uses the same 16-byte four-int record layout as processVirtualWallData32, producing
     * ForbiddenZoneObj entries in forbiddenAreaArray.
     */
    public void processForbiddenData32(byte[] data) {
        forbiddenAreaArray.clear();
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex + 1;
        if (nCounts >0) {
            int row = PublicDef.getInstance().getRow();
            int col = PublicDef.getInstance().getCol();
            int pitch = PublicDef.getInstance().getPitch();

            for (int j = 0 ; j < nCounts ; j++) {
                int x0, y0,x1,y1;

                x0 = bytesToInt( data, nIndex);
                nIndex+=4;
                y0 = bytesToInt( data, nIndex);
                nIndex+=4;
                x1 = bytesToInt( data, nIndex);
                nIndex+=4;
                y1 = bytesToInt( data, nIndex);
                nIndex+=4;

                ForbiddenZoneObj forbiddenObj = new ForbiddenZoneObj(col,row,pitch);
                forbiddenObj.setPosition( new PointF(x0,y0), new PointF(x1,y1));
                forbiddenAreaArray.add(forbiddenObj);
            }
        }
    }

    /**
     * Curtain zones in the 16-byte record layout, replacing the contents of curtainAreaArray.
     */
    public void processCurtainData32(byte[] data) {
        curtainAreaArray.clear();
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex + 1;
        if (nCounts >0) {

            int row = PublicDef.getInstance().getRow();
            int col = PublicDef.getInstance().getCol();
            int pitch = PublicDef.getInstance().getPitch();

            for (int j = 0 ; j < nCounts ; j++) {
                int x0, y0,x1,y1;
                x0 = bytesToInt( data, nIndex);
                nIndex+=4;
                y0 = bytesToInt( data, nIndex);
                nIndex+=4;
                x1 = bytesToInt( data, nIndex);
                nIndex+=4;
                y1 = bytesToInt( data, nIndex);
                nIndex+=4;

                CurtainZoneObj curtainObj = new CurtainZoneObj(col,row,pitch);
                curtainObj.setPosition( new PointF(x0,y0), new PointF(x1,y1));
                curtainAreaArray.add(curtainObj);
            }
        }
    }

    /**
     * Low-cross objects in the 16-byte record layout, replacing the contents of lowCrossArray.
     * Only processD7CombineData32 reaches this parser.
     */
    public void processLowCrossData32(byte[] data) {
        lowCrossArray.clear();
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex +1;
        if (nCounts >0) {

            int row = PublicDef.getInstance().getRow();
            int col = PublicDef.getInstance().getCol();
            int pitch = PublicDef.getInstance().getPitch();

            for (int j = 0 ; j < nCounts ; j++) {
                int x0, y0,x1,y1;
                x0 = bytesToInt( data, nIndex);
                nIndex+=4;
                y0 = bytesToInt( data, nIndex);
                nIndex+=4;
                x1 = bytesToInt( data, nIndex);
                nIndex+=4;
                y1 = bytesToInt( data, nIndex);
                nIndex+=4;

                LowCrossObj lowcrossObj = new LowCrossObj(col,row,pitch);
                lowcrossObj.setPosition( new PointF(x0,y0), new PointF(x1,y1));
                lowCrossArray.add(lowcrossObj);
            }
        }
    }

    /**
     * Parses the legacy 16-bit combined block with only walls and then forbidden zones, each a
     * count byte followed by count × 8 bytes. For example, three walls take 25 bytes, so the
     * forbidden count is at offset 25.
     */
    public void processCombineData( byte[] combineData) {
        int nDataLength = 0;
        int nIndex = 0;
        byte data = combineData[nIndex];
        nIndex = nIndex + 1;
        virtualWallArray.clear(); //virtual wall
        forbiddenAreaArray.clear(); //forbidden Area
        curtainAreaArray.clear(); //curtain Area

        nDataLength = data*8 +1;
        if (data >0) {
            byte[] wallData = new byte[nDataLength];
            System.arraycopy(combineData , 0, wallData,
                    0, nDataLength);
            processVirtualWallData( wallData);
        }

        nIndex = nDataLength;
        data =   combineData[nIndex];

        if (data>0) {
            nDataLength = data * 8 +1;
            byte[] forbiddenData = new byte[nDataLength];
            System.arraycopy(combineData , nIndex, forbiddenData,
                    0, nDataLength);
            processForbiddenData(forbiddenData);
        }
    }

    /**
     * Reads a count byte and then 8 bytes per wall: four little-endian 16-bit values made signed.
     * For example, 0xFE 0xFF gives 65534 and then -2.
     */
    public void processVirtualWallData( byte[] data) {
        virtualWallArray.clear() ;
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex + 1;
        if (nCounts >0) {
            int row = PublicDef.getInstance().getRow();
            int col = PublicDef.getInstance().getCol();
            int pitch = PublicDef.getInstance().getPitch();

            for (int j = 0 ; j < nCounts ; j++) {
                int x0, y0,x1,y1;

                x0 = (data[nIndex]&0xFF);
                x0 += ((data[nIndex+1]&0xFF)<<8);
                y0 = (data[nIndex+2]&0xFF);
                y0 += ((data[nIndex+3]&0xFF)<<8);

                x1 = (data[nIndex+4]&0xFF);
                x1 += ((data[nIndex+5]&0xFF)<<8);
                y1 = (data[nIndex+6]&0xFF);
                y1 += ((data[nIndex+7]&0xFF)<<8);

                if (x0>32767)
                    x0 = x0 - 0x10000;
                if (y0>32767)
                    y0 = y0 - 0x10000;
                if (x1>32767)
                    x1 = x1 - 0x10000;
                if (y1>32767)
                    y1 = y1 - 0x10000;

                VirtualWallObj virtualWall = new VirtualWallObj(col,row,pitch);
                virtualWall.setPosition( new PointF(x0,y0), new PointF(x1,y1));
                virtualWallArray.add(virtualWall);


                nIndex+=8;

            }
        }
    }

    /**
     * Same 8-byte signed 16-bit records as processVirtualWallData, producing forbidden zones.
     */
    public void processForbiddenData( byte[] data) {
        int row = PublicDef.getInstance().getRow();
        int col = PublicDef.getInstance().getCol();
        int pitch = PublicDef.getInstance().getPitch();
        forbiddenAreaArray.clear();
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex + 1;
        if (nCounts >0) {
            for (int j = 0 ; j < nCounts ; j++) {
                int x0, y0,x1,y1;

                x0 = (data[nIndex]&0xFF);
                x0 += ((data[nIndex+1]&0xFF)<<8);
                y0 = (data[nIndex+2]&0xFF);
                y0 += ((data[nIndex+3]&0xFF)<<8);

                x1 = (data[nIndex+4]&0xFF);
                x1 += ((data[nIndex+5]&0xFF)<<8);
                y1 = (data[nIndex+6]&0xFF);
                y1 += ((data[nIndex+7]&0xFF)<<8);

                if (x0>32767)
                    x0 = x0 - 0x10000;
                if (y0>32767)
                    y0 = y0 - 0x10000;
                if (x1>32767)
                    x1 = x1 - 0x10000;
                if (y1>32767)
                    y1 = y1 - 0x10000;

                ForbiddenZoneObj forbiddenObj = new ForbiddenZoneObj(col,row,pitch);
                forbiddenObj.setPosition( new PointF(x0,y0), new PointF(x1,y1));
                forbiddenAreaArray.add(forbiddenObj);

                nIndex+=8;

            }
        }
    }

    /**
     * Little-endian 32-bit read of buf[offset..offset+3]. For example, 10 27 00 00 gives 10000,
     * and four 0xFF bytes give -1 because the top byte sets the sign bit. The caller must ensure
     * four bytes exist at offset.
     */
    public int bytesToInt(byte[] buf, int offset) {
        int v0d = (int)buf[offset];
        v0d &= 0xFF;
        int v1d = (int)buf[offset+1];
        v1d &= 0xFF;
        int v2d = (int)buf[offset+2];
        v2d &= 0xFF;
        int v3d = (int)buf[offset+3];
        v3d &= 0xFF;
        return (v0d|(v1d<<8)|(v2d<<16)|(v3d<<24));
    }

    /**
     * Parses the D8 combined block into the D8 lists after clearing every list. Walls take count ×
     * 16 + 1 bytes; forbidden zones, curtains, low-cross and, when bSupportCarpet is set, carpets
     * take count × 32 + 1 bytes each. Every section is bounds-checked. On an overrun it returns
     * and keeps the sections already parsed. For example, one wall and two forbidden zones put the
     * curtain count at 17 + 65 = 82.
     */
    public void processD8CombineData32( byte[] combineData) {
        clearAllObj();

        int nIndex = 0;
        if (combineData.length < 1) {
            return;
        }
        byte data = combineData[nIndex++];
        int nDataLength = 0;
        nDataLength = data*16 +1;
        if (data >0) {
            if (nDataLength > combineData.length) {
                return;
            }
            byte[] wallData = new byte[nDataLength];
            System.arraycopy(combineData , 0, wallData,
                    0, nDataLength);

            processVirtualWallData32D8( wallData);
        }

        // When the wall count is 0, nDataLength is 1, so the forbidden count is read at offset 1.
        nIndex = nDataLength;
        if (nIndex < 0 || nIndex >= combineData.length) {
            return;
        }
        data =   combineData[nIndex];
        nDataLength = data * 32 +1;
        if (data>0) {
            if (nDataLength > combineData.length - nIndex) {
                return;
            }
            byte[] forbiddenData = new byte[nDataLength];
            System.arraycopy(combineData , nIndex, forbiddenData,
                    0, nDataLength);

            processForbiddenDataD8(forbiddenData);
        }

        nIndex = nIndex+nDataLength;
        if (nIndex < 0 || nIndex >= combineData.length) {
            return;
        }
        data =  combineData[nIndex];
        nDataLength = data * 32 +1;
        if (data>0) {
            if (nDataLength > combineData.length - nIndex) {
                return;
            }
            byte[] curtainData = new byte[nDataLength];
            System.arraycopy(combineData , nIndex, curtainData,
                    0, nDataLength);

            processCurtainDataD8( curtainData);
        }

        nIndex = nIndex+nDataLength;
        if (nIndex < 0 || nIndex >= combineData.length) {
            return;
        }
        data =  combineData[nIndex];
        nDataLength = data * 32 +1;
        if (data>0) {
            if (nDataLength > combineData.length - nIndex) {
                return;
            }
            byte[] lowcrossData = new byte[nDataLength];
            System.arraycopy(combineData , nIndex, lowcrossData,
                    0, nDataLength);
            processLowCrossDataD8( lowcrossData);
        }

        // The carpet section follows the low-cross section and is parsed only for blocks that
        // start with 0x66, which are the only ones that set bSupportCarpet.
        if (bSupportCarpet){
            nIndex = nIndex+nDataLength;
            if (nIndex < 0 || nIndex >= combineData.length) {
                return;
            }
            data =  combineData[nIndex];
            if (data>0) {
                nDataLength = data * 32 +1;
                if (nDataLength > combineData.length - nIndex) {
                    return;
                }
                byte[] carpetData = new byte[nDataLength];
                System.arraycopy(combineData , nIndex, carpetData,
                        0, nDataLength);
                processCarpetDataD8( carpetData);
            }
        }
    }

    /**
     * Same 16-byte wall records as processVirtualWallData32, but it produces D8VirtualWallObj
     * entries in virtualWallArrayD8.
     */
    public void processVirtualWallData32D8( byte[] data) {
        virtualWallArrayD8.clear();
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex + 1;
        if (nCounts >0) {
            int row = PublicDef.getInstance().getRow();
            int col = PublicDef.getInstance().getCol();
            int pitch = PublicDef.getInstance().getPitch();

            for (int j = 0 ; j < nCounts ; j++) {
                int x0, y0,x1,y1;

                x0 = bytesToInt( data, nIndex); //原為左上
                nIndex+= 4;
                y0 = bytesToInt( data, nIndex);
                nIndex+= 4;
                x1 = bytesToInt( data, nIndex);
                nIndex+= 4;
                y1 = bytesToInt( data, nIndex);
                nIndex+= 4;

                D8VirtualWallObj virtualWall = new D8VirtualWallObj(col,row,pitch);
                virtualWall.setPosition( new PointF(x0,y0), new PointF(x1,y1));
                virtualWallArrayD8.add(virtualWall);
            }
        }
    }

    /**
     * Each forbidden zone takes 32 bytes. D8ForbiddenZoneObj.setRobotPosition decodes them at the
     * given offset, and this loop only advances to the next record.
     */
    public void processForbiddenDataD8( byte[] data) {
        forbiddenAreaArrayD8.clear();
        int row = PublicDef.getInstance().getRow();
        int col = PublicDef.getInstance().getCol();
        int pitch = PublicDef.getInstance().getPitch();
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex + 1;
        if (nCounts >0) {
            for (int j = 0 ; j < nCounts ; j++) {
                D8ForbiddenZoneObj dObj = new D8ForbiddenZoneObj(col,row,pitch);
                dObj.setRobotPosition(data, nIndex);
                forbiddenAreaArrayD8.add(dObj);
                nIndex = nIndex + 32;

            }
        }
    }

    /**
     * Curtain zones as 32-byte records decoded by D8CurtainZoneObj, replacing the contents of
     * curtainAreaArrayD8.
     */
    public void processCurtainDataD8( byte[] data) {
        curtainAreaArrayD8.clear();
        int row = PublicDef.getInstance().getRow();
        int col = PublicDef.getInstance().getCol();
        int pitch = PublicDef.getInstance().getPitch();
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex + 1;

        if (nCounts >0) {
            for (int j = 0 ; j < nCounts ; j++) {
                D8CurtainZoneObj dObj = new D8CurtainZoneObj(col,row,pitch);
                dObj.setRobotPosition(data,nIndex);
                curtainAreaArrayD8.add(dObj);
                nIndex = nIndex + 32;
            }
        }
    }

    /**
     * Carpet areas as 32-byte records decoded by D8CarpetObj. drawMap paints them first, under
     * every other object type.
     */
    public void processCarpetDataD8( byte[] data) {
        carpetArrayD8.clear();
        int row = PublicDef.getInstance().getRow();
        int col = PublicDef.getInstance().getCol();
        int pitch = PublicDef.getInstance().getPitch();
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex + 1;

        if (nCounts >0) {
            for (int j = 0 ; j < nCounts ; j++) {
                D8CarpetObj dObj = new D8CarpetObj(col,row,pitch);
                dObj.setRobotPosition(data,nIndex);
                carpetArrayD8.add(dObj);
                nIndex = nIndex + 32;
            }
        }
    }

    /**
     * Low-cross objects as 32-byte records decoded by D8LowCrossObj, replacing the contents of
     * lowCrossArrayD8.
     */
    public void processLowCrossDataD8( byte[] data) {
        lowCrossArrayD8.clear();
        int row = PublicDef.getInstance().getRow();
        int col = PublicDef.getInstance().getCol();
        int pitch = PublicDef.getInstance().getPitch();
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex +1;
        if (nCounts >0) {
            for (int j = 0 ; j < nCounts ; j++) {
                D8LowCrossObj dObj = new D8LowCrossObj(col,row,pitch);
                dObj.setRobotPosition(data,nIndex);
                lowCrossArrayD8.add(dObj);
                nIndex = nIndex + 32;
            }
        }
    }

    /**
     * Reads a count byte and then 16-byte records of four ints, like the wall parsers, into
     * customZoneArrayD8. drawMap does not draw this list.
     */
    public void processCustomZoneDataD8( byte[] data) {
        customZoneArrayD8.clear();
        int row = PublicDef.getInstance().getRow();
        int col = PublicDef.getInstance().getCol();
        int pitch = PublicDef.getInstance().getPitch();
        int nIndex = 0;
        byte nCounts =data[nIndex];
        nIndex= nIndex + 1;

        int x0,x1,y0,y1;


        if (nCounts >0) {

            for (int j = 0 ; j < nCounts ; j++) {
                x0 = bytesToInt( data, nIndex); //原為左上
                nIndex+= 4;
                y0 = bytesToInt( data, nIndex);
                nIndex+= 4;
                x1 = bytesToInt( data, nIndex);
                nIndex+= 4;
                y1 = bytesToInt( data, nIndex);
                nIndex+= 4;

                CustomZoneObj customObj = new CustomZoneObj(col,row,pitch);
                customObj.setPosition( new PointF(x0,y0), new PointF(x1,y1));
                customZoneArrayD8.add(customObj);
            }
        }
    }

}
