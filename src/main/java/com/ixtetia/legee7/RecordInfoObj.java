/*
 * Decodes one cleaning-record packet from a byte array into public fields, then formats its
 * timestamp for display or as a file-name stamp. The constructor skips the first two bytes and
 * reads multi-byte values least significant byte first. Arrays longer than 40 bytes use a wider
 * layout with 16-bit map offsets and sizes plus a zone clean type; shorter arrays use a compact
 * layout with one-byte offsets and sizes. When the packet has no year and month, both string
 * methods use the current time.
 */
package com.ixtetia.legee7;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordInfoObj {
    public int nLength;
    public String sWorkDateTime;
    public int nWorkMin;
    public int nWorkSec;
    public int nMapIndex;
    public int nTaskResult;
    public int nCleanMode;
    public int nCRC;
    public int nDockerX;
    public int nDockerY;
    public int nRobotX;
    public int nRobotY;
    public float fCleanArea;
    public int nYear;
    public int nMonth;
    public int nDay;
    public int nHour;
    public int nMin;
    public int nOffsetX;
    public int nOffsetY;
    public int nMaxCol;
    public int nMaxRow;
    public int nPitch;
    public int nMapSN;
    public int nZoneCleanType;

    public RecordInfoObj() {
    }

    public RecordInfoObj(byte[] data) {
        // This branch reads bytes through index 44; the compact branch reads through index 38.
        if(data.length>40) {
            nLength = 0;
            nLength = data[2 + 0] & 0xFF;
            nLength += (data[2 + 1] & 0xFF) << 8;

            // Four bytes, low byte first: 0x7D,0,0,0 gives 125 seconds, which the next lines split
            // into 2 minutes and 5 seconds.
            nWorkSec = 0;
            nWorkSec = data[2 + 2] & 0xFF;
            nWorkSec += (data[2 + 3] & 0xFF) << 8;
            nWorkSec += (data[2 + 4] & 0xFF) << 16;
            nWorkSec += (data[2 + 5] & 0xFF) << 24;

            nWorkMin = nWorkSec / 60;
            nWorkSec = nWorkSec % 60;

            nMapIndex = data[2 + 6] & 0xFF;

            nTaskResult = data[2 + 7] & 0xFF;
            nCleanMode = data[2 + 8] & 0xFF;

            nCRC = data[2 + 9] & 0xFF;
            nDockerX = data[2 + 10] & 0xFF;
            nDockerX += (data[2 + 11] & 0xFF) << 8;

            nDockerY = data[2 + 12] & 0xFF;
            nDockerY += (data[2 + 13] & 0xFF) << 8;

            // Docker coordinates are 16-bit two's complement: 0xFFFE reads as 65534 and becomes
            // -2. Robot coordinates get no such step and stay in 0 to 65535.
            if(nDockerX > 32767)
                nDockerX -= 65536;
            if(nDockerY > 32767)
                nDockerY -= 65536;

            nRobotX = data[2 + 14] & 0xFF;
            nRobotX += (data[2 + 15] & 0xFF) << 8;

            nRobotY = data[2 + 16] & 0xFF;
            nRobotY += (data[2 + 17] & 0xFF) << 8;

            // ByteBuffer reads big endian by default, so the four bytes are copied in reverse to
            // decode a little-endian float.
            byte[] bytearray = new byte[4];
            bytearray[3] = data[2 + 18];
            bytearray[2] = data[2 + 19];
            bytearray[1] = data[2 + 20];
            bytearray[0] = data[2 + 21];
            FloatBuffer fb = ByteBuffer.wrap(bytearray).asFloatBuffer();
            fCleanArea = fb.get();

            nYear = data[2 + 22] & 0xFF;
            nYear += (data[2 + 23] & 0xFF) << 8;
            nMonth = data[2 + 24] & 0xFF;
            nDay = data[2 + 25] & 0xFF;
            nHour = data[2 + 26] & 0xFF;
            nMin = data[2 + 27] & 0xFF;

            // Both bytes are read unsigned. Low 0xFF with high 0x01 gives 255 + 256 = 511.
            nOffsetX = data[2 + 28] & 0xFF;
            nOffsetX += (data[2 + 29] & 0xFF) << 8;
            nOffsetY = data[2 + 30] & 0xFF;
            nOffsetY += (data[2 + 31] & 0xFF) << 8;
            nMaxCol = data[2 + 32] & 0xFF;
            nMaxCol += (data[2 + 33] & 0xFF) << 8;
            nMaxRow = data[2 + 34] & 0xFF;
            nMaxRow += (data[2 + 35] & 0xFF) << 8;
            nPitch = data[2 + 36] & 0xFF;
            nPitch += (data[2 + 37] & 0xFF) << 8;
            // Four bytes, low byte first; the int turns negative when the top byte is 0x80 or
            // more.
            nMapSN = data[2 + 38] & 0xFF;
            nMapSN += (data[2 + 39] & 0xFF) << 8;
            nMapSN += (data[2 + 40] & 0xFF) << 16;
            nMapSN += (data[2 + 41] & 0xFF) << 24;

            // Only this layout has a zone clean type; in the compact layout it stays 0.
            nZoneCleanType = data[2 + 42] & 0xFF;

            // Left null; getWorkDateTimeString builds the text from the date fields instead.
            sWorkDateTime = null;
        }
        else {
            // Identical to the long layout up to the minute byte at index 29.
            nLength = 0;
            nLength = data[2 + 0] & 0xFF;
            nLength += (data[2 + 1] & 0xFF) << 8;

            nWorkSec = 0;
            nWorkSec = data[2 + 2] & 0xFF;
            nWorkSec += (data[2 + 3] & 0xFF) << 8;
            nWorkSec += (data[2 + 4] & 0xFF) << 16;
            nWorkSec += (data[2 + 5] & 0xFF) << 24;

            nWorkMin = nWorkSec / 60;
            nWorkSec = nWorkSec % 60;

            nMapIndex = data[2 + 6] & 0xFF;

            nTaskResult = data[2 + 7] & 0xFF;
            nCleanMode = data[2 + 8] & 0xFF;

            nCRC = data[2 + 9] & 0xFF;
            nDockerX = data[2 + 10] & 0xFF;
            nDockerX += (data[2 + 11] & 0xFF) << 8;

            nDockerY = data[2 + 12] & 0xFF;
            nDockerY += (data[2 + 13] & 0xFF) << 8;

            if(nDockerX > 32767)
                nDockerX -= 65536;
            if(nDockerY > 32767)
                nDockerY -= 65536;

            nRobotX = data[2 + 14] & 0xFF;
            nRobotX += (data[2 + 15] & 0xFF) << 8;

            nRobotY = data[2 + 16] & 0xFF;
            nRobotY += (data[2 + 17] & 0xFF) << 8;

            byte[] bytearray = new byte[4];
            bytearray[3] = data[2 + 18];
            bytearray[2] = data[2 + 19];
            bytearray[1] = data[2 + 20];
            bytearray[0] = data[2 + 21];
            FloatBuffer fb = ByteBuffer.wrap(bytearray).asFloatBuffer();
            fCleanArea = fb.get();

            nYear = data[2 + 22] & 0xFF;
            nYear += (data[2 + 23] & 0xFF) << 8;
            nMonth = data[2 + 24] & 0xFF;
            nDay = data[2 + 25] & 0xFF;
            nHour = data[2 + 26] & 0xFF;
            nMin = data[2 + 27] & 0xFF;

            // Without the 0xFF mask these bytes are sign extended, so 0xFF gives -1 and the range
            // is -128 to 127.
            nOffsetX = data[2 + 28];
            nOffsetY = data[2 + 29];
            // Columns, rows and pitch are single unsigned bytes here, so at most 255.
            nMaxCol = data[2 + 30] & 0xFF;
            nMaxRow = data[2 + 31] & 0xFF;
            nPitch = data[2 + 32] & 0xFF;
            nMapSN = data[2 + 33] & 0xFF;
            nMapSN += (data[2 + 34] & 0xFF) << 8;
            nMapSN += (data[2 + 35] & 0xFF) << 16;
            nMapSN += (data[2 + 36] & 0xFF) << 24;



            sWorkDateTime = null;
        }
    }

    public String getWorkDateTimeString(){
        String strDate;
        // Year 0 with month 0 means the packet has no date, so the device's current time is used.
        if(nYear == 0 && nMonth == 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date curDate = new Date(System.currentTimeMillis()); // 獲取當前時間
            strDate = sdf.format(curDate);
        }
        else
            strDate = String.format(Locale.ENGLISH,"%4d-%02d-%02d %02d:%02d", nYear, nMonth, nDay, nHour, nMin);
        return strDate;
    }

    public String getSaveNameString(){
        String strDate;
        if(nYear == 0 && nMonth == 0) {
            // This fallback has seconds and 14 digits, while the packet form below has no seconds
            // and 12 digits for a four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

            Date curDate = new Date(System.currentTimeMillis()); // 獲取當前時間
            strDate = sdf.format(curDate);
        }
        else
            strDate = String.format(Locale.ENGLISH,"%4d%02d%02d%02d%02d", nYear, nMonth, nDay, nHour, nMin);
        return strDate;
    }

    public int getCleanMode() {
        return nCleanMode;
    }
 }
