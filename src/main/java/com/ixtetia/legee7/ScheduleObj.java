/*
 * Holds one schedule entry and formats it for the list and for the device command.
 */
package com.ixtetia.legee7;

import java.util.Locale;

public class ScheduleObj {
    public int nWeekDay = 0;
    public int nHour=0;
    public int nSec=0;

    public String sWeekday;

    public boolean bEnable = false;
    public int nCleanMode = 0;
    public int nIndex=0;

    public String getTimeString() {
        return String.format(Locale.ENGLISH,"%02d:%02d",nHour,nSec);
    }

    public String getWeekdayName() {
        return sWeekday;
    }

    public int getCleanMode() {
        return nCleanMode;
    }

    public String getSettingString() {
        int nserial=0;
        if (bEnable) {
            nserial = 1;
        }


        // Four bytes as hex: enable flag, hour, the nSec field and clean mode; an enabled 7:30
        // entry in mode 2 gives 01071e02.
        return String.format(Locale.ENGLISH,"%02x%02x%02x%02x",nserial,nHour,nSec,nCleanMode);

    }

}
