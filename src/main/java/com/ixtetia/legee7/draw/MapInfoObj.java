/*
 * Decodes a fixed-layout map record: an exist flag, the map id, a little-endian 16-bit year, then
 * month, day, hour and minute, followed at offset 8 by a zero-terminated UTF-8 name of at most 80
 * bytes. The timestamp string is the hex of bytes 2 to 7. If the name bytes cannot be decoded,
 * sName stays null.
 */
package com.ixtetia.legee7.draw;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.io.UnsupportedEncodingException;

public class MapInfoObj {
    public int bMapExist;
    public int nMapID;
    public int nYear;
    public int nMonth;
    public int nDay;
    public int nHour;
    public int nMin;
    public String sName;
    public String sTimeStamp;
    public boolean bHasSetMap;

    public MapInfoObj(byte[] data) {
        this.bMapExist = data[0] & 0xFF;
        this.nMapID = data[1] & 0xFF;
        this.nYear = data[2] & 0xFF;
        // This is a little-endian year. For example, the bytes 0x34 and 0x12 give 0x1234.
        this.nYear += ((data[3] & 0xFF) << 8);
        this.nMonth = data[4] & 0xFF;
        this.nDay = data[5] & 0xFF;
        this.nHour = data[6] & 0xFF;
        this.nMin = data[7] & 0xFF;

        int len = 0;
        // The array must reach either a zero byte or index 87, or the scan throws
        // ArrayIndexOutOfBoundsException.
        for(int i=0;i<80;i++) {
            if (data[8 + i] == 0) {
                break;
            } else {
                len++;
            }
        }
        byte[] bType = new byte[len];
        System.arraycopy(data, 8, bType,0, len);
        try {
            this.sName = new String(bType,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] timestamp = new byte[6];
        System.arraycopy(data, 2, timestamp, 0, timestamp.length);
        sTimeStamp = HexStrUtils.bytesToHexString(timestamp);

        bHasSetMap = true;
    }

}
