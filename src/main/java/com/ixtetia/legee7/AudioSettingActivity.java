/*
 * Lists the voices the robot holds and the ones it can download, and sends the voice the user
 * picks. onResume restarts the base class's view-state check, and doMainJob builds the list; on
 * the first run with AutoOTA it also asks for the update voice. Each send shows a 10-second
 * progress and raises a pending flag. didReceiveData lowers that flag and hides the progress when
 * the matching update arrives, while doProcessJobTimeout lowers both flags and reports failure.
 * audioItems is rewritten only by updateAudioList, which the data callback reaches through the
 * handler.
 */
package com.ixtetia.legee7;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.PublicDef;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robot voice (audio language) of a LEGEE7, LEGEED7 or LEGEED8, opened from the voice language row
 * of the device settings and, with AutoOTA=Y, from the control pages' voice update prompt.
 * The list holds the voices the robot reports in its audio control data point (102), built in and
 * in its download slot, then the voices of the model's voice list (LEGEE.downloadAudioList) that it
 * does not hold. A held voice is selected with the audio control command (0x55, volume, mute,
 * 1-based voice index); a listed one is asked for with ASK_STRAT_DOWNLOAD_AUDIO and its 4-digit
 * code, which the robot answers with READY_DOWNLOAD_AUDIO. With AutoOTA=Y the newer version of the
 * selected voice found by LEGEE.isNeedUpdateAudio is asked for at once.
 */
public class AudioSettingActivity extends Nice7ControlModuleBaseActivity {

    ListView audioListView;
    AudioListAdapter audioListAdapter;
    /**
     * The robot's voices (nRobotIndex 1..n, as in its list) first, then the voices to download
     * (nRobotIndex 0).
     */
    ArrayList<AudioItem> audioItems = new ArrayList<>();
    /**
     * Set from the AutoOTA intent extra; it is only read in doMainJob.
     */
    boolean bAutoOTA = false;
    /**
     * doMainJob can run on every resume, so this keeps the automatic download request to the first
     * run.
     */
    boolean bAutoOTAFirstTime = true;
    /**
     * Pending flags: set by a send and cleared by the matching reply or by the timeout, so only a
     * request still waiting hides the progress or reports failure.
     */
    boolean bSendAudioControl = false;
    boolean bSendDownloadAudio = false;

    /**
     * sCode is a 4-hex-digit voice code; nRobotIndex 0 marks a voice the robot does not hold.
     */
    class AudioItem {
        String sCode;
        int nRobotIndex;

        AudioItem(String sCode, int nRobotIndex) {
            this.sCode = sCode;
            this.nRobotIndex = nRobotIndex;
        }

        /**
         * The code is read as hex, e.g. "0312" gives 0x0312.
         */
        int getCode() {
            return Integer.parseInt(sCode, 16);
        }
    }

    /**
     * msg.what carries the ordinal and is mapped back through values(), so messages must be posted
     * with ordinal().
     */
    private enum handler_key {
        UPDATE_LIST,
        SHOW_FAIL
    }

    /**
     * Created without a Looper on the thread that builds the activity, so list updates posted from
     * the data callback run on that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_LIST:
                    updateAudioList();
                    break;
                case SHOW_FAIL:
                    showMessage(m_app.getString("A5-4-3-300A07"));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_setting);
        initDevice();
        initView();
        initEvent();
        initLanguage();
        // Read after the init calls, since only doMainJob uses it.
        String s = getIntent().getStringExtra("AutoOTA");
        if (s != null && s.equals("Y")) {
            bAutoOTA = true;
        }
    }

    private void initView() {
        initToolbarView();
        audioListView = (ListView) findViewById(R.id.voice_list_view);
        audioListAdapter = new AudioListAdapter();
        audioListView.setAdapter(audioListAdapter);
    }

    private void initEvent() {
        initToolbarEvent();
        audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!isValidClick()) {
                    return;
                }
                AudioItem item = audioItems.get(i);
                // A download item asks for the download, and a held voice other than the selected
                // one is selected; tapping the selected voice does nothing.
                if (item.nRobotIndex == 0) {
                    sendDownloadAudio(item.sCode);
                } else if (item.nRobotIndex != mLEGEEDevice.audioControlHeader.nSelectLanguage) {
                    sendSelectAudio(item.nRobotIndex);
                }
            }
        });
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-300T60"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume restarts the device check, so the list is rebuilt each time the page
        // returns.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    public void doMainJob() {
        Log.d("Nice7", " AudioSettingActivity:doMainJob");
        view_state = Control_View_State.Init_Done;
        updateAudioList();
        if (bAutoOTA && bAutoOTAFirstTime) {
            bAutoOTAFirstTime = false;
            // A null code means no newer voice was found, so nothing is sent.
            if (mLEGEEDevice.sAudioUpdateCode != null) {
                sendDownloadAudio(mLEGEEDevice.sAudioUpdateCode);
            }
        }
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until the status has been read, only replies with sn 100 get through; the first one ends
        // the status read through getStatusFinish below.
        if (!bGetStatusOK && sn != 100) {
            return;
        }
        super.didReceiveData(result, device, dataMap, sn);
        // The progress is hidden only if this page asked for a download.
        if (mLEGEEDevice.isAskDownloadAudioUpdate() && bSendDownloadAudio) {
            bSendDownloadAudio = false;
            hideProgress();
        }
        // The list is redrawn on any audio control update, including one this page did not ask
        // for.
        if (mLEGEEDevice.isAudioControlUpdate()) {
            if (bSendAudioControl) {
                bSendAudioControl = false;
                hideProgress();
            }
            handler.sendEmptyMessage(handler_key.UPDATE_LIST.ordinal());
        }
        if (!bGetStatusOK) {
            getStatusFinish();
        }
    }

    @Override
    public void doProcessJobTimeout() {
        super.doProcessJobTimeout();
        // A timeout reports failure only while a send is still pending.
        if (bSendAudioControl || bSendDownloadAudio) {
            bSendAudioControl = false;
            bSendDownloadAudio = false;
            handler.sendEmptyMessage(handler_key.SHOW_FAIL.ordinal());
        }
    }

    /**
     * For example, itemRobot ["0312", "FFFF", "0421"] gives ("0312", 1) and ("0421", 3); with
     * bDownloadAudio set, the downloadable voices follow with index 0. processAudioObjList runs
     * before itemDownloadable is read.
     */
    public void updateAudioList() {
        audioItems.clear();
        AudioControlHeader header = mLEGEEDevice.audioControlHeader;
        for (int i = 0; i < header.itemRobot.size(); i++) {
            // an empty download slot reads FFFF
            if (!header.itemRobot.get(i).equalsIgnoreCase("FFFF")) {
                // i + 1 keeps the robot's 1-based slot even when an earlier FFFF slot is skipped,
                // and sendSelectAudio sends that slot back.
                audioItems.add(new AudioItem(header.itemRobot.get(i), i + 1));
            }
        }
        if (mLEGEEDevice.bDownloadAudio) {
            mLEGEEDevice.processAudioObjList();
            for (AudioObj aObj : mLEGEEDevice.itemDownloadable) {
                if (aObj.isDownloadable()) {
                    audioItems.add(new AudioItem(aObj.sLanguagecode, 0));
                }
            }
        }
        audioListAdapter.notifyDataSetChanged();
    }

    /**
     * Volume and mute stay as the robot reported them.
     */
    public void sendSelectAudio(int nRobotIndex) {
        AudioControlHeader header = mLEGEEDevice.audioControlHeader;
        showProgress("執行sendCommandAudioControl,請稍候....", 10000);
        // Four bytes as hex digits: volume 5, not muted and voice 2 give "55050002".
        String commandAudioControl = String.format(Locale.ENGLISH, "%02x%02x%02x%02x", 0x55, header.nVolumeLevel,
                header.nMute, nRobotIndex);
        bSendAudioControl = true;
        mLEGEEDevice.sendAudioControlCommand(commandAudioControl);
    }

    public void sendDownloadAudio(String sCode) {
        showProgress("sendDownloadAudio,請稍候....", 10000);
        bSendDownloadAudio = true;
        // The constant as two hex digits, then "99", then the 4-digit code, e.g. code "0312" ends
        // in "990312".
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH, "%02x99%s", PublicDef.ASK_STRAT_DOWNLOAD_AUDIO, sCode));
    }

    public class AudioListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return audioItems.size();
        }

        @Override
        public Object getItem(int position) {
            return audioItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AudioSettingActivity.this).inflate(R.layout.audio_setting_list_item, parent, false);
            }
            AudioItem item = audioItems.get(position);
            TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
            TextView tvVersion = (TextView) convertView.findViewById(R.id.versionNum);
            ImageView ivSelect = (ImageView) convertView.findViewById(R.id.select_status);
            // the code's bits 4-7 are its version, the rest its language (as in AudioObj)
            tvName.setText(m_app.getString(String.format(Locale.ENGLISH, "A5-303%04X", item.getCode() & 0xFF0F)));
            tvVersion.setText(String.format(Locale.ENGLISH, "V%d", (item.getCode() & 0x00F0) >> 4));
            // Download items never show the check mark, even when nSelectLanguage is 0.
            boolean bSelect = item.nRobotIndex != 0 && item.nRobotIndex == mLEGEEDevice.audioControlHeader.nSelectLanguage;
            ivSelect.setVisibility(bSelect ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
