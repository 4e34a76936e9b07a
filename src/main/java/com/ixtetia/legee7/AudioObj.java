/*
 * Describes one language voice pack read from a JSON entry and classifies it against the device's
 * list of codes. parserData fills the text fields and splits the hex language code into an index
 * and a version nibble, using the same masks as the device packet. setAudioObjData decides whether
 * the pack is built in, was downloaded, or can only be downloaded. The comparison helpers work on
 * the split codes.
 */
package com.ixtetia.legee7;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioObj {
    public int nFullLanguagecode = 0;
    public int nLanguageIndexcode = 0;
    public int nLanguageVersioncode = 0;
    public String sLanguagecode = null;
    public String sNickname = null;
    public String sContentcode = null;
    public String sGroupcode = null;
    public String sLanguageext = null;
    public String sVersion = null;
    public String sFoldername = null;

    public int nIndex = 0;
    public AudioObjType audioObjType = AudioObjType.Downloadable;
    public boolean bSelect = false;
    public void parserData(JSONObject audio_obj){
        // Keys are read in order; a missing key throws JSONException, which is logged and leaves
        // the later fields as they were. A Languagecode that is not hex throws
        // NumberFormatException, which is not caught here.
        try {
             sLanguagecode = audio_obj.getString("Languagecode");
             sNickname = audio_obj.getString("Nickname");
             sContentcode = audio_obj.getString("Contentcode");
             sGroupcode = audio_obj.getString("Groupcode");
             sLanguageext = audio_obj.getString("Languageext");
             sVersion = audio_obj.getString("Version");
             sFoldername = audio_obj.getString("Foldername");
             // The code is parsed as a long and narrowed to int; "1234" gives index 0x1204 and
             // version 3.
             nFullLanguagecode=(int)Long.parseLong(sLanguagecode,16);
             nLanguageIndexcode= nFullLanguagecode&0xFF0F;
             nLanguageVersioncode = (nFullLanguagecode&0x00F0)>>4;



        } catch (JSONException e) {
            Log.e("JSONException", "Error: " + e.toString());
        }
    }

    public boolean isBuildIn(){
        if(audioObjType == AudioObjType.BuildIn)
           return true;
        else
           return false;
    }

    public boolean isDownloadable(){
        if(audioObjType == AudioObjType.Downloadable)
           return true;
        else
           return false;
    }


    /**
     * Matching ignores case: a match at the last position means FromDownload, an earlier one
     * BuildIn, and none Downloadable. A later match overrides an earlier one. For example, list
     * ["1234", "ABCD"] with code "abcd" gives FromDownload.
     */
    public void setAudioObjData(ArrayList<String> arrayList){
        int temp = 0;
        audioObjType = AudioObjType.Downloadable;
        for(int i = 0;i < arrayList.size();i++){
            temp = arrayList.get(i).compareToIgnoreCase(sLanguagecode);
            if(temp==0){
               if(i==(arrayList.size()-1))
                  audioObjType = AudioObjType.FromDownload;
               else
                  audioObjType = AudioObjType.BuildIn;
            }
        }
    }

    /**
     * This comparison is case-sensitive, unlike setAudioObjData, and it only ever sets the flag;
     * nothing here clears it.
     */
    public void checkSelect(String languageCode){
        if(languageCode.compareTo(sLanguagecode)==0)
            bSelect = true;
    }

    public String getNameID(){
        // Index 0x1204, for example, gives "A5-3031204".
        return String.format(Locale.ENGLISH,"A5-303%04X",nLanguageIndexcode);
    }

    public Boolean isSameLanguage(AudioObj a){
        // Versions are ignored, so two versions of one language count as the same.
        if((this.nLanguageIndexcode==a.nLanguageIndexcode))
            return true;
        else
            return false;
    }

    public Boolean isNewMoreThan(AudioObj a){
        // The comparison is strictly greater, so equal versions give false.
        if(this.nLanguageVersioncode>a.nLanguageVersioncode)
            return true;
        else
            return false;
    }

    public enum AudioObjType{
        BuildIn,
        FromDownload,
        Downloadable
    };
}
