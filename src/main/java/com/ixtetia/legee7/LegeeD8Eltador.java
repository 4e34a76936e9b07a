/*
 * Turns packets from a robot into a drawn map. Static map headers and run-length blocks are
 * received, checked with a checksum, decoded into the 1000 by 1000 cell grid map7, and rendered
 * with their zone objects onto bitmapAll, which is then copied into the view's bitmap. A static
 * fetch is a small state machine on eltadorTaskState: queryStaticMap, then addStaticMapConfigData
 * or a record method sets up and sends the request, then addStaticMapData or
 * addStaticMapDataLegee7 validates the block and calls initMap before ProcessStaticMapData. Live
 * blocks queued by addDynamicMapData are drained by the worker thread from createThread through
 * the same drawMap path. Both paths share the grid, bounding box and bitmaps, and initMap must run
 * first because it creates the bitmaps and resets the box.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

/**
 * Holds one map session: the decoded grid and its drawn bounding box, the parsed zone objects in
 * two families, and the pacing fields of the dynamic drawing loop. The plain lists are filled from
 * the 0xAA, 0xBB and 0xCC record layouts, and the D8 lists from the D8 layout. Base-class fields
 * such as mapinitial, bitmapAll and eltadorTaskState carry state from one method to the next.
 */
public class LegeeD8Eltador extends Eltador {

    /**
     * ARGB fill colours that drawMap uses for grid values 1, 4 and 7. The leading 0xff byte makes
     * each one fully opaque. StaticMap uses the inherited colour fields instead of these.
     */
    public static int scannedColor7 = 0xfff4f3f9;
    public static int traccColor7 = 0xffa4e4f7;
    public static int wallColor7 = 0xff546da0;

    /**
     * Parses the static map reply in addStaticMapConfigData. Its fields are copied into the
     * base-class fields straight after processData, so it is only read at that point.
     */
    public Legee7StaticMapHeader staticMapHeader = new Legee7StaticMapHeader();

    /**
     * Objects from the 0xAA, 0xBB and 0xCC record layouts. drawMap does not draw these lists.
     * clearAllObj and the per-kind parsers empty them before refilling.
     */
    public ArrayList<VirtualWallObj> virtualWallArray = new ArrayList<>();
    public ArrayList<ForbiddenZoneObj> forbiddenAreaArray = new ArrayList<>();

    public ArrayList<CurtainZoneObj> curtainAreaArray = new ArrayList<>();

    public ArrayList<LowCrossObj> lowCrossArray = new ArrayList<>();


    /**
     * Objects from the D8 layout (0xDD and 0xEE records). drawMap draws them only while
     * bNewRecordFormat is true, in the order carpet, curtain, forbidden, wall, low cross, custom,
     * so later kinds paint over earlier ones.
     */
    public ArrayList<D8VirtualWallObj> virtualWallArrayD8 = new ArrayList<>();
    public ArrayList<D8ForbiddenZoneObj> forbiddenAreaArrayD8 = new ArrayList<>();

    public ArrayList<D8CurtainZoneObj> curtainAreaArrayD8 = new ArrayList<>();

    public ArrayList<D8LowCrossObj> lowCrossArrayD8 = new ArrayList<>();

    public ArrayList<CustomZoneObj> customZoneArrayD8 = new ArrayList<>();

    /**
     * Filled only when bSupportCarpet is set, which happens only for the 0xEE record variant.
     */
    public ArrayList<D8CarpetObj> carpetArrayD8 = new ArrayList<>();

    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Cell grid indexed map7[row][col], holding 0, 1, 4 or 7 as decoded from run-length data. It
     * persists across blocks: fillArray overwrites only the block's rectangle, and clearMapMemory,
     * called from initMap and addStaticMapConfigData, zeroes the whole grid.
     */
    int map7[][];

    /**
     * Grid bounds used by allocMapMemory, clearMapMemory and isBlockInMap. If they change after
     * construction without a new allocMapMemory call, isBlockInMap would check against bounds that
     * map7 does not have.
     */
    int nMapRow = 1000;
    int nMapCol = 1000;

    /**
     * True only when the last processed record had an object section that was parsed. drawMap
     * checks it before drawing the D8 lists, and addStaticMapData clears it before each block.
     */
    boolean bNewRecordFormat = false;

    /**
     * Set to true by the 0xBB to 0xEE record variants. processMapOneBlock never sets it back to
     * false.
     */
    public Boolean b32BitData = false;

    /**
     * Name decoded as UTF-8 from the record's name field. It is null when the name length byte is
     * zero or not positive, or when the name would start past the end of the data.
     */
    public String sMapName = null;

    /**
     * Reset to false at the start of processMapOneBlock and set only for 0xEE records.
     * processD8CombineData32 reads it to decide whether a carpet section follows the 80-byte name
     * field.
     */
    boolean bSupportCarpet = false;

    /**
     * Icon edge in pixels before scaling. drawZoomDockerX and drawZoomRobotIndex multiply it by
     * the zoom ratio, so at ratio 4 the value 15 becomes a 60 pixel square.
     */
    int Docker_Dim = 15;
    int Robot_Dim = 15;

    /**
     * Allocates map7 immediately, because clearMapMemory and fillArray index it without null
     * checks and can be reached from the first packet.
     */
    public LegeeD8Eltador(Handler handler, CMapView view, LEGEE legee) {
        super(handler, view, legee);
        allocMapMemory();
    }

    /**
     * Replaces the grid with a fresh zeroed array of nMapRow by nMapCol ints. With the defaults
     * that is one million cells.
     */
    public void	allocMapMemory()
    {
        map7 = new int[nMapRow][nMapCol];
    }
    //清map內的記憶體
    public void	clearMapMemory() {
        // Zeroes every cell in place and keeps the same array, so the next decoded blocks start
        // from an all-unscanned grid. Value 0 draws nothing in drawMap.
        for (int y=0;y<nMapRow;y++) {
            for (int x=0;x<nMapCol;x++) {
                map7[y][x] =0;
            }
        }
    }
    /*******************************************
     詢問靜態地圖
     *******************************************/
    @Override
    public void queryStaticMap() {
        // The task state is set before the command is sent so that the reply, handled by
        // addStaticMapConfigData, passes its state check. The progress dialog gets a 10000 ms
        // limit and is hidden by that handler.
        Log.d("8888"," getStaticMap ");
        eltadorTaskState = WORK_STATE_QUERY_STATIC_MAP;
        getListener().showProgress("連線機器人詢問靜態地圖,請稍候..." ,10000);
        legeeDevice.sendUserCommand("109968");

    }
    /*******************************************
     Eltador 接收靜態地圖 基本資訊
     *******************************************/
    @Override
    public void addStaticMapConfigData(byte[] data_user_command) {
        Log.d("8888"," Eltador:addStaticMapConfigData bStart =" + bStart);
        getListener().hideProgress();

        // Replies that arrive when no static-map query is pending are dropped, so a late or
        // repeated reply cannot restart a fetch.
        if (eltadorTaskState != WORK_STATE_QUERY_STATIC_MAP) {
            Log.d("8888", " eltadorTaskState!=WORK_STATE_QUERY_STATIC_MAP");
            return;
        }
        // Accepts only a reply whose first byte is 17 (0x11) and whose second byte is 0x99, and
        // parses the header from byte 2. Any other reply ends the fetch through the else branch,
        // which moves on with gotoNextAction.
        if(data_user_command[0] == 17 && (data_user_command[1] & 0xFF) ==0x99) {
            staticMapHeader.processData(data_user_command,2);
            // A column count of zero means the robot reports no stored map. bHasStaticMap is
            // cleared, which later makes processFromStopState and processFromHomingState call
            // StartClean instead of ContinueClean.
            if(staticMapHeader.nReceiveStaticMapCol == 0) {
                //沒地圖

                bHasStaticMap = false;
                Log.d("8888", " 沒有靜態地圖 =");
                eltadorTaskState = WORK_STATE_STOP;
                gotoNextAction();
                return;
            }

            bFromHistory = false;
            bHasStaticMap = true;

            nReceiveStaticMapCol = staticMapHeader.nReceiveStaticMapCol ;
            nReceiveStaticMapRow  = staticMapHeader.nReceiveStaticMapRow ;
            nReceiveStaticMapPinch  = staticMapHeader.nReceiveStaticMapPinch;
            // mapinitial holds columns, rows and pitch in slots 0 to 2. initMap reads these slots
            // and skips all setup while slot 1 (rows) is zero.
            mapinitial[0] = staticMapHeader.nReceiveStaticMapCol ;
            mapinitial[1] = staticMapHeader.nReceiveStaticMapRow  ;
            mapinitial[2] = staticMapHeader.nReceiveStaticMapPinch;

            nStaticMapColOffset  = staticMapHeader.nStaticMapColOffset;
            nStaticMapRowOffset  = staticMapHeader.nStaticMapRowOffset;
            nDockerX = staticMapHeader.nDockerX;
            nDockerY = staticMapHeader.nDockerY;

            nTotalCompressStaticMapData = staticMapHeader.nDataLength;
            nDrawStaticMapRow = nReceiveStaticMapRow;
            nDrawStaticMapCol = nReceiveStaticMapCol;
            // Buffer sized from the header's data length. processMapOneBlock later replaces it
            // with one sized from the block's own length field.
            staticMapArrayCompress = new byte[nTotalCompressStaticMapData];

            bAskStaticMapData = true;
            eltadorTaskState = WORK_STATE_GET_STATIC_MAP_DATA;// 開始拿靜態地圖資料
            nCurrentStaticMapPacketNum = 0;
            nCRCRetryCount = 0;//重試3次後就放棄, 進入閒置

            // The grid is cleared before the data request so that stale cells from an earlier map
            // cannot show around the new block.
            clearMapMemory();
            sStaticMapCommandStr = "12AA68";
            askStaticMapData();
        }else {
            Log.d("8888"," data_user_command[0] ==0x11 && (data_user_command[1]& 0xFF) ==0x99");
            bAskStaticMapData = false;
            eltadorTaskState = WORK_STATE_STOP;
            gotoNextAction();

        }

    }

    /**
     * Parses one complete record. Bytes 0 and 1 are 0x55 plus a layout tag, and bytes 2 to 5 and 6
     * to 9 are the little-endian lengths of the compressed map and of the object section. The
     * compressed map starts at byte 10, and the object section follows it at 10 plus
     * compressLength. For example, length bytes 10 00 00 00 give 16, so the objects start at byte
     * 26. Any other first two bytes mean the record has no lengths, and everything after byte 10
     * is taken as map data.
     */
    public void processMapOneBlock(byte[] data)
    {
        int compressLength = 0;
        if (staticMapArrayCompress != null) {
            staticMapArrayCompress = null;
        }
        // Objects from the previous record are dropped first, so a record without an object
        // section leaves every list empty.
        clearAllObj();

        bSupportCarpet = false;
        if( (( (int)data[0] & 0xFF) == 0x55) && (((int)data[1] & 0xFF) == 0xAA))//有新的資料格式
        {
            compressLength = (int)(data[2] & 0xFF) + ((data[3]& 0xFF)<<8)+((data[4]& 0xFF)<<16)+((data[5]& 0xFF)<<24);
            int combineDataLength = (int)(data[6] & 0xFF) + ((data[7]& 0xFF)<<8)+((data[8]& 0xFF)<<16)+((data[9]& 0xFF)<<24);

            // Tag 0xAA: the objects use 16-bit coordinates and are parsed by processCombineData.
            if(combineDataLength > 0) {
                //有線限虛擬牆,禁區,窗簾資料
                byte[] combineData = new byte[combineDataLength];
                System.arraycopy(data, 10+compressLength, combineData, 0, combineDataLength);
                processCombineData(combineData);
                bNewRecordFormat = true;
            }
            else
            {
                bNewRecordFormat = false;
            }
        } else if( (( (int)data[0] & 0xFF) == 0x55) && (((int)data[1] & 0xFF) == 0xBB))//有新的資料格式
        {
            compressLength = (int)(data[2] & 0xFF) + ((data[3]& 0xFF)<<8)+((data[4]& 0xFF)<<16)+((data[5]& 0xFF)<<24);
            int combineDataLength = (int)(data[6] & 0xFF) + ((data[7]& 0xFF)<<8)+((data[8]& 0xFF)<<16)+((data[9]& 0xFF)<<24);
            // Tag 0xBB: 32-bit coordinates for walls, forbidden zones and curtains, parsed by
            // processCombineData32.
            b32BitData = true;
            if(combineDataLength > 0) {
                //有線限虛擬牆,禁區,窗簾資料
                byte[] combineData = new byte[combineDataLength];
                System.arraycopy(data, 10+compressLength, combineData, 0, combineDataLength);
                processCombineData32(combineData);
                bNewRecordFormat = true;
            }
            else
            {
                bNewRecordFormat = false;
            }
        }
        else if( (( (int)data[0] & 0xFF) == 0x55) && (((int)data[1] & 0xFF) == 0xCC))//有新的資料格式
        {
            compressLength = (int)(data[2] & 0xFF) + ((data[3]& 0xFF)<<8)+((data[4]& 0xFF)<<16)+((data[5]& 0xFF)<<24);
            int combineDataLength = (int)(data[6] & 0xFF) + ((data[7]& 0xFF)<<8)+((data[8]& 0xFF)<<16)+((data[9]& 0xFF)<<24);
            // Tag 0xCC: like 0xBB plus a low-cross section, parsed by processD7CombineData32.
            b32BitData = true;
            if(combineDataLength > 0) {
                //有線限虛擬牆,禁區,窗簾資料
                byte[] combineData = new byte[combineDataLength];
                System.arraycopy(data, 10+compressLength, combineData, 0, combineDataLength);
                processD7CombineData32(combineData);
                bNewRecordFormat = true;
            }
            else
            {
                bNewRecordFormat = false;
            }
        }
        else if( (( (int)data[0] & 0xFF) == 0x55) && (((int)data[1] & 0xFF) == 0xDD))//有新的資料格式
        {
            compressLength = (int)(data[2] & 0xFF) + ((data[3]& 0xFF)<<8)+((data[4]& 0xFF)<<16)+((data[5]& 0xFF)<<24);
            int combineDataLength = (int)(data[6] & 0xFF) + ((data[7]& 0xFF)<<8)+((data[8]& 0xFF)<<16)+((data[9]& 0xFF)<<24);
            // Tag 0xDD: the D8 layout with 32-byte zone entries and custom zones, which fills the
            // D8 lists.
            b32BitData = true;
            if(combineDataLength > 0) {
                //有線限虛擬牆,禁區,窗簾資料
                byte[] combineData = new byte[combineDataLength];
                System.arraycopy(data, 10+compressLength, combineData, 0, combineDataLength);
                processD8CombineData32(combineData);
                bNewRecordFormat = true;
            }
            else
            {
                bNewRecordFormat = false;
            }
        }
        else if( (( (int)data[0] & 0xFF) == 0x55) && (((int)data[1] & 0xFF) == 0xEE))//有新的資料格式
        {
            compressLength = (int)(data[2] & 0xFF) + ((data[3]& 0xFF)<<8)+((data[4]& 0xFF)<<16)+((data[5]& 0xFF)<<24);
            int combineDataLength = (int)(data[6] & 0xFF) + ((data[7]& 0xFF)<<8)+((data[8]& 0xFF)<<16)+((data[9]& 0xFF)<<24);
            b32BitData = true;
            // Tag 0xEE: the D8 layout followed by a carpet section. Only an object section longer
            // than 80 bytes is parsed here. At 80 bytes or fewer the record is drawn without
            // objects and bNewRecordFormat stays false.
            bSupportCarpet = true;
            if(combineDataLength > 80) {
                //有線限虛擬牆,禁區,窗簾資料
                byte[] combineData = new byte[combineDataLength];
                System.arraycopy(data, 10+compressLength, combineData, 0, combineDataLength);
                processD8CombineData32(combineData);
                bNewRecordFormat = true;
            }
            else
            {
                bNewRecordFormat = false;
            }
        }
        else
        {
            // Untagged data: the map length is whatever follows the 10-byte prefix. It is clamped
            // at 0, so a packet shorter than 10 bytes gives an empty map instead of a negative
            // array size.
            compressLength = Math.max(0, data.length - 10);
            bNewRecordFormat = false;
        }

        nTotalCompressStaticMapData = compressLength; //這一包資料
        // The compressed map is copied into a fresh buffer at offset nReceiveStaticMapData.
        // addStaticMapData sets that counter to 0 first, so the block lands at the start of the
        // buffer. The counter then equals the block length, which is what the completion check in
        // the callers compares against.
        staticMapArrayCompress = new byte[nTotalCompressStaticMapData];
        if (compressLength > 0)
            System.arraycopy(data, 10, staticMapArrayCompress, nReceiveStaticMapData, compressLength);
        nReceiveStaticMapData += compressLength; //這一包資料累計多少
        nCurrentStaticMapPacketNum++;

    }


    /**
     * Decodes the whole buffer as one run-length block. A RunLengthHeader at the front gives the
     * target rectangle, and the bytes from RunLengthHeader.size() up to the final checksum byte
     * are the runs. A header whose rectangle does not fit map7 is rejected before any cell is
     * written.
     */
    public void ProcessStaticMapData()
    {

        RunLengthHeader runLengthHeader = new RunLengthHeader(staticMapArrayCompress);
        if(!isBlockInMap(runLengthHeader)) {
            Log.d("8888","static map block out of range");
            return;
        }
        int totalSize = runLengthHeader.width * runLengthHeader.height;
        byte[] cellArray = new byte[totalSize];
        int nDecoderCount =0;
        int nIdx = RunLengthHeader.size();

        // The run bytes exclude both the header and the trailing checksum. With 120 received bytes
        // and a header of H bytes, that is 119 minus H run bytes.
        int nRunLengthSize = (nReceiveStaticMapData - nIdx)-1;

        byte nColorIdx = 0;
        byte nColor = 0;
        byte nCount = 0;
        // Lookup from the 2-bit index to the value stored in map7, which drawMap then colours by.
        // Index 1 gives 1, 2 gives 4 and 3 gives 7, while index 0 leaves the cell empty.
        Byte[] byteArray = new Byte[4];
        byteArray[0] = (byte)0;
        byteArray[1] = (byte)1;
        byteArray[2] = (byte)4;
        byteArray[3] = (byte)7;


        for(int i=0; i < nRunLengthSize; i++)
        {
            //一個Byte分成兩部分處理: 低6bit為數量, 高2bit為顏色索引
            nCount = (byte) (staticMapArrayCompress[i + nIdx] &0x3F);
            // The byte is sign-extended before the shift, so the 0x03 mask is what keeps the index
            // within 0 to 3. Example: 0xC5 is -59 as a byte, -59 >> 6 is -1, and the mask gives 3.
            // So five cells (0xC5 & 0x3F) of value 7 are written.
            nColorIdx = (byte) ((staticMapArrayCompress[i + nIdx] >>6)  &0x03);
            nColor =  byteArray[(int)nColorIdx];

            for(int j=0;j<nCount;j++) {
                // Runs that would go past the rectangle are cut off here. If the runs are too
                // short, the remaining cells stay 0.
                if(nDecoderCount >=totalSize) {
                    Log.d("8888","nDecoderCount >=totalSize ");
                    break;
                }
                cellArray[nDecoderCount++] = nColor;
            }
        }

        // The decoded block goes through the same drawMap path as dynamic blocks, tagged as
        // StaticMap.
        drawMap(runLengthHeader,cellArray, PublicDef.MapType.StaticMap);

    }

    /**
     * Copies the block row by row into map7 at its start position, then widens the bounding box
     * (mRobatMinPoint and mRobatMaxPoint, in cell units here) to cover it. Example: a 20 by 10
     * block at (500, 400) writes rows 400 to 409 and columns 500 to 519, and makes the box at
     * least 500 to 520 by 400 to 410. The max values are exclusive, matching the loops in drawMap.
     */
    public void fillArray(RunLengthHeader runLengthHeader,byte[] cellArray)
    {
        int i;
        int j;
        Log.d("8888","x="+runLengthHeader.startX+"y="+runLengthHeader.startY+"w="+runLengthHeader.width+"h="+runLengthHeader.height);
        int nCount = 0;
        int nMaxX = runLengthHeader.startX+runLengthHeader.width;
        int nMaxY = runLengthHeader.startY+runLengthHeader.height;
        int nMinX = runLengthHeader.startX;
        int nMinY = runLengthHeader.startY;

        // Rejects blocks that fall outside the grid or whose cell array is too short, so neither
        // array is indexed out of range. The bounding box is left untouched in that case.
        if(!isBlockInMap(runLengthHeader) || cellArray == null
                || cellArray.length < runLengthHeader.width * runLengthHeader.height) {
            Log.d("8888","map block out of range");
            return;
        }

        for(j=runLengthHeader.startY;j<runLengthHeader.startY+runLengthHeader.height;j++)
        {

            for(i=runLengthHeader.startX;i<runLengthHeader.startX+runLengthHeader.width;i++)
            {

                map7[j][i] = cellArray[nCount];

                nCount++;
            }
        }
        if( nMaxX > mRobatMaxPoint.x)
        {
            mRobatMaxPoint.x = nMaxX;
        }
        if( nMinX < mRobatMinPoint.x)
        {
            mRobatMinPoint.x = nMinX;
        }
        if( nMaxY> mRobatMaxPoint.y)
        {
            mRobatMaxPoint.y = nMaxY;
        }
        if( nMinY < mRobatMinPoint.y)
        {
            mRobatMinPoint.y = nMinY;
        }

    }
    /**
     * Compares the width with the room left after startX instead of adding startX and width, so
     * very large header values cannot overflow int and pass. Example with 1000 columns: startX 990
     * allows a width up to 10, and width 11 is rejected. Zero width or height is accepted and
     * writes nothing.
     */
    private boolean isBlockInMap(RunLengthHeader header) {
        return header.startX >= 0 && header.startY >= 0
                && header.width >= 0 && header.height >= 0
                && header.width <= nMapCol - header.startX
                && header.height <= nMapRow - header.startY;
    }

    /**
     * Empties every object list of both families. It runs before each record is parsed and again
     * at the start of processD8CombineData32, so the lists hold only objects from the latest
     * record.
     */
    public void clearAllObj() {
        virtualWallArray.clear();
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


    /*******************************************
     接收靜態地圖資料
     *******************************************/

    @Override
    public void addStaticMapData(byte[] data_user_command) {
        Log.d("8888"," Eltador:addStaticMapData bStart =" + bStart);
        // Only accepted while a data request is pending, as set by addStaticMapConfigData or by
        // the record-setup methods.
        if (eltadorTaskState != WORK_STATE_GET_STATIC_MAP_DATA) {
            Log.d("8888", " eltadorTaskState!=WORK_STATE_GET_STATIC_MAP_DATA");
            return;
        }
        // Counters are reset so the block is copied to the start of the buffer and the totals
        // describe this block alone.
        bNewRecordFormat = false;
        nReceiveStaticMapData = 0;
        nTotalCompressStaticMapData = 0;

        if (staticMapArrayCompress != null) {
            staticMapArrayCompress = null;
        }
        clearAllObj();

        processMapOneBlock(data_user_command);
        int	nCRC = 0;
        if(nReceiveStaticMapData>=nTotalCompressStaticMapData ) { //資料收完了 有可能傳送地圖中間失敗,就會收不完整
            // Validation adds every byte before the final one as a signed byte and masks the sum
            // to 8 bits, which gives the same low byte as an unsigned sum. Example: 0xF0 and 0x20
            // add to -16 + 32 = 16, and (240 + 32) & 0xFF is also 16. So a final byte of 0x10
            // passes.
            nStaticMapDataCRC = staticMapArrayCompress[nReceiveStaticMapData-1] &0xFF;
            //最後一個byte是CRC

            for (int x=0;x<nTotalCompressStaticMapData-1;x++) {
                nCRC = nCRC+staticMapArrayCompress[x];
            }
            nCRC = nCRC&0xFF;
            if(nCRC != nStaticMapDataCRC) { //檢查資料signal
                Log.d("8888","77777 nCRC !=nStaticMapDataCRC");
                SDKLog.c("77777 nCRC !=nStaticMapDataCRC nCRC= " + nCRC + "nStaticMapDataCRC=" + nStaticMapDataCRC+ "nCRCRetryCount=" + nCRCRetryCount);
                // The counter starts at 0 when a fetch begins. Failures 1 to 3 request the map
                // again and the fourth gives up, which makes four attempts in all.
                nCRCRetryCount++;
                if(nCRCRetryCount<4) { //重試3次
                    Log.d("8888"," askStaticMapData =" + nCRCRetryCount);
                    nCurrentStaticMapPacketNum = 0;
                    nReceiveStaticMapData = 0;
                    // For stored records (bFromHistory) the expected total and the buffer are also
                    // dropped, so the retry is sized from the next reply alone.
                    if(bFromHistory) {
                        nTotalCompressStaticMapData = 0;
                        if (staticMapArrayCompress != null) {
                            staticMapArrayCompress = null;
                        }
                    }
                    askStaticMapData();
                    return;
                }//重試3次後就放棄, 進入閒置
                Log.d("8888"," retry out of times");
                // On giving up the view is still re-initialised, which leaves an empty map. The
                // buffers are released before moving on to the next action.
                bAskStaticMapData = false;
                eltadorTaskState = WORK_STATE_STOP;

                initMap();
                Log.d("8888"," 取得CRC錯誤, 靜態地圖完成 =");
                staticMapArray = null;
                staticMapArrayCompress = null;
                map = null;
                eltadorTaskState = WORK_STATE_STOP;
                gotoNextAction();
                return;
            }
            getListener().hideProgress();
            bAskStaticMapData = false;

            // saveMapFile reads staticMapArrayCompress and nReceiveStaticMapData, so it must run
            // before that buffer is set to null below.
            if(bFromHistory) {
                saveMapFile();
            }

            // initMap must come first because it builds the bitmaps that drawMap draws on, zeroes
            // map7 and resets the bounding box that fillArray widens.
            initMap();
            ProcessStaticMapData();

            Log.d("8888","111 drawStatic 取得靜態地圖完成 >>");
            staticMapArray = null;
            staticMapArrayCompress = null;
            map = null;
            eltadorTaskState = WORK_STATE_STOP;
            gotoNextAction();
            Log.d("8888","111 drawStatic 取得靜態地圖完成 <<");

        }
    }
    /**
     * Abandons a static fetch the same way the retry limit does: it stops the state,
     * re-initialises the map view and releases the buffers. Unlike that path, it does not call
     * gotoNextAction.
     */
    public void resetMapData() {
        bAskStaticMapData = false;
        eltadorTaskState = WORK_STATE_STOP;

        initMap();
        Log.d("8888"," 取得CRC錯誤, 靜態地圖完成 =");
        staticMapArray = null;
        staticMapArrayCompress = null;
        map = null;
        eltadorTaskState = WORK_STATE_STOP;
    }

    /**
     * Reports the outcome instead of retrying. It returns false when no data request is pending,
     * when the data is incomplete or when the checksum fails; on a checksum failure the counters
     * and buffer are reset so the caller can use reaskStaticMapData. It returns true after the map
     * has been decoded and drawn. Unlike addStaticMapData, it does not reset the counters before
     * parsing and does not touch the progress dialog.
     */
    public boolean addStaticMapDataLegee7(byte[] data_user_command) {
        Log.d("8888"," Eltador:addStaticMapData bStart =" + bStart);
        if (eltadorTaskState != WORK_STATE_GET_STATIC_MAP_DATA) {
            Log.d("8888", " eltadorTaskState!=WORK_STATE_GET_STATIC_MAP_DATA");
            return false;
        }
        clearAllObj();

        processMapOneBlock(data_user_command);
        int	nCRC = 0;
        if(nReceiveStaticMapData>=nTotalCompressStaticMapData ) { //資料收完了 有可能傳送地圖中間失敗,就會收不完整
            nStaticMapDataCRC = staticMapArrayCompress[nReceiveStaticMapData-1] &0xFF;
            //最後一個byte是CRC

            for (int x=0;x<nTotalCompressStaticMapData-1;x++) {
                nCRC = nCRC+staticMapArrayCompress[x];
            }
            nCRC = nCRC&0xFF;
            if(nCRC != nStaticMapDataCRC) { //檢查資料signal
                Log.d("8888","77777 nCRC !=nStaticMapDataCRC");
                SDKLog.c("77777 nCRC !=nStaticMapDataCRC nCRC= " + nCRC + "nStaticMapDataCRC=" + nStaticMapDataCRC+ "nCRCRetryCount=" + nCRCRetryCount);
                nCurrentStaticMapPacketNum = 0;
                nReceiveStaticMapData = 0;
                nTotalCompressStaticMapData = 0;
                if (staticMapArrayCompress != null) {
                    staticMapArrayCompress = null;
                }
                return false;
            }
            bAskStaticMapData = false;
            if(bFromHistory ) {
                saveMapFile();
            }
            initMap();
            ProcessStaticMapData();

            Log.d("8888","111 drawStatic 取得靜態地圖完成 >>");
            staticMapArray = null;
            staticMapArrayCompress = null;
            map = null;
            eltadorTaskState = WORK_STATE_STOP;
            gotoNextAction();
            Log.d("8888","111 drawStatic 取得靜態地圖完成 <<");
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Logs each buffered byte from index 2390 up to the received count. Nothing is logged when
     * fewer bytes than that were received.
     */
    public void dumpData() {

        for(int x=2390;x<nReceiveStaticMapData;x++) {
            Log.d("8888","x=" + x +"data"+ staticMapArrayCompress[x]);
        }
    }
    @Override
    public void initMap() {
        // Without a row count in mapinitial[1] there is nothing to size the map from, so the
        // bitmaps and scales stay as they were.
        if ((mapinitial[1] == 0)) {
            return;
        }

        bCheckSpeed = true;
        nDelayMs = 100;
        nUpdateFramePerCount = 1;
        nUpdateFrameCount = 0;
        // Every size comes from the view width, so the drawing area is square. MapWinSizeY is
        // therefore the width minus twice the vertical porch.
        int nMapX = mapView.getWidth();
        int nMapY = mapView.getWidth();
        int nDrawalbeSize = mapView.getWidth();
        int nDrawalbeSizeB= mapView.getWidth();
        int nOffsetY = mapView.getWidth();

        Log.d("SIZE initMap", String.valueOf(nMapX) + "," + String.valueOf(nMapY));

        MapSizeRow = mapinitial[1];

        MapSizeCol = mapinitial[0];




        GridLength = mapinitial[2];

        nDrawStaticMapCol = MapSizeCol;
        nDrawStaticMapRow = MapSizeRow;



        // Walls are drawn half a grid pitch wide.
        STATIC_WALL_WIDTH = (int)GridLength/2;
        WALL_WIDTH = GridLength/2;

        isMapConfigured = true;


        MapWinSizeX = (nMapX - (MapWinPorchX * 2));                        // 地圖可繪區域
        MapWinSizeY = (nMapY - (MapWinPorchY * 2));                        // 地圖可繪區域, LEGEE機型用了左右寬來當標準


        // Map units per screen pixel. Example: 200 columns at pitch 50 span 10000 units, and with
        // MapWinSizeX 1000 the scale is 10. A robot 500 units right of centre is then 50 pixels
        // right of mOriginPoint.
        MapScaleX = (MapSizeCol * GridLength) / (float) MapWinSizeX;    // 地圖縮放倍率
        MapScaleY = (MapSizeRow * GridLength) / (float) MapWinSizeY;

        nAlignGridXP1 = (int)(WALL_WIDTH / 2.0f / MapScaleX);
        nAlignGridXP2 = (int)(WALL_WIDTH /  MapScaleX);
        nAlignGridYP1 = (int)(WALL_WIDTH / 2.0f / MapScaleY);
        nAlignGridYP2 = (int)(WALL_WIDTH /  MapScaleY);


        // Map extent measured in half-pitch wall widths. For example, 200 columns at pitch 50 give
        // 10000 / 25 = 400.
        MapRealSizeX = ((MapSizeCol * GridLength) / WALL_WIDTH);
        MapRealSizeY = ((MapSizeRow * GridLength) / WALL_WIDTH);

        // Pixels per map unit, based on the row count. The robot dimension fields below use it to
        // convert ROBOT_DIM1 to ROBOT_DIM4 into pixels.
        MmPerPixels = (float) nDrawalbeSize / (GridLength * MapSizeRow);

        MmRobotDim1 = (ROBOT_DIM1 * MmPerPixels);
        MmRobotDim2 = (ROBOT_DIM2 * MmPerPixels);
        MmRobotDim3 = (ROBOT_DIM3 * MmPerPixels);
        MmRobotDim4 = (ROBOT_DIM4 * MmPerPixels);

        nLaserSize = (int)(1.5f*MmRobotDim1);
		PointF mZoomLevel = new PointF(MapWinPorchX, MapWinPorchY);
		PointF mpSize = new PointF(MapWinSizeX, MapWinSizeY);
	   //繪圖原點
	   	mOriginPoint.x = (MapWinSizeX/2) + MapWinPorchX;					
		mOriginPoint.y = (MapWinSizeY/2) +MapWinPorchY;
	  //Robat實際畫面上佔用區域,用來自動縮放調整
		mRobatMaxPoint.x = -1;
		mRobatMaxPoint.y = -1;
		mRobatMinPoint.x = 2000;
		mRobatMinPoint.y = 2000;
		mRobatDistancePoint.x = 0;
		mRobatDistancePoint.y = 0;

        // Zoom factors, from 10x down to 2x.
        float SCALERATIO[] =
        {		//地圖縮放比例
                10.0f,
                9.0f,
                8.0f,
                7.0f,
                6.0f,
                5.0f,
                4.0f,
                3.0f,
                2.6f,
                2.4f,
                2.2f,
                2.0f
        };
        int idx;
        // For each zoom step, widthArray holds how much of the source fits across the view, and
        // scaleRect holds a square of side width times factor, centred on the view. Example: view
        // 1000 and factor 2 give widthArray 500, a side of 2000 and an offset of (1000 - 2000) / 2
        // = -500, so the rectangle is (-500, -500, 1500, 1500).
        for(idx=0;idx<SCALE_STEP;idx++)
        {
            float fScaleR = SCALERATIO[idx];

            widthArray[idx] = (int)((float)nDrawalbeSizeB/ fScaleR);
            scaleRatio[idx] = fScaleR;
            float f = (nDrawalbeSize *fScaleR);
            float n = (nOffsetY-f)/2;
            scaleRect[idx] = new Rect((int)(n),(int)(n),(int)(n+f),(int)(n+f));
        }

        // Fresh bitmaps at the view size. bitmapForView becomes the view's bitmap at the end, and
        // the draw methods compose into bitmapAll before copying into it.
        bitmapAll = new CLastScan8Bitmap(nMapX, nMapY);
        bitmapAll.setupArray();
        bitmapForView = new CBitmap(nOffsetY, nDrawalbeSizeB);
        bitmapWall = new CBitmap(nMapX, nMapY);
        bitmapScanned = new CScanBitmap(nMapX, nMapY);
        bitmapScanned.initPoints();
        bitmapLastScanned = new CLastScan8Bitmap(nMapX, nMapY);
        bitmapLastScanned.setupArray();
        bitmapFlanger = new CBitmap(nMapX, nMapY);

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

        // Zeroing the grid here means that re-initialising the map drops every previously decoded
        // cell.
        clearMapMemory();
    }

    @Override
    public void addConfigData(byte[] data_user_command) {
        Log.d("8888", " addConfigData()=>>");
        // A packet whose first two bytes are both zero is ignored, which keeps the previous
        // configuration. Otherwise three little-endian 16-bit values are read: columns, rows and
        // pitch. For example, C8 00 64 00 32 00 gives 200 columns, 100 rows and pitch 50.
        if ((data_user_command[0] != 0)||(data_user_command[1] != 0))	//配置檔
        {
            mapinitial[0]=((int) data_user_command[0] & 0xff);
            mapinitial[0]+=((data_user_command[1] & 0xff)<<8);

            mapinitial[1]=((int) data_user_command[2] & 0xff);
            mapinitial[1]+=((data_user_command[3] & 0xff)<<8);

            mapinitial[2]=((int) data_user_command[4] & 0xff);
            mapinitial[2]+=((data_user_command[5] & 0xff)<<8);

        }
    }

    @Override
    protected void createThread() {
        Log.d("8888", " Eltador:createThread bStart =" + bStart);
        // Starts the worker only once. If a thread already exists or bStart is set, it only logs.
        // The queue is created before the worker so that the worker's reads of mapData never find
        // null.
        if (mUpdateMapThread == null && !bStart) {

            if (mapData == null) {
                mapData = new ArrayList<>();

            }
            nDelayMs = 100;
            updateDynamicMap();
            bStart = true;
            // The listener is told only after the worker has started and bStart is set.
            getListener().eltadorReadyForDynamic();
        } else {
            Log.d("8888", "大問題  mUpdateMapThread!= null || bStart");
        }
    }

    @Override
    public void addDynamicMapData(byte[] data) {
        Log.d("8888", " addData()=>>");
        // Packets that arrive before createThread has made the queue are dropped.
        if (mapData == null) {
            Log.d("8888", " mapData ==null");
            return;
        }
        synchronized (lock) {
            mapData.add(data);

            Log.d("8888", " count= " + mapData.size());
            // The frame batch size follows the backlog. With 5 queued packets, DrawScanBlock
            // sleeps 1 ms between the next frames and recomputes the paced delay only on the
            // fifth, so a backlog drains quickly.
            nUpdateFramePerCount = mapData.size();
            if (nUpdateFramePerCount < 1) {
                nUpdateFramePerCount = 1;
            }
        }
    }

    @Override
    public void updateDynamicMap() {
        Log.d("8888", " Eltador:updateDynamicMap bStart =" + bStart);
        // The worker polls mapData every nDelayMs until m_done becomes true. Each pass takes at
        // most one item: under the lock it reads and removes the head, then logs and drops String
        // items. Byte arrays are drawn outside the lock, so addDynamicMapData is not blocked while
        // a frame is drawn.
        m_done = false;
        mUpdateMapThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] tmpData = null;
                String tmpStr = null;
                while (!m_done) {
                    if (m_done) {
                        break;
                    }


                    ArrayList queue = mapData;
                    if (queue.size() > 0) {

                        synchronized (lock) {
                            if (queue.get(0) instanceof String) {
                                tmpStr = (String)queue.get(0);
                                SDKLog.c("mapData.get(0) instanceof String>>"+tmpStr);
                                Log.d("8888", " mapData.size() >0 "+tmpStr);
                                tmpData = null;
                            }
                            else {
                                tmpData = (byte[])queue.get(0);
                            }
                            queue.remove(0);
                        }

                        if(tmpData != null ) {
                            DrawScanBlock(tmpData);
                        }

                    }
                    try {
                        // DrawScanBlock rewrites nDelayMs after each frame, so this sleep adapts
                        // to the drawing time.
                        Thread.sleep(nDelayMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        // Priority 10 equals Thread.MAX_PRIORITY.
        mUpdateMapThread.setPriority(10);
        mUpdateMapThread.start();
    }
    private void ProcessDynamicMapData(byte[] Data)
    {
        RobotPosture robotPosture;
        RunLengthHeader runLengthHeader;
        int nLength = Data.length;
        // A 6-byte packet carries only the robot pose. It is drawn over the existing grid without
        // changing any cell.
        if(nLength == 6) {
            robotPosture = new RobotPosture(Data);
            runLengthHeader = new RunLengthHeader();
            runLengthHeader.robotX = robotPosture.robotX;
            runLengthHeader.robotY = robotPosture.robotY;
            runLengthHeader.nRobotPostureIndex = robotPosture.nRobotPostureIndex;
            drawMap(runLengthHeader,null, PublicDef.MapType.RobotPosition);
            return;
        }
        // Packets shorter than a header, other than the 6-byte pose form, are ignored.
        if(nLength < RunLengthHeader.size() ) {
            return;
        }
        runLengthHeader = new RunLengthHeader(Data);
        if(!isBlockInMap(runLengthHeader)) {
            Log.d("8888","dynamic map block out of range");
            return;
        }
        int totalSize = runLengthHeader.width * runLengthHeader.height;
        int nData =0;
        // Uses the same 8-bit checksum as the static map: every byte but the last is summed and
        // masked. A mismatch drops the whole packet before any cell changes.
        for(int i = 0; i < (nLength-1); i++)
        {
            nData = nData + Data[i] ;

        }
        nData= nData&0xFF;
        if(nData != (Data[nLength-1] & 0xFF)) {

            Log.d("8888","check sum error ");
            return;
        }

        // The run bytes are the ones between the header and the trailing checksum byte.
        int nRunLengthSize = (nLength - RunLengthHeader.size())-1;
        int nIdx = RunLengthHeader.size();
        byte nColorIdx = 0;
        byte nColor = 0;
        byte nCount = 0;


        byte[] cellArray = new byte[totalSize];
        int nDecoderCount = 0;
        Byte[] byteArray = new Byte[4];
        byteArray[0] = (byte)0;
        byteArray[1] = (byte)1;
        byteArray[2] = (byte)4;
        byteArray[3] = (byte)7;
        for(int i=0; i < nRunLengthSize; i++)
        {
            //一個Byte分成兩部分處理: 低6bit為數量, 高2bit為顏色索引
            //0為未掃 1為已掃 2為軌跡 3為牆壁, 對應值 0,1,4,7
            nCount = (byte) (Data[i + nIdx] &0x3F);
            nColorIdx = (byte) ((Data[i + nIdx] >>6)  &0x03);
            nColor = byteArray[nColorIdx];
            for(int j=0;j<nCount;j++) {
                if(nDecoderCount >=totalSize) {
                    Log.d("8888","nDecoderCount >=totalSize ");
                    break;
                }
                cellArray[nDecoderCount++] = nColor;
            }
        }

        drawMap(runLengthHeader,cellArray, PublicDef.MapType.DynamicMap);

    }


    /**
     * Repaints the whole frame from map7, then draws the D8 objects, the robot and the docker, and
     * copies the result into the view's bitmap. Static, dynamic and pose-only inputs all arrive
     * here and differ only in whether cells are written first.
     */
    public void drawMap(RunLengthHeader runLengthHeader,byte[] cellArray,PublicDef.MapType eType)
    {
        int i,j;

        Log.d("8888","drawDynamicMap>>");

        int nDx,nDy ;

        // bitmapScanned and bitmapWall are cleared, but the cells in map7 from earlier blocks
        // remain and are drawn again.
        bitmapAll.fillColor(Color.WHITE);//背景白
        bitmapScanned.clear();//透明
        bitmapWall.clear();//透明

        // Pose-only updates do not touch map7. If no block has widened the box yet (max still -1),
        // there is nothing to scale against, so the frame is skipped.
        if(eType != PublicDef.MapType.RobotPosition) {
            fillArray(runLengthHeader,cellArray);
        } else if( (mRobatMaxPoint.x == -1 ) && (mRobatMaxPoint.y == -1) ) {
            return;
        }

        float fx = 0;
        float fy = 0;

        // Scales the bounding box to fill the drawable width. The larger side, at least 100 cells,
        // maps onto MapWinSizeX, and the shorter side is centred. Example: a 60 by 40 cell box in
        // a 1000 pixel window gives nMapPixel 100, nRatio 10, nOffsetB (100 - 60) / 2 = 20 and
        // nOffset (100 - 40) / 2 = 30.
        nDx = (mRobatMaxPoint.x-mRobatMinPoint.x);
        nDy = (mRobatMaxPoint.y-mRobatMinPoint.y);
        int nMaxDimension = nDx > nDy ? nDx : nDy;

        int nMapPixel = (nMaxDimension > 100) ? nMaxDimension : 100;
        float nRatio =MapWinSizeX/(float)nMapPixel;
        int nOffset = (nMapPixel -nDy)/2;
        int nOffsetB = (nMapPixel -nDx)/2;
        // Each cell is drawn one pixel larger than its pitch, so neighbouring rectangles overlap
        // by a pixel.
        float width = MapWinSizeX /(float)nMapPixel + 1;
        float height = MapWinSizeX/(float)nMapPixel + 1;

        // Only cells inside the bounding box are visited. Values 1, 4 and 7 get scannedColor7,
        // traccColor7 and wallColor7, and any other value leaves the white background.
        for(j=mRobatMinPoint.y;j<mRobatMaxPoint.y;j++)
        {
            for(i=mRobatMinPoint.x;i<mRobatMaxPoint.x;i++)
            {
                int value =  map7[j][i];

                if( value == 1 )
                {
                    fx = (i-mRobatMinPoint.x+nOffsetB)*nRatio ;
                    fy = (j-mRobatMinPoint.y+nOffset)*nRatio ;
                    bitmapAll.FillRectangle(fx,fy, fx+width, fy+height,scannedColor7 );
                }
                else if( value == 4 )
                {
                    fx = (i-mRobatMinPoint.x+nOffsetB)*nRatio ;
                    fy = (j-mRobatMinPoint.y+nOffset)*nRatio ;
                    bitmapAll.FillRectangle(fx,fy, fx+width, fy+height,traccColor7);
                }

                else if( value == 7 )
                {
                    fx = (i-mRobatMinPoint.x+nOffsetB)*nRatio ;
                    fy = (j-mRobatMinPoint.y+nOffset)*nRatio ;
                    bitmapAll.FillRectangle(fx,fy, fx+width, fy+height, wallColor7);
                }

            }
        }
        Rect  inRect = new Rect(0,0,bitmapAll.width,bitmapAll.height);
        Rect  outRect = new Rect(0,0,bitmapAll.width,bitmapAll.height);

        // Robot and docker coordinates are relative to the grid centre. nRobotX and nRobotY give
        // that centre in box-relative cells after the centring offsets.
        int  nCenterX = MapSizeCol /2;
        int  nCenterY = MapSizeRow /2;
        int  nRobotX = nCenterX+nOffsetB - mRobatMinPoint.x;
        int  nRobotY = nCenterY+nOffset - mRobatMinPoint.y;

        if(bNewRecordFormat){

            // Zone objects draw with the same origin and ratio as the cells, so they line up with
            // the grid.
            PointF pOrigin = new PointF(nRobotX,nRobotY);
            for (D8CarpetObj cc : carpetArrayD8) {
                cc.drawRecord(bitmapAll.canvas,GridLength,pOrigin,nRatio);
            }
            for (D8CurtainZoneObj cc : curtainAreaArrayD8) {
                cc.drawRecord(bitmapAll.canvas,GridLength,pOrigin,nRatio);
            }

            for (D8ForbiddenZoneObj cc : forbiddenAreaArrayD8) {
                cc.drawRecord(bitmapAll.canvas,GridLength,pOrigin,nRatio);
            }

            for (D8VirtualWallObj cc : virtualWallArrayD8) {
                cc.drawRecord(bitmapAll.canvas,GridLength,pOrigin,nRatio);
            }

            for (D8LowCrossObj cc : lowCrossArrayD8) {
                cc.drawRecord(bitmapAll.canvas,GridLength,pOrigin,nRatio);
            }

            for (CustomZoneObj cc : customZoneArrayD8) {
                cc.drawRecord(bitmapAll.canvas,GridLength,pOrigin,nRatio);
            }
        }


        // World units divided by GridLength give cells, and Y is negated because screen Y grows
        // downward. Example: with GridLength 50, robotX 500 and robotY 250 place the robot 10
        // cells right of and 5 cells above the centre, and nRatio then converts that to pixels.
        int nRobotPosX = (int)(((runLengthHeader.robotX / (float)GridLength) + nRobotX)*nRatio);
        int nRobotPosY = (int)(((-runLengthHeader.robotY / (float)GridLength) + nRobotY)*nRatio);

        drawZoomRobotIndex(runLengthHeader.nRobotPostureIndex,nRobotPosX,nRobotPosY,nRatio);


        if(nDockerX !=NONE_DOCKER_POSITION) { //充電座座標 不是無效值

            int ndx = (int)(((nDockerX / (float)GridLength) + nRobotX)*nRatio);
            int ndy = (int)(((-nDockerY / (float)GridLength) + nRobotY)*nRatio);
            drawZoomDockerX(ndx, ndy,nRatio);
        }


        // The copy into the view's bitmap runs while holding the mapView monitor, the same lock
        // that drawRobot takes.
        synchronized (mapView) {
            bitmapForView.DrawImage(bitmapAll, inRect, outRect);
        }
        // Records fetched with bFromHistory set do not post a view refresh.
        if (bFromHistory == false) {
            mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());

        }
        Log.d("8888","drawDynamicMap <<");
    }

    /**
     * Draws the pose over the scanned and wall layers using the zoom-step scheme. The bounding box
     * here is in screen pixels. The largest span seen so far (mRobatDistancePoint, which only
     * grows) plus nLaserSize selects the first zoom step whose widthArray entry exceeds it, or the
     * last step if none does. The composite is then shifted so the box centre lands on
     * mOriginPoint.
     */
    private void drawRobot(RobotPosture robotPosture)
    {
        Log.d("8888","drawRobot>>");

        float mFactorX = MapWinSizeX/ (nDrawStaticMapCol*2.0f);
        int 	mapOffset = MapWinSizeY;
        int nPitch = nDrawStaticMapRow;
        int nRowOffset = nStaticMapRowOffset ;
        int nColOffset = nStaticMapColOffset ;
        int nTotalCol = nDrawStaticMapCol ;
        int nTotalRow = nDrawStaticMapRow ;
        int   nCenterX = nDrawStaticMapCol /2;
        int   nCenterY = nDrawStaticMapRow /2;

        SDKLog.c("StaticMap>>>>");

        PointF pt = new PointF();
        pt.x = (nCenterX*mFactorX)+MapWinPorchX;
        pt.y = (nCenterY*mFactorX) + MapWinPorchX;

        PointF ptTotal = new PointF();
        ptTotal.x = mOriginPoint.x - pt.x;
        ptTotal.y = mOriginPoint.y - pt.y;

        float width = mRobatMaxPoint.x - mRobatMinPoint.x ;
        float height = mRobatMaxPoint.y - mRobatMinPoint.y ;
        if( width > mRobatDistancePoint.x ) {
            mRobatDistancePoint.x = (int)width ;
        }
        if( height > mRobatDistancePoint.y ) {
            mRobatDistancePoint.y = (int)height;
        }


        int idx = 0;
        Rect inRect = new Rect(0,0,bitmapAll.width,bitmapAll.height);
        Rect  outRect = new Rect(0,0,bitmapAll.width,bitmapAll.height);
        bitmapAll.DrawImage(bitmapScanned, inRect, outRect);
        bitmapAll.DrawImage(bitmapWall, inRect, outRect);
        Point ptOrigin = new Point();
        // Offset of the box centre from the drawing origin. It is scaled by the zoom factor below
        // and subtracted from scaleRect to pan the map.
        ptOrigin.x = (mRobatMinPoint.x+((mRobatMaxPoint.x-mRobatMinPoint.x)/2))-mOriginPoint.x;
        ptOrigin.y  = (mRobatMinPoint.y+((mRobatMaxPoint.y-mRobatMinPoint.y)/2))-mOriginPoint.y;
        int nMax = mRobatDistancePoint.x > mRobatDistancePoint.y ? mRobatDistancePoint.x : mRobatDistancePoint.y;
        nMax = nMax+ nLaserSize;
        int nScale = SCALE_STEP-1;
        for(idx = 0;idx<SCALE_STEP;idx++) {
            if(widthArray[idx] > nMax ) {
                nScale =idx;
                break;
            }
        }
        synchronized (mapView) {
            Rect op1 = new Rect();
            ptOrigin.x = (int)(ptOrigin.x * scaleRatio[nScale]) ;
            ptOrigin.y  = (int)(ptOrigin.y * scaleRatio[nScale]) ;
            op1.left = (scaleRect[nScale].left - ptOrigin.x) ;
            op1.right = (scaleRect[nScale].right - ptOrigin.x) ;
            op1.top = (scaleRect[nScale].top - ptOrigin.y) ;
            op1.bottom = (scaleRect[nScale].bottom- ptOrigin.y);
            bitmapForView.DrawImage(bitmapAll, inRect, op1);

            // The robot's pixel position at zoom 1 is its world position divided by MapScale,
            // measured from mOriginPoint. It is then scaled and shifted by the same top-left
            // corner as the bitmap, so the icon and the map stay aligned.
            int ix = (int)(robotPosture.robotX / MapScaleX) + mOriginPoint.x;
            int iy = (int)(-robotPosture.robotY / MapScaleY) + mOriginPoint.y;
            int nLeftTopX = scaleRect[nScale].left - ptOrigin.x;
            int nLeftTopY = scaleRect[nScale].top - ptOrigin.y ;

            int nRobotPosX =  (int)(ix*scaleRatio[nScale]) + nLeftTopX;
            int nRobotPosY =  (int)(iy*scaleRatio[nScale]) + nLeftTopY;
            drawZoomRobotIndex(robotPosture.nRobotPostureIndex,nRobotPosX,nRobotPosY,scaleRatio[nScale]);

            if(nDockerX !=NONE_DOCKER_POSITION) { //充電座座標 不是無效值
                 int ndx = (int)(nDockerX / MapScaleX) + mOriginPoint.x;
                 int ndy = (int)(-nDockerY / MapScaleY) + mOriginPoint.y;

                int nDockerPosX = (int)(ndx*scaleRatio[nScale]) + nLeftTopX;
                int nDockerPosY =  (int)(ndy*scaleRatio[nScale]) + nLeftTopY;
                drawZoomDockerX(nDockerPosX, nDockerPosY,scaleRatio[nScale]);

            }

        }


        if (bFromHistory == false) {
            mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());
        }

        Log.d("8888","drawRobot <<");
    }
    private int DrawScanBlock(byte[] data) {

        long fMSec = 0;

        // Frame start time, used below to pace frames to about 100 ms.
        fMSec  = SystemClock.uptimeMillis();

        // Configures the map on demand if no configuration has arrived yet. initMap returns early
        // while the row count is 0, which leaves isMapConfigured false.
        if(!isMapConfigured) {
            initMap();
        }

        bitmapAll.clear();
        bitmapAll.fillColor(Color.WHITE);

        ProcessDynamicMapData(data);

       	nUpdateFrameCount++;
		// Pacing: when the batch is complete, the sleep becomes 100 ms minus the drawing time. For
		// example, 30 ms of drawing gives a 70 ms sleep and 120 ms gives 1 ms. Frames in the
		// middle of a batch sleep 1 ms to catch up.
		if(nUpdateFrameCount>=nUpdateFramePerCount) {
			nUpdateFrameCount = 0;
			if(bCheckSpeed) {
				fMSec = (SystemClock.uptimeMillis() - fMSec);
                Log.d("8888"," fMSec= " +fMSec);
				if(fMSec<100 ) {					
					nDelayMs = (int)(100-fMSec);
				}else
				{
					nDelayMs =1;
				}
			}


		}else
		{
			nDelayMs = 1;
		}


        return 0;
    }



    @Override
    public void StaticMap() {
        Log.d("8888","222 StaticMap>>");

        // Renders the inherited map grid rather than map7, with half a cell per factor step. For
        // example, MapWinSizeX 1000 and 250 columns give mFactorX 1000 / 500 = 2 pixels per
        // column. ptTotal shifts the map so that its centre column lands on mOriginPoint.
        float mFactorX = MapWinSizeX/ (nDrawStaticMapCol*2.0f);
        float mFactorY = MapWinSizeY/ (nDrawStaticMapRow*2.0f);
        int nRowOffset = nStaticMapRowOffset ;
        int nColOffset = nStaticMapColOffset ;
        int nTotalCol = nDrawStaticMapCol ;
        int nTotalRow = nDrawStaticMapRow ;
        int   nCenterX = nDrawStaticMapCol /2;
        int   nCenterY = nDrawStaticMapRow /2;

        Log.d("8888","nTotalCol="+nTotalCol + "nTotalRow="+nTotalRow);
        Log.d("8888","pitchX="+mFactorX +"rowOffset="+nRowOffset + "colOffset="+nColOffset);

        PointF pt = new PointF();
        pt.x = (nCenterX*mFactorX)+MapWinPorchX;
        pt.y = (nCenterY*mFactorY) + MapWinPorchX;

        PointF ptTotal = new PointF();
        ptTotal.x = mOriginPoint.x - pt.x;
        ptTotal.y = mOriginPoint.y - pt.y;
        Log.d("8888","StaticMap>>>>");
        // Each cell is a square whose side is half a grid pitch in pixels, STATIC_WALL_WIDTH
        // divided by MapScaleX.
        float pitchWidth = STATIC_WALL_WIDTH/MapScaleX;
        int i,j,value;

        for(j=0;j<nDrawStaticMapRow;j++)
        {
            for(i=0;i<nDrawStaticMapCol;i++)
            {
                value =  map[j][i];

                // Values 1 and 4 go to bitmapScanned and value 7 to bitmapWall, using the
                // inherited colour fields. Each drawn cell also widens the bounding box, here in
                // pixel units, which drives the zoom choice below.
                if( value == 1 )
                {
                    float fx = (i*mFactorX)+MapWinPorchX;
                    float fy = (j*mFactorY)+MapWinPorchY;
                    fx = fx + ptTotal.x;
                    fy = fy + ptTotal.y;
                    bitmapScanned.FillRectangle(fx,fy, fx+pitchWidth, fy+pitchWidth,scannedColor );
                    int nleft = (int)fx;
                    int ntop  = (int)fy;
                    if(nleft > mRobatMaxPoint.x) {
                        mRobatMaxPoint.x = nleft ;
                    }
                    if(nleft < mRobatMinPoint.x)
                    {
                        mRobatMinPoint.x = nleft ;
                    }
                    if(ntop > mRobatMaxPoint.y) {
                        mRobatMaxPoint.y = ntop ;
                    }
                    if(ntop <  mRobatMinPoint.y ){
                        mRobatMinPoint.y = ntop ;
                    }
                }else if( value == 4 )
                {
                    float fx = (i*mFactorX)+MapWinPorchX;
                    float fy = (j*mFactorY)+MapWinPorchY;
                    fx = fx + ptTotal.x;
                    fy = fy + ptTotal.y;
                    bitmapScanned.FillRectangle(fx,fy, fx+pitchWidth, fy+pitchWidth,traccColor );
                    int nleft = (int)fx;
                    int ntop  = (int)fy;
                    if(nleft > mRobatMaxPoint.x) {
                        mRobatMaxPoint.x = nleft ;
                    }
                    if(nleft < mRobatMinPoint.x)
                    {
                        mRobatMinPoint.x = nleft ;
                    }
                    if(ntop > mRobatMaxPoint.y) {
                        mRobatMaxPoint.y = ntop ;
                    }
                    if(ntop <  mRobatMinPoint.y ){
                        mRobatMinPoint.y = ntop ;
                    }

                }else if( value == 7 )
                {
                    float fx = (i*mFactorX)+MapWinPorchX;
                    float fy = (j*mFactorY)+MapWinPorchY;
                    fx = fx + ptTotal.x;
                    fy = fy + ptTotal.y;
                    bitmapWall.FillRectangle(fx,fy, fx+pitchWidth, fy+pitchWidth, wallColor);
                    int nleft = (int)fx;
                    int ntop  = (int)fy;
                    if(nleft > mRobatMaxPoint.x) {
                        mRobatMaxPoint.x = nleft ;
                    }
                    if(nleft < mRobatMinPoint.x)
                    {
                        mRobatMinPoint.x = nleft ;
                    }
                    if(ntop > mRobatMaxPoint.y) {
                        mRobatMaxPoint.y = ntop ;
                    }
                    if(ntop <  mRobatMinPoint.y ){
                        mRobatMinPoint.y = ntop ;
                    }
                }
            }
        }

        Log.d("8888","3333 StaticMap>>>>");
        float width = mRobatMaxPoint.x - mRobatMinPoint.x ;
        float height = mRobatMaxPoint.y - mRobatMinPoint.y ;
        if( width > mRobatDistancePoint.x ) {
            mRobatDistancePoint.x = (int)width ;
        }
        if( height > mRobatDistancePoint.y ) {
            mRobatDistancePoint.y = (int)height;
        }
        int idx = 0;
        Rect  inRect = new Rect(0,0,bitmapAll.width,bitmapAll.height);
        Rect  outRect = new Rect(0,0,bitmapAll.width,bitmapAll.height);
        // Layer order is flanger, then scanned, then walls, so walls stay visible on top.
        bitmapAll.DrawImage(bitmapFlanger, inRect, outRect);
        bitmapAll.DrawImage(bitmapScanned, inRect, outRect);
        bitmapAll.DrawImage(bitmapWall, inRect, outRect);


        if(nDockerX !=NONE_DOCKER_POSITION) { //充電座座標 不是無效值

            int ndx = (int)(nDockerX / MapScaleX) + mOriginPoint.x;
            int ndy = (int)(-nDockerY / MapScaleY) + mOriginPoint.y;


            float nInnerCorePixel =  8.0f;
            // The docker marker is two concentric ellipses. The outer one gets a size of 4 or 5
            // and the inner one 3 or 4, with the larger pair on API level M (23) and above.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                nInnerCorePixel =  8.0f;
            } else {
                nInnerCorePixel =  10.0f;
            }

            PointF pPC = new PointF(ndx, ndy);//x,y
            Size  pSizePC  = new Size((int)(nInnerCorePixel/2), (int)(nInnerCorePixel/2));
            bitmapAll.FillEllipse(pPC, pSizePC, robotOuterCoreColor);

            //裡圈
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                nInnerCorePixel =  6.0f;
            } else {
                nInnerCorePixel =  8.0f;
            }

            PointF pPC2 = new PointF(ndx, ndy);//x,y
            Size  pSizePC2  = new Size((int)(nInnerCorePixel/2), (int)(nInnerCorePixel/2));
            bitmapAll.FillEllipse(pPC2, pSizePC2, dockerInnerCoreColor);
        }

        Point ptOrigin = new Point();
        ptOrigin.x = (mRobatMinPoint.x+((mRobatMaxPoint.x-mRobatMinPoint.x)/2))-mOriginPoint.x;
        ptOrigin.y  = (mRobatMinPoint.y+((mRobatMaxPoint.y-mRobatMinPoint.y)/2))-mOriginPoint.y;
        int nMax = mRobatDistancePoint.x > mRobatDistancePoint.y ? mRobatDistancePoint.x : mRobatDistancePoint.y;
        nMax = nMax+ nLaserSize;
        // Picks the first zoom step whose visible width exceeds the largest span plus the laser
        // margin. If none does, the last step is used.
        int nScale = SCALE_STEP-1;
        for(idx = 0;idx<SCALE_STEP;idx++) {
            if(widthArray[idx] > nMax ) {
                nScale =idx;
                break;
            }
        }
        Log.d("8888","4444 synchronized (mapView)>>>>");
        Rect op1 = new Rect();
        ptOrigin.x = (int)(ptOrigin.x * scaleRatio[nScale]) ;
        ptOrigin.y  = (int)(ptOrigin.y * scaleRatio[nScale]) ;
        op1.left = (scaleRect[nScale].left - ptOrigin.x) ;
        op1.right = (scaleRect[nScale].right - ptOrigin.x) ;
        op1.top = (scaleRect[nScale].top - ptOrigin.y) ;
        op1.bottom = (scaleRect[nScale].bottom- ptOrigin.y);
        bitmapForView.DrawImage(bitmapAll, inRect, op1);
        Log.d("8888","5555 synchronized (mapView)>>");


        if (bFromHistory == false) {
            mHandler.sendEmptyMessage(MainMapActivity.handler_key.UPDATE_VIEW.ordinal());
        }
        Log.d("8888","6666 StaticMap <<");


    }
    @Override
    public void askStaticMapData() {
        // Resends the stored request with the counters reset. The 20000 ms progress limit is twice
        // the 10000 ms used for the query.
        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData = 0;
        legeeDevice.sendUserCommand(sStaticMapCommandStr);
        getListener().showProgress("連線機器人讀取靜態地圖資料,請稍候..." ,20000);
    }


    /*******************************************
     Eltador 接收靜態地圖 基本資訊 By 地圖編號
     *******************************************/
    @Override
    public void addCleanRecordConfigData(RecordInfoObj data) {
        Log.d("8888", " Eltador:addCleanRecordConfigData bStart =" + bStart);
        // Sets up a fetch of a stored cleaning record from a RecordInfoObj instead of a robot
        // reply. Bitmaps are freed and the configuration is reset. The record's size, pitch,
        // offsets and docker position fill mapinitial and the receive fields. bFromHistory makes a
        // successful fetch save the data to a file and suppresses view refresh messages. The
        // request is sent at once.
        freeBitmap();
        resetMapConfig();
        eltadorTaskState = WORK_STATE_QUERY_STATIC_MAP;
        bHasStaticMap = true;
        bFromHistory = true;
        nDockerX = data.nDockerX;
        nDockerY = data.nDockerY;
        // The record's checksum is stored here, but addStaticMapData overwrites it with the final
        // byte of the received data before comparing.
        nStaticMapDataCRC = data.nCRC;

        mapinitial[0] = data.nMaxCol;
        mapinitial[1] = data.nMaxRow;
        mapinitial[2] = data.nPitch;
        mapinitial[3] = data.nOffsetX;
        mapinitial[4] = data.nOffsetY;

        nReceiveStaticMapCol = mapinitial[0];
        nReceiveStaticMapRow = mapinitial[1];
        nReceiveStaticMapPinch = mapinitial[2];
        nStaticMapColOffset = mapinitial[3];
        nStaticMapRowOffset = mapinitial[4];
        nStaticMapSN = data.nMapSN;
        nTotalCompressStaticMapData = data.nLength;
        nDrawStaticMapRow = nReceiveStaticMapRow;
        nDrawStaticMapCol = nReceiveStaticMapCol;
        nTotalStaticMapData = nReceiveStaticMapCol * nReceiveStaticMapRow;
        // Uncompressed buffer sized rows times columns. For example, 200 by 150 allocates 30000
        // bytes.
        staticMapArray = new byte[nTotalStaticMapData];
        staticMapArrayCompress = null;


        bAskStaticMapData = true;

        eltadorTaskState = WORK_STATE_GET_STATIC_MAP_DATA;
        nCurrentStaticMapPacketNum = 0;
        nCRCRetryCount = 0;
        // The map index is formatted as two lowercase hex digits, so index 10 appears as 0a in the
        // command.
        sStaticMapCommandStr = String.format(Locale.ENGLISH, "12AA%02x0101", data.nMapIndex);
        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData = 0;

        legeeDevice.sendUserCommand(sStaticMapCommandStr);
    }
    /**
     * Same setup as addCleanRecordConfigData, but the caller supplies the full request string. It
     * is kept in sStaticMapCommandStr so that retries resend it.
     */
    public void addLegeeD8CleanRecordConfigData(RecordInfoObj data,String cmd) {
        Log.d("8888", " Eltador:addCleanRecordConfigData bStart =" + bStart);
        freeBitmap();
        resetMapConfig();
        eltadorTaskState = WORK_STATE_QUERY_STATIC_MAP;
        bHasStaticMap = true;
        bFromHistory = true;
        nDockerX = data.nDockerX;
        nDockerY = data.nDockerY;
        nStaticMapDataCRC = data.nCRC;

        mapinitial[0] = data.nMaxCol;
        mapinitial[1] = data.nMaxRow;
        mapinitial[2] = data.nPitch;
        mapinitial[3] = data.nOffsetX;
        mapinitial[4] = data.nOffsetY;

        nReceiveStaticMapCol = mapinitial[0];
        nReceiveStaticMapRow = mapinitial[1];
        nReceiveStaticMapPinch = mapinitial[2];
        nStaticMapColOffset = mapinitial[3];
        nStaticMapRowOffset = mapinitial[4];
        nStaticMapSN = data.nMapSN;
        nTotalCompressStaticMapData = data.nLength;
        nDrawStaticMapRow = nReceiveStaticMapRow;
        nDrawStaticMapCol = nReceiveStaticMapCol;
        nTotalStaticMapData = nReceiveStaticMapCol * nReceiveStaticMapRow;
        staticMapArray = new byte[nTotalStaticMapData];
        staticMapArrayCompress = null;


        bAskStaticMapData = true;

        eltadorTaskState = WORK_STATE_GET_STATIC_MAP_DATA;
        nCurrentStaticMapPacketNum = 0;
        nCRCRetryCount = 0;
        sStaticMapCommandStr = cmd;
        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData = 0;

        legeeDevice.sendUserCommand(sStaticMapCommandStr);
    }
    /**
     * Resends without resetting nCRCRetryCount or showing progress. It pairs with
     * addStaticMapDataLegee7, which returns false and leaves the retry decision to the caller.
     */
    public void reaskStaticMapData() {
        nCurrentStaticMapPacketNum = 0;
        nReceiveStaticMapData = 0;
        legeeDevice.sendUserCommand(sStaticMapCommandStr);
    }
    //畫放大縮小格式的充電站X
    public void drawZoomDockerX(int nDx,int nDy,float scaleRatio)
    {
        // Decodes the icon on each call and recycles it after drawing, so no bitmap is kept
        // between frames. The icon fills a square of Docker_Dim times scaleRatio centred on the
        // point. At ratio 10 that is 150 pixels, from 75 left of the centre to 75 right of it.
        Bitmap dockReal = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.charging_station);

        Rect  inRect = new Rect(0,0,dockReal.getWidth(),dockReal.getHeight());

        int nDockerSize =(int) (Docker_Dim *scaleRatio);
        int nHalf = nDockerSize/2;
        Rect  op = new Rect(nDx-nHalf,nDy-nHalf,nDx+nHalf,nDy+nHalf);

        bitmapAll.DrawUIImageFlip(dockReal,inRect,op);

        dockReal.recycle();
    }

    //畫放大縮小格式的機器人, 圖片資源依姿態索引連續排列
    public void drawZoomRobotIndex(int nRobotIndex,int nDx,int nDy,float scaleRatio)
    {
        // The resource id is robot_pix_0 plus the pose index, so index 3 loads the id three above
        // it.
        Bitmap dockReal = BitmapFactory.decodeResource(m_Context.getResources(), (nRobotIndex +R.drawable.robot_pix_0));

        Rect  inRect = new Rect(0,0,dockReal.getWidth(),dockReal.getHeight());

        // Sized like the docker: Robot_Dim times the ratio, centred on the point.
        int nDockerSize =(int) (Robot_Dim *scaleRatio);
        int nHalf = nDockerSize/2;
        Rect  op = new Rect(nDx-nHalf,nDy-nHalf,nDx+nHalf,nDy+nHalf);

        bitmapAll.DrawUIImageFlip(dockReal,inRect,op);
        dockReal.recycle();
    }


    @Override
    public void updateRobotWorkState(int state) {
        int nCurrentState = state;
        Log.d("8888", " updateRobotWorkState ");
        if ( nCurrentWorkState == nCurrentState) {
            return; //狀態沒改變
        }



        // The transition is chosen by the previous state. From 6, states 0 to 2 resume cleaning;
        // from 7 and from 4 the helper methods decide; otherwise only entering 6 triggers
        // pauseClean. A repeated state has already returned above, so each transition acts once.
        if(nCurrentWorkState == 6) {
            if( nCurrentState == 0 ||
                    nCurrentState == 1 ||
                    nCurrentState == 2
            ) {
                //繼續清
                resumeClean();
            } else {
                Log.d("8888", " eltador updateRobotWorkState 奇怪的state=" + nCurrentState);
            }
        }else if(nCurrentWorkState == 7){
            processFromStopState(nCurrentState);
        }else if(nCurrentWorkState == 4) {
            processFromHomingState(nCurrentState);
        }else if(nCurrentState == 6){
            pauseClean();
        }

        // The robot state is copied into eltadorTaskState except while a static map is being
        // queried or fetched. Without that exception, a state report would make the map handlers'
        // state checks fail and drop the download.
        nCurrentWorkState = nCurrentState;
        if (eltadorTaskState != WORK_STATE_QUERY_STATIC_MAP && eltadorTaskState != WORK_STATE_GET_STATIC_MAP_DATA) {
            eltadorTaskState = nCurrentState;
        }

    }
    /**
     * From state 7: states 0, 1, 2 and 5 continue cleaning when a static map is known and start
     * afresh otherwise. State 6 calls ContinueCleanPause only when a map exists.
     */
    public void processFromStopState(int state ) {
        if (state == 0 ||
                (state == 1) ||
                (state == 2) ||
                (state == 5)
        ) {
            if (bHasStaticMap) {
                Log.d("8888"," processFromStopState=ContinueClean ");
                ContinueClean(); //有地圖才能繼續清
            } else {
                Log.d("8888"," processFromStopState=StartClean ");
                StartClean();
            }
        } else if (state == 6) {

            if (bHasStaticMap) {
                Log.d("8888"," processFromStopState 暫停有靜態地圖=");
                ContinueCleanPause(); //有地圖才能繼續清
            } else {
                Log.d("8888"," processFromStopState 暫停卻沒有靜態地圖=");
            }
        }
    }

    /**
     * From state 4: the same choice for 0, 1, 2 and 5, but state 6 always calls pauseClean.
     */
    public void processFromHomingState(int state ) {
        if (state == 0 ||
                (state == 1) ||
                (state == 2) ||
                (state == 5)
        ) {
            if (bHasStaticMap) {
                Log.d("8888"," processFromStopState=ContinueClean ");
                ContinueClean(); //有地圖才能繼續清
            } else {
                Log.d("8888"," processFromStopState=StartClean ");
                StartClean();
            }
        } else if (state == 6) {

            pauseClean();
        }
    }

    public void saveMapFile() {
        // Writes only when external storage is mounted. A missing Documents directory is created,
        // and if that fails the method returns without writing.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return ;
        }
        final File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return;
            }
        }


        // The file name is the local time in yyyyMMdd_HHmmss form plus .bin, so two saves within
        // the same second use the same name.
        String sname = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".bin";
        String smapstr = mediaStorageDir.getPath() + File.separator + sname;
        File mediaFile = new File(smapstr);
        // Writes the received compressed bytes, checksum included. Try-with-resources closes the
        // stream, and errors are only logged.
        try (FileOutputStream outputStream = new FileOutputStream(mediaFile)) {
            outputStream.write(staticMapArrayCompress, 0, nReceiveStaticMapData);
            outputStream.flush();
        } catch (FileNotFoundException e) {
            Log.d("SAVE", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("SAVE", "Error accessing file: " + e.getMessage());
        }

    }




    /**
     * Parses the sections in the order walls, forbidden zones, curtains, name. Each section is a
     * count byte followed by that many entries of four 4-byte coordinates. Each section's start
     * follows from the previous count: two walls put the forbidden count at 1 + 2 * 16 = 33, and
     * three forbidden zones then put the curtain count at 33 + 48 + 1 = 82. Each sub-array passed
     * on includes its own count byte.
     */
    public void processCombineData32(byte[] data) {
        int	nIdx = 0;
        int nLen = 1;


        byte nVirtualWallLen =data[nIdx++];

        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        curtainAreaArray.clear();
        lowCrossArray.clear();
        // Counts are Java bytes, so a section is parsed only for counts from 1 to 127.
        if(nVirtualWallLen >0) //虛擬牆資料長度
        {

            nLen = 1+4*4*nVirtualWallLen;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, 0, data2, 0, nLen);
            processVirtualWallData32(data2);
        }
        int nforbiddenAreaLenIdx = (nVirtualWallLen*(4*4))+nIdx;
        int nForbiddenLen =data[nforbiddenAreaLenIdx];

        if(nForbiddenLen >0) //禁區資料長度
        {
            nLen = 1+4*4*nForbiddenLen;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, nforbiddenAreaLenIdx, data2, 0, nLen);
            processForbiddenData32(data2);
        }
        int ncurtainIdx = nforbiddenAreaLenIdx + (nForbiddenLen*(4*4))+nIdx;

        int ncurtainAreaLen = data[ncurtainIdx];
        if(ncurtainAreaLen >0) //窗簾資料長度
        {
            nLen = 1+4*4*ncurtainAreaLen;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, ncurtainIdx,data2, 0, nLen);
            processCurtainData32(data2);
        }

        int nNameLenIdx = ncurtainIdx +(ncurtainAreaLen*(4*4)) +nIdx;
        byte nNameLen = data[nNameLenIdx];
        if(nNameLen >0 )
        {

            int	nNameIdx = nNameLenIdx+1;

            if(nNameIdx >= data.length) {
                sMapName = null;
                return;
            }else {
                nLen =  0;

                // The name is scanned for up to 80 bytes after the length byte and stops at the
                // first zero byte. The length byte only has to be positive; its value is not used
                // as the length. The bytes are decoded as UTF-8.
                for (int x = 0; x < 80; x++) {
                    if ((data[nNameLenIdx + x + 1] == 0)) {
                        break;
                    }
                    nLen++;
                }
                byte[] nName = new byte[nLen];
                System.arraycopy(data, nNameIdx, nName, 0, nLen);

                try {
                    sMapName = new  String(nName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    sMapName = null;
                    e.printStackTrace();
                }
            }

        }else
        {
            //無名稱
            sMapName = null;
        }

    }

    /**
     * Same layout as processCombineData32, with a low-cross section of 16-byte entries inserted
     * between the curtains and the name.
     */
    public void processD7CombineData32(byte[] data) {
        int	nIdx = 0;
        int nLen = 1;


        byte nVirtualWallLen =data[nIdx++];

        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        curtainAreaArray.clear();
        lowCrossArray.clear();
        if(nVirtualWallLen >0) //虛擬牆資料長度
        {

            nLen = 1+4*4*nVirtualWallLen;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, 0, data2, 0, nLen);
            processVirtualWallData32(data2);
        }
        int nforbiddenAreaLenIdx = (nVirtualWallLen*(4*4))+nIdx;
        int nForbiddenLen =data[nforbiddenAreaLenIdx];

        if(nForbiddenLen >0) //禁區資料長度
        {
            nLen = 1+4*4*nForbiddenLen;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, nforbiddenAreaLenIdx, data2, 0, nLen);
            processForbiddenData32(data2);
        }
        int ncurtainIdx = nforbiddenAreaLenIdx + (nForbiddenLen*(4*4))+nIdx;

        int ncurtainAreaLen = data[ncurtainIdx];
        if(ncurtainAreaLen >0) //窗簾資料長度
        {
            nLen = 1+4*4*ncurtainAreaLen;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, ncurtainIdx,data2, 0, nLen);
            processCurtainData32(data2);
        }

        // Example: with the curtain count at index 82 and one curtain, the low-cross count is at
        // 82 + 16 + 1 = 99.
        int nLowAreaLenIdx = (ncurtainAreaLen*(4*4))+nIdx+ncurtainIdx;
        int nLowAreaLen =data[nLowAreaLenIdx];

        if(nLowAreaLen >0) //低矮區資料長度
        {
            nLen = 1+4*4*nLowAreaLen;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, nLowAreaLenIdx, data2, 0, nLen);
            processLowCrossData32(data2);
        }
        int nNameLenIdx = nLowAreaLenIdx +(nLowAreaLen*(4*4)) +nIdx;
        byte nNameLen = data[nNameLenIdx];
        if(nNameLen >0 )
        {

            int	nNameIdx = nNameLenIdx+1;

            if(nNameIdx >= data.length) {
                sMapName = null;
                return;
            }else {
                nLen =  0;

                for (int x = 0; x < 80; x++) {
                    if ((data[nNameLenIdx + x + 1] == 0)) {
                        break;
                    }
                    nLen++;
                }
                byte[] nName = new byte[nLen];
                System.arraycopy(data, nNameIdx, nName, 0, nLen);

                try {
                    sMapName = new  String(nName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    sMapName = null;
                    e.printStackTrace();
                }
            }

        }else
        {
            //無名稱
            sMapName = null;
        }

    }

    /**
     * Expects its own count byte at index 0, then 16 bytes per wall, read as four little-endian
     * ints: X1, Y1, X2, Y2. Each object is built with the rows, columns and pitch read from the
     * PublicDef singleton at parse time.
     */
    public void processVirtualWallData32(byte[] data) {
        int	nIdx = 0;
        int nX1 ;
        int nY1 ;
        int nX2;
        int nY2;
        virtualWallArray.clear();

        int nVirtualWallAreaCount = data[nIdx++];
        if(nVirtualWallAreaCount >0) //虛擬牆數量
        {
            int nRow =PublicDef.getInstance().getRow();
            int nCol = PublicDef.getInstance().getCol();
            int nPitch = PublicDef.getInstance().getPitch();
            for(int y=0;y<nVirtualWallAreaCount;y++) {

                nX1=bytesToInt(data,nIdx);
                nIdx+=4;
                nY1=bytesToInt(data,nIdx);
                nIdx+=4;
                nX2=bytesToInt(data,nIdx);
                nIdx+=4;
                nY2=bytesToInt(data,nIdx);
                nIdx+=4;

                VirtualWallObj objTemp = new VirtualWallObj(nCol,nRow,nPitch);
                objTemp.setPosition(new PointF(nX1, nY1),new PointF(nX2, nY2));
                virtualWallArray.add(objTemp);
            }

        }
    }

    /**
     * Same 16-byte entry form as the walls: a count byte, then four little-endian ints per
     * forbidden zone.
     */
    public  void  processForbiddenData32(byte[] data){
        int	nIdx = 0;

        forbiddenAreaArray.clear();
        byte nForbiddenAreaCount = data[nIdx++];
        if(nForbiddenAreaCount >0) //禁區的數量
        {

            int nRow =PublicDef.getInstance().getRow();
            int nCol = PublicDef.getInstance().getCol();
            int nPitch = PublicDef.getInstance().getPitch();
            int nX1 ;
            int nY1 ;
            int nX2;
            int nY2;
            for(int y=0;y<nForbiddenAreaCount;y++) {

                nX1=bytesToInt(data,nIdx);
                nIdx+=4;
                nY1=bytesToInt(data,nIdx);
                nIdx+=4;
                nX2=bytesToInt(data,nIdx);
                nIdx+=4;
                nY2=bytesToInt(data,nIdx);
                nIdx+=4;
                ForbiddenZoneObj objTemp = new ForbiddenZoneObj(nCol,nRow,nPitch);
                objTemp.setPosition(new PointF(nX1, nY1),new PointF(nX2, nY2));
                forbiddenAreaArray.add(objTemp);

            }

        }
    }
    /**
     * Curtains use the same count byte and four-int entries; the count variable keeps the
     * forbidden-zone name.
     */
    public  void  processCurtainData32(byte[] data){


        int	nIdx = 0;

        curtainAreaArray.clear();

        byte nForbiddenAreaCount = data[nIdx++];
        if(nForbiddenAreaCount >0) //窗簾的數量
        {

            int nRow =PublicDef.getInstance().getRow();
            int nCol = PublicDef.getInstance().getCol();
            int nPitch = PublicDef.getInstance().getPitch();
            int nX1 ;
            int nY1 ;
            int nX2;
            int nY2;
            for(int y=0;y<nForbiddenAreaCount;y++) {

                nX1=bytesToInt(data,nIdx);
                nIdx+=4;
                nY1=bytesToInt(data,nIdx);
                nIdx+=4;
                nX2=bytesToInt(data,nIdx);
                nIdx+=4;
                nY2=bytesToInt(data,nIdx);
                nIdx+=4;
                CurtainZoneObj objTemp = new CurtainZoneObj(nCol,nRow,nPitch);
                objTemp.setPosition(new PointF(nX1, nY1),new PointF(nX2, nY2));
                curtainAreaArray.add(objTemp);

            }

        }

    }

    /**
     * Low-cross zones use the same count byte and four-int entries, filling lowCrossArray.
     */
    public  void  processLowCrossData32(byte[] data){


        int	nIdx = 0;

        lowCrossArray.clear();

        byte nForbiddenAreaCount = data[nIdx++];
        if(nForbiddenAreaCount >0) //低矮區的數量
        {

            int nRow =PublicDef.getInstance().getRow();
            int nCol = PublicDef.getInstance().getCol();
            int nPitch = PublicDef.getInstance().getPitch();
            int nX1 ;
            int nY1 ;
            int nX2;
            int nY2;
            for(int y=0;y<nForbiddenAreaCount;y++) {

                nX1=bytesToInt(data,nIdx);
                nIdx+=4;
                nY1=bytesToInt(data,nIdx);
                nIdx+=4;
                nX2=bytesToInt(data,nIdx);
                nIdx+=4;
                nY2=bytesToInt(data,nIdx);
                nIdx+=4;
                LowCrossObj objTemp = new LowCrossObj(nCol,nRow,nPitch);
                objTemp.setPosition(new PointF(nX1, nY1),new PointF(nX2, nY2));
                lowCrossArray.add(objTemp);

            }

        }

    }

    /**
     * The 16-bit layout: a count byte, then 8 bytes per entry (four 2-byte coordinates). Only
     * walls and forbidden zones are read, so the curtain and low-cross lists stay empty for 0xAA
     * records. Example: two walls put the forbidden count at 1 + 16 = 17.
     */
    public void processCombineData(byte[] data) {
        int	nIdx = 0;
        int nLen = 1;


        byte nVirtualWallLen =data[nIdx++];

        virtualWallArray.clear();
        forbiddenAreaArray.clear();
        curtainAreaArray.clear();
        if(nVirtualWallLen >0) //虛擬牆資料長度
        {
            nLen = 1+2*4*nVirtualWallLen;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, 0, data2, 0, nLen);
            processVirtualWallData(data2);
        }
        int nforbiddenAreaLenIdx = (nVirtualWallLen*(2*4))+nIdx;
        int nForbiddenLen =data[nforbiddenAreaLenIdx];

        if(nForbiddenLen >0) //禁區資料長度
        {
            nLen = 1+2*4*nForbiddenLen;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, nforbiddenAreaLenIdx, data2, 0, nLen);
            processForbiddenData(data2);
        }

    }
    public  void  processVirtualWallData(byte[] data){
        int	nIdx = 0;
        int nX1 ;
        int nY1 ;
        int nX2;
        int nY2;
        virtualWallArray.clear();

        int nVirtualWallAreaCount = data[nIdx++];
        if(nVirtualWallAreaCount >0) //虛擬牆數量
        {
            int nRow =PublicDef.getInstance().getRow();
            int nCol = PublicDef.getInstance().getCol();
            int nPitch = PublicDef.getInstance().getPitch();
            for(int y=0;y<nVirtualWallAreaCount;y++) {
                // Each coordinate is two little-endian bytes, and values of 32768 or more are
                // reduced by 65536 to restore the sign. Bytes FF FF give 65535, which becomes -1,
                // while 10 27 gives 10000 unchanged.
                nX1 = (int) (data[nIdx++] & 0xFF) + ((data[nIdx++] & 0xFF) << 8);
                nY1 = (int) (data[nIdx++] & 0xFF) + ((data[nIdx++] & 0xFF) << 8);

                nX2 = (int) (data[nIdx++] & 0xFF) + ((data[nIdx++] & 0xFF) << 8);
                nY2 = (int) (data[nIdx++] & 0xFF) + ((data[nIdx++] & 0xFF) << 8);

                if(nX1>=32768)
                {
                    nX1 = nX1- 65536;
                }
                if(nY1>=32768)
                {
                    nY1 = nY1- 65536;
                }
                if(nX2>=32768)
                {
                    nX2 = nX2- 65536;
                }
                if(nY2>=32768)
                {
                    nY2= nY2- 65536;
                }
                VirtualWallObj objTemp = new VirtualWallObj(nCol,nRow,nPitch);
                objTemp.setPosition(new PointF(nX1, nY1),new PointF(nX2, nY2));
                virtualWallArray.add(objTemp);
            }

        }
    }
    /**
     * Same 2-byte signed coordinate decoding as processVirtualWallData, applied to forbidden
     * zones.
     */
    public  void  processForbiddenData(byte[] data){
        int nRow =PublicDef.getInstance().getRow();
        int nCol = PublicDef.getInstance().getCol();
        int nPitch = PublicDef.getInstance().getPitch();

        int	nIdx = 0;
        forbiddenAreaArray.clear();
        byte nForbiddenAreaCount = data[nIdx++];
        if(nForbiddenAreaCount >0) //禁區的數量
        {
            int nX1 ;
            int nY1 ;
            int nX2;
            int nY2;
            for(int y=0;y<nForbiddenAreaCount;y++) {
                nX1 = (int) (data[nIdx++] & 0xFF) + ((data[nIdx++] & 0xFF) << 8);
                nY1 = (int) (data[nIdx++] & 0xFF) + ((data[nIdx++] & 0xFF) << 8);

                nX2 = (int) (data[nIdx++] & 0xFF) + ((data[nIdx++] & 0xFF) << 8);
                nY2 = (int) (data[nIdx++] & 0xFF) + ((data[nIdx++] & 0xFF) << 8);

                if(nX1>=32768)
                {
                    nX1 = nX1- 65536;
                }
                if(nY1>=32768)
                {
                    nY1 = nY1- 65536;
                }
                if(nX2>=32768)
                {
                    nX2 = nX2- 65536;
                }
                if(nY2>=32768)
                {
                    nY2= nY2- 65536;
                }
                ForbiddenZoneObj objTemp = new ForbiddenZoneObj(nCol,nRow,nPitch);
                objTemp.setPosition(new PointF(nX1, nY1),new PointF(nX2, nY2));
                forbiddenAreaArray.add(objTemp);
            }

        }
    }

    //little-endian 4 bytes轉int
    public int	 bytesToInt(byte data[],int nIdx)
    {
        int x = 0;
        // The top byte shifted by 24 lands in the sign bit, so the result is signed without any
        // extra step: 10 27 00 00 gives 10000 and FF FF FF FF gives -1. Four bytes must be
        // available from nIdx.
        x = (int)(int) ((int)data[nIdx+0] &0xFF) + ((int)(data[nIdx+1] &0xFF)<<8)+ (((int)data[nIdx+2] &0xFF) <<16)+ (((int)data[nIdx+3] &0xFF) <<24);

        return x;
    }
    /**
     * The D8 layout, in order: walls (16 bytes each); forbidden zones, curtains and low-cross
     * zones (32 bytes each, decoded by each object's setRobotPosition); custom zones (16 bytes
     * each); then the name length byte with an 80-byte name field. Carpet-capable records end with
     * a carpet section of 32-byte entries. nStart tracks the count byte of each section.
     */
    public void processD8CombineData32(byte[] data) {
        clearAllObj();
        int	nIdx = 0;
        int nLen = 1;//長度為1
        int nStart = 0;


        byte nCount =data[nIdx++];//number of virtual walls

        if(nCount >0) //虛擬牆資料長度
        {

            nLen = 1+4*4*nCount;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, 0, data2, 0, nLen);
            processVirtualWallData32D8(data2);
        }
        // Example: one wall puts the forbidden count at 1 + 16 = 17, and two forbidden zones then
        // put the curtain count at 17 + 64 + 1 = 82.
        nStart = (nCount*(4*4))+nIdx;
        nCount =data[nStart];

        if(nCount >0) //禁區資料長度
        {
            nLen = 1+8*4*nCount;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, nStart, data2, 0, nLen);
            processForbiddenDataD8(data2);
        }
        nStart += (nCount*(8*4))+nIdx;
        nCount =data[nStart];

        if(nCount >0) //窗簾資料數量
        {
            nLen = 1+8*4*nCount;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, nStart, data2, 0, nLen);
            processCurtainDataD8(data2);
        }
        nStart += (nCount*(8*4))+nIdx;
        nCount =data[nStart];

        if(nCount >0) //低矮區資料數量
        {
            nLen = 1+8*4*nCount;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, nStart, data2, 0, nLen);
            processLowCrossDataD8(data2);
        }

        nStart += (nCount*(8*4))+nIdx;
        nCount =data[nStart];

        if(nCount >0) //自訂區數量
        {
            nCount =data[nStart];
            nLen = 1+4*4*nCount;
            byte[] data2 = new byte[nLen];
            System.arraycopy(data, nStart, data2, 0, nLen);
            processCustomZoneDataD8(data2);
        }
        // After the custom zones, nStart points at the name length byte.
        nStart = nStart +(nCount*(4*4)) +nIdx;
        nCount = data[nStart];
        if(nCount >0 )
        {
            int	nNameIdx = nStart+1;
            if(nNameIdx >= data.length) {
                sMapName = null;
                return;
            }else {
                nLen =  0;
                for (int x = 0; x < 80; x++) {
                    if ((data[nStart + x + 1] == 0)) {
                        break;
                    }
                    nLen++;
                }
                byte[] nName = new byte[nLen];
                System.arraycopy(data, nNameIdx, nName, 0, nLen);

                try {
                    sMapName = new  String(nName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    sMapName = null;
                    e.printStackTrace();
                }
            }

        }else
        {
            //無名稱
            sMapName = null;
        }
        if(bSupportCarpet) {
            // The carpet count follows the fixed 80-byte name field, whatever the name's real
            // length. With the name byte at index 200, the count is read at 281.
            nStart = nStart + 80 + nIdx;
            nCount = data[nStart];
            if (nCount > 0) //地毯資料數量
            {
                nLen = 1 + 8 * 4 * nCount;
                byte[] data2 = new byte[nLen];
                System.arraycopy(data, nStart, data2, 0, nLen);
                processCarpetDataD8(data2);
            }
        }

    }
    public  void  processVirtualWallData32D8(byte[] data){
        int	nIdx = 0;
        int nX1 ;
        int nY1 ;
        int nX2;
        int nY2;
        virtualWallArrayD8.clear();

        int nVirtualWallAreaCount = data[nIdx++];
        if(nVirtualWallAreaCount >0) //虛擬牆數量
        {
            int nRow =PublicDef.getInstance().getRow();
            int nCol = PublicDef.getInstance().getCol();
            int nPitch = PublicDef.getInstance().getPitch();
            for(int y=0;y<nVirtualWallAreaCount;y++) {

                nX1=bytesToInt(data,nIdx);
                nIdx+=4;
                nY1=bytesToInt(data,nIdx);
                nIdx+=4;
                nX2=bytesToInt(data,nIdx);
                nIdx+=4;
                nY2=bytesToInt(data,nIdx);
                nIdx+=4;

                D8VirtualWallObj objTemp = new D8VirtualWallObj(nCol,nRow,nPitch);
                objTemp.setPosition(new PointF(nX1, nY1),new PointF(nX2, nY2));
                virtualWallArrayD8.add(objTemp);
            }

        }
    }
    /**
     * Each entry is 32 bytes. The object reads its own fields from data at nIdx, which starts just
     * after the count byte and advances by 32 per entry.
     */
    public  void  processForbiddenDataD8(byte[] data){
        forbiddenAreaArrayD8.clear();
        int	nIdx = 0;
        int step= 32;
        int nRow =PublicDef.getInstance().getRow();
        int nCol = PublicDef.getInstance().getCol();
        int nPitch = PublicDef.getInstance().getPitch();
        byte nForbiddenAreaCount = data[nIdx++];

        if(nForbiddenAreaCount >0) //禁區的數量
        {
            for(int y=0;y<nForbiddenAreaCount;y++) {
                D8ForbiddenZoneObj objTemp = new D8ForbiddenZoneObj(nCol,nRow,nPitch);
                objTemp.setRobotPosition(data,nIdx);
                forbiddenAreaArrayD8.add(objTemp);
                nIdx+=step;
            }

        }
    }
    /**
     * Curtains in the D8 form: 32-byte entries read by each object from data at nIdx.
     */
    public  void  processCurtainDataD8(byte[] data){

        curtainAreaArrayD8.clear();
        int	nIdx = 0;
        int step= 32;
        int nRow =PublicDef.getInstance().getRow();
        int nCol = PublicDef.getInstance().getCol();
        int nPitch = PublicDef.getInstance().getPitch();
        byte nForbiddenAreaCount = data[nIdx++];

        if(nForbiddenAreaCount >0) //窗簾的數量
        {
            for(int y=0;y<nForbiddenAreaCount;y++) {
                D8CurtainZoneObj objTemp = new D8CurtainZoneObj(nCol,nRow,nPitch);
                objTemp.setRobotPosition(data,nIdx);
                curtainAreaArrayD8.add(objTemp);
                nIdx+=step;


            }

        }
    }
    /**
     * Carpets use the same 32-byte entry form and are reached only when bSupportCarpet is set.
     */
    public  void  processCarpetDataD8(byte[] data){

        carpetArrayD8.clear();
        int	nIdx = 0;
        int step= 32;
        int nRow =PublicDef.getInstance().getRow();
        int nCol = PublicDef.getInstance().getCol();
        int nPitch = PublicDef.getInstance().getPitch();
        byte nForbiddenAreaCount = data[nIdx++];

        if(nForbiddenAreaCount >0) //地毯的數量
        {
            for(int y=0;y<nForbiddenAreaCount;y++) {
                D8CarpetObj objTemp = new D8CarpetObj(nCol,nRow,nPitch);
                objTemp.setRobotPosition(data,nIdx);
                carpetArrayD8.add(objTemp);
                nIdx+=step;
            }

        }
    }
    /**
     * Low-cross zones in the D8 form: a count byte, then 32-byte entries decoded by the object.
     */
    public  void  processLowCrossDataD8(byte[] data){
        lowCrossArrayD8.clear();
        int	nIdx = 0;
        int step= 32;
        int nRow =PublicDef.getInstance().getRow();
        int nCol = PublicDef.getInstance().getCol();
        int nPitch = PublicDef.getInstance().getPitch();
        byte nForbiddenAreaCount = data[nIdx++];
        if(nForbiddenAreaCount >0) //低矮區的數量
        {
            for(int y=0;y<nForbiddenAreaCount;y++) {
                D8LowCrossObj objTemp = new D8LowCrossObj(nCol,nRow,nPitch);
                objTemp.setRobotPosition(data,nIdx);
                lowCrossArrayD8.add(objTemp);
                nIdx+=step;

            }

        }
    }
    /**
     * Custom zones use the 16-byte rectangle form of four little-endian ints, unlike the 32-byte
     * D8 zones.
     */
    public  void  processCustomZoneDataD8(byte[] data) {
        customZoneArrayD8.clear();
        int	nIdx = 0;
        int nRow =PublicDef.getInstance().getRow();
        int nCol = PublicDef.getInstance().getCol();
        int nPitch = PublicDef.getInstance().getPitch();
        byte nForbiddenAreaCount = data[nIdx++];
        if(nForbiddenAreaCount >0) //自訂區的數量
        {
            int nX1 ;
            int nY1 ;
            int nX2;
            int nY2;
            for(int y=0;y<nForbiddenAreaCount;y++) {

                nX1=bytesToInt(data,nIdx);
                nIdx+=4;
                nY1=bytesToInt(data,nIdx);
                nIdx+=4;
                nX2=bytesToInt(data,nIdx);
                nIdx+=4;
                nY2=bytesToInt(data,nIdx);
                nIdx+=4;
                CustomZoneObj objTemp = new CustomZoneObj(nCol,nRow,nPitch);
                objTemp.setPosition(new PointF(nX1, nY1),new PointF(nX2, nY2));
                customZoneArrayD8.add(objTemp);
            }

        }

    }
}
