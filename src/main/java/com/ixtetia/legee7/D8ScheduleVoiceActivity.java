/*
 * Lists a device's scheduled voice reminders, lets the user edit one entry's time and repeat
 * settings, and replaces its audio with a microphone recording or a cut from a chosen audio file.
 * Device traffic is asynchronous: commands go out through mLEGEEDevice, and replies come back in
 * didReceiveData, which checks the device's update flags plus the bSaveScheduleVoice and
 * bSendAskDownloadAudio gates to pick a handler. Work from timers, worker threads and device
 * callbacks reaches the UI as handler_key messages on mHandler. New audio is converted to a file
 * whose bytes are streamed in 512-byte packets, in batches the device requests, with otaPhase and
 * a one-shot timer tracking the exchange. voiceObjRecord, set by onRecordFromList, must name the
 * edited entry before the record, file, save or upload paths run.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the popup-menu listener, so the repeat-mode menu built in popUnitMenu reports its
 * choice to onMenuItemClick.
 */
public class D8ScheduleVoiceActivity extends Nice7ControlModuleBaseActivity implements PopupMenu.OnMenuItemClickListener {
    protected final int PACKET_PER_TIMES=8;
    /**
     * Payload bytes per data frame. A file is split into ceil(length / 512) packets, so 1300 bytes
     * become three packets of 512, 512 and 276 bytes.
     */
    protected final int MAX_PACKET=512;
    /**
     * The record timer ticks every 100 ms, so 200 ticks allow about 20 seconds before
     * RECORD_TIME_FINISH stops the recording.
     */
    protected final int MAX_RECORD_TIME=200;//以100ms為單位
    private ScheduleVoiceObjAdapter ScheduleVoiceObjAdapter_2;
    //==============ListView======================
    ArrayList<TimeVoiceObj> voiceObjArray=new ArrayList<TimeVoiceObj>();
    ListView buildInObjList;
    /**
     * Index of the entry to play. It is set by the detail-page play icon or a row's play icon
     * before PLAY_VOICE is posted.
     */
    int nPlayIndex=-1;
    /**
     * Its value is sent as the last byte of the delete command built by deleteVoice.
     */
    int nDeleteIndex=-1;//準備刪除時要放到這個變數
    /**
     * voiceObjUpload receives the audio bytes asked for by uploadVoiceFile. voiceObjRecord is the
     * entry open in the detail page and the target of recording, saving and uploading.
     */
    TimeVoiceObj voiceObjUpload=null,voiceObjRecord=null;
    boolean bAskVoiceFileData=false;
    boolean bUploadVoiceForPlay=false;//播放前需先取得語音資料時設為true，收到資料後呼叫doPlayVoice
    /**
     * Set before each download command so the next send-file reply goes to sendVoiceFileUpdate. It
     * is cleared when that reply arrives and set again by every packet-request command.
     */
    boolean bSendAskDownloadAudio = false;
    /**
     * Routes the send-file reply that answers saveScheduleVoice to saveScheduleVoiceUpdate. It is
     * cleared on first use, so later replies no longer reach that handler.
     */
    boolean bSaveScheduleVoice = false;
    //=======================ota======================
    int binFileLength=0;//要下載的binary檔案的長度，單位byte
    double packetIndexMax=0;//將要下載的binary檔案依每封包最大512byte來分，會有幾封包
    int packetIndex=0;//用來決定目前傳送的封包次數，每次送完packetIndex++
    int packetLength=0;//目前要傳送的封包的大小，每次傳送最大512byte封包，但最後一個封包大概是小於512byte，這是用來紀錄大小用的
    byte []allBytes=null;//將檔案一次讀入此變數，然後依512byte封包大小，從此變數依序取出來傳送
    boolean goNext =false;
    boolean doneConfirmed =false;
    boolean online =true;
    /**
     * One-shot timeout timer for the upload exchange. It is created, replaced and cancelled only
     * inside synchronized(this) blocks.
     */
    Timer otaProgressTimer=null;
    /**
     * Delay in milliseconds for the next startOTATimer call. Both callers set it to 30000 first.
     */
    int nOTATimeout =0;
    /**
     * Counts resends of the start-download command in phase 0. It is reset when a packet request
     * arrives or a new upload begins.
     */
    int nRetryCount=0;
    boolean bFWUpgradeSuccess=false;
    boolean bCheckSumSended=false;
    int nOtaRetryCount=0;
    /**
     * Sequence number passed with each binary frame. sendPacket resets it, so the eight frames of
     * a batch carry 0 through 7.
     */
    int nPacketDp=0;
    /**
     * Upload stage: 0 while waiting for the reply to the start command, 2 while waiting for the
     * next packet request, 10 after success, and -1 after an error or timeout. otaProcessTimeout
     * decides between retrying and failing from this value.
     */
    int otaPhase;
    //==============Voice Reord================================
    String ROBOT_VOICE="RobotSound.wav";
    /**
     * Raw 16-bit PCM written by recordToFile while the microphone records.
     */
    String ROBOT_PCM="RobotSound.pcm";
    /**
     * PCM written by decodeAndPlay and read back by ConvertPcmToWav.
     */
    String FILE_PCM="FileSound.pcm";
    /**
     * Start offset in seconds of the cut taken from a chosen file. The seek bar also shows it as
     * m:ss, so 75 is shown as 1:15.
     */
    int nAudioStart=0;
    /**
     * Length in seconds of that cut. updateFileBtnState keeps it between 1 and 20 by disabling the
     * buttons at the limits.
     */
    int nAudioLen=10;
    /**
     * Whole seconds of the chosen file, taken from the track duration in microseconds. Zero means
     * no usable file, which disables the seek bar and the range buttons.
     */
    int audioDuration=0;
    Dialog dialogPlay=null;
    private int audioInput=MediaRecorder.AudioSource.MIC;
    /**
     * 16 kHz mono 16-bit PCM is 32000 bytes per second. The ffmpeg script converts picked files to
     * the same format.
     */
    private int audioSampleRate=16000;
    private int audioChannel=AudioFormat.CHANNEL_IN_MONO;
    private int audioEncode=AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Minimum buffer size reported by AudioRecord for the format above. It is used both to create
     * the recorder and as the chunk size for each read.
     */
    private int bufferSizeInBytes=0;
    /**
     * Loudness estimate from recordToFile: the average absolute byte value of a read, minus 32,
     * floored at 0.
     */
    private int lastVolumn=0;
    protected String pcmFileName;
    private AudioRecord audioRecord;
    private Thread recordThread;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Shared tick counter. The record timer adds 1 every 100 ms and the play timer adds 1 every
     * 500 ms, and each resets it when it starts.
     */
    private int currentPosition=0;
    /**
     * Frame counter for the record animation. It wraps from 74 back to 0, giving 75 frames.
     */
    private int nImageIndex=0;
    private Timer timerPlay;
    private TimerTask timerTaskPlay;
    /**
     * Lazily recreated by each play method, since releasePlayer sets it to null after releasing
     * it.
     */
    MediaPlayer player = new MediaPlayer();
    MediaExtractor mediaExtractor;
    MediaFormat mediaFormat;
    MediaCodec mediaCodec;
    /**
     * Volatile because recordToFile reads it on the record thread to decide when to stop, while
     * the UI thread changes it.
     */
    volatile RecordState state= RecordState.Idle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // View lookups must come before the event and language setup that uses those views, and
        // the list views before the detail views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d8_schedule_voice);
        m_app = (EltadorApplication)this.getApplication();
        initDevice();
        initView();
        initEvent();
        initLanguage();
        initDetailView();
        initDetailEvent();
        initDetailLanguage();

    }
    /**
     * Called after the device confirms the save. doMainJob with bSelectFile false queries the list
     * again, so the edited entry shows its new values.
     */
    public void saveVoiceSuccess()
    {
        hideDetailPage();
        doMainJob();
    }
    /**
     * The Up button is enabled only while the list is shown. onBackPressed reads bShowDetailView
     * to ignore Back while the detail page is open.
     */
    public void hideDetailPage()
    {
        detailView.setVisibility(View.INVISIBLE);
        buildInObjList.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bShowDetailView=false;
    }
    /**
     * Copies voiceObjRecord into the working fields (time, interval, repeat count, mode, name).
     * Edits change only those fields until onOkDetail builds a new object from them, so cancelling
     * leaves the entry unchanged.
     */
    public void showDetailPage()
    {
        bShowDetailView=true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        buildInObjList.setVisibility(View.INVISIBLE);
        detailView.setVisibility(View.VISIBLE);
        tvVoiceName.setText(voiceObjRecord.sName);
        tvRepeatTimeL.setText(voiceObjRecord.getRepertTimeString());
        interval_edit.setText(voiceObjRecord.getIntervalString());
        selectedTime=voiceObjRecord.getDate();
        getScheduleTime();
        // DatePicker months are 0-based, so March is passed as 2 and the listener adds 1 back to
        // store 3 in nMonthTime.
        date_picker.init(nYearTime,nMonthTime-1,nDayTime, new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker view, int year,int month,int day) {
                month=month+1;
                Log.d("Date","Year="+year+" Month="+month+" day="+day);
                nYearTime=year;
                nMonthTime=month;
                nDayTime=day;
                dateLabel.setText(getDateString());
                weekLabel.setText(getWeekDayString());
            }
        });
        boolean is24Hour=true;
        time_picker.setIs24HourView(is24Hour);
        time_picker.setCurrentHour(nHourTime);
        time_picker.setCurrentMinute(nMinTime);
        nInterval=voiceObjRecord.nInterval;
        nRepeatTimes=voiceObjRecord.nRepeatTimes;
        nReperMode=voiceObjRecord.nRepeatMode;
        nWeekDay=voiceObjRecord.nWeekDay;
        // bExist is 1 when the entry already has audio on the device. Only then is the play icon
        // shown and saving allowed.
        bVoiceExist=(voiceObjRecord.bExist==1);
        sVoiceName=voiceObjRecord.sName;
        ivPlay.setVisibility(bVoiceExist?View.VISIBLE:View.INVISIBLE);
        setRepeatMode(nReperMode);
        updateDetailState();
    }
    /**
     * Validates and saves the detail page. Saving is refused when no audio exists or the interval
     * is empty. The time is parsed back from the working fields to recompute the weekday before
     * saving.
     */
    public void onOkDetail()
    {
        if(!bVoiceExist)
        {
            showMessage(m_app.getString("A5-304T08"));
            return;
        }
        Date now= Calendar.getInstance().getTime();
        String sTime = String.format(Locale.US,"%d/%02d/%02d %02d:%02d",nYearTime,nMonthTime,nDayTime,nHourTime,nMinTime);
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy/MM/dd hh:mm");
        Calendar calendar=Calendar.getInstance();
        try {
            calendar.setTime(simpleDateFormat1.parse(sTime));
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        // Calendar numbers Sunday 1 through Saturday 7, so this gives 0 for Sunday through 6 for
        // Saturday.
        nWeekDay=calendar.get(Calendar.DAY_OF_WEEK)-1;
        calendar.getTime();
        String sInterval=interval_edit.getText().toString();
        // The interval box is limited to 1..999 by MinMaxFilter, so only the empty case has to be
        // rejected before parseInt.
        if(TextUtils.isEmpty(sInterval))
        {
            showMessage(m_app.getString("A5-304T07"));
            return;
        }
        nInterval=Integer.parseInt(sInterval);
        TimeVoiceObj timeVoiceObj=new TimeVoiceObj();
        timeVoiceObj.bExist=bVoiceExist ? 1:0;
        timeVoiceObj.nEnable=voiceObjRecord.nEnable;//沒有改
        timeVoiceObj.nRepeatTimes=nRepeatTimes;
        timeVoiceObj.nInterval=nInterval;
        timeVoiceObj.nYearTime=nYearTime;
        timeVoiceObj.nMonthTime=nMonthTime;
        timeVoiceObj.nDayTime=nDayTime;
        timeVoiceObj.nHourTime=nHourTime;
        timeVoiceObj.nMinTime=nMinTime;
        timeVoiceObj.sName=sVoiceName;
        timeVoiceObj.nID=voiceObjRecord.nID;//沒有改
        saveScheduleVoice(timeVoiceObj);
    }
    /**
     * Packs the repeat settings into one byte: bit 0 is always 1, bits 1-3 hold the mode (0-4),
     * and bits 4-7 hold the weekday (0-6). Mode 2 on a Wednesday (3) gives 1 | 4 | 48 = 0x35.
     */
    public byte getRepertModeSetting()
    {
        byte byValue=1;
        byValue=(byte)(((nReperMode<<1) |byValue |(nWeekDay<<4))&0xff);
        return byValue;
    }
    /**
     * Builds a 94-byte save frame: 0x98 0x99, subcommand 2, entry id, repeat byte, repeat count,
     * 16-bit interval low byte first, 16-bit year low byte first, month, day, hour, minute, and
     * then the name from offset 14. An interval of 300 becomes 0x2C 0x01.
     */
    public void saveScheduleVoice(TimeVoiceObj timeVoiceObj)
    {
        byte[] Data = new byte[94];
        Arrays.fill(Data, (byte) 0);
        Data[0] = (byte) 0x98;
        Data[1] = (byte) 0x99;
        Data[2] =(byte)2;
        Data[3] =(byte)timeVoiceObj.nID;
        Data[4] =getRepertModeSetting();
        Data[5] =(byte)timeVoiceObj.nRepeatTimes;
        Data[6] =(byte)(timeVoiceObj.nInterval);
        Data[7] =(byte)(timeVoiceObj.nInterval >> 8);
        Data[8] =(byte)(timeVoiceObj.nYearTime);
        Data[9] =(byte)(timeVoiceObj.nYearTime >> 8);
        Data[10] =(byte)(timeVoiceObj.nMonthTime);
        Data[11] =(byte)(timeVoiceObj.nDayTime);
        Data[12] =(byte)(timeVoiceObj.nHourTime);
        Data[13] =(byte)(timeVoiceObj.nMinTime);
        try {
            byte[] sBytes=sVoiceName.getBytes("UTF-8");
            // At most 80 name bytes fit between offset 14 and the end of the 94-byte frame. Any
            // longer UTF-8 name is cut at 80 bytes, and a shorter one leaves zero padding.
            System.arraycopy(sBytes,0,Data,14,Math.min(sBytes.length,80));//將voice name copy到Data第14byte起
            Log.d("Nice7"," saveScheduleVoice");
            showProgress("saveScheduleVoice,請稍候...",10000);
            bSaveScheduleVoice=true;
            // Moves out of Get_Voice_List and Get_Voice_Data, so a stray list or audio reply is
            // ignored by addVoiceObjData and addVoiceData, and a timeout goes to the base class.
            view_state = Control_View_State.Rename_Zone_Map;//借用此state
            mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(Data));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Splits selectedTime into the working date and time fields. It needs selectedTime to be
     * non-null. Both label calls write nWeekDay, and getWeekDayString runs last, so the stored
     * weekday ends up matching the fields.
     */
    public void getScheduleTime()
    {
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(selectedTime);
        nYearTime=calendar.get(Calendar.YEAR);
        nMonthTime=calendar.get(Calendar.MONTH)+1;
        nDayTime=calendar.get(Calendar.DAY_OF_MONTH);
        nHourTime=calendar.get(Calendar.HOUR_OF_DAY);
        nMinTime=calendar.get(Calendar.MINUTE);
        nWeekDay=calendar.get(Calendar.DAY_OF_WEEK)-1;
        dateLabel.setText(getDateString());
        weekLabel.setText(getWeekDayString());
    }
    /**
     * Rebuilds the date from the working fields, stores its weekday in nWeekDay as a side effect,
     * and looks up the label key from it. Sunday (0) gives the key suffix 02 and Saturday (6)
     * gives 08. A parse failure returns an empty string.
     */
    public String getWeekDayString()
    {
        String weekDay;
        String sTime = String.format(Locale.US,"%d/%02d/%02d",nYearTime,nMonthTime,nDayTime);
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy/MM/dd");
        Calendar calendar=Calendar.getInstance();
        try {
            calendar.setTime(simpleDateFormat1.parse(sTime));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        nWeekDay=calendar.get(Calendar.DAY_OF_WEEK)-1;
        weekDay=m_app.getString(String.format(Locale.US,"A5-200T0%d",nWeekDay+2));
        return weekDay;
    }
    /**
     * Returns the working date as year/MM/dd with zero padding, so month 3 and day 9 appear as
     * /03/09. Along the way it resets nWeekDay from selectedTime.
     */
    public String getDateString()
    {
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(selectedTime);
        String weekDay;
        nWeekDay=calendar.get(Calendar.DAY_OF_WEEK)-1;
        weekDay=m_app.getString(String.format(Locale.US,"A5-200T0%d",nWeekDay+2));
        return String.format(Locale.US,"%d/%02d/%02d",nYearTime,nMonthTime,nDayTime);
    }
    /**
     * The repeat count is kept between 1 and 10 only by disabling and greying the buttons at each
     * limit. onInc and onDec do no checks of their own.
     */
    public void updateDetailState()
    {
        if(nRepeatTimes==1)
        {
            ivDec.setEnabled(false);
            ivDec.setImageResource(R.drawable.voice_reminder_decrease_d);
        }
        else
        {
            ivDec.setEnabled(true);
            ivDec.setImageResource(R.drawable.voice_reminder_decrease_n);
        }
        if(nRepeatTimes==10)
        {
            ivInc.setEnabled(false);
            ivInc.setImageResource(R.drawable.voice_reminder_increase_d);
        }
        else
        {
            ivInc.setEnabled(true);
            ivInc.setImageResource(R.drawable.voice_reminder_increase_n);
        }
        tvRepeatTimeL.setText(String.format(Locale.US,"%d",nRepeatTimes));
    }
    public void onInc()
    {
        nRepeatTimes++;
        updateDetailState();
    }
    public void onDec()
    {
        nRepeatTimes--;
        updateDetailState();
    }
    /**
     * currentPosition counts 100 ms ticks. At 45 ticks the bar shows 22 (half the ticks, so 200
     * ticks fill 100) and the label shows 00:04.
     */
    public void updateTimeTick()
    {
        progressBarRecord.setProgress(currentPosition/2);
        tvTimeLabel.setText(String.format("00:%02d",currentPosition/10));
    }
    /**
     * Progress is the percentage of elapsed to total milliseconds: at 3000 of 12000 ms the bar
     * shows 25 and the label 00:03.
     */
    public void updateTimeTickPlay()
    {
        if (player!=null)
        {
            long position=player.getCurrentPosition();
            long duration=player.getDuration();
            int progress = (int)(position*100/duration);
            progressBarPlay.setProgress(progress);
            tvTimeLabelPlay.setText(String.format(Locale.ENGLISH,"00:%02d",(position/1000)));
        }
    }
    /**
     * Adds the frame index to the first frame's resource id, so it needs 75 drawable ids in
     * consecutive order starting at voice_creative_voice_001_n.
     */
    public void updateRecordImage()
    {
        nImageIndex++;
        if (nImageIndex>74)
            nImageIndex=0;
        int nImageRes=R.drawable.voice_creative_voice_001_n+nImageIndex;
        ivRecordBtn.setImageResource(nImageRes);
    }
    /**
     * When the entry's local audio is out of date, the audio is first fetched from the device and
     * addVoiceData plays it when it arrives. Otherwise it plays at once. Resetting the retry
     * counter gives the fetch a full set of timeout retries.
     */
    public void playVoice()
    {
        if(voiceObjArray.get(nPlayIndex).isNeedUpdateVoiceData())
        {
            bUploadVoiceForPlay=true;
            nGetMapRetry=0;
            Log.d("Nice7","4321 uploadVoiceFile");
            uploadVoiceFile();
        }
        else
        {
            doPlayVoice(nPlayIndex);
        }
    }
    public void initEvent()
    {
        // Taps less than one second after the previous accepted tap are dropped. The same
        // lastClickTime is shared with the other debounced buttons, so a tap on any of them also
        // blocks the others.
        buildInObjList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                long time=System.currentTimeMillis();
                if ( time- lastClickTime > 1000) {
                    lastClickTime = time;
                    Log.d("Nice7","perform click!!!");
                } else {
                    return;
                }
                onRecordFromList(position);
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                D8ScheduleVoiceActivity.this.finish();
            }
        });
    }

    private void initView()
    {
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        D8ScheduleVoiceActivity.this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title=(TextView)findViewById(R.id.toolbar_title);

        buildInObjList= (ListView) findViewById(R.id.voice_list_view);
        ScheduleVoiceObjAdapter_2=new ScheduleVoiceObjAdapter(this);
        buildInObjList.setAdapter(ScheduleVoiceObjAdapter_2);
        // Styles the OK and Cancel views of the activity's own window, the ones the detail page
        // uses.
        initOkCancel(getWindow());
    }
    private void initLanguage()
    {
        toolbar_title.setText(m_app.getString("A5-304T01"));
    }
    private void initDetailView()
    {
        detailView = (ScrollView) findViewById(R.id.detailView);
        tvVoiceName = (TextView) findViewById(R.id.tvVoiceName);
        ivRename =  (ImageView) findViewById(R.id.ivRename);
        ivPlay =  (ImageView) findViewById(R.id.ivPlay);

        voiceLabel =  (TextView) findViewById(R.id.voiceLabel);
        tvMic =  (TextView) findViewById(R.id.tvMic);
        tvFile =  (TextView) findViewById(R.id.tvFile);
        timeLabel =  (TextView) findViewById(R.id.timeLabel);
        tvRepeatTime =  (TextView) findViewById(R.id.tvRepeatTime);
        tvRepeatTimeL =  (TextView) findViewById(R.id.tvRepeatTimeL);
        ivDec =  (ImageView) findViewById(R.id.ivDec);
        ivInc =  (ImageView) findViewById(R.id.ivInc);
        tvInterval =  (TextView) findViewById(R.id.tvInterval);
        interval_edit =  (EditText) findViewById(R.id.interval_edit);
        llSure =  (LinearLayout) findViewById(R.id.llSure);
        llNo =  (LinearLayout) findViewById(R.id.llNo);
        date_picker =  (DatePicker) findViewById(R.id.date_picker);
        time_picker =  (TimePicker) findViewById(R.id.time_picker);
        dateLabel =  (TextView) findViewById(R.id.dateLabel);
        weekLabel =  (TextView) findViewById(R.id.weekLabel);
        // Restricts the interval text to numbers that keep the whole value between 1 and 999.
        interval_edit  .setFilters(new InputFilter[] { new MinMaxFilter ("1", "999") });
        tvRepeatFreqTitle= (TextView)findViewById(R.id.tvRepeatFreqTitle);
        tvRepeatFreqL= (TextView)findViewById(R.id.tvRepeatFreqL);
        tvRepeatFreq= (TextView)findViewById(R.id.tvRepeatFreq);
        ivRepertMode= (ImageView)findViewById(R.id.ivRepertMode);
    }
    private void initDetailLanguage()
    {
        timeLabel.setText(m_app.getString("A5-304T05"));
        voiceLabel.setText(m_app.getString("A5-304T09"));
        tvFile.setText(m_app.getString("A5-304A03"));
        tvMic.setText(m_app.getString("A5-304A04"));
        tvRepeatTime.setText(m_app.getString("A5-304T06"));
        tvInterval.setText(m_app.getString("A5-304T07"));
        tvRepeatFreqTitle.setText(m_app.getString("A5-304T14"));
        tvRepeatFreqL.setText(m_app.getString("A5-304T15"));
    }
    public void initDetailEvent()
    {
        ivRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRename();
            }
        });
        // The play icon plays the entry open in the detail page. The message is sent from a new
        // thread, but mHandler handles it on the looper it was created on.
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nPlayIndex=nSelectIndex;
                new Thread(new Runnable(){
                    public void run()
                    {
                        mHandler.sendEmptyMessage(handler_key.PLAY_VOICE.ordinal());
                    }
                  }).start();
            }
        });
        ivDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDec();
            }
        });
        ivInc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInc();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkDetail();
            }
        });
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDetailPage();
            }
        });
        tvMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReocrdVoice(nSelectIndex);
            }
        });
        // bSelectFile tells doMainJob to check and convert the picked file instead of refreshing
        // the list.
        tvFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bSelectFile=true;
                showFilePage();
            }
        });
        // Only the working hour and minute change here. selectedTime keeps the entry's original
        // time.
        time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker tp, int h, int m){
                nHourTime=tp.getCurrentHour();
                nMinTime=tp.getCurrentMinute();
                System.out.println("What time is it? "+tp.getCurrentHour()+":"+tp.getCurrentMinute());
            }
        });
        // The label, the value and the icon all open the same repeat-mode menu.
        tvRepeatFreqL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUnitMenu(view);
            }
        });
        tvRepeatFreq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUnitMenu(view);
            }
        });
        ivRepertMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUnitMenu(view);
            }
        });
    }
    /**
     * Uses request code 123, the same as selectFile, so onActivityResult handles both pickers the
     * same way.
     */
    public void selectVoiceFile()
    {
        Intent intent = new Intent().setType("audio/*").setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Select a file"), 123);
    }
    /**
     * Points the record-page fields at the views of the dialog just shown. Each new record dialog
     * rebinds them, so they always refer to the latest dialog.
     */
    private void initRecordView(Window window)
    {
        tvTitleRecord=(TextView) window.findViewById(R.id.tvTitleRecord);
        tvMsg=(TextView) window.findViewById(R.id.tvMsg);
        tvTimeLabel=(TextView) window.findViewById(R.id.tvTimeLabel);
        ivRecordBtn=(ImageView) window.findViewById(R.id.ivRecord);
        ivPlayBtn=(ImageView) window.findViewById(R.id.play_record_voice);
        ivOkBtn=(LinearLayout) window.findViewById(R.id.llSure);
        ivCancelBtn=(LinearLayout) window.findViewById(R.id.llNo);
        progressBarRecord=(ProgressBar) window.findViewById(R.id.progressBarRecord);
        tv_cancel=(TextView) window.findViewById(R.id.tv_cancel);
        tv_ok=(TextView) window.findViewById(R.id.tv_ok);
    }
    private void initRecordLanguage()
    {
        tvTitleRecord.setText("");
        tvMsg.setText(m_app.getString("A5-301A16"));
        tvTimeLabel.setText("");
        tv_cancel.setText(m_app.getString("A202A04"));
        tv_ok.setText(m_app.getString("A202A03"));
    }
    /**
     * Both buttons use the one-second debounce. The record button toggles between starting and
     * stopping through onRecord.
     */
    public void initRecordEvent()
    {
        ivRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time=System.currentTimeMillis();
                if ( time- lastClickTime > 1000) {
                    lastClickTime = time;
                    Log.d("Nice7","perform click!!!");
                } else {
                    return;
                }
                onRecord();
            }
        });
        ivPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time=System.currentTimeMillis();
                if ( time- lastClickTime > 1000) {
                    lastClickTime = time;
                    Log.d("Nice7","perform click!!!");
                } else {
                    return;
                }
                onPlayRecordVoice();
            }
        });
    }
    private void initPlayView(Window window)
    {
        tvTitlePlay=(TextView) window.findViewById(R.id.tvTitlePlay);
        tvTimeLabelPlay=(TextView) window.findViewById(R.id.tvTimeLabelPlay);
        ivCancelBtnPlay=(ImageView) window.findViewById(R.id.btncancelPlay);
        progressBarPlay=(ProgressBar) window.findViewById(R.id.progressBarPlay);
    }
    private void initPlayLanguage()
    {
        tvTitlePlay.setText("Playing");
        tvTimeLabelPlay.setText("00:00");
    }

    /**
     * Plays the fresh recording from the external files directory. Setting state to Play disables
     * OK, Cancel and Record until completion calls finishPlay. Playback errors are only printed,
     * and the state stays unchanged.
     */
    public void onPlayRecordVoice()
    {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }
        File file = new File(this.getExternalFilesDir(null), ROBOT_VOICE);
        String  path=file.getAbsolutePath();
        try
        {
            if (player==null)
                player=new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    finishPlay();
                }
            });
            player.prepare();
            player.start();
            state = RecordState.Play;
            updateBtnState();
        }
        catch (Exception e){
            System.out.println("play is wrong");
        }
    }
    public void finishPlay()
    {
        releasePlayer();
        state = RecordState.Idle;
        updateBtnState();
    }
    /**
     * Deletes both the raw PCM and the WAV. updateBtnState enables OK only when the WAV exists, so
     * after this the OK button stays off until a new recording is saved.
     */
    public void removeRecordVoiceFile()
    {
        File file=new File(FileUtil.getFileAbsolutePath(this,ROBOT_PCM));
        if (file.exists())
            file.delete();
        file=new File(FileUtil.getFileAbsolutePath(this,ROBOT_VOICE));
        if (file.exists())
            file.delete();
    }
    /**
     * Idle enables Cancel and Record, and enables OK and shows Play only when a recording file
     * exists. Play disables everything. Record disables OK and Cancel but leaves Record enabled so
     * the same button can stop the recording.
     */
    public void updateBtnState()
    {
        switch (state) {
            case Idle:
                ivCancelBtn.setEnabled(true);
                ivRecordBtn.setEnabled(true);
                progressBarRecord.setProgress(0);
                if (FileUtil.hasExternalStoragePrivateFile(this, ROBOT_VOICE)) {
                    ivOkBtn.setEnabled(true);
                    ivPlayBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    ivOkBtn.setEnabled(false);
                    ivPlayBtn.setVisibility(View.INVISIBLE);
                }
                break;
            case Play:
                ivOkBtn.setEnabled(false);
                ivCancelBtn.setEnabled(false);
                ivRecordBtn.setEnabled(false);
                break;
            case Record:
                ivOkBtn.setEnabled(false);
                ivCancelBtn.setEnabled(false);
                ivPlayBtn.setVisibility(View.INVISIBLE);
                break;
        }
        // Runs after every enable change, because the colours of the OK and Cancel views are
        // derived from their enabled flags.
        setOkBtnState();
    }
    public void setOkBtnState()
    {
        if (ivOkBtn.isEnabled())
        {
            tv_ok .setTextColor(android.graphics.Color.WHITE);
            ivOkBtn.setBackgroundColor(getResources().getColor(R.color.d8title));
        }
        else
        {
            tv_ok .setTextColor(getResources().getColor(R.color.d8disable));
            ivOkBtn.setBackgroundColor(getResources().getColor(R.color.d8bk));
        }
        if (ivCancelBtn.isEnabled())
        {
            tv_cancel .setTextColor(getResources().getColor(R.color.d8title));
        }
        else
        {
            tv_cancel .setTextColor(getResources().getColor(R.color.d8disable));
        }
    }
    /**
     * Shown when the user previously declined the microphone; confirming opens the app's system
     * settings page so the permission can be granted there.
     */
    public void showAskMessage() {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        TextView dialog_message = (TextView) window.findViewById(R.id.err_message);
        dialog_message.setText(m_app.getString("A5-301A19"));
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llYes = (LinearLayout) window.findViewById(R.id.llSure);
        this.initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(i);
            }
        });
    }
    /**
     * On Android M and later, a granted permission opens the record page at once. A declined one
     * shows the settings prompt when a rationale is due, and otherwise asks the system, whose
     * answer arrives in onRequestPermissionsResult.
     */
    public void askPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
                    showAskMessage();
                } else {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                }
            }
            else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                showRecordPage();
            }
        } else {
            showRecordPage();
        }
    }
    /**
     * Opens the recording dialog for voiceObjRecord, removes any earlier recording, and starts in
     * Idle, so OK stays disabled until a new take is saved.
     */
    public void showRecordPage()
    {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.record_voice_page_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        initRecordView(window);
        initRecordLanguage();
        initRecordEvent();
        removeRecordVoiceFile();
        tvTitleRecord.setText(String.format(Locale.ENGLISH,"%s%s ",m_app.getString("A5-301A18"),voiceObjRecord.sName));
        tvTimeLabel.setText("");
        progressBarRecord.setProgress(0);
        state= RecordState.Idle;
        updateBtnState();
        ivCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ivOkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                // A microphone recording is uploaded whole, not cut by start and length.
                bDownloadfromFile=false;
                // A running task or busy device first asks for confirmation. Confirming in that
                // dialog still starts the upload.
                if(mLEGEEDevice.isTaskRuning()|| mLEGEEDevice.isLuLuBusy())
                {
                    showRuningHitDialog();
                }
                else
                {
                    startDownloadAudioOTAData();
                }
            }
        });
    }
    /**
     * Reuses the inherited dialog field, creating it only on first use, and rebuilds its content
     * on every call.
     */
    private void showRuningHitDialog()
    {
        if (dialog==null)
        {
            dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        final LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        TextView showMsg=(TextView)window.findViewById(R.id.err_message);
        showMsg.setText(m_app.getString("A5-301T13"));

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog.isShowing())
                {
                    dialog.cancel();
                    startDownloadAudioOTAData();
                }
            }
        });
    }
    /**
     * A file pick is cut to the chosen start and length before conversion. A microphone recording
     * is converted whole.
     */
    public void startDownloadAudioOTAData()
    {
        if(bDownloadfromFile)
        {
            convertRangeWavToNuo(nAudioStart,nAudioLen);
        }
        else
        {
            convertWavToNuo();
        }
    }
    public void updateistView()
    {
        ScheduleVoiceObjAdapter_2.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    /**
     * Messages carry ordinal() as msg.what, and the handler maps it back with values(). Keys that
     * have no case in the switch, such as DISCONNECT, are ignored.
     */
    private enum handler_key {
        UPDATE_UI,
        DISCONNECT,
        PLAY_VOICE,
        RECORD_TIME_FINISH,
        RECORE_UPDATE_TICK,
        RECORE_UPDATE_IMAGE,
        TICK_TIME,
        FW_UPGRADE_SUCCESS,
        OTA_DEVICE_NOT_RESPONSE,
        PLAY_UPDATE_TICK,
        START_PLAY,
        QUERY_VOICE_LIST,
        SAVE_VOICE_SUCCESS,
        SAVE_VOICE_FAIL,
        FILE_FORMAT_NOT_SUPPORT,
        CONVERT_PCM_WAV,
        CONVERT_NUO,
        CONVERT_WAV_FINISH,
        START_DECODE
    }
    /**
     * Gathers work from timer threads, worker threads and device callbacks onto the looper of the
     * thread that built the activity, where views can be touched.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:{
                    UpdateUI();
                    break;
                }
                case PLAY_VOICE:{
                    playVoice();
                    break;
                }
                // The upload finished, so the entry now has audio on the device: the play icon is
                // shown and the list redrawn before the success dialog.
                case  FW_UPGRADE_SUCCESS:{
                    bVoiceExist=true;
                    ivPlay.setVisibility(View.VISIBLE);
                    updateistView();
                    showFWUpgradeSuccess();
                    break;
                }
                case TICK_TIME:{
                    updateProgress();
                    break;
                }
                case QUERY_VOICE_LIST:{
                    queryVoiceList();
                    break;
                }
                case RECORD_TIME_FINISH:{
                    onRecord();
                    break;
                }
                case RECORE_UPDATE_TICK:{
                    updateTimeTick();
                    break;
                }
                case PLAY_UPDATE_TICK:{
                    updateTimeTickPlay();
                    break;
                }
                case START_PLAY:{
                    startPlay();
                    break;
                }
                case RECORE_UPDATE_IMAGE:{
                    updateRecordImage();
                    break;
                }
                // The upload dialog is dismissed first so the error dialog is not hidden behind
                // it.
                case OTA_DEVICE_NOT_RESPONSE:{
                    if (otaProgressDialog.isShowing())
                        otaProgressDialog.dismiss();
                    showOTAError(m_app.getString("A5-301A12"));
                    break;
                }
                case SAVE_VOICE_SUCCESS:{
                    saveVoiceSuccess();
                    break;
                }
                case SAVE_VOICE_FAIL:{
                    showOTAError(m_app.getString("A5-4-3-300A07"));
                    break;
                }
                case START_DECODE:{
                    encodeAudioToWav();
                    break;
                }
                // Clears the file page's name, duration and seek bar before showing the error.
                case FILE_FORMAT_NOT_SUPPORT:{
                    selectFileisNotSupport();
                    showOTAError("The File Format is Not Supported");
                    break;
                }
                case CONVERT_PCM_WAV:{
                    ConvertPcmToWav();
                    break;
                }
                case CONVERT_NUO:{
                    convertWavToNuo();
                    break;
                }
                case CONVERT_WAV_FINISH:{
                    convertWavFinish();
                    break;
                }
            }
        }
    };
    /**
     * When the device reports a new version string whose first character is c or b in either case,
     * bStopUpdate is set so didReceiveData stops handling replies, and the OTA notice is shown.
     */
    private void UpdateUI()
    {
        if (mLEGEEDevice.isVersionUpdate())
        {
            Log.d("Nice7"," updateUI isVersionUpdate()");
            if (mLEGEEDevice.sdata_status_version!=null)
                versionData=mLEGEEDevice.sdata_status_version;
            if(versionData!=null&&!versionData.equals(""))
            {
                String nVersion=versionData.substring(0,1).toLowerCase();//取得首字母並轉為小寫
                if(nVersion.equals("c"))
                {
                    bStopUpdate=true;
                    showDeviceInOTA();
                }
                else if(nVersion.equals("b"))
                {
                    bStopUpdate=true;
                    showDeviceInOTA();
                }
            }
            return;
        }
    }

    /**
     * After a file pick, the file is checked and converted by ffmpeg through START_DECODE, or
     * reported as unsupported. A cancelled pick leaves srcPath null and does nothing. In all other
     * cases the voice list is requeried.
     */
    @Override
    public void doMainJob() {
        if (bSelectFile) {
            bSelectFile=false;
            if (srcPath != null) {
                showProgress("check Voice file", 10000);
                if (initMediaDecode(srcPath)) {
                    mHandler.sendEmptyMessage(handler_key.START_DECODE.ordinal());
                }
                else
                {
                    hideProgress();
                    mHandler.sendEmptyMessage(handler_key.FILE_FORMAT_NOT_SUPPORT.ordinal());
                }
            }
        }
        else
            mHandler.sendEmptyMessage(handler_key.QUERY_VOICE_LIST.ordinal());//進入後，會自動呼叫queryVoiceList
    }
    /**
     * 改写 didReceiveData 接收数据并处理
     */
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Replies are handled only once the status read has succeeded, or for sequence number 100.
        // Each update flag is checked on its own, so one report can reach several handlers.
        Log.i("liang","接收到数据");
        if (bGetStatusOK|| sn == 100)
        {
            super.didReceiveData(result, device, dataMap,sn);
            if (bStopUpdate)
                return;
            if (this.mLEGEEDevice.isAskScheduleVoiceObjInfoUpdate()) {
                addVoiceObjData(this.mLEGEEDevice.data_user_command);
            }
            if (this.mLEGEEDevice.isScheduleVoiceDataUpdate()) {
                addVoiceData(LEGEE.data_user_command_binary);
            }
            // Save replies and download replies share the same device flag. The two boolean gates
            // tell them apart, and each gate is cleared on first use.
            if (this.mLEGEEDevice.isSendScheduleVoiceFileUpdate()&& bSaveScheduleVoice ) {
                bSaveScheduleVoice=false;
                saveScheduleVoiceUpdate(this.mLEGEEDevice.data_user_command);
            }
            if (this.mLEGEEDevice.isSendScheduleVoiceFileUpdate()&& bSendAskDownloadAudio) {
                bSendAskDownloadAudio=false;
                sendVoiceFileUpdate(this.mLEGEEDevice.data_user_command);
            }
            if (this.mLEGEEDevice.isScheduleVoiceActionUpdate()) {
                voiceActionUpdate(this.mLEGEEDevice.data_user_command);
            }
            // UPDATE_UI is posted after every handled report so version changes are checked even
            // when no voice flag is set.
            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            if (!bGetStatusOK)
                getStatusFinish();
        }
    }
    @Override
    protected void backMainPage()
    {
        Log.d("Nice7"," backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7"," MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }
    /**
     * Sends "96AA00": 0x96 in two-digit lower-case hex followed by AA00. The heartbeat is paused
     * until addVoiceObjData accepts the reply, and Get_Voice_List lets that handler and the
     * timeout retry recognise the request.
     */
    public void queryVoiceList()
    {
        stopHeartbeat();
        view_state = Control_View_State.Get_Voice_List;
        String sText = String.format(Locale.ENGLISH,"%02xAA00",0x96);
        mLEGEEDevice.sendUserCommand(sText);
        showProgressText(m_app.getString("A5-301A15"),5000);
    }
    /**
     * Reply layout: byte 2 is the entry count and each entry is a 97-byte block from offset 3.
     * With two entries the blocks span bytes 3-99 and 100-196. The count byte is signed, so a
     * value of 0x80 or more reads as negative and adds no entries.
     */
    public void addVoiceObjData(byte[] data)
    {
        Log.d("Nice7"," addVoiceObjData ");
        if (view_state!= Control_View_State.Get_Voice_List) {
            Log.d("Nice7"," view_state!=Get_Voice_List");
            return;
        }
        hideProgress();
        startHeartbeat();
        voiceObjArray.clear();
        int nCount=0;
        nCount=data[2];
        int nBlockLen=97;
        byte[] subBytes=new byte[nBlockLen];
        TimeVoiceObj tvObj;
        if (nCount > 0 )
        {
            for (int i=0;i<nCount;i++)
            {
                System.arraycopy(data,3+i*nBlockLen,subBytes,0,nBlockLen);
                tvObj=new TimeVoiceObj(subBytes,mLEGEEDevice.macAddress,i,this);
                // Entries without a name get a default label numbered from 1, so the third entry
                // gets suffix 3.
                if (tvObj.sName==null)
                    tvObj.sName= String.format(Locale.US,"%s%d",m_app.getString("A5-304T02"),i+1);
                voiceObjArray.add(tvObj);
            }
        }
        updateistView();
        view_state= Control_View_State.Init_Done;
    }
    /**
     * Sends 0x6b, AA and the entry's voice index in hex, so index 5 becomes "6bAA05". The
     * heartbeat is paused until addVoiceData accepts the reply, and the progress text allows 20
     * seconds.
     */
    public void uploadVoiceFile()
    {
        stopHeartbeat();
        voiceObjUpload=voiceObjArray.get(nPlayIndex);
        view_state = Control_View_State.Get_Voice_Data;
        String sText=String.format(Locale.ENGLISH,"%02xAA%02x",0x6b,voiceObjUpload.nVoiceIndex);
        mLEGEEDevice.sendUserCommand(sText);
        showProgressText(m_app.getString("A5-301A15"),20000);
        bAskVoiceFileData=true;
    }
    /**
     * Accepts audio only while Get_Voice_Data is set. The bytes go to voiceObjUpload, and the play
     * that was waiting for them starts when bUploadVoiceForPlay is set.
     */
    public void addVoiceData(byte[] data)
    {
        Log.d("Nice7"," addVoiceData ");
        if (view_state!= Control_View_State.Get_Voice_Data) {
            Log.d("Nice7"," view_state!=Control_View_State.Get_Voice_Data");
            return;
        }
        hideProgress();
        startHeartbeat();
        bAskVoiceFileData=false;
        if (voiceObjUpload!=null)
        {
            voiceObjUpload.setVoicedata(data);
            if(bUploadVoiceForPlay)
            {
                bUploadVoiceForPlay =false;
                Log.d("Nice7","4321 doPlayVoice");
                doPlayVoice(nPlayIndex);
            }
        }
    }
    /**
     * Plays the entry's local WAV from the external files directory. The completion listener
     * releases the player, which also stops the play timer and closes the progress dialog.
     */
    public void doPlayVoice(int nIndex)
    {
        TimeVoiceObj timeVoiceObj = voiceObjArray.get(nIndex);
        if (player==null)
            player=new MediaPlayer();
        sPlayVoiceName=timeVoiceObj.sName;
        String file_name=timeVoiceObj.getWavFilename();
        File file;
        String path;
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }
        file = new File(this.getExternalFilesDir(null), file_name);
        path=file.getAbsolutePath();
        try
        {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    releasePlayer();
                }
            });
            // doPlayVoice runs on the main thread, so START_PLAY is handled after this method
            // returns. It is sent only once start() succeeds, so the progress dialog and its
            // timer appear only for a started playback.
            player.setDataSource(path);
            player.prepare();
            player.start();
            mHandler.sendEmptyMessage(handler_key.START_PLAY.ordinal());
        }
        catch (Exception e){
            hideProgress();
            releasePlayer();
            System.out.println("play is wrong");
        }
    }
    public void startPlay()
    {
        showPlayProcessPage(sPlayVoiceName);
        startPlayTimer();
    }
    /**
     * The single cleanup path for playback: it releases the player, stops the 500 ms timer and
     * dismisses the play dialog. It is safe to call when nothing is playing.
     */
    public void releasePlayer()
    {
        if (player!=null)
        {
            player.release();
            player=null;
        }
        stopPlayTimer();
        hidePlayProcessPage();
    }
    public  void stopPlay()
    {
        if (player!=null)
        {
            player.stop();
            releasePlayer();
        }
    }
    /**
     * Keeps the dialog in dialogPlay so releasePlayer can close it when playback completes on its
     * own. Cancel dismisses it and stops playback.
     */
    public void showPlayProcessPage(String sName)
    {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.play_progress_page_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        initPlayView(window);
        tvTitlePlay.setText(m_app.getString("A5-301A20")+":"+sName);
        tvTimeLabelPlay.setText("00:00");
        progressBarPlay.setProgress(0);
        dialogPlay=dialog;
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        initCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                stopPlay();
                dialogPlay=null;
            }
        });
    }
    public void hidePlayProcessPage()
    {
        if (dialogPlay!=null)
            dialogPlay.dismiss();
    }
    /**
     * Byte 2 of a download reply: 0 means error, 1 means the device stored the file and data
     * carries a new timestamp, and 2 means the device requests a batch starting at the packet in
     * byte 3. A request for 16 sends packets 16 through 23. Other values are ignored.
     */
    public void sendVoiceFileUpdate(byte[] data)
    {
        Log.d("Nice7"," sendVoiceFileUpdate ");
        hideProgress();
        int nState=data[2]&0xff;
        switch (nState)
        {
            case 0:{//發生錯誤
                cancelOTATimer();
                otaProgressDialog.dismiss();
                otaPhase =-1;
                bFWUpgradeSuccess=false;
                // The heartbeat paused by otaProcess resumes on both the error and the success
                // outcome.
                startHeartbeat();
                mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
                break;
            }
            case 1:{//下載完成，更新Timestamp
                cancelOTATimer();
                otaProgressDialog.dismiss();
                otaPhase =10;
                startHeartbeat();
                voiceObjRecord.updateTimeStamp(data);
                bFWUpgradeSuccess=true;
                Log.d("Nice7","sendVoiceFileUpdate nState=1 success");
                mHandler.sendEmptyMessage(handler_key.FW_UPGRADE_SUCCESS.ordinal());
                break;
            }
            case 2:{
                cancelOTATimer();
                nRetryCount=0;
                otaPhase =2;
                packetIndex=data[3]&0xff;
                Log.d("Nice7","sendVoiceFileUpdate nState=2 ,packetIndex="+packetIndex);
                sendPacket();
                break;
            }
        }
    }
    /**
     * Byte 2 of a save reply: 3 means failure and 4 means stored. Other values only hide the
     * progress indicator.
     */
    public void saveScheduleVoiceUpdate(byte[] data)
    {
        Log.d("Nice7"," saveScheduleVoiceUpdate ");
        hideProgress();
        int nState=data[2]&0xff;
        switch (nState)
        {
            case 3:{//發生錯誤
                mHandler.sendEmptyMessage(handler_key.SAVE_VOICE_FAIL.ordinal());
                break;
            }
            case 4:{//日期時間...儲存完成
                mHandler.sendEmptyMessage(handler_key.SAVE_VOICE_SUCCESS.ordinal());
                break;
            }
        }
    }
    /**
     * A result of 1 refreshes the list from the device. Other values are only logged.
     */
    public void voiceActionUpdate(byte[] data)
    {
        Log.d("Nice7"," voiceActionUpdate ");
        hideProgress();
        int nState=data[2]&0xff;
        if(nState==1)
        {
            queryVoiceList();
        }
        else//發生錯誤
            Log.d("Nice7","voiceActionUpdate error");
    }
    @Override
    public void retryGetMapAction() {
        Log.d("Nice7"," 重試取得Voice相關動作");
        switch (view_state)
        {
            case Get_Voice_List:
                queryVoiceList();
                break;
            // Before asking for the audio again, the stream service is stopped and started so the
            // retry starts on a fresh stream.
            case Get_Voice_Data:
                ((LEGEE7)mLEGEEDevice).stopStraemService();
                ((LEGEE7)mLEGEEDevice).startStraemService();
                uploadVoiceFile();
                break;
            default:
                break;
        }
    }
    /**
     * List and audio requests are retried on timeout until nGetMapRetry exceeds nMaxRetryCount,
     * and then handed to the base class. With a limit of 3, the first three timeouts retry and the
     * fourth goes to super. Both request types share the one counter.
     */
    @Override
    public void doProcessJobTimeout()
    {
        Log.d("Nice7"," VoiceRecordActivity:doProcessJobTimeout");
        if (checkSessionAndBackLogin())
            return;
        switch (view_state) {
            case Get_Voice_List:
            case Get_Voice_Data:
                nGetMapRetry++;
                if(nGetMapRetry>nMaxRetryCount)//最多重試nMaxRetryCount次，則直接跳至super處理
                {
                    super.doProcessJobTimeout();
                }
                else
                {
                    getMapRetry();
                }
                break;
            default:
                super.doProcessJobTimeout();
                break;
        }
    }

    /**
     * Sets the recording target and then goes through the permission check, which opens the record
     * page when the permission is granted.
     */
    public void onReocrdVoice(int nVoiceIndex)
    {
        voiceObjRecord = voiceObjArray.get(nVoiceIndex);
        askPermission();
    }
    /**
     * Opens the detail page for a row. nSelectIndex keeps the row so the detail page's play and
     * record actions target the same entry.
     */
    public void onRecordFromList(int nIndex)
    {
        voiceObjRecord = voiceObjArray.get(nIndex);
        nSelectIndex=nIndex;
        showDetailPage();
    }
    public void onDeleteVoice(int nVoiceIndex)
    {
        nDeleteIndex=nVoiceIndex;
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        tvTitle.setText("");//實際上不顯示
        TextView dialog_message = (TextView) window.findViewById(R.id.err_message);
        dialog_message.setText(m_app.getString("A5-301A17"));
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llYes = (LinearLayout) window.findViewById(R.id.llSure);
        this.initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                deleteVoice();
            }
        });
    }
    /**
     * Sends 0x5b, 99, a zero byte and the index, so index 3 becomes "5b990003". The list refresh
     * comes from voiceActionUpdate when the device confirms.
     */
    public void deleteVoice()
    {
        Log.d("Nice7"," deleteVoice");
        String sText = String.format(Locale.ENGLISH,"%02x99%02x%02x",0x5b,0,nDeleteIndex);
        mLEGEEDevice.sendUserCommand(sText);
        showProgress("deleteVoice...",15000);
    }
    /**
     * Sends only when the requested state differs from the stored one, so re-binding a row with
     * its current state sends nothing. The frame is 6c 99, then 1 to enable or 2 to disable, then
     * the voice index, so enabling index 4 sends "6c990104".
     */
    public void changeVoiceEnable(int nSelect,boolean bChecked)//Enable
    {
        Log.d("Nice7"," changeVoiceEnable");
        TimeVoiceObj timeVoiceObj = voiceObjArray.get(nSelect);
        boolean bEnable=(timeVoiceObj.nEnable==1);
        if (bEnable==bChecked)//如果收到底層資料時，checkbox改變狀態時，才作事
            return;
        byte[] Data = new byte[4];
        Arrays.fill(Data, (byte) 0);
        Data[0] = (byte) 0x6c;
        Data[1] = (byte) 0x99;
        if (bChecked)
            Data[2] = (byte) 1;//enable
        else
            Data[2] = (byte) 2;//disable
        Data[3] = (byte)timeVoiceObj.nVoiceIndex;
        mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(Data));
    }
    //=============OTA===============
    public void sendDownloadVoiceCommand()//送出該命令後，等待應答，應答會呼叫sendVoiceFileUpdate函數
    {
        Log.d("Nice7"," sendDownloadVoiceCommand");
        byte[] Data = new byte[8];
        Arrays.fill(Data, (byte) 0);
        Data[0] = (byte) 0x98;
        Data[1] = (byte) 0x99;
        Data[2] =0;//Download Audio File
        Data[3] = (byte)voiceObjRecord.nVoiceIndex;
        Data[4] = (byte)binFileLength ;
        Data[5] = (byte)(binFileLength >>  8);
        Data[6] = (byte)(binFileLength >> 16);
        Data[7] = (byte)(binFileLength >>> 24);
        mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(Data));
        Log.d("Nice7"," sendDownloadVoiceCommand:"+HexStrUtils.bytesToHexString(Data));
        bSendAskDownloadAudio=true;
        otaPhase =0;
        nOTATimeout =30000;//30秒
        startOTATimer();
    }

    /**
     * Checks the permission again when recording starts. A denied permission only triggers a new
     * request and does not start recording.
     */
    public void startRecord()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(this, "Please grant permissions to record audio", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                } else {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                }
            }
            else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                doRecord();
            }
        } else {
            doRecord();
        }
    }
    /**
     * The recorder is created and state is set to Record before the thread starts, so
     * recordToFile's loop sees Record on its first check. The 100 ms timer starts last.
     */
    public void doRecord()
    {
        removeRecordVoiceFile();
        nImageIndex=0;
        pcmFileName = FileUtil.getFileAbsolutePath(this, ROBOT_PCM);
        bufferSizeInBytes = AudioRecord.getMinBufferSize(audioSampleRate, audioChannel, audioEncode);
        audioRecord=new AudioRecord(audioInput, audioSampleRate, audioChannel, audioEncode, bufferSizeInBytes);
        Log.d("AudioRecorder", "===startRecord===" + audioRecord.getState());
        progressBarRecord.setProgress(0);
        currentPosition=0;
        tvTimeLabel.setText("");
        state=RecordState.Record;
        updateBtnState();
        audioRecord.startRecording();
        recordThread=new Thread(new Runnable() {
            public void run()
            {
                recordToFile();
            }
        });
        recordThread.start();
        startTimer();
    }
    /**
     * Plays a fixed path, seeking to nAudioStart seconds (converted to milliseconds) before
     * starting.
     */
    public void playFile()
    {
        try
        {
            if (player==null)
                player=new MediaPlayer();
            String path="/storage/emulated/0/mobile/music/Users/demo_user/Music/iTunes/iTunes Media/Music/江蕙/Unknown Album/音軌03.mp3";
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    finishPlay();
                }
            });
            player.prepare();
            player.seekTo(nAudioStart*1000);
            player.start();
        }
        catch (Exception e){
            System.out.println("play is wrong");
        }
    }
    public  void stopPlayFile()
    {
        if (player!=null)
        {
            player.stop();
            releasePlayer();
        }
    }
    private  void stopRecorder() {
        stopTimer();
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Leaving Record ends the reader thread's loop. The thread may still do one more read
        // after stop, so it is joined before the recorder is released and the file converted.
        state = RecordState.Idle;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        // currentPosition counts 100 ms ticks, so a take of 8 ticks (0.8 s) is discarded and one
        // of 10 or more is turned into a WAV.
        if (currentPosition<10)//小於1秒
        {
            removeRecordVoiceFile();
        }
        else
        {
            makeDestFile();
        }
        updateBtnState();
    }
    /**
     * Calling run() instead of start() makes the conversion run on the calling thread and finish
     * before this method returns. This is why the updateBtnState call in stopRecorder already sees
     * the new WAV and enables OK.
     */
    private void makeDestFile()
    {
        new Thread() {
            @Override
            public void run() {
                FileUtil.createWavFromPcmFile(D8ScheduleVoiceActivity.this, ROBOT_VOICE,ROBOT_PCM);
            }
        }.run();
    }
    /**
     * Ticks every 100 ms from time 0. After tick 200 (20 seconds), RECORD_TIME_FINISH goes to
     * onRecord, which stops the recording. Each tick also advances the animation frame.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                currentPosition++;
                if (currentPosition>MAX_RECORD_TIME)
                {
                    mHandler.sendEmptyMessage(handler_key.RECORD_TIME_FINISH.ordinal());
                }
                else
                    mHandler.sendEmptyMessage(handler_key.RECORE_UPDATE_TICK.ordinal());
                mHandler.sendEmptyMessage(handler_key.RECORE_UPDATE_IMAGE.ordinal());
            }
        };
        timer.schedule(timerTask,0,100);
    }
    /**
     * Puts back the idle record icon in place of the animation frame.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        ivRecordBtn.setImageResource(R.drawable.voice_creative_voice_n);
    }
    /**
     * Runs on the record thread and overwrites the PCM file, copying each positive read until
     * state leaves Record. If the file cannot be opened, reads continue but nothing is written.
     * The volume estimate averages absolute byte values: an average of 40 gives lastVolumn 8.
     */
    private void recordToFile()
    {
        byte[] byteBuffer = new byte[bufferSizeInBytes];
        int bytesRead;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(pcmFileName,false);
        } catch (FileNotFoundException e) {
            Log.e("AudioRecorder", e.getMessage());
        }
        while (state == RecordState.Record) {
            if (audioRecord == null) {
                break;
            }
            bytesRead = audioRecord.read(byteBuffer, 0,bufferSizeInBytes);
            if(AudioRecord.ERROR_INVALID_OPERATION != bytesRead&&null!=outputStream)
            {
                try{
                    int v = 0;
                    for (int i = 0; i < bytesRead; i++) {
                        v += Math.abs(byteBuffer[i]);
                    }
                    if (bytesRead>0)
                    {
                        v=v/bytesRead;
                        if(v>32)
                            lastVolumn=v-32;
                        else
                            lastVolumn=0;
                        Log.i("Nice7", "writeDataTOFile: volumn -- " + v + " / lastvolumn -- " + lastVolumn);
                    }
                    if (bytesRead>0 && bytesRead <= bufferSizeInBytes )
                        outputStream.write(byteBuffer, 0,bytesRead);
                }catch (IOException e){
                    Log.e("AudioRecorder", e.getMessage());
                }
            }
        }
        if (outputStream!=null)
        {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e("AudioRecorder", e.getMessage());
            }
        }
    }
    /**
     * The record button and the 20-second limit both call this method, which stops an active
     * recording or starts a new one.
     */
    public void onRecord()
    {
        if (state == RecordState.Record)
        {
            stopRecorder();
        }
        else
        {
            startRecord();
        }
    }
    /**
     * A granted request opens the record page. permissionToRecordAccepted keeps its last value, so
     * an unrelated request code also opens the page when the permission was granted earlier.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_RECORD_AUDIO_PERMISSION:
                permissionToRecordAccepted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
        if (permissionToRecordAccepted)
            showRecordPage();
    }
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private boolean permissionToRecordAccepted = false;
    private String [] permissions = {Manifest.permission.RECORD_AUDIO};
    int nLastOffsetKey=0;
    int nLastKetRepeatTimes=0;
    String modelData="";
    String versionData="";
    /**
     * Once set by UpdateUI, didReceiveData stops passing replies to the voice handlers.
     */
    boolean  bStopUpdate=false;
    /**
     * onDestroy detaches from the device only when this is true.
     */
    boolean bFromList = false;

    String sPlayVoiceName="";

    /**
     * Working copies edited on the detail page. showDetailPage loads them from voiceObjRecord, and
     * onOkDetail and saveScheduleVoice read them back.
     */
    int nInterval=1;
    int nRepeatTimes=1;
    /**
     * Repeat mode 0-4, set from the popup menu and packed into bits 1-3 by getRepertModeSetting.
     */
    int nReperMode=0;
    /**
     * Weekday 0 (Sunday) through 6 (Saturday). Several date helpers overwrite it, so it reflects
     * whichever of them ran last.
     */
    int nWeekDay=0;
    String sVoiceName="";
    int nYearTime=0;
    int nMonthTime=0;
    int nDayTime=0;
    int nHourTime=0;
    int nMinTime=0;
    int nSelectIndex=0;
    boolean bVoiceExist=false;
    /**
     * A new dialog is created by each otaProcess call and closed by the reply handlers or the
     * timeout message.
     */
    NiceProgressDialog otaProgressDialog;
    //==========detail view================
    ScrollView detailView;
    TextView tvVoiceName;
    ImageView ivRename;
    ImageView ivPlay;

    TextView voiceLabel;
    TextView tvMic;
    TextView tvFile;
    TextView timeLabel;
    TextView tvRepeatTime;
    TextView tvRepeatTimeL;
    ImageView ivDec;
    ImageView ivInc;
    TextView tvInterval;
    EditText interval_edit;
    LinearLayout llSure;
    LinearLayout llNo;
    /**
     * Exit flag checked by the decodeAndPlay loop.
     */
    boolean isFinish=false;
    DatePicker date_picker;
    TimePicker time_picker;
    /**
     * The entry's stored time, loaded by showDetailPage. It is not updated by picker changes.
     */
    Date selectedTime;
    TextView dateLabel;
    TextView weekLabel;
    TextView tvRepeatFreqTitle;
    TextView tvRepeatFreqL;
    TextView tvRepeatFreq;
    ImageView ivRepertMode;

    //==========Record view================
    TextView tvTitleRecord;
    TextView tvMsg;
    TextView tvTimeLabel;
    ImageView ivRecordBtn;
    LinearLayout ivOkBtn;
    LinearLayout ivCancelBtn;
    ProgressBar  progressBarRecord;
    ImageView ivPlayBtn;
    //==========Play view================
    TextView tvTitlePlay;
    TextView tvTimeLabelPlay;
    ImageView ivCancelBtnPlay;
    ProgressBar progressBarPlay;

    TextView tv_cancel;
    TextView tv_ok;
    //==========private view=============
    boolean bSelectFile=false;
    String srcPath;
    private String dstPath=null;
    /**
     * While true, onBackPressed ignores Back, so the detail page closes only through its OK or
     * Cancel buttons.
     */
    Boolean bShowDetailView=false;
    /**
     * Chooses between cutting a range from the file and converting the whole recording in
     * startDownloadAudioOTAData.
     */
    boolean bDownloadfromFile=false;
    //======================Dialog======================
    TextView tv_File_cancel;
    TextView tv_File_ok;
    TextView tvTitleSelectFile ;
    TextView tvFileName;
    TextView tvFileMsg;
    Button btnSelectFile;
    ImageView ivPlayFile;
    LinearLayout ivFileOkBtn;
    LinearLayout ivFileCancelBtn;
    SeekBar seekBar;
    ImageView ivDecStart;
    ImageView ivIncStart;
    ImageView ivDecLen;
    ImageView ivIncLen;

    TextView tvAudioStartL;
    TextView tvAudioStart;
    TextView tvAudioLenL;
    TextView tvAudioLen;


    private void initFileView(Window window)
    {
        tvTitleSelectFile=(TextView) window.findViewById(R.id.tvTitleSelectFile);
        tvFileName=(TextView) window.findViewById(R.id.tvFileName);
        tvFileMsg=(TextView) window.findViewById(R.id.tvFileMsg);
        btnSelectFile=(Button) window.findViewById(R.id.btnSelectFile);
        ivPlayFile=(ImageView) window.findViewById(R.id.ivPlayFile);
        ivFileOkBtn=(LinearLayout) window.findViewById(R.id.llSure);
        ivFileCancelBtn=(LinearLayout) window.findViewById(R.id.llNo);
        seekBar=(SeekBar) window.findViewById(R.id.seekBar);
        ivDecStart=(ImageView) window.findViewById(R.id.ivDecStart);
        ivIncStart=(ImageView) window.findViewById(R.id.ivIncStart);
        ivDecLen=(ImageView) window.findViewById(R.id.ivDecLen);
        ivIncLen=(ImageView) window.findViewById(R.id.ivIncLen);
        tvAudioStartL=(TextView) window.findViewById(R.id.tvAudioStartL);
        tvAudioStart=(TextView) window.findViewById(R.id.tvAudioStart);
        tvAudioLenL=(TextView) window.findViewById(R.id.tvAudioLenL);
        tvAudioLen=(TextView) window.findViewById(R.id.tvAudioLen);
        tv_File_cancel=(TextView) window.findViewById(R.id.tv_cancel);
        tv_File_ok=(TextView) window.findViewById(R.id.tv_ok);
    }
    private void initFileLanguage()
    {
        tvFileMsg.setText(m_app.getString("A5-304T11"));
        tvAudioStartL.setText(m_app.getString("A5-304T12"));
        tvAudioLenL.setText(m_app.getString("A5-304T13"));
        tvFileName.setText("");
        tv_File_cancel.setText(m_app.getString("A202A04"));
        tv_File_ok.setText(m_app.getString("A202A03"));
    }
    /**
     * The seek bar's max is audioDuration, so its progress is the start offset in seconds. Picking
     * a new file first stops any running preview.
     */
    public void initFileEvent()
    {
        ivPlayFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time=System.currentTimeMillis();
                if ( time- lastClickTime > 1000) {
                    lastClickTime = time;
                    Log.d("Nice7","perform click!!!");
                } else {
                    return;
                }
                onPlayFileVoice();
            }
        });
        btnSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time=System.currentTimeMillis();
                if ( time- lastClickTime > 1000) {
                    lastClickTime = time;
                    Log.d("Nice7","perform click!!!");
                } else {
                    return;
                }
                bSelectFile=true;
                if(state==RecordState.Play)
                {
                    onStopFileVoice();
                }
                selectFile();
            }
        });
        ivDecStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDecStart();
            }
        });
        ivIncStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIncStart();
            }
        });
        ivDecLen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDecLen();
            }
        });
        ivIncLen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIncLen();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                nAudioStart=progress;
                tvAudioStart.setText(String.format(Locale.US,"%d:%02d", nAudioStart /60, nAudioStart %60));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                nAudioStart=seekBar.getProgress();
                updateFileBtnState();
            }
        });
    }
    /**
     * Start ranges from 0 to audioDuration and length from 1 to 20. Each button is disabled at its
     * limit and shows the greyed icon. With a 45-second file and start at 45, only the
     * start-decrease button stays on. Only Idle and Play are handled, since this page never
     * records.
     */
    public  void updateFileBtnState() {
        boolean bAudioExist = audioDuration != 0;
        switch (state)
        {
            case Idle:
                ivFileCancelBtn.setEnabled(true);
                if (FileUtil.hasExternalStoragePrivateFile(this,ROBOT_VOICE))
                {
                    ivFileOkBtn.setEnabled(true);
                    ivPlayFile.setVisibility(View.VISIBLE);
                }
                else
                {
                    ivFileOkBtn.setEnabled(false);
                    ivPlayFile.setVisibility(View.INVISIBLE);
                }
                ivPlayFile.setImageResource(R.drawable.voice_test_n);
                break;
            case Play:
                ivFileOkBtn.setEnabled(false);
                ivFileCancelBtn.setEnabled(false);
                ivPlayFile.setImageResource(R.drawable.png_cancel);
                break;
        }
        setFileOkBtnState();
        seekBar.setEnabled(bAudioExist);
        if (bAudioExist)
        {
            if (nAudioStart ==audioDuration)
                ivIncStart.setEnabled(false);
            else
                ivIncStart.setEnabled(true);
            if (nAudioStart >0)
                ivDecStart.setEnabled(true);
            else
                ivDecStart.setEnabled(false);
            if (nAudioLen>=20)
                ivIncLen.setEnabled(false);
            else
                ivIncLen.setEnabled(true);
            if (nAudioLen>1)
                ivDecLen.setEnabled(true);
            else
                ivDecLen.setEnabled(false);
        }
        else
        {
            ivDecStart.setEnabled(false);
            ivIncStart.setEnabled(false);
            ivDecLen.setEnabled(false);
            ivIncLen.setEnabled(false);
        }
        if(ivDecStart.isEnabled())
            ivDecStart.setImageResource(R.drawable.voice_reminder_decrease_n);
        else
            ivDecStart.setImageResource(R.drawable.voice_reminder_decrease_d);
        if(ivIncStart.isEnabled())
            ivIncStart.setImageResource(R.drawable.voice_reminder_increase_n);
        else
            ivIncStart.setImageResource(R.drawable.voice_reminder_increase_d);
        if(ivDecLen.isEnabled())
            ivDecLen.setImageResource(R.drawable.voice_reminder_decrease_n);
        else
            ivDecLen.setImageResource(R.drawable.voice_reminder_decrease_d);
        if(ivIncLen.isEnabled())
            ivIncLen.setImageResource(R.drawable.voice_reminder_increase_n);
        else
            ivIncLen.setImageResource(R.drawable.voice_reminder_increase_d);

        tvAudioStart.setText(String.format(Locale.US,"%d:%02d", nAudioStart /60, nAudioStart %60));
        tvAudioLen.setText(String.format(Locale.US,"%d", nAudioLen));
    }
    /**
     * Colours follow the enabled flags, so this must run after they change.
     */
    public void setFileOkBtnState()
    {
        if (ivFileOkBtn.isEnabled())
        {
            tv_File_ok .setTextColor(android.graphics.Color.WHITE);
            ivFileOkBtn.setBackgroundColor(getResources().getColor(R.color.d8title));
        }
        else
        {
            tv_File_ok .setTextColor(getResources().getColor(R.color.d8disable));
            ivFileOkBtn.setBackgroundColor(getResources().getColor(R.color.d8bk));
        }
        if (ivFileCancelBtn.isEnabled())
        {
            tv_File_cancel .setTextColor(getResources().getColor(R.color.d8title));
        }
        else
        {
            tv_File_cancel .setTextColor(getResources().getColor(R.color.d8disable));
        }
    }
    /**
     * Puts the file page back in its empty state: duration 0, no name, seek bar disabled.
     */
    public void selectFileisNotSupport()
    {
        nAudioStart=0;
        audioDuration=0;
        seekBar.setProgress(nAudioStart);
        tvFileName.setText("");
        seekBar.setMax(audioDuration);
        seekBar.setEnabled(false);
    }
    /**
     * Called after ffmpeg wrote the WAV. The shown name is the text after the last slash, so
     * "/a/b/song.mp3" becomes "song.mp3".
     */
    public void convertWavFinish()
    {
        nAudioStart=0;
        seekBar.setMax(audioDuration);
        seekBar.setProgress(nAudioStart);
        seekBar.setEnabled(true);
        String filename=srcPath.substring(srcPath.lastIndexOf("/") + 1);
        tvFileName.setText(filename);
        updateFileBtnState();
    }
    /**
     * These methods make no bound checks of their own. They rely on updateFileBtnState disabling
     * each button at its limit.
     */
    public void onIncStart()
    {
        nAudioStart++;
        seekBar.setProgress(nAudioStart);
        updateFileBtnState();
    }
    public void onDecStart()
    {
        nAudioStart--;
        seekBar.setProgress(nAudioStart);
        updateFileBtnState();
    }
    public void onIncLen()
    {
        nAudioLen++;
        updateFileBtnState();
    }
    public void onDecLen()
    {
        nAudioLen--;
        updateFileBtnState();
    }
    public void popUnitMenu(View v)
    {
        PopupMenu popupMenu = new PopupMenu(this,v);
        popupMenu.setOnMenuItemClickListener(this);

        getMenuInflater().inflate(R.menu.repert_mode,popupMenu.getMenu());
        Menu menu=popupMenu.getMenu();
        menu.findItem(R.id.repert_mode1).setTitle(m_app.getString("A5-304T16"));
        menu.findItem(R.id.repert_mode2).setTitle(m_app.getString("A5-304T17"));
        menu.findItem(R.id.repert_mode3).setTitle(m_app.getString("A5-304T18"));
        menu.findItem(R.id.repert_mode4).setTitle(m_app.getString("A5-304T19"));
        menu.findItem(R.id.repert_mode5).setTitle(m_app.getString("A5-304T20"));
        popupMenu.show();
    }
    /**
     * The chosen mode is the item id minus repert_mode1's id, so the five ids must be consecutive
     * for modes 0 to 4.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.repert_mode1:
            case R.id.repert_mode2:
            case R.id.repert_mode3:
            case R.id.repert_mode4:
            case R.id.repert_mode5:
            {
                setRepeatMode(item.getItemId()-R.id.repert_mode1);
            }
            return true;
        }
        return false;
    }
    /**
     * Format "%2d" turns modes 0-4 into 16-20, so the key matches the title of the menu item that
     * was picked.
     */
    public void setRepeatMode(int nMode)
    {
        nReperMode=nMode;
        tvRepeatFreq.setText(m_app.getString(String.format(Locale.US,"A5-304T%2d",nReperMode+16)));
    }
    /**
     * Builds list rows from voiceObjArray and sends row actions back to the activity. Each row's
     * Holder, stored as the tag of its controls, gives listeners the position of the current
     * binding.
     */
    public class ScheduleVoiceObjAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private D8ScheduleVoiceActivity mContext;
        public ScheduleVoiceObjAdapter(Context c)

        {
            mInflater = LayoutInflater.from(c);
            mContext=(D8ScheduleVoiceActivity)c;

        }

        @Override
        public int getCount() {
            return voiceObjArray.size();
        }

        @Override
        public Object getItem(int position) {
            return voiceObjArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            Holder holder;
            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = LayoutInflater.from(D8ScheduleVoiceActivity.this).inflate(R.layout.schedule_voice_list, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            TimeVoiceObj timeVoiceObj =voiceObjArray.get(position);
            // Updated on every bind so listeners reading the holder from a tag use the row's
            // current position, not the one from when the view was first inflated.
            holder.nIndex=position;
            holder.getVoiceNameView().setText(timeVoiceObj.sName);
            holder.play_voice =  holder.getPlayAusioImageView();
            holder.delete_voice =  holder.getDeleteImageView();
            holder.enableSwitch =  holder.getEnableSwitch();
            holder.voice_time =  holder.getVoiceTimeView();
            holder.voice_name =  holder.getVoiceNameView();
            holder.voice_time.setText(timeVoiceObj.getTimeString());
            if (timeVoiceObj.bExist==1)
                holder.play_voice.setVisibility(View.VISIBLE);
            else
                holder.play_voice.setVisibility(View.INVISIBLE);
            if (timeVoiceObj.isValidTask())
                holder.enableSwitch.setVisibility(View.VISIBLE);
            else
                holder.enableSwitch.setVisibility(View.INVISIBLE);
            if (timeVoiceObj.nEnable==1)
            {
                holder.voice_name.setTextColor(getResources().getColor(R.color.titlebar));
                holder.voice_time.setTextColor(getResources().getColor(R.color.fontcolor));
            }
            else
            {
                holder.voice_name.setTextColor(getResources().getColor(R.color.disabledFontcolor));
                holder.voice_time.setTextColor(getResources().getColor(R.color.disabledFontcolor));
            }
            holder.enableSwitch.setTag(holder);
            // A recycled row still has its old listener while setChecked runs. That listener reads
            // the updated nIndex and the state it sees matches the entry, so changeVoiceEnable
            // returns without sending anything.
            holder.enableSwitch.setChecked(timeVoiceObj.nEnable==1);
            holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//必須放在setChecked之後
                             @Override
                             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                 Holder h = (Holder) buttonView.getTag();
                                 mContext.changeVoiceEnable(h.nIndex, isChecked);
                             }
                         } );
            holder.delete_voice.setTag(holder);
            // Swaps the pressed and normal icons by touch phase. Releasing opens the detail page
            // for the row, and returning true consumes the whole gesture.
            holder.delete_voice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            ((ImageView) view).setImageResource(R.drawable.maintenance_voice_reminder_p);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            ((ImageView) view).setImageResource(R.drawable.maintenance_voice_reminder_n);
                            Holder h = (Holder) view.getTag();
                            mContext.onRecordFromList(h.nIndex);
                            break;
                        }
                    }
                    return true;
                }
            });
            holder.play_voice.setTag(holder);
            // Releasing the play icon plays the row's entry through PLAY_VOICE, the same path as
            // the detail page's play icon.
            holder.play_voice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            ((ImageView) view).setImageResource(R.drawable.voice_test_p);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            ((ImageView) view).setImageResource(R.drawable.voice_test_n);
                            Holder h = (Holder) view.getTag();
                            nPlayIndex=h.nIndex;
                            new Thread(new Runnable(){
                                public void run()
                                {
                                    mHandler.sendEmptyMessage(handler_key.PLAY_VOICE.ordinal());
                                }
                            }).start();
                            break;
                        }
                    }
                    return true;
                }
            });
            return convertView;
        }

        /**
         * Looks up each child view once on first access and caches it for later binds of the same
         * row view.
         */
        class Holder {
            View view;
            int nIndex;
            TextView voice_time;
            TextView voice_name;
            ImageView delete_voice;
            ImageView play_voice;
            Switch enableSwitch;
            public Holder(View view) {
                this.view = view;
            }
            public TextView getVoiceNameView() {
                if (voice_name == null) {
                    voice_name = (TextView) view.findViewById(R.id.voice_name);
                }
                return voice_name;
            }

            public TextView getVoiceTimeView() {
                if (voice_time == null) {
                    voice_time = (TextView) view.findViewById(R.id.voice_time);
                }
                return voice_time;
            }
            public ImageView getDeleteImageView() {
                if (delete_voice == null) {
                    delete_voice = (ImageView) view.findViewById(R.id.delete_voice);
                }
                return delete_voice;
            }
            public ImageView getPlayAusioImageView() {
                if (play_voice == null) {
                    play_voice = (ImageView) view.findViewById(R.id.play_voice);
                }
                return play_voice;
            }
            public Switch getEnableSwitch() {
                if (enableSwitch == null) {
                    enableSwitch = (Switch) view.findViewById(R.id.enableSwitch);
                }
                return enableSwitch;
            }
        }
    }

    /**
     * A successful pick stores the file path; cancelling sets srcPath to null, which doMainJob
     * treats as nothing to convert.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Uri selectedfile = data.getData(); //The uri with the location of the file
                Log.d("AudioRecorder","selectedfile"+selectedfile );
                srcPath=getPath(this,selectedfile);
            }
            else
                srcPath=null;
        }
    }
    public void selectFile()
    {
        Intent intent = new Intent().setType("audio/*").setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Select a file"), 123);
    }
    /**
     * Returns true at the first audio track and sets audioDuration in whole seconds, so 45,500,000
     * µs becomes 45. Tracks are read in order, and a missing duration or format key on any track
     * read before the audio one makes it return false.
     */
    private boolean initMediaDecode(String srcPath)
    {
        if (mediaExtractor != null)
            mediaExtractor.release();
        mediaExtractor = new MediaExtractor();
        audioDuration=0;
        try {
            mediaExtractor.setDataSource(srcPath); //歌曲的路径
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                mediaFormat = mediaExtractor.getTrackFormat(i);
                long passtime;
                try {
                    passtime = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                }catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                long duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                Log.d("Nice7","Song information track info:mime:" + mime + "Samplerate:" + sampleRate + "channels:" + channels + "duration:" + duration);
                if (mime.startsWith("audio")) //解码音频
                {
                    audioDuration=(int)(duration/1000000);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Feeds extracted samples to the codec and writes all decoded output to FILE_PCM. It stops
     * when the codec is null, no input buffer frees up within 10 ms, or the extractor runs out of
     * samples. It then releases the codec and posts CONVERT_PCM_WAV.
     */
    private void decodeAndPlay() {
        dstPath=FileUtil.getFileAbsolutePath(this, FILE_PCM);
        OutputStream outputStream = null;
        if (!TextUtils.isEmpty(dstPath)) {
            try {
                outputStream = new FileOutputStream(dstPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!isFinish) {
            if (mediaCodec==null)
                break;
            int inIndex = mediaCodec.dequeueInputBuffer(10000);
            Log.d("Nice7", "inputIndex=" + inIndex);
            if (inIndex < 0) {
                break;
            }
            ByteBuffer buffer = mediaCodec.getInputBuffer(inIndex);
            if (buffer == null) {
                continue;
            }
            buffer.clear();//清空buffer缓存区
            int buffsize=mediaExtractor.readSampleData(buffer, 0);
            if (buffsize <=0) {
               break;
            }
            mediaCodec.queueInputBuffer(inIndex, 0, buffsize, 0,0);

            mediaExtractor.advance();
            int outIndex = mediaCodec.dequeueOutputBuffer(info, 10000);
            while (outIndex >= 0) {
                ByteBuffer outBuffer = mediaCodec.getOutputBuffer(outIndex);
                byte[] out = new byte[info.size];
                if (outBuffer != null) {
                    outBuffer.get(out);
                    outBuffer.clear();//清空输出buffer
                }

                if (outputStream != null) {
                    try {
                        outputStream.write(out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mediaCodec.releaseOutputBuffer(outIndex, false);
                outIndex = mediaCodec.dequeueOutputBuffer(info, 10000);
            }
            Log.d("Nice7", ">>>>" );
        }
        if (mediaCodec!=null)
        {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec=null;
            Log.e("Nice7", "stopPlay");
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mHandler.sendEmptyMessage(handler_key.CONVERT_PCM_WAV.ordinal());
    }
    /**
     * Stopping goes through finishFilePlay so the state returns to Idle and the file page's
     * buttons are restored.
     */
    public void onStopFileVoice()
    {
        if (player!=null)
        {
            player.stop();
            finishFilePlay();
        }
    }
    /**
     * A second tap during a preview stops it. Otherwise the converted WAV plays from the start
     * offset: a start of 75 seeks to 75000 ms.
     */
    public void onPlayFileVoice()
    {
        if (state==RecordState.Play)
        {
            onStopFileVoice();
            return;
        }
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }
        File file = new File(this.getExternalFilesDir(null), ROBOT_VOICE);
        String  path=file.getAbsolutePath();
        try
        {
            if (player==null)
                player=new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    finishFilePlay();
                }
            });
            player.prepare();
            player.seekTo(nAudioStart*1000);
            player.start();
            state = RecordState.Play;
            updateFileBtnState();
        }
        catch (Exception e){
            System.out.println("play is wrong");
        }
    }
    public void finishFilePlay()
    {
        releasePlayer();
        state = RecordState.Idle;
        updateFileBtnState();
    }

    public void startDecode()
    {
        new Thread(new Runnable(){
            public void run()
            {
                decodeAndPlay();
            }
        }).start();
    }
    /**
     * Wraps the decoded PCM into the entry's WAV file, using the format read by initMediaDecode.
     */
    public void ConvertPcmToWav()
    {
        byte[] bytes= FileUtil.NicesoftReadVoiceData(this,FILE_PCM);
        FileUtil.createWavFromFilePcmData(this,voiceObjRecord.getWavFilename(),bytes,mediaFormat);
    }
    /**
     * Deletes any earlier output first so a failed run cannot leave an older WAV behind. The
     * callback reports through mHandler, so the file page is updated on the main looper.
     */
    public void encodeAudioToWav()
    {
        File wavFile= getAudioFileOutputFile();
        if (wavFile.exists())
            wavFile.delete();
        final String script=generateAudioEncodeScript();
        Log.d("Nice7",String.format("FFmpeg process started with arguments\n'%s'.", script));
        MainActivity.executeAsync(new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                Log.d("Nice7",String.format("FFmpeg process exited with rc %d.", returnCode));
                hideProgress();
                if (returnCode==0)//success
                {
                    mHandler.sendEmptyMessage(handler_key.CONVERT_WAV_FINISH.ordinal());
                }
                else
                    mHandler.sendEmptyMessage(handler_key.FILE_FORMAT_NOT_SUPPORT.ordinal());
            }
        }, script);
    }
    public File getAudioFileOutputFile()
    {
        File externaldir=this.getExternalFilesDir(null);

        return new File(externaldir, ROBOT_VOICE);
    }
    /**
     * Overwrites the output and resamples the picked file to mono signed 16-bit PCM at 16000 Hz,
     * the same format as microphone recordings. The source path is quoted so spaces in it survive.
     */
    public String generateAudioEncodeScript()
    {

        return String.format("-hide_banner -y -i \"%s\" -af aresample=resampler=soxr -sample_fmt s16 -ac 1 -ar 16000 %s",
                srcPath,
                getAudioFileOutputFile().getAbsolutePath());
    }
    /**
     * Resets start to 0, length to 10 and duration to 0, and removes any earlier WAV so OK stays
     * disabled until a conversion succeeds. Back key presses are consumed, so the dialog closes
     * only through its buttons.
     */
    public void showFilePage()
    {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.voice_file_page_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        nAudioStart=0;
        nAudioLen=10;
        audioDuration=0;
        initFileView(window);
        initFileLanguage();
        initFileEvent();
        removeRecordVoiceFile();
        seekBar.setMax(audioDuration);
        seekBar.setProgress(nAudioStart);
        seekBar.setEnabled(false);
        tvTitleSelectFile.setText(m_app.getString("A5-304T08"));
        state= RecordState.Idle;
        updateFileBtnState();
        ivFileCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bSelectFile=false;
                dialog.cancel();
            }
        });
        ivFileOkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                bDownloadfromFile=true;
                // Unlike the record page, only a running task asks for confirmation here.
                if(mLEGEEDevice.isTaskRuning())
                {
                    showRuningHitDialog();
                }
                else
                    startDownloadAudioOTAData();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }
    /**
     * Cuts length_sec seconds starting at start_sec from the converted WAV into the entry's file,
     * so 30 and 10 keep seconds 30 to 40. The upload starts only when the entry's conversion
     * succeeds.
     */
    public void convertRangeWavToNuo(int start_sec,int length_sec)
    {
        FileUtil.createWavFromWavFile(this,ROBOT_VOICE,voiceObjRecord.getWavFilename(),start_sec,length_sec);
        if (voiceObjRecord.convertWavToNuo())
        {
            hideProgress();
            startDownloadVoiceFile();
        }
    }
    /**
     * Moves the whole recording to the entry's file name before converting it. The upload starts
     * only if the conversion succeeds.
     */
    public void convertWavToNuo()
    {
        FileUtil.renameZoneToCurrentMapFile(this,ROBOT_VOICE,voiceObjRecord.getWavFilename());
        if (voiceObjRecord.convertWavToNuo())
        {
            hideProgress();
            startDownloadVoiceFile();
        }
    }
    public void startDownloadVoiceFile()
    {
        String binFileName=voiceObjRecord.getNuoFilename();
        String binfilepath=FileUtil.getFileAbsolutePath(this,binFileName);
        otaProcess(binfilepath);
    }
    /**
     * Reads the whole converted file into allBytes and computes the packet count, so 70000 bytes
     * give ceil(136.7) = 137 packets. It resets the upload state, pauses the heartbeat and sends
     * the start command, after which the device drives the transfer through its packet requests.
     */
    public void otaProcess(String sBinfilepath)
    {
        try
        {
            nOtaRetryCount=0;
            nLastOffsetKey=0;
            nLastKetRepeatTimes=0;
            File file = new File(sBinfilepath);
            InputStream is = new FileInputStream(file);
            otaProgressDialog=new NiceProgressDialog(this);
            otaProgressDialog.setMessage(m_app.getString("A5-301T03"));
            otaProgressDialog.setMax(100);
            otaProgressDialog.show();
            otaProgressDialog.setCancelable(false);
            allBytes = new byte[(int)file.length()];
            try {
                is.read(allBytes);
            } finally {
                is.close();
            }
            binFileLength =allBytes.length;
            packetIndexMax =(double)allBytes.length/(double) MAX_PACKET;
            packetIndexMax= Math.ceil(packetIndexMax);
            packetIndexMax=Math.round(packetIndexMax);
            otaPhase =0;
            nRetryCount=0;
            bFWUpgradeSuccess=false;
            bCheckSumSended=false;
            stopHeartbeat();
            sendDownloadVoiceCommand();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Percent of packets sent: 64 of 137 shows 46.
     */
    protected void updateProgress()
    {
        int percent=(int)((packetIndex*100)/packetIndexMax);
        otaProgressDialog.setProgress(percent);
    }
    /**
     * Confirming runs doMainJob, which requeries the list so the new timestamp appears.
     */
    protected void showFWUpgradeSuccess()
    {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_message_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView showMsg=(TextView)window.findViewById(R.id.message);
        showMsg.setText(m_app.getString("A5-301A11"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        this.initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                doMainJob();
            }
        });
    }
    /**
     * One-shot. Each call cancels the pending timeout and schedules a new one after nOTATimeout
     * ms. The expiry is posted to the main looper so otaProcessTimeout runs on the UI thread.
     */
    public void startOTATimer()
    {
        synchronized (this) {
            Log.d("Nice7", " startOTATimer");
            if(otaProgressTimer!=null){
                otaProgressTimer.cancel();
                otaProgressTimer=null;
                Log.d("Nice7", " startOTATimer "+"!=null"+nOTATimeout);//會印出!=null
            }
            else
                Log.d("Nice7", " startOTATimer "+"==null"+nOTATimeout);
            otaProgressTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d("Nice7", "startOTATimer on timeout");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            otaProcessTimeout();
                        }
                    });
                }
            };
            otaProgressTimer.schedule(timerTask, nOTATimeout);
        }
    }
    public void cancelOTATimer()
    {
        Log.d("Nice7", " cancelOTATimer");
        synchronized (this) {
            if(otaProgressTimer!=null){
                otaProgressTimer.cancel();
                otaProgressTimer=null;
            }
        }
    }
    /**
     * Only phases 0 and 2 react. Phase 2 fails at once, because a missing packet request is not
     * retried. Phases 10 and -1 fall through with no action.
     */
    public void otaProcessTimeout()
    {
        Log.d("Nice7", " otaProcessTimeout otaPhase=" + otaPhase);
        switch (otaPhase)
        {
            case 0:{//送出開始的命令時，設置timer的等待回應，一直未回應時，會進入timeout，重送
                // The start command is resent at most 6 times. After that the device is reported
                // as not responding.
                if(nRetryCount<6)//最多重送6次
                {
                    nRetryCount++;
                    sendDownloadVoiceCommand();
                }
                else
                    processOTADeviceTimeout();
                break;
            }
            case 1:{
                break;
            }
            case 2:{
                processOTADeviceTimeout();
                break;
            }
        }
    }
    public void processOTADeviceTimeout()
    {
        Log.d("Nice7", " processOTADeviceTimeout otaPhase=" + otaPhase);
        otaPhase =-1;
        mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
    }
    /**
     * Skipped when the session check sends the user back to login.
     */
    public void showOTAError(String sError)
    {
        if (checkSessionAndBackLogin())
            return;
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView showMsg=(TextView)window.findViewById(R.id.err_message);
        showMsg.setText(sError);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        this.initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog.isShowing())
                {
                    dialog.cancel();
                }
            }
        });
    }
    /**
     * Set while a batch is being built, so a second packet request arriving meanwhile is dropped.
     */
    boolean bSending=false;
    /**
     * Sends the packet-request command, then always eight frames: real packets while packets
     * remain and empty frames after that. With 137 packets and a request at 136, packet 136 is
     * followed by seven empty frames numbered 137-143. The 30-second timer then waits for the next
     * request, in phase 2.
     */
    private void sendPacket()
    {
        synchronized (this){
            if (bSending)
                return;
            bSending=true;
        }
        SDKLog.c(" 77777 sendPacket =" + otaPhase + "packetIndex= "+packetIndex);
        if(packetIndex<0)
            packetIndex=0;
        nPacketDp=0;
        sendDownloadPacketCommand();
        for(int i=0;i<8;i++)
        {
            if(packetIndex<packetIndexMax)

                sendPacket128();
            else
                sendNullPacket();
        }
        mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
        nOTATimeout =30000;//30秒
        startOTATimer();
        bSending=false;
    }
    /**
     * 517-byte frame: 0xaa, the packet index mod 256, the length low byte then high byte, a
     * 512-byte zero-padded payload, and a checksum byte. The last of 70000 bytes is 368 bytes
     * (0x170), sent as 0x70 0x01. The checksum adds the 512 payload bytes as signed values and
     * keeps the low 8 bits.
     */
    private void sendPacket128()
    {
        if(packetIndex<packetIndexMax)
        {
            try{
                Log.d("Nice7","packetIndex="+packetIndex);
                packetLength = binFileLength -packetIndex*MAX_PACKET;//剩餘長度，超過MAX_PACKET時只送MAX_PACKET
                if(packetLength >MAX_PACKET)
                    packetLength=MAX_PACKET;
                byte[] Data = new byte[2+1+2+MAX_PACKET];
                Arrays.fill(Data, (byte) 0);
                Data[0] = (byte) 0xaa;
                Data[1] =(byte)(packetIndex %256);
                Data[2] =(byte)(packetLength %256);
                Data[3] =(byte)(packetLength /256);
                System.arraycopy(allBytes,packetIndex*MAX_PACKET,Data,4, packetLength);
                int nCheckSum=0;
                for(int i=0;i<MAX_PACKET;i++)
                    nCheckSum+=Data[i+4];
                Data[4+MAX_PACKET]=(byte)(nCheckSum&0xff);//1byte checksum
                sendBinaryCommand(Data);
                packetIndex++;
            }catch (Exception e)
            {
                Log.d("GG", "GG=");
            }
        }
    }
    /**
     * Same 517-byte layout with zero length and an all-zero payload, so its checksum is 0. It
     * still advances packetIndex so frame numbers keep rising.
     */
    private void sendNullPacket()
    {
        try {
            Log.d("Nice7","sendNullPacket");
            byte[] Data = new byte[2+1+2+MAX_PACKET];
            Arrays.fill(Data, (byte) 0);
            Data[0] = (byte) 0xaa;
            Data[1] = (byte)(packetIndex %256);
            Data[2]=0;
            Data[3]=0;
            sendBinaryCommand(Data);
            packetIndex++;
        }catch (Exception e){
            Log.d("GG", "GG=");
        }
    }
    /**
     * Post-increment, so the first frame of a batch carries 0.
     */
    public void sendBinaryCommand(byte[] Data)
    {
        mLEGEEDevice.sendBinaryCommand(Data,nPacketDp++);
    }
    /**
     * Frame 98 99 01 followed by the low 8 bits of packetIndex. Setting bSendAskDownloadAudio
     * routes the next reply to sendVoiceFileUpdate, and phase 2 makes a timeout fail instead of
     * retry.
     */
    public void sendDownloadPacketCommand()//送出該命令後，等待應答，應答會呼叫sendVoiceFileUpdate函數
    {
        Log.d("Nice7"," sendDownloadVoiceCommand");
        byte[] Data = new byte[4];
        Arrays.fill(Data, (byte) 0);
        Data[0] = (byte) 0x98;
        Data[1] = (byte) 0x99;
        Data[2] =1;//Download Packeet
        Data[3] = (byte)packetIndex;
        mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(Data));
        bSendAskDownloadAudio=true;
        otaPhase =2;
    }
    /**
     * Checks the existing text with the typed text appended. A result in range is accepted by
     * returning null, and anything else, including non-numeric input, is dropped by returning an
     * empty string. With limits 1-999, "99" plus "9" is accepted and "99" plus "99" is rejected.
     */
    public class MinMaxFilter implements InputFilter
    {
        private int mIntMin, mIntMax;

        public MinMaxFilter(int minValue, int maxValue) {
            this.mIntMin = minValue;
            this.mIntMax = maxValue;
        }

        public MinMaxFilter(String minValue, String maxValue) {
            this.mIntMin = Integer.parseInt(minValue);
            this.mIntMax = Integer.parseInt(maxValue);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                int input = Integer.parseInt(dest.toString() + source.toString());
                if (isInRange(mIntMin, mIntMax, input))
                    return null;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            return "";
        }

        /**
         * Accepts c between a and b whichever of the two is larger.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
    enum RecordState
    {
        Idle,Record,Play
    }
    /**
     * Releases playback, the recorder, the record and upload timers and the extractor. It detaches
     * the device only for bFromList.
     */
    @Override
    public void onDestroy()
    {
        SDKLog.c("VoiceRecordActivity::onDestroy>>");
        super.onDestroy();
        if(bFromList&&mLEGEEDevice != null){
            mLEGEEDevice.stopSubscibeDevice();
            mLEGEEDevice.setSubscribe(false);
            mLEGEEDevice.setListener(null);
            mLEGEEDevice.setDeviceListener(null);
        }
        releasePlayer();
        state = RecordState.Idle;
        if (audioRecord != null) {
            audioRecord.release();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        cancelOTATimer();
        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }
        Runtime.getRuntime().gc();
        System.gc();
    }
    /**
     * Ticks every 500 ms from time 0 and restarts currentPosition. Each tick posts
     * PLAY_UPDATE_TICK to refresh the bar from the player's own position.
     */
    private void startPlayTimer() {
        currentPosition=0;
        if (timerPlay == null) {
            timerPlay = new Timer();
        }
        if (timerTaskPlay != null) {
            timerTaskPlay.cancel();
        }
        timerTaskPlay = new TimerTask() {
            @Override
            public void run() {
                currentPosition++;
                mHandler.sendEmptyMessage(handler_key.PLAY_UPDATE_TICK.ordinal());
            }
        };
        timerPlay.schedule(timerTaskPlay,0,500);
    }
    private void stopPlayTimer() {
        if (timerPlay != null) {
            timerPlay.cancel();
            timerPlay = null;
        }
        if (timerTaskPlay != null) {
            timerTaskPlay.cancel();
            timerTaskPlay = null;
        }
    }
    /**
     * Rejects an empty name and any name already used by a list entry, including the edited
     * entry's current name. An accepted name changes only sVoiceName and the label, and reaches
     * the device with the next save.
     */
    public void showRename()
    {
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        final TextView tvName= window.findViewById(R.id.tvName);
        final TextView tvMsg= window.findViewById(R.id.tvMsg);
        final EditText name_edit =  window.findViewById(R.id.name_edit);
        tvName.setText(m_app.getString("A5-300A46"));
        name_edit.setText(sVoiceName);
        LinearLayout llNo =  window.findViewById(R.id.llNo);
        LinearLayout llSure =  window.findViewById(R.id.llSure);
        this.initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String sName=name_edit.getText().toString();
                if (sName.length()==0)
                {
                    tvMsg.setText(m_app.getString("A5-300A47"));
                    return;
                }
                else if(isScheduleNameExist(sName))
                {
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(m_app.getString("A607A04"));
                    return;
                }
                if (dialog.isShowing())
                {
                    dialog.cancel();
                }
                sVoiceName=sName;
                tvVoiceName.setText(sName);
            }
        });
    }
    /**
     * Exact, case-sensitive match against every entry.
     */
    public boolean isScheduleNameExist(String sName)
    {
        for (TimeVoiceObj timeVoiceObj: voiceObjArray)
            if (timeVoiceObj.sName.compareTo(sName)==0)
                return true;
        return false;
    }
    /**
     * Walks the pickers' internal child views: the first child's first child is taken as the row
     * of number columns. Date columns get width 120 and time columns width 100, with a right
     * margin of 30. In the time row, index 1 and any view that is not a NumberPicker are skipped.
     */
    public void changePickerSize()
    {
        LinearLayout llDate = (LinearLayout) date_picker.getChildAt(0);
        LinearLayout ll=(LinearLayout) llDate.getChildAt(0);
        for (int i=0;i<ll.getChildCount();i++)
        {
            NumberPicker picker = (NumberPicker) ll.getChildAt(i);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            params.rightMargin = 30;
            picker.setLayoutParams(params);
        }
        LinearLayout llTime = (LinearLayout) time_picker.getChildAt(0);
        ll=(LinearLayout) llTime.getChildAt(0);
        for (int i=0;i<ll.getChildCount();i++)
        {
            if (i==1)
                continue;
            if (ll.getChildAt(i) instanceof NumberPicker)
            {
                NumberPicker picker = (NumberPicker) ll.getChildAt(i);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100,ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 0;
                params.rightMargin = 30;
                picker.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
          // Back closes the activity from the list view only. While the detail page is open, the
          // key does nothing.
          if(!bShowDetailView)
              finish();
    }
}
