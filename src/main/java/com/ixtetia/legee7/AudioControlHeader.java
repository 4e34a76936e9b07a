/*
 * Decodes a device status packet describing its audio: volume, mute, the selected language and a
 * list of two-byte voice codes. parserData checks and decodes a packet and keeps a copy of it, so
 * isNewAudioData can tell whether a later packet differs. getSelectAudioObjCode returns the
 * selected code as the hex text recorded during the parse.
 */
package com.ixtetia.legee7;

import java.util.ArrayList;

public class AudioControlHeader {

    int nHeader = 0;
    int nVolumeLevel = 0;
    int nMute = 0;
    int nSelectLanguage = 0;
    int nAudioCount = 0;
    ArrayList<String> itemRobot = new ArrayList<String>();

    int[] itemRobotBuild = null;
    int[] itemRobotAll = null;
    int nSelectAudioCode = 0;
    public int nSelectLanguageIndexcode = 0;
    int nSelectAudioCodeVesrsion = 0;
    String sSelectAudioCode = null;

    int nDownloadAudioCode = 0;
    int nDownloadAudioCodeVesrsion = 0;
    String sDownloadAudioCode = null;

    byte[] audio_data = null;

    public boolean parserData(byte[] inData) {

        // The layout is 0xAA, volume, mute, 1-based selected index, count N, then N big-endian
        // codes, and the length must be exactly 5+2N. The first five fields are assigned before
        // the checks, so a rejected packet still overwrites them.
        if (inData.length < 5)
            return false;

        nHeader = inData[0] & 0xFF;
        nVolumeLevel = inData[1] & 0xFF;
        nMute = inData[2] & 0xFF;
        nSelectLanguage = inData[3] & 0xFF;
        nAudioCount = inData[4] & 0xFF;

        int index = 0;
        int voicecode =0;
        String sVoicecode=null;

        if(nHeader!=0xAA)
           return false;
        if(inData.length!=(5+nAudioCount*2))
           return false;
        // An index of 0 or beyond N is rejected; because the index must then be at least 1, this
        // also rejects N=0, so the arrays below always get non-negative sizes.
        if(nSelectLanguage==0 || (nSelectLanguage-1)>=nAudioCount)
           return false;

        itemRobot.clear();
        itemRobotBuild = new int[nAudioCount - 1];
        itemRobotAll = new int[nAudioCount];

        index = 5;

        // For example, bytes 12 34 give the text "1234" and the value 0x1234. The first N-1 codes
        // are the built-in ones and the last is the download slot.
        for (int i = 0; i < nAudioCount; i++) {
            // build in voice code
            sVoicecode = String.format("%02X%02X", (inData[index] & 0xFF), (inData[index + 1] & 0xFF));
            voicecode = ((inData[index + 1] & 0xFF) + ((inData[index] & 0xFF)<<8));

            if(i<(nAudioCount-1))
               itemRobotBuild[i] = voicecode;
            itemRobotAll[i] = voicecode;
            index = index + 2;
            itemRobot.add(sVoicecode);

        }

        nSelectAudioCode = itemRobotAll[nSelectLanguage-1];
        // 0xFF0F keeps the language index and drops the version nibble, so 0x1234 gives index
        // 0x1204 and version 3.
        nSelectLanguageIndexcode = nSelectAudioCode&0xFF0F;
        nSelectAudioCodeVesrsion = (nSelectAudioCode&0x00F0)>>4;
        sSelectAudioCode = itemRobot.get(nSelectLanguage-1);


        nDownloadAudioCode = itemRobotAll[nAudioCount-1];
        sDownloadAudioCode = itemRobot.get(nAudioCount-1);
        nDownloadAudioCodeVesrsion = (nDownloadAudioCode&0x00F0)>>4;

        audio_data = new byte[inData.length];
        System.arraycopy(inData, 0, audio_data, 0, inData.length);
        return true;
    }

    public String getSelectAudioObjCode(){
        int index = nSelectLanguage-1;
        // Returns null before any successful parse, or when the selected index falls outside the
        // stored list.
        if((index == -1)||(itemRobot.size()==0)|| (index>=itemRobot.size()))
           return null;
        return itemRobot.get(index);
    }
    public boolean isNewAudioData(byte[] inData) {

        // Reports true when nothing was stored yet, when the lengths differ, or at the first
        // differing byte.
        if(audio_data == null)
           return true;

        if(inData.length != audio_data.length)
           return true;

        for (int i = 0; i < inData.length; i ++) {
             if(inData[i] != audio_data[i])
                return true;
        }

        return false;
    }
}
