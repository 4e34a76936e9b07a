/*
 * Holds one weekly cleaning schedule entry and encodes it as six hex bytes for the device,
 * choosing a full-clean or area-clean mode byte from the zone.
 */
package com.ixtetia.legee7;

import java.util.Locale;

public class NewSchedule7Obj {

    public int nHour = 0;
    public int nMin = 0;
    public boolean bEnable = false;
    public boolean bExist = true;
    public int nZone = 0;
    public int nCleanMode = 0;
    public int nFullCleanMode = 0;
    public int nAreaCleanMode = 0;
    public int nWeekDay = 0;
    public String sWeekday;
    public int nIndex = 0;
    public boolean bNewTask = false;

    public String getTimeString() {
        return String.format(Locale.ENGLISH, "%02d:%02d", nHour, nMin);
    }

    public String getWeekdayName() {
        return sWeekday;
    }

    public int getCleanMode() {
        return nCleanMode;
    }

    /**
     * Encodes six fields as two hex digits each. With nZone 0, the mode byte is nFullCleanMode.
     * Otherwise, 0x08 is ORed with nAreaCleanMode, so area mode 3 gives 0b. For example, 7:30,
     * enabled and existing, full mode 1 on weekday 2 gives "071e01010102".
     */
    public String getSettingString() {
        int nEnable = this.bEnable ? 1 : 0;
        int nExist = this.bExist ? 1 : 0;

        byte cAreaMode = 0x08;
        int nAreaWeekDay = this.nWeekDay;

        if (isFullMode())// not area mode
        {
            cAreaMode = (byte) nFullCleanMode;
            nAreaWeekDay = nWeekDay;
        } else {
            cAreaMode = (byte) (cAreaMode | nAreaCleanMode);
        }

        String sCMD = String.format(Locale.ENGLISH, "%02x%02x%02x%02x%02x%02x", nHour, nMin, nEnable, nExist, cAreaMode, nAreaWeekDay);

        return sCMD;
    }

    public Boolean isFullMode() {
        return (nZone == 0);
    }

    public int getAreaCleanMode() {
        return nAreaCleanMode;
    }

    public int getFullCleanMode() {
        return nFullCleanMode;
    }

    public Boolean isNewTask() {
        return bNewTask;
    }


}
