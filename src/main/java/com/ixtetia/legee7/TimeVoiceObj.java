/*
 * Holds one scheduled voice entry for a device, identified by MAC string and slot index. The
 * constructor decodes a fixed binary record. isNeedUpdateVoiceData compares the record's timestamp
 * with the one saved in TinyDB and also checks that the .nuo file can be read. setVoicedata then
 * stores new audio: it keeps the bytes, decodes them to PCM, writes the .nuo file, saves the
 * timestamp and writes a .wav file. The TinyDB key and both file names are built from sMac and
 * nVoiceIndex, so those two fields must be set before any load or save.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.util.Log;

import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeVoiceObj {
    public int bExist;
    public int nID;
    public int nEnable;
    public int nRepeatTimes;
    public int nInterval;
    public int nYear;
    public int nMonth;
    public int nDay;
    public int nHour;
    public int nMin;
    public int nYearTime;
    public int nMonthTime;
    public int nDayTime;
    public int nHourTime;
    public int nMinTime;
    public int nRepeatMode;
    public int nWeekDay;
    public String sName;
    public String sTimeStamp;   //latest timeStamp
    public String sMac;
    public Context m_Context = null;
    public int nVoiceIndex;     // voice Index

    /**
     * Encoded voice bytes and their decoded PCM form. They are filled by loadNuoFile or
     * setVoicedata and are null until then.
     */
    byte[] nuoData = null;
    byte[] pcmData = null;

    public TimeVoiceObj()
    {

    }

    /**
     * Record layout: byte 0 exists flag, 1 flag bits, 2 repeat count, 3-4 interval, 5-10 a time
     * (year in two bytes, then month, day, hour, minute), 11-16 the scheduled time in the same
     * layout, and from 17 a zero-terminated UTF-8 name of at most 80 bytes. data must reach the
     * terminator or index 96.
     */
    public TimeVoiceObj(byte[] data, String sMac, int nMapIndex, Context context) {
        //set the fields from byte array, multi-byte values are LSB first
        bExist  = data[0] & 0xff;
        nID     = nMapIndex;
        nEnable = data[1] & 0xff;

        nRepeatTimes    = data[2] & 0xff;
        // Low byte first. For example, bytes 0x2C and 0x01 give 44 + 256 = 300.
        nInterval       = (data[3] & 0xff) + ((data[4] & 0xff) << 8);
        // A zero in the record is replaced here, so the getters show an interval of 10 and a
        // repeat count of 1 instead of 0.
        if(nInterval == 0)  nInterval = 10;
        if(nRepeatTimes == 0) nRepeatTimes = 1;

        nYear           = (data[5] & 0xff) + ((data[6] & 0xff) << 8);
        nMonth          = data[7] & 0xff;
        nDay            = data[8] & 0xff;
        nHour           = data[9] & 0xff;
        nMin            = data[10] & 0xff;


        nYearTime       = (data[11] & 0xff) + ((data[12] & 0xff) << 8);
        nMonthTime      = data[13] & 0xff;
        nDayTime        = data[14] & 0xff;
        nHourTime       = data[15] & 0xff;
        nMinTime        = data[16] & 0xff;

        int nLen = 0;
        // Counts name bytes up to the first zero, stopping after 80. A name that fills all 80
        // bytes needs no terminator.
        for(int i=0;i<80;i++)
        {
            if(data[17+i] != 0) nLen++;
            else break;

        }

        if(nLen == 0)
        {
            // An empty name leaves sName null rather than "", so callers have to check for null.
            sName = null;
        }
        else {
            byte[] subdata = new byte[nLen];
            System.arraycopy(data, 17, subdata, 0, nLen);
            try {
                // If this throws, sName stays null, the same as for an empty name.
                sName = new String(subdata, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        //extract timeStamp
        byte[] TimeStampdata = new byte[6];
        // The timestamp is the hex form of bytes 5-10, so a change in any of those six time bytes
        // gives a different sTimeStamp.
        System.arraycopy(data, 5, TimeStampdata, 0, 6);
        sTimeStamp = HexStrUtils.bytesToHexString(TimeStampdata);
        this.sMac = sMac;
        nVoiceIndex = nMapIndex;
        m_Context = context;

        // The bit fields must be read before the mask below drops them. For example, nEnable 0x35
        // gives repeat mode (0x04 >> 1) = 2, weekday (0x30 >> 4) = 3, and then nEnable = 1.
        nRepeatMode = (nEnable & 0x000E)>>1;
        nWeekDay    = (nEnable & 0x0070)>>4;
        Log.d("Voice888", "nMapIndex"+nMapIndex+
                String.format(Locale.US,"  , nEnable=%x,nRepeatMode=%x,nWeekDay=%x", nEnable, nRepeatMode, nWeekDay ));

        nEnable &= 0x0001;
    }

    //load saved timeStamp
    public String loadLastTimeStamp()
    {
        TinyDB tinyDB = new TinyDB(m_Context);
        // Same key as saveLastTimeStamp: the prefix with sMac and nVoiceIndex appended directly,
        // so both must match for the saved stamp to be found.
        String sKey = "SVoice-"+sMac+nVoiceIndex;

        String sSaveTimeStamp = tinyDB.getString(sKey);
        // A missing entry and a stored empty string are both returned as null, which
        // isNeedUpdateVoiceData reads as "never saved".
        if(sSaveTimeStamp== null || sSaveTimeStamp.length()==0) return null;
        else return sSaveTimeStamp;
    }

    public void saveLastTimeStamp()
    {
        TinyDB tinyDB = new TinyDB(m_Context);
        String sKey = "SVoice-"+sMac+nVoiceIndex;
        tinyDB.putString(sKey, sTimeStamp);
    }

    /**
     * VoiceInfo carries the year-to-minute fields at offsets 3-8, the same layout as bytes 5-10 of
     * the constructor record. The new stamp is saved at once.
     */
    public void updateTimeStamp(byte[] VoiceInfo) {
        nYear = (VoiceInfo[3] & 0xff) + ((VoiceInfo[4] & 0xff) << 8);
        nMonth = VoiceInfo[5] & 0xff;
        nDay = VoiceInfo[6] & 0xff;
        nHour = VoiceInfo[7] & 0xff;
        nMin = VoiceInfo[8] & 0xff;

        byte[] TimeStampdata = new byte[6];
        System.arraycopy(VoiceInfo, 3, TimeStampdata, 0, 6);
        sTimeStamp = HexStrUtils.bytesToHexString(TimeStampdata);
        // save timeStamp
        saveLastTimeStamp();

        // Marks the entry as present and enabled, so isVoiceExisted and isValidTask treat it as
        // live after this update.
        bExist = 1;
        nEnable = 1;
    }

    public boolean isNeedUpdateVoiceData()
    {
        // A missing voice never needs an update. Otherwise an update is needed when no stamp was
        // saved, when the stamp differs, or when the .nuo file cannot be read.
        if(isVoiceExisted()) {
            String sVoiceTimeStamp = loadLastTimeStamp();

            //no saved timeStamp yet
            if(sVoiceTimeStamp == null)
            {
                return true;
            }

            //timeStamp changed?
            if(sTimeStamp.compareTo(sVoiceTimeStamp)!=0) return true;

            // Besides checking the file, this call fills nuoData and pcmData, so when the result
            // is false the object is ready to play.
            if(loadNuoFile() == false)
                return true;

            return false;

        }

        return false;
    }

    public boolean isVoiceExisted()
    {
        if(bExist == 1) return true;
        return false;
    }

    //For play voice
    public boolean loadNuoFile()
    {
        String sFilename = getNuoFilename();

        // When the read fails, nuoData becomes null and pcmData keeps whatever it held before.
        nuoData = FileUtil.NicesoftReadVoiceData(m_Context, sFilename);

        if(nuoData != null) pcmData = FileUtil.VoiceDecode(nuoData);

       return (nuoData != null);
    }

    //save nuo data into nuo file
    public void saveNuoFile()
    {
        String sFilename = getNuoFilename();

        if(nuoData!=null)  FileUtil.NicesoftWriteVoiceData(m_Context, sFilename, nuoData);
    }

    //set nuoData to Object
    public void setVoicedata(byte[] voiceData)
    {
        // The input is copied, so changes the caller later makes to voiceData do not reach the
        // stored audio.
        nuoData = new byte[voiceData.length];
        System.arraycopy(voiceData, 0, nuoData, 0, voiceData.length);
        pcmData = FileUtil.VoiceDecode(nuoData);
        //save nuo file
        saveNuoFile();

        //save latest timeStamp
        saveLastTimeStamp();

        // The stamp is saved right after the .nuo file. isNeedUpdateVoiceData still checks that
        // the file loads, so a saved stamp alone does not mark the data as current.
        String sFilename = getWavFilename();
        //create wav file
        boolean bResult = FileUtil.createWavFromPcmData(m_Context, sFilename, pcmData);

        String sMsg;
        if(bResult)
            sMsg = "Wav create success!";
        else
            sMsg = "Wav create error!";

        Log.d("OTA", sMsg);
    }

    //get wav file data
    public byte[] getWavFileData()
    {
        String sFilename = getWavFilename();
        byte[] voiceData = FileUtil.NicesoftReadVoiceData(m_Context, sFilename);

        return voiceData;
    }

    public String getWavFilename()
    {
        // For example, sMac "X1" and index 3 give "SVoice-X1-3.wav"; getNuoFilename gives the same
        // name ending in .nuo.
        return String.format("SVoice-%s-%d.wav", sMac, nVoiceIndex);
    }

    //get nuo filename
    public String getNuoFilename()
    {
        return String.format("SVoice-%s-%d.nuo", sMac , nVoiceIndex);
    }

    //create nuo File from voice wav file
    public boolean convertWavToNuo()
    {
        String sNuoFilename = getNuoFilename();
        String sWavFilename = getWavFilename();
        boolean bResult = FileUtil.createNuoFromWavFile(m_Context, sWavFilename, sNuoFilename);

        return bResult;
    }


    //get current scheduling string
    public String getTimeString(){
        // A scheduled year of 0 means no schedule is set. Otherwise the month, day, hour and
        // minute are zero-padded, so month 3 prints as 03.
        if(nYearTime == 0) return "";
        else
            return String.format(Locale.US,"%d/%02d/%02d %02d:%02d",nYearTime,nMonthTime,nDayTime,nHourTime,nMinTime);
    }
        //get current repeated time string
    public String getRepertTimeString()
    {
        return String.format(Locale.US,"%d", nRepeatTimes);
    }

    //get  current interval string
    public String getIntervalString()
    {
        return String.format(Locale.US,"%d",nInterval);
    }

    //returns the scheduled time, or the current time when none is set
    public Date getDate()
    {
        if(nYearTime == 0)
        {
            return Calendar.getInstance().getTime();
        }


        // The pattern matches the one getTimeString produces, so the string parses back into the
        // same minute.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Calendar calendar = Calendar.getInstance();
        Date date = null;
        try {
            date = sdf.parse(getTimeString());
            calendar.setTime(date);
            return calendar.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // A string that cannot be parsed falls back to the current time, the same as the
            // no-schedule case.
            return Calendar.getInstance().getTime();
        }
    }

    public boolean isValidTask()
    {
        // A task needs both a scheduled year and the exists flag; either one missing makes it
        // invalid.
        if(nYearTime == 0)
            return false;

        if(!isVoiceExisted()) {
            return false;
        }else
            return true;

    }

}
