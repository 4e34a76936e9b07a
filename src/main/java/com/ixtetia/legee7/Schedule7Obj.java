/*
 * A schedule entry that adds four zone values and formats itself as display text and as the
 * fixed-width hex string used in schedule commands.
 */
package com.ixtetia.legee7;

import android.util.Log;

import java.util.Locale;

public class Schedule7Obj extends ScheduleObj{


    public int nZone = 0;
    public int nZone1 = 0;
    public int nZone2 = 0;
    public int nZone3 = 0;





    @Override
    public String getTimeString() {
        // nSec fills the minutes place: 7 and 5 give 07:05.
        return String.format(Locale.ENGLISH, "%02d:%02d", nHour, nSec);
    }

    @Override
    public String getWeekdayName() {
        return sWeekday;
    }

    @Override
    public int getCleanMode() {
        return nCleanMode;
    }

    /**
     * Eight fields, each two lowercase hex digits. Example: enabled, hour 8, nSec 30, mode 1 and
     * zones 0 give 01081e0100000000. A value above 255 or below 0 prints more digits.
     */
    @Override
    public String getSettingString() {
        int on_off;
        on_off = (bEnable == true) ? 1 : 0;
        String  result = String.format(Locale.ENGLISH, "%02x%02x%02x%02x%02x%02x%02x%02x", on_off, nHour, nSec, nCleanMode, nZone, nZone1, nZone2, nZone3);
       Log.d("8888","nHour="+nHour+"nSec="+nSec);
        return result;
    }


}
