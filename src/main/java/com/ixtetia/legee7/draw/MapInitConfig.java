/*
 * Decodes the initial map configuration from a byte array: four raw flag bytes, then little-endian
 * 16-bit width, height and pitch, then a 6-byte timestamp at offset 10. A longer array also
 * carries the current map id and that map's timestamp. bHasSetConfig records that a decode has
 * been done.
 */
package com.ixtetia.legee7.draw;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.util.Locale;

public class MapInitConfig {
    public byte bCleaning;
    public byte bMapExist;
    public byte bAskUserSave;
    public byte nMapType;
    public int nMapWidth;
    public int nMapHeight;
    public int nMapPitch;
    public byte[] nTimeStamp = new byte[6];
    public String sTimeStamp;
    public boolean bHasSetConfig = false;
    public byte nCurrentMapID = 0;
    public byte[] nCurrentMapTimeStamp = new byte[6];
    public String sCurrentMapTimeStamp;

    public MapInitConfig() {

    }

    public MapInitConfig(byte[] data) {
        setData(data);
    }

    /**
     * The flag bytes are kept signed, as read, so getString prints values above 127 as negative
     * numbers. The arrays copied into are reused, so any older reference to them sees the new
     * bytes.
     */
    public void setData(byte[] data) {
        bCleaning = data[0];
        bMapExist = data[1];
        bAskUserSave = data[2];
        nMapType = data[3];
        nMapWidth = data[4] & 0xFF;
        nMapWidth += ((data[5] & 0xFF) << 8);
        nMapHeight = data[6] & 0xFF;
        nMapHeight += ((data[7] & 0xFF) << 8);
        nMapPitch = data[8] & 0xFF;
        nMapPitch += ((data[9] & 0xFF) << 8);
        System.arraycopy(data, 10, nTimeStamp, 0, nTimeStamp.length);
        this.sTimeStamp = HexStrUtils.bytesToHexString(nTimeStamp);

        // Any array longer than 16 bytes must hold at least 23, because bytes 17 to 22 are copied.
        // A shorter array leaves nCurrentMapID as it was, 0 by default.
        if (data.length > 16) {
            nCurrentMapID = data[16];
            System.arraycopy(data, 17, nCurrentMapTimeStamp, 0, nCurrentMapTimeStamp.length);
            sCurrentMapTimeStamp = HexStrUtils.bytesToHexString(nCurrentMapTimeStamp);
        }

        bHasSetConfig = true;
    }

    public boolean isHasCurrentMap() {
        return (nCurrentMapID != 0);
    }

    public String getString() {
        return String.format(Locale.ENGLISH,"bCleaning=%d,bMapExist=%d",this.bCleaning,this.bMapExist);
    }
}
