package com.ixtetia.legee7.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;

import com.ixtetia.legee7.CBitmap;
import com.ixtetia.legee7.RunLengthHeader;

import java.util.Arrays;

/**
 * The occupancy-grid map. map holds one byte per grid cell, row-major (index y * nMapCol + x):
 * 0 unscanned, 1 scanned, 4 robot track, 7 wall, 100 and above a room ID. Run-length blocks are
 * decoded by the Eltador classes and copied in at their header's startX/startY.
 * bitmapAll is the plain rendering of the cells, one cell = Config_Scale pixels; bitmapForView is
 * what draw shows: bitmapAll plus the room selection or clean-mode colouring.
 */
public class MapObj extends DrawObj {
    public static int scannedColor = 0xFFF4F3F9;
    public static int traccColor = 0xFFA4E4F7;
    public static int wallColor = 0xFF546DA0;
    public static int selectRoomColor = 0xFF03A9F4;
    public static int[] roomColorArray = {
            0xFFCCECFF, 0xFFCFF9B7, 0xFFFFD7D7, 0xFFFCD1B4, 0xFFFFFBAE, 0xFF98F9F9, 0xFFD4D4FF
    };

    static final int MAP_UNSCANNED = 0;
    static final int MAP_SCANNED = 1;
    static final int MAP_TRACK = 4;
    static final int MAP_WALL = 7;
    static final int MAP_ROOM_START = 100;

    public byte[] map;
    /**
     * Bounding box of the filled cells, maximum exclusive. resetConfig empties it (min above max).
     */
    public int mMinPointX;
    public int mMinPointY;
    public int mMaxPointX;
    public int mMaxPointY;

    public CBitmap bitmapAll;
    public CBitmap bitmapForView;
    /**
     * Set once the bitmaps exist. A plain MapObj creates them on its first drawing, so a clone
     * that only carries data costs no bitmaps.
     */
    public boolean isMapConfigured = false;

    public RunLengthHeader mapRLHeader;
    public PublicDef.MapType mapType = PublicDef.MapType.BlankMap;

    public MapObj(int nCol, int nRow, int nSize) {
        super(nCol, nRow, nSize);
        drawMode = DrawMode.Map;
        allocMapMemory();
        resetConfig();
    }

    public void initMap() {
        allocMapMemory();
        resetConfig();
        createBitmap();
    }

    void createBitmap() {
        int height = nMapRow * PublicDef.getInstance().Config_Scale;
        int width = nMapCol * PublicDef.getInstance().Config_Scale;
        bitmapAll = new CBitmap(width, height);
        bitmapForView = new CBitmap(width, height);
        isMapConfigured = true;
    }

    public void allocMapMemory() {
        map = new byte[nMapCol * nMapRow];
    }

    public void resetConfig() {
        mMinPointX = nMapCol;
        mMinPointY = nMapRow;
        mMaxPointX = 0;
        mMaxPointY = 0;
        mapRLHeader = null;
        mapType = PublicDef.MapType.BlankMap;
    }

    /**
     * Empties the grid, the bounds and both bitmaps.
     */
    public void resetAllData() {
        Arrays.fill(map, (byte) MAP_UNSCANNED);
        resetConfig();
        if (isMapConfigured) {
            synchronized (this) {
                bitmapAll.bitmap.eraseColor(Color.TRANSPARENT);
                bitmapForView.bitmap.eraseColor(Color.TRANSPARENT);
            }
        }
    }

    public void setBlankMap() {
        resetAllData();
        drawAllBitmap();
    }

    /**
     * A static or zone map replaces the whole grid; a dynamic block is laid over what is there.
     */
    public void addMapData(RunLengthHeader rlHeader, byte[] bData, PublicDef.MapType eMapType) {
        if (eMapType != PublicDef.MapType.DynamicMap) {
            resetAllData();
        }
        fillMapArray(rlHeader, bData);
        mapType = eMapType;
        drawAllBitmap();
    }

    /**
     * Copies a decoded rectangle into map at (startX, startY), clipped to the grid. The source
     * index is measured from the header origin, so clipped cells are skipped rather than shifted.
     * The bounds grow by the clipped extent.
     */
    void fillMapArray(RunLengthHeader rlHeader, byte[] bData) {
        Log.d(LOGCAT, "fillMapArray x=" + rlHeader.startX + " y=" + rlHeader.startY + " w=" + rlHeader.width + " h=" + rlHeader.height);
        mapRLHeader = rlHeader;
        if (bData == null) {
            return;
        }
        int nMaxY = Math.max(0, Math.min(rlHeader.startY + rlHeader.height, nMapRow));
        int nMaxX = Math.max(0, Math.min(rlHeader.startX + rlHeader.width, nMapCol));
        int nMinY = Math.min(Math.max(rlHeader.startY, 0), nMapRow);
        int nMinX = Math.min(Math.max(rlHeader.startX, 0), nMapCol);
        if (nMinX >= nMaxX || nMinY >= nMaxY) {
            return;
        }
        for (int y = nMinY; y < nMaxY; y++) {
            for (int x = nMinX; x < nMaxX; x++) {
                int nIndex = (y - rlHeader.startY) * rlHeader.width + (x - rlHeader.startX);
                if (nIndex >= 0 && nIndex < bData.length) {
                    map[y * nMapCol + x] = bData[nIndex];
                }
            }
        }
        if (nMinX < mMinPointX) mMinPointX = nMinX;
        if (nMinY < mMinPointY) mMinPointY = nMinY;
        if (nMaxX > mMaxPointX) mMaxPointX = nMaxX;
        if (nMaxY > mMaxPointY) mMaxPointY = nMaxY;
    }

    /**
     * Repaints bitmapAll from the cells inside the bounds, then shows it plainly.
     */
    public void drawAllBitmap() {
        if (!isMapConfigured) {
            createBitmap();
        }
        synchronized (this) {
            bitmapAll.bitmap.eraseColor(Color.TRANSPARENT);
            drawCells(bitmapAll, getCellColorTable());
        }
        drawNormalRoom();
    }

    public void drawNormalRoom() {
        if (!isMapConfigured) {
            return;
        }
        synchronized (this) {
            Rect rect = new Rect(0, 0, bitmapAll.width, bitmapAll.height);
            bitmapForView.bitmap.eraseColor(Color.TRANSPARENT);
            bitmapForView.DrawImage(bitmapAll, rect, rect);
        }
    }

    /**
     * cMap is indexed by cell value (256 entries). A room whose entry is 0 is not cleaned and is
     * drawn grey; everything else keeps its normal colour.
     */
    public void drawCleanModeRoom(byte[] cMap) {
        if (!isMapConfigured) {
            return;
        }
        int[] colorTable = getCellColorTable();
        for (int nValue = MAP_ROOM_START; nValue < colorTable.length && nValue < cMap.length; nValue++) {
            if (cMap[nValue] == 0) {
                colorTable[nValue] = PublicDef.lightGrayColor;
            }
        }
        synchronized (this) {
            bitmapForView.bitmap.eraseColor(Color.TRANSPARENT);
            drawCells(bitmapForView, colorTable);
        }
    }

    public void drawSelectRoom(int nRoomID) {
        drawSelectRooms(new int[]{nRoomID});
    }

    /**
     * An ID of 0 stands for no room and is not painted.
     */
    public void drawMergeSelectRoom(int nRoomID1, int nRoomID2) {
        drawSelectRooms(new int[]{nRoomID1, nRoomID2});
    }

    public void drawSplitSelectRoom(int nRoomID) {
        drawSelectRooms(new int[]{nRoomID});
    }

    void drawSelectRooms(int[] nRoomIDs) {
        drawNormalRoom();
        if (!isMapConfigured) {
            return;
        }
        int[] colorTable = new int[256];
        for (int nRoomID : nRoomIDs) {
            if (nRoomID > 0 && nRoomID < colorTable.length) {
                colorTable[nRoomID] = selectRoomColor;
            }
        }
        synchronized (this) {
            drawCells(bitmapForView, colorTable);
        }
    }

    /**
     * Colour of each cell value, 0 for a value that is not drawn.
     */
    int[] getCellColorTable() {
        int[] colorTable = new int[256];
        colorTable[MAP_SCANNED] = scannedColor;
        colorTable[MAP_TRACK] = traccColor;
        colorTable[MAP_WALL] = wallColor;
        for (int nValue = MAP_ROOM_START; nValue < colorTable.length; nValue++) {
            colorTable[nValue] = roomColorArray[(nValue - MAP_ROOM_START) % roomColorArray.length];
        }
        return colorTable;
    }

    /**
     * Fills the cells inside the bounds whose colour in colorTable is not 0. Neighbouring cells of
     * one colour in a row are filled as one rectangle.
     */
    void drawCells(CBitmap cBitmap, int[] colorTable) {
        int nScale = PublicDef.getInstance().Config_Scale;
        for (int y = mMinPointY; y < mMaxPointY; y++) {
            int nRowIndex = y * nMapCol;
            int x = mMinPointX;
            while (x < mMaxPointX) {
                int nColor = colorTable[map[nRowIndex + x] & 0xFF];
                int nStartX = x;
                x++;
                while (x < mMaxPointX && colorTable[map[nRowIndex + x] & 0xFF] == nColor) {
                    x++;
                }
                if (nColor != 0) {
                    cBitmap.FillRectangle(nStartX * nScale, y * nScale, x * nScale, (y + 1) * nScale, nColor);
                }
            }
        }
    }

    /**
     * The filled cells in map pixels. An empty map gives 100 x 100 cells around the origin, where
     * the robot starts.
     */
    public Rect getActiveArea() {
        int nScale = PublicDef.getInstance().Config_Scale;
        if (mMaxPointX <= mMinPointX || mMaxPointY <= mMinPointY) {
            int nCenterX = (int) mOriginPointF.x;
            int nCenterY = (int) mOriginPointF.y;
            return new Rect((nCenterX - 50) * nScale, (nCenterY - 50) * nScale,
                    (nCenterX + 50) * nScale, (nCenterY + 50) * nScale);
        }
        return new Rect(mMinPointX * nScale, mMinPointY * nScale, mMaxPointX * nScale, mMaxPointY * nScale);
    }

    public Size getBitmapSize() {
        int nScale = PublicDef.getInstance().Config_Scale;
        return new Size(nMapCol * nScale, nMapRow * nScale);
    }

    /**
     * Null until something has been drawn.
     */
    public Bitmap getSaveBitmap() {
        if (!isMapConfigured) {
            return null;
        }
        return bitmapForView.bitmap;
    }

    public RunLengthHeader getRunLengthHeader() {
        return mapRLHeader;
    }

    public byte[] getMapData() {
        return map;
    }

    /**
     * A copy of the grid, bounds, header and type, without bitmaps.
     */
    public MapObj cloneMapObj() {
        MapObj obj = new MapObj(nMapCol, nMapRow, nGridSize);
        obj.copyMapData(this);
        return obj;
    }

    /**
     * Shows the current (saved) map: its cells, with the current map's walls drawn over it.
     */
    public void currentMapCopy(CurrentMapObj currentMapObj) {
        copyMapData(currentMapObj);
        mapType = PublicDef.MapType.CurrentMap;
        drawAllBitmap();
    }

    /**
     * Shows the map that was being cleaned, as kept by cloneMapObj.
     */
    public void cleaningMapCopy(MapObj mapObj) {
        copyMapData(mapObj);
        drawAllBitmap();
    }

    void copyMapData(MapObj mapObj) {
        System.arraycopy(mapObj.map, 0, map, 0, Math.min(mapObj.map.length, map.length));
        mMinPointX = mapObj.mMinPointX;
        mMinPointY = mapObj.mMinPointY;
        mMaxPointX = mapObj.mMaxPointX;
        mMaxPointY = mapObj.mMaxPointY;
        mapRLHeader = mapObj.mapRLHeader;
        mapType = mapObj.mapType;
    }

    /**
     * Draws bitmapForView so that a map pixel p lands at p * fScale - ptOffset, as the other
     * DrawObj shapes do.
     */
    @Override
    public void draw(Canvas canvas, RectF paintViewRect, PointF ptOffset, float fScale) {
        if (!isMapConfigured) {
            return;
        }
        synchronized (this) {
            RectF dstRect = new RectF(-ptOffset.x, -ptOffset.y,
                    bitmapForView.width * fScale - ptOffset.x, bitmapForView.height * fScale - ptOffset.y);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmapForView.bitmap, null, dstRect, paint);
        }
    }
}
