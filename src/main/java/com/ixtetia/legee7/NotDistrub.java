/*
 * Decodes a do-not-disturb setting from raw bytes and formats it. parserData fills the five
 * fields, which the getters then read; before parserData runs, isEnable is false and every time
 * reads 00:00.
 */
package com.ixtetia.legee7;

import java.util.Locale;

public class NotDistrub {

    int bEnableNotDistrub = 0;
    int startHour = 0;
    int startMin = 0;
    int stopHour = 0;
    int stopMin = 0;

    /**
     * Expects at least five bytes, in this order: enable flag, start hour, start minute, stop
     * hour, stop minute. Each byte is masked to 0..255.
     */
    public void parserData(byte[] data)
    {
        int index = 0;
        bEnableNotDistrub = 0xff & data[index];
        index++;

        startHour = 0xff & data[index];
        index++;
        startMin = 0xff & data[index];
        index++;
        stopHour = 0xff & data[index];
        index++;
        stopMin = 0xff & data[index];
    }

    public String getAllTimeString()
    {
        // For example, bytes 1,22,0,7,30 give "22:00-07:30".
        return String.format(Locale.ENGLISH,"%02d:%02d-%02d:%02d", startHour, startMin, stopHour, stopMin);
    }

    public  String getStartTimeString()
    {
        return String.format(Locale.ENGLISH, "%02d:%02d", startHour, startMin);
    }

    public String getStopTimeString()
    {
        return String.format(Locale.ENGLISH, "%02d:%02d", stopHour, stopMin);
    }

    public boolean isEnable()
    {
        return bEnableNotDistrub!=0;
    }

}
