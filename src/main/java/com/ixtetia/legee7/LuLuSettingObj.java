/*
 * Holds one device settings record: wash and dry switches, dry hours, wash mode and a 16-bit
 * accumulated time. Fields start at defaults and are filled from a received byte frame, either by
 * the byte constructor or by parserData, which reads the same offsets. getSettingString turns the
 * current fields back into a hex string, and the is* helpers compare fields with the constants.
 */
package com.ixtetia.legee7;

import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.util.Locale;

public class LuLuSettingObj {

    public static final int NO_WASH = 0,AUTO_WASH = 1;
    public static final int NO_DRY = 0,DRY_NORMAL = 1;
    public static final int WASH_BY_TASK = 0,WASH_BY_TIME = 1,WASH_BY_AREA = 2;

    public int nWashSwitch = AUTO_WASH;
    public int nDrySwitch = DRY_NORMAL;
    public int nDryHour = 2;
    public int nWashMode = WASH_BY_TASK;
    public int nAccumulativeTime = 60;

    public LuLuSettingObj() {

    }

    /**
     * Needs at least 10 bytes, read from offsets 4 to 9; each byte is masked to 0..255. The time
     * is little-endian: data[8]=0x3C and data[9]=0x01 give 60 + 256 = 316.
     */
    public LuLuSettingObj(byte[] data) {
        nWashSwitch = data[4] & 0xff;
        nDrySwitch = data[5] & 0xff;
        nDryHour = data[6] & 0xff;
        nWashMode = data[7] & 0xff;
        nAccumulativeTime = data[8] & 0xff;
        nAccumulativeTime += (data[9] & 0xff) << 8;
    }

    /**
     * Same decoding as the byte constructor, used to refresh an existing object in place.
     */
    public void parserData(byte[] data) {
        nWashSwitch = data[4] & 0xff;
        nDrySwitch = data[5] & 0xff;
        nDryHour = data[6] & 0xff;
        nWashMode = data[7] & 0xff;
        nAccumulativeTime = data[8] & 0xff;
        nAccumulativeTime += (data[9] & 0xff) << 8;
    }

    public String getSettingString() {
        // Each of the first four fields becomes two hex digits, so defaults 1,1,2,0 give
        // "01010200", followed by the helper's text for the time. Values above 255 produce more
        // than two digits.
        String string = String.format(Locale.ENGLISH,"%02x%02x%02x%02x%s",nWashSwitch,nDrySwitch,nDryHour,nWashMode,HexStrUtils.shortToHexString(nAccumulativeTime));
        return string;
    }

    public Boolean isByTask() {
        return nWashMode == WASH_BY_TASK;
    }

    public Boolean isAutoWash() {
        return nWashSwitch == AUTO_WASH;
    }

    public Boolean isNormalDry() {
        return nDrySwitch == DRY_NORMAL;
    }

    public int getWashMode() {
        return nWashMode;
    }
}
