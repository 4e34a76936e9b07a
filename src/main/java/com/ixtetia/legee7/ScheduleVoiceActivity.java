/*
 * Runs the screen that lists a device's scheduled voice reminders and edits one entry's schedule
 * and audio. The audio comes from a microphone take or from a picked file that FFmpeg converts,
 * and it is sent to the device in 512-byte packets. Device replies reach didReceiveData, which
 * routes them by view_state and one-shot flags (bSaveScheduleVoice, bSendAskDownloadAudio) to
 * parsers. Background work (timers, the record thread, the FFmpeg callback) posts handler_key
 * messages to mHandler so views change on the main thread. voiceObjRecord must hold the entry
 * being edited before the detail, record, conversion or save steps. A transfer runs otaProcess,
 * then sendDownloadVoiceCommand, then one packet burst per device request until the device reports
 * success or failure.
 */
package com.ixtetia.legee7;

import android.Manifest;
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
import android.view.MenuInflater;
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
 * Implements PopupMenu.OnMenuItemClickListener so the repeat-mode popup built in popUnitMenu
 * reports its choice to onMenuItemClick on this activity.
 */
public class ScheduleVoiceActivity extends Nice7ControlModuleBaseActivity implements PopupMenu.OnMenuItemClickListener{
    ListView buildInObjList;
    /**
     * Number of binary packets sent in one burst by sendPacket after each device request; if the
     * file runs out first, the burst is padded with null packets up to this count.
     */
    protected final int PACKET_PER_TIMES=8;
    /**
     * Payload bytes per packet. otaProcess derives packetIndexMax as ceil(fileLength / 512), and
     * sendPacket128 cuts the file into slices of this size.
     */
    protected final int MAX_PACKET=512;
    /**
     * Limit counted in 100 ms record-timer ticks, so 200 ticks is 20 seconds; once currentPosition
     * passes it, the timer posts RECORD_TIME_FINISH and onRecord stops the take.
     */
    protected final int MAX_RECORD_TIME=200;
    Button btnSelectFile;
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
    DatePicker date_picker;
    TimePicker time_picker;
    TextView dateLabel;
    TextView weekLabel;
    TextView tvRepeatFreqTitle;

    TextView tvRepeatFreqL;
    TextView tvRepeatFreq;
    ImageView ivRepertMode;

    TextView tvTitleRecord;
    TextView tvMsg;
    TextView tvTimeLabel;
    ImageView ivRecordBtn;
    ImageView ivPlayBtn;
    ImageView ivOkBtn;
    ImageView ivCancelBtn;
    ProgressBar progressBarRecord;
    /**
     * Adapter that binds rows straight from voiceObjArray; call updateistView after changing the
     * list so the ListView re-reads it.
     */
    private ScheduleVoiceObjAdapter voiceObjAdapter;
    /**
     * Entries parsed from the device's list reply, in reply order; list positions, nPlayIndex,
     * nSelectIndex and nDeleteIndex all index into this array.
     */
    ArrayList<TimeVoiceObj> voiceObjArray = new ArrayList<>();
    /**
     * Position whose audio is played when PLAY_VOICE is handled; set by the row play icon or the
     * detail play icon before the message is posted.
     */
    int nPlayIndex = -1;
    int nDeleteIndex = -1;
    private AudioRecord audioRecord;
    private Thread recordThread;

    /**
     * Entry whose audio is being fetched from the device; uploadVoiceFile sets it and addVoiceData
     * stores the received bytes into it.
     */
    TimeVoiceObj voiceObjUpload = null;
    /**
     * Entry being edited; onRecordFromList or onReocrdVoice must set it before showDetailPage,
     * showRecordPage, the conversions or onOkDetail read it.
     */
    TimeVoiceObj voiceObjRecord = null;
    boolean bAskVoiceFileData = false;
    /**
     * When true, addVoiceData plays the entry as soon as its audio arrives, so a stale entry
     * fetches and then plays in one user action.
     */
    boolean bUploadVoiceForPlay=false;
    protected String pcmFileName;
    /**
     * One-shot flag that makes didReceiveData pass the next send-file reply to
     * sendVoiceFileUpdate; it is cleared on use and set again by each start or packet-request
     * command.
     */
    boolean bSendAskDownloadAudio = false;
    int binFileLength;
    /**
     * One-shot flag that makes didReceiveData pass the next send-file reply to
     * saveScheduleVoiceUpdate instead of the transfer parser.
     */
    boolean bSaveScheduleVoice = false;
    /**
     * Total packet count, held as a double because otaProcess rounds ceil(length / 512) through
     * Math.round.
     */
    double packetIndexMax;
    /**
     * Index of the next packet to send. Each device request resets it, and sendPacket128 and
     * sendNullPacket each add one per packet sent.
     */
    int packetIndex;
    int packetLength;
    /**
     * Whole converted audio file read by otaProcess; sendPacket128 copies 512-byte slices out of
     * it.
     */
    byte[] allBytes = null;
    boolean goNext = false;
    boolean doneConfirmed = false;
    boolean online = true;
    Timer otaProgressTimer = null;
    NiceProgressDialog otaProgressDialog;
    /**
     * Delay in milliseconds for the next startOTATimer; both the start command and each packet
     * burst set it to 30000.
     */
    int nOTATimeout;
    int nRetryCount;
    boolean bFWUpgradeSuccess;
    boolean bCheckSumSended=false;
    int nOtaRetryCount;
    /**
     * Message keys for mHandler. Senders pass ordinal() and handleMessage indexes values() with
     * msg.what, so a message on mHandler must carry a valid ordinal or the lookup throws.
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

    ;

    /**
     * Sequence number passed with each binary packet; sendPacket resets it to 0 per burst and
     * sendBinaryCommand post-increments it, so a burst numbers its packets 0 to 7.
     */
    int nPacketDp = 0;
    /**
     * Transfer phase read by otaProcessTimeout: 0 while waiting for the device to answer the start
     * command, 2 while packets are requested, 10 after success, -1 after failure.
     */
    int otaPhase = 0;
    /**
     * Working files in the app's external files directory: ROBOT_VOICE is the WAV from the
     * microphone or FFmpeg, ROBOT_PCM the raw capture, FILE_PCM the decoder output.
     */
    String ROBOT_VOICE = "RobotSound.wav";
    String ROBOT_PCM = "RobotSound.pcm";
    String FILE_PCM = "FileSound.pcm";
    /**
     * Start offset in seconds of the clip cut from a picked file; the seek bar and the start
     * buttons change it, and showFilePage resets it to 0.
     */
    int nAudioStart = 0;
    /**
     * Clip length in seconds; updateFileBtnState keeps the length buttons within 1 to 20, and
     * showFilePage resets it to 10.
     */
    int nAudioLen = 10;
    /**
     * Length in whole seconds of the picked file's audio track; 0 means no usable file and
     * disables the seek bar and the range buttons.
     */
    int audioDuration = 0;
    Dialog dialogPlay = null;
    /**
     * Capture settings of 16 kHz mono 16-bit PCM; generateAudioEncodeScript asks FFmpeg for the
     * same rate, channels and sample format, so both audio sources produce matching WAVs.
     */
    private int audioInput = MediaRecorder.AudioSource.MIC;
    private int audioSampleRate = 16000;
    private int audioChannel = AudioFormat.CHANNEL_IN_MONO;
    private int audioEncode = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSizeInBytes = 0;
    /**
     * Average absolute byte value of the last read minus 32, floored at 0, written by recordToFile
     * on the record thread.
     */
    private int lastVolumn = 0;
    /**
     * Tick counter shared by the record timer (100 ms ticks) and the play timer (500 ms ticks);
     * startPlayTimer and doRecord each reset it before use.
     */
    private int currentPosition = 0;
    /**
     * Frame offset 0 to 74 of the recording animation, advanced by updateRecordImage on every
     * record tick.
     */
    private int nImageIndex = 0;
    /**
     * Shared MediaPlayer; releasePlayer sets it to null, so each play path recreates it when it
     * finds null.
     */
    MediaPlayer player = new MediaPlayer();

    enum RecordState {
        Idle,
        Record,
        Play
    }

    /**
     * Volatile because recordToFile polls it on the record thread while the main thread sets Idle
     * to end the loop.
     */
    volatile RecordState state = RecordState.Idle;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private boolean permissionToRecordAccepted = false;
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};
    int nLastOffsetKey = 0;
    int nLastKetRepeatTimes = 0;
    String modelData = "";
    String versionData = "";
    /**
     * Set by UpdateUI when the device reports a firmware-update version; didReceiveData then stops
     * handling replies.
     */
    boolean bStopUpdate = false;
    /**
     * When true, onDestroy unsubscribes the device and clears its listeners.
     */
    boolean bFromList = false;
    String sPlayVoiceName = "";

    /**
     * Created on the main thread without an explicit Looper, so messages from timer threads, the
     * record thread and the FFmpeg callback run here on the main thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case PLAY_VOICE:
                    playVoice();
                    break;
                case FW_UPGRADE_SUCCESS:
                    // This key follows a finished audio transfer: the entry now has audio on the
                    // device, so the detail play icon is shown and the detail OK check passes.
                    bVoiceExist = true;
                    ivPlay.setVisibility(View.VISIBLE);
                    updateistView();
                    showFWUpgradeSuccess();
                    break;
                case TICK_TIME:
                    updateProgress();
                    break;
                case QUERY_VOICE_LIST:
                    queryVoiceList();
                    break;
                case RECORD_TIME_FINISH:
                    onRecord();
                    break;
                case RECORE_UPDATE_TICK:
                    updateTimeTick();
                    break;
                case PLAY_UPDATE_TICK:
                    updateTimeTickPlay();
                    break;
                case START_PLAY:
                    startPlay();
                    break;
                case RECORE_UPDATE_IMAGE:
                    updateRecordImage();
                    break;
                case OTA_DEVICE_NOT_RESPONSE:
                    // Closes the transfer progress dialog before the error so the two dialogs are
                    // not stacked.
                    if (otaProgressDialog.isShowing()) {
                        otaProgressDialog.dismiss();
                    }
                    showOTAError(m_app.getString("A5-301A12"));
                    break;
                case SAVE_VOICE_SUCCESS:
                    saveVoiceSuccess();
                    break;
                case SAVE_VOICE_FAIL:
                    showOTAError(m_app.getString("A5-4-3-300A07"));
                    break;
                case START_DECODE:
                    encodeAudioToWav();
                    break;
                case FILE_FORMAT_NOT_SUPPORT:
                    // Resets the file page's name, seek bar and duration before the error, so the
                    // OK and range controls cannot act on the rejected file.
                    selectFileisNotSupport();
                    showOTAError("The File Format is Not Supported");
                    break;
                case CONVERT_PCM_WAV:
                    ConvertPcmToWav();
                    break;
                case CONVERT_NUO:
                    convertWavToNuo();
                    break;
                case CONVERT_WAV_FINISH:
                    convertWavFinish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_voice);
        m_app = (EltadorApplication) this.getApplication();
        initDevice();
        initView();
        initEvent();
        initLanguage();
        initDetailView();
        initDetailEvent();
        initDetailLanguage();
    }



    /**
     * Adapter rows read voiceObjArray directly, and each listener works on the position held in
     * the row's Holder.
     */
    public class ScheduleVoiceObjAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ScheduleVoiceActivity mContext;

        public ScheduleVoiceObjAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = (ScheduleVoiceActivity) context;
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
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ScheduleVoiceActivity.this).inflate(R.layout.schedule_voice_list, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            TimeVoiceObj obj = voiceObjArray.get(position);
            holder.nIndex = position;
            holder.getVoiceNameView().setText(obj.sName);
            holder.play_voice = holder.getPlayAusioImageView();
            holder.delete_voice = holder.getDeleteImageView();
            holder.enableSwitch = holder.getEnableSwitch();
            holder.voice_time = holder.getVoiceTimeView();
            holder.voice_name = holder.getVoiceNameView();
            holder.voice_time.setText(obj.getTimeString());

            if (m_app.isSupportBigFontSize()) {
                holder.voice_name.setTextSize(17);
            }

            // The play icon appears only when the entry reports stored audio (bExist == 1).
            if (obj.bExist == 1) {
                holder.play_voice.setVisibility(View.VISIBLE);
            } else {
                holder.play_voice.setVisibility(View.INVISIBLE);
            }
            // The enable switch is shown only for entries whose isValidTask check passes; other
            // rows keep the switch hidden.
            if (obj.isValidTask()) {
                holder.enableSwitch.setVisibility(View.VISIBLE);
            } else {
                holder.enableSwitch.setVisibility(View.INVISIBLE);
            }
            // Text color reflects nEnable: 1 uses the normal title and font colors, and any other
            // value uses the disabled color for both lines.
            if (obj.nEnable == 1) {
                holder.voice_name.setTextColor(getResources().getColor(R.color.titlebar));
                holder.voice_time.setTextColor(getResources().getColor(R.color.fontcolor));
            } else {
                holder.voice_name.setTextColor(getResources().getColor(R.color.disabledFontcolor));
                holder.voice_time.setTextColor(getResources().getColor(R.color.disabledFontcolor));
            }
            holder.enableSwitch.setTag(holder);
            // setChecked runs while a reused row's previous listener is still attached. That
            // listener reads the updated nIndex, and changeVoiceEnable returns early because the
            // new value equals obj.nEnable, so rebinding sends no command.
            holder.enableSwitch.setChecked((obj.nEnable == 1) ? true : false);
            holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    Holder holder = (Holder) compoundButton.getTag();
                    mContext.changeVoiceEnable(holder.nIndex, checked);
                }
            });

            holder.delete_voice.setTag(holder);
            // ACTION_DOWN swaps in the pressed image; ACTION_UP restores it and opens the detail
            // page for the row's entry. Returning true consumes the events, so the row's own click
            // does not also fire.
            holder.delete_voice.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ImageView view = (ImageView) v;
                            view.setImageResource(R.drawable.maintenance_voice_reminder_p);
                            break;
                        case MotionEvent.ACTION_UP:
                            view = (ImageView) v;
                            view.setImageResource(R.drawable.maintenance_voice_reminder_n);
                            Holder holder = (Holder) v.getTag();
                            mContext.onRecordFromList(holder.nIndex);

                    }
                    return true;
                }
            });


            holder.play_voice.setTag(holder);
            // Same pressed and released image swap; on release the row's entry becomes nPlayIndex
            // and PLAY_VOICE is posted, so playVoice runs on the main thread.
            holder.play_voice.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ImageView view = (ImageView) v;
                            view.setImageResource(R.drawable.voice_test_p);
                            break;
                        case MotionEvent.ACTION_UP:
                            view = (ImageView) v;
                            view.setImageResource(R.drawable.voice_test_n);
                            Holder holder = (Holder) v.getTag();
                            nPlayIndex = holder.nIndex;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mHandler.sendEmptyMessage(handler_key.PLAY_VOICE.ordinal());
                                }
                            }).start();
                    }
                    return true;
                }
            });
            return convertView;
        }

        /**
         * Caches the row's subviews; each getter looks its view up on first use only and keeps the
         * result.
         */
        class Holder {
            View view;
            TextView voice_name;
            TextView voice_time;
            ImageView delete_voice;
            ImageView play_voice;
            Switch enableSwitch;
            int nIndex;

            public Holder(View view) {
                this.view = view;
            }

            public TextView getVoiceNameView() {
                if (voice_name == null) {
                    voice_name = (TextView) this.view.findViewById(R.id.voice_name);
                }
                return voice_name;
            }

            public TextView getVoiceTimeView() {
                if (voice_time == null) {
                    voice_time = (TextView) this.view.findViewById(R.id.voice_time);
                }
                return voice_time;
            }

            public ImageView getDeleteImageView() {
                if (delete_voice == null) {
                    delete_voice = (ImageView) this.view.findViewById(R.id.delete_voice);
                }
                return delete_voice;
            }

            public ImageView getPlayAusioImageView() {
                if (play_voice == null) {
                    play_voice = (ImageView) this.view.findViewById(R.id.play_voice);
                }
                return play_voice;
            }

            public Switch getEnableSwitch() {
                if (enableSwitch == null) {
                    enableSwitch = (Switch) this.view.findViewById(R.id.enableSwitch);
                }
                return enableSwitch;
            }
        }

    }

    /**
     * Editing fields for the detail page. Month is 1-based, nWeekDay is 0 for Sunday (DAY_OF_WEEK
     * − 1), nReperMode is the popup index 0 to 4, and nRepeatTimes stays within 1 to 10 through
     * the buttons.
     */
    Date selectedTime;
    int nInterval = 1;
    int nRepeatTimes = 1;
    int nReperMode = 0;
    int nWeekDay = 0;
    String sVoiceName = "";
    int nYearTime=0;
    int nMonthTime=0;
    int nDayTime=0;
    int nHourTime=0;
    int nMinTime=0;
    /**
     * List position of the entry open on the detail page; the detail play and microphone buttons
     * use it.
     */
    int nSelectIndex = 0;
    /**
     * Whether the edited entry has audio on the device; onOkDetail refuses to save while it is
     * false.
     */
    boolean bVoiceExist;
    /**
     * Called on a save reply of 4: returns to the list, and doMainJob queries the list again
     * because bSelectFile is false on this path.
     */
    public void saveVoiceSuccess() {
        hideDetailPage();
        doMainJob();
    }



    /**
     * Clearing bShowDetailView lets the back key close the activity again; the Up arrow is
     * restored for the list view.
     */
    public void hideDetailPage() {
        detailView.setVisibility(View.INVISIBLE);
        buildInObjList.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bShowDetailView = false;
    }
    /**
     * Requires voiceObjRecord. Copies the entry into the editing fields, splits its date with
     * getScheduleTime, then loads the pickers. DatePicker months are 0-based, so nMonthTime − 1
     * goes in and the listener adds 1 back.
     */
    public void showDetailPage() {
        bShowDetailView = true;
        Boolean is24Hour=true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        buildInObjList.setVisibility(View.INVISIBLE);
        detailView.setVisibility(View.VISIBLE);

        tvVoiceName.setText(voiceObjRecord.sName);
        tvRepeatTimeL.setText(voiceObjRecord.getRepertTimeString());
        interval_edit.setText(voiceObjRecord.getIntervalString());
        selectedTime = voiceObjRecord.getDate();
        getScheduleTime();
        date_picker.init(nYearTime, nMonthTime-1, nDayTime, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                // Converts the picker's 0-based month back to the 1-based value stored in
                // nMonthTime and sent in the save command.
                monthOfYear +=1;
                Log.d("Date","Year=" + year + " Month=" + monthOfYear
                        + " day=" + dayOfMonth);
                nYearTime = year;
                nMonthTime = monthOfYear;
                nDayTime = dayOfMonth;
                dateLabel.setText(getDateString());
                weekLabel.setText(getWeekDayString());
            }
        });
        time_picker.setIs24HourView(is24Hour);
        time_picker.setCurrentHour(nHourTime);
        time_picker.setCurrentMinute(nMinTime);

        // The count, interval, mode and name are copied only after the pickers are loaded;
        // setRepeatMode and updateDetailState then show the copied values.
        nInterval = voiceObjRecord.nInterval;
        nRepeatTimes = voiceObjRecord.nRepeatTimes;
        nReperMode = voiceObjRecord.nRepeatMode;
        nWeekDay = voiceObjRecord.nWeekDay;
        bVoiceExist =(voiceObjRecord.bExist == 1)? true: false;
        sVoiceName = voiceObjRecord.sName;

        ivPlay.setVisibility(bVoiceExist?View.VISIBLE:View.INVISIBLE);
        setRepeatMode(nReperMode);
        updateDetailState();
    }

    /**
     * Builds the save request from the editing fields. It stops early when no audio exists, the
     * date text fails to parse, or the interval field is empty. ID and enable state come from
     * voiceObjRecord, and the name comes from sVoiceName as changed by showRename.
     */
    public void onOkDetail() {
        if (!bVoiceExist) {
            showMessage(m_app.getString("A5-304T08"));
            return;
        }

        Date date = Calendar.getInstance().getTime();

        // Locale.US keeps ASCII digits so SimpleDateFormat can parse the string it just built.
        String dateString=String.format(Locale.US,"%d/%02d/%02d %02d:%02d",nYearTime,nMonthTime,nDayTime,nHourTime,nMinTime);
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd hh:mm");
        Calendar cal=Calendar.getInstance();
        try{
            Date date1=dateFormat.parse(dateString);
            cal.setTime(date1);
        }catch(ParseException e){
            e.printStackTrace();
            return;
        }
        // Recomputes the weekday from the edited date; Calendar numbers Sunday as 1, so Sunday
        // gives 0 and Saturday gives 6.
        nWeekDay = cal.get(Calendar.DAY_OF_WEEK)-1;
        date = cal.getTime();

        // MinMaxFilter only admits whole numbers from 1 to 999, so once the empty check passes,
        // parseInt gets a valid value.
        String sInterval = interval_edit.getText().toString();
        if (TextUtils.isEmpty(sInterval)) {
            showMessage(m_app.getString("A5-304T07"));
            return;
        }
        nInterval = Integer.parseInt(sInterval);
        TimeVoiceObj v = new TimeVoiceObj();
        v.bExist = bVoiceExist?1:0;
        v.nEnable = voiceObjRecord.nEnable;
        v.nRepeatTimes = nRepeatTimes;
        v.nInterval = nInterval;
        v.nYearTime = nYearTime;
        v.nMonthTime = nMonthTime;
        v.nDayTime = nDayTime;
        v.nHourTime = nHourTime;
        v.nMinTime = nMinTime;
        v.sName = sVoiceName;
        v.nID = voiceObjRecord.nID;
        saveScheduleVoice(v);
    }

    /**
     * Packs one schedule byte: bit 0 is always 1, bits 1–3 hold nReperMode and bits 4–6 hold
     * nWeekDay. Mode 2 on weekday 3 gives 1 | 4 | 48 = 53 (0x35).
     */
    public byte getRepertModeSetting() {
        return (byte) ((1 | nReperMode<<1 | nWeekDay <<4)&0xff);
    }

    /**
     * Sends a 94-byte save command: bytes 0–2 header, 3 entry ID, 4 schedule byte, 5 repeat count,
     * 6–7 interval and 8–9 year low byte first, 10–13 month, day, hour, minute, then the UTF-8
     * name from byte 14. An interval of 300 (0x012C) gives 0x2C, 0x01.
     */
    public void  saveScheduleVoice(TimeVoiceObj v) {
        int nLen = 94;
        byte[] bCmd = new byte[nLen];
        Arrays.fill(bCmd, (byte) 0);
        bCmd[0] = (byte) 0x98;
        bCmd[1] = (byte) (0x99 & 0xff);
        bCmd[2] = (byte) 0x02;
        bCmd[3]=(byte)(v.nID);
        bCmd[4]=(byte)getRepertModeSetting();
        bCmd[5]=(byte)(v.nRepeatTimes);
        bCmd[6]=(byte)(v.nInterval);
        bCmd[7]=(byte)(v.nInterval>>8);
        bCmd[8]=(byte)(v.nYearTime);
        bCmd[9]=(byte)(v.nYearTime>>8);
        bCmd[10]=(byte)(v.nMonthTime);
        bCmd[11]=(byte)(v.nDayTime);
        bCmd[12]=(byte)(v.nHourTime);
        bCmd[13]=(byte)(v.nMinTime);

        try {
            byte[] btmp = sVoiceName.getBytes("UTF-8");
            // At most 80 name bytes (94 − 14) are copied; shorter names leave the remaining bytes
            // zero.
            System.arraycopy(btmp, 0, bCmd, 14, Math.min(btmp.length, nLen - 14));

            Log.d("Nice7", " saveScheduleVoice");
            showProgress("saveScheduleVoice,請稍候...", 10000);
            // Arms the save-reply route in didReceiveData. Changing view_state away from the list
            // and data states makes addVoiceObjData and addVoiceData ignore replies until the next
            // query.
            bSaveScheduleVoice=true;
            view_state = Nice7ControlModuleBaseActivity.Control_View_State.Rename_Zone_Map;

            mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(bCmd));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Requires selectedTime. Splits it into the editing fields with a 1-based month, then writes
     * the date and weekday labels.
     */
    public void getScheduleTime() {
        Calendar cal=Calendar.getInstance();
        cal.setTime(selectedTime);
        nYearTime = cal.get(Calendar.YEAR);
        nMonthTime = cal.get(Calendar.MONTH)+1;
        nDayTime = cal.get(Calendar.DAY_OF_MONTH);
        nHourTime = cal.get(Calendar.HOUR_OF_DAY);
        nMinTime = cal.get(Calendar.MINUTE);
        nWeekDay = cal.get(Calendar.DAY_OF_WEEK)-1;

        dateLabel.setText(getDateString());
        weekLabel.setText(getWeekDayString());
    }
    /**
     * Parses the edited year, month and day again to find the weekday, stores it in nWeekDay and
     * returns its label. The key is built from nWeekDay + 2, so Sunday reads "A5-200T02" and
     * Saturday "A5-200T08"; a parse failure returns "".
     */
    public String getWeekDayString() {
        String dateString=String.format(Locale.US,"%d/%02d/%02d",nYearTime,nMonthTime,nDayTime);
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd");

        Calendar cal=Calendar.getInstance();
        try{
            Date date1=dateFormat.parse(dateString);
            cal.setTime(date1);
        }catch(ParseException e){
            e.printStackTrace();
            return "";
        }
        nWeekDay = cal.get(Calendar.DAY_OF_WEEK)-1;
        return m_app.getString(String.format(Locale.US,"A5-200T0%d",nWeekDay+2));
    }
    /**
     * Returns the edited date as yyyy/MM/dd. The nWeekDay it sets comes from selectedTime, but
     * every caller calls getWeekDayString next, which overwrites it with the weekday of the edited
     * date.
     */
    public String getDateString() {

        Calendar cal=Calendar.getInstance();
        cal.setTime(selectedTime);


        nWeekDay = cal.get(Calendar.DAY_OF_WEEK)-1;
        String sWeekDay = m_app.getString(String.format(Locale.US,"A5-200T0%d",nWeekDay+2));
        return String.format(Locale.US,"%d/%02d/%02d",nYearTime,nMonthTime,nDayTime);
    }

    /**
     * Disables minus at 1 and plus at 10, so onDec and onInc keep nRepeatTimes within 1 to 10 when
     * it starts in that range; the disabled images mark the limit.
     */
    public void updateDetailState() {
        if (nRepeatTimes ==1 ) {
            ivDec.setEnabled(false);
            ivDec.setImageResource(R.drawable.voice_reminder_decrease_d);
        } else {
            ivDec.setEnabled(true);
            ivDec.setImageResource(R.drawable.voice_reminder_decrease_n);
        }

        if (nRepeatTimes ==10 ) {
            ivInc.setEnabled(false);
            ivInc.setImageResource(R.drawable.voice_reminder_increase_d);
        } else {
            ivInc.setEnabled(true);
            ivInc.setImageResource(R.drawable.voice_reminder_increase_n);
        }
        tvRepeatTimeL.setText(String.format(Locale.US,"%d",nRepeatTimes));
    }
    public void onInc() {
        nRepeatTimes+=1;
        updateDetailState();
    }

    public void onDec() {
        nRepeatTimes-=1;
        updateDetailState();
    }

    /**
     * Record ticks are 100 ms. Progress is ticks / 2, so 200 ticks fill the bar to 100, and the
     * label shows ticks / 10 seconds; 57 ticks give progress 28 and "00:05".
     */
    public void updateTimeTick() {
        progressBarRecord.setProgress(currentPosition/2);
        tvTimeLabel.setText(String.format("00:%02d",currentPosition/10));
    }
    /**
     * Progress is the played percentage: 3500 ms of a 7000 ms clip gives 50 and the label "00:03".
     */
    public void updateTimeTickPlay() {
        if (player != null) {
            long currentDuration = player.getCurrentPosition();
            int progress = (int)(currentDuration * 100L / player.getDuration());
            progressBarPlay.setProgress(progress);
            tvTimeLabelPlay.setText(String.format(Locale.ENGLISH, "00:%02d", currentDuration/1000));
        }
    }
    /**
     * Advances the animation one frame per record tick and wraps after frame 74, so 75 frames
     * cycle.
     */
    public void updateRecordImage() {
        nImageIndex++;
        if (nImageIndex > 74) {
            nImageIndex = 0;
        }
        // resource id of the first frame of the recording animation
        int indexId = 2131231445 + nImageIndex;
        ivRecordBtn.setImageResource(indexId);
    }
    /**
     * If the entry's cached audio needs refreshing, it is fetched first with the retry counter
     * reset, and addVoiceData plays it when it arrives; otherwise it plays at once.
     */
    public void playVoice() {
        if (voiceObjArray.get(nPlayIndex).isNeedUpdateVoiceData()) {
            bUploadVoiceForPlay = true;
            nGetMapRetry = 0;
            Log.d("Nice7", "4321 uploadVoiceFile");
            uploadVoiceFile();
        } else {
            doPlayVoice(nPlayIndex);
        }
    }


    public void initEvent() {

        buildInObjList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignores taps within 1000 ms of the last accepted tap, using the lastClickTime
                // that other debounced buttons in this class also update.
                long currentClickTime = System.currentTimeMillis();
                if (currentClickTime - lastClickTime > 1000) {
                    lastClickTime = currentClickTime;
                // perform click action here
                    Log.d("Nice7","perform click!!!");
                    onRecordFromList(i);
                }
            }
        });

        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

    }

    private void initView() {
        // The toolbar becomes the action bar with its title hidden; toolbar_title carries the
        // localized heading instead.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        buildInObjList = (ListView) findViewById(R.id.voice_list_view);
        voiceObjAdapter = new ScheduleVoiceObjAdapter(this);
        buildInObjList.setAdapter(voiceObjAdapter);
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-304T01"));
    }
    private void initDetailView() {
        detailView = findViewById(R.id.detailView);
        tvVoiceName = (TextView) findViewById(R.id.tvVoiceName);
        ivRename = (ImageView) findViewById(R.id.ivRename);
        ivPlay = (ImageView) findViewById(R.id.ivPlay);
        voiceLabel = (TextView) findViewById(R.id.voiceLabel);
        tvMic = (TextView) findViewById(R.id.tvMic);
        tvFile = (TextView) findViewById(R.id.tvFile);
        timeLabel = (TextView) findViewById(R.id.timeLabel);
        tvRepeatTime = (TextView) findViewById(R.id.tvRepeatTime);
        tvRepeatTimeL = (TextView) findViewById(R.id.tvRepeatTimeL);
        ivDec = (ImageView) findViewById(R.id.ivDec);
        ivInc = (ImageView) findViewById(R.id.ivInc);
        tvInterval = (TextView) findViewById(R.id.tvInterval);
        interval_edit = (EditText) findViewById(R.id.interval_edit);
        llSure = (LinearLayout) findViewById(R.id.llSure);
        llNo = (LinearLayout) findViewById(R.id.llNo);
        date_picker = (DatePicker) findViewById(R.id.date_picker);
        time_picker = (TimePicker)findViewById(R.id.time_picker);
        dateLabel = (TextView) findViewById(R.id.dateLabel);
        weekLabel = (TextView) findViewById(R.id.weekLabel);

        // Keeps the interval field within 1 to 999 while typing, which also bounds the two
        // interval bytes in the save command.
        interval_edit.setFilters(new InputFilter[]{ new MinMaxFilter("1", "999") });

        tvRepeatFreqTitle = (TextView) findViewById(R.id.tvRepeatFreqTitle);
        tvRepeatFreqL = (TextView) findViewById(R.id.tvRepeatFreqL);
        tvRepeatFreq = (TextView) findViewById(R.id.tvRepeatFreq);
        ivRepertMode = (ImageView) findViewById(R.id.ivRepertMode);

    }

    private void initDetailLanguage() {
        timeLabel.setText(m_app.getString("A5-304T05"));
        voiceLabel.setText(m_app.getString("A5-304T09"));
        tvFile.setText(m_app.getString("A5-304A03"));
        tvMic.setText(m_app.getString("A5-304A04"));
        tvRepeatTime.setText(m_app.getString("A5-304T06"));
        tvInterval.setText(m_app.getString("A5-304T07"));
        tvRepeatFreqTitle.setText(m_app.getString("A5-304T14"));
        tvRepeatFreqL.setText(m_app.getString("A5-304T15"));
    }
    public void initDetailEvent() {
        ivRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRename();
            }
        });
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the entry the detail page shows by pointing nPlayIndex at nSelectIndex
                // before posting PLAY_VOICE.
                nPlayIndex = nSelectIndex;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(handler_key.PLAY_VOICE.ordinal());
                    }
                }).start();
            }
        });
        ivDec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDec();
            }
        });
        ivInc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInc();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkDetail();
            }
        });
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailPage();
            }
        });
        tvMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Microphone path: sets voiceObjRecord and checks the record permission, which
                // opens the record dialog when granted.
                onReocrdVoice(nSelectIndex);
            }
        });
        tvFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks file mode so the next doMainJob decodes the picked file instead of
                // querying the list.
                bSelectFile = true;
                showFilePage();
            }
        });
        time_picker.setOnTimeChangedListener(new  TimePicker.OnTimeChangedListener(){
            @Override
            public void  onTimeChanged (TimePicker view, int hourOfDay, int minute) {
                // Stores the edited hour and minute; onOkDetail reads them when building the save
                // request.
                nHourTime = view.getCurrentHour();
                nMinTime = view.getCurrentMinute();
                System.out.println("What time is it? "+view.getCurrentHour()+":"+view.getCurrentMinute());
            }
        });
        // The label, value and icon of the repeat frequency all open the same mode popup.
        tvRepeatFreqL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUnitMenu(v);
            }
        });
        tvRepeatFreq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUnitMenu(v);
            }
        });
        ivRepertMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUnitMenu(v);
            }
        });
    }

    /**
     * Opens a chooser for audio content; request code 123 is the one onActivityResult checks.
     */
    public void selectVoiceFile() {
        Intent intent = new Intent()
                .setType("audio/*")
                .setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Select a file"), 123);
    }

    /**
     * Looks up the record dialog's views inside its window; initRecordLanguage and initRecordEvent
     * use these fields, so this must run first.
     */
    private void initRecordView(Window window) {
        tvTitleRecord = (TextView) window.findViewById(R.id.tvTitleRecord);
        tvMsg=(TextView) window.findViewById(R.id.tvMsg);
        tvTimeLabel=(TextView) window.findViewById(R.id.tvTimeLabel);
        ivRecordBtn=(ImageView) window.findViewById(R.id.ivRecord);
        ivPlayBtn = (ImageView) window.findViewById(R.id.play_record_voice);
        ivOkBtn = (ImageView) window.findViewById(R.id.btnok);
        ivCancelBtn = (ImageView) window.findViewById(R.id.btncancel);
        progressBarRecord = (ProgressBar) window.findViewById(R.id.progressBarRecord);
    }

    private void initRecordLanguage() {
        tvTitleRecord.setText("");
        tvMsg.setText(m_app.getString("A5-301A16"));
        tvTimeLabel.setText("");
    }
    /**
     * The record button toggles start and stop through onRecord; the play button plays the last
     * take. Both share the one-second debounce.
     */
    public void initRecordEvent() {
        ivRecordBtn.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        long currentClickTime = System.currentTimeMillis();
                        if (currentClickTime - lastClickTime > 1000) {
                            lastClickTime = currentClickTime;
                            // perform click action here
                            Log.d("Nice7","perform click!!!");
                            onRecord();
                        }

                    }
                }
        );
        ivPlayBtn.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        long currentClickTime = System.currentTimeMillis();
                        if (currentClickTime - lastClickTime > 1000) {
                            lastClickTime = currentClickTime;
                            // perform click action here
                            Log.d("Nice7","perform click!!!");
                            onPlayRecordVoice();
                        }

                    }
                }
        );
    }

    TextView tvTitlePlay;
    TextView tvTimeLabelPlay;
    ImageView ivCancelBtnPlay;
    ProgressBar progressBarPlay;
    private void initPlayView(Window window) {
        tvTitlePlay = (TextView) window.findViewById(R.id.tvTitlePlay);
        tvTimeLabelPlay = (TextView) window.findViewById(R.id.tvTimeLabelPlay);
        ivCancelBtnPlay = (ImageView) window.findViewById(R.id.btncancelPlay);
        progressBarPlay = (ProgressBar) window.findViewById(R.id.progressBarPlay);
    }

    private void initPlayLanguage() {
        tvTitlePlay.setText("Playing");
        tvTimeLabelPlay.setText("00:00");
    }

    /**
     * Plays the current take from ROBOT_VOICE. Completion calls finishPlay, which releases the
     * player and returns the buttons to Idle; any setup failure is only printed.
     */
    public void onPlayRecordVoice() {
        String strPath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            strPath = new File(this.getExternalFilesDir(null), ROBOT_VOICE).getAbsolutePath();
        } else {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }
        try {
            if(player==null)
                player = new MediaPlayer();
            player.setDataSource(strPath);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finishPlay();
                }
            });
            player.prepare();
            player.start();
            state = RecordState.Play;
            updateBtnState();
        } catch(Exception e) {
            System.out.println("play is wrong");
        }
    }

    /**
     * Releasing the player also stops the play timer and closes the play dialog; updateBtnState
     * then re-enables the record controls.
     */
    public void finishPlay() {

        releasePlayer();
        state = RecordState.Idle;
        updateBtnState();
    }

    /**
     * Deletes both the raw capture and its WAV, so updateBtnState finds no WAV and keeps OK
     * disabled until a new take is converted.
     */
    public void removeRecordVoiceFile() {
        File file = new File(FileUtil.getFileAbsolutePath(this, ROBOT_PCM));
        if (file.exists()) {
            file.delete();
        }

        file = new File(FileUtil.getFileAbsolutePath(this, ROBOT_VOICE));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Idle enables record and cancel, and enables OK and play only when the WAV exists. Play locks
     * OK, cancel and record. Record locks OK and cancel but leaves the record button enabled, so
     * the same button stops the take.
     */
    public void updateBtnState() {
        switch (state) {
            case Idle:
                ivCancelBtn.setEnabled(true);
                ivRecordBtn.setEnabled(true);
                progressBarRecord.setProgress(0);
                if (FileUtil.hasExternalStoragePrivateFile(this, ROBOT_VOICE)) {
                    ivOkBtn.setEnabled(true);
                    ivPlayBtn.setVisibility(View.VISIBLE);
                } else {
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

        // Swaps each button image to match its enabled state, since setEnabled alone does not
        // change which drawable is shown.
        if (ivOkBtn.isEnabled()) {
            ivOkBtn.setImageResource(R.drawable.png_ok);
        } else {
            ivOkBtn.setImageResource(R.drawable.png_ok_d);
        }
        if (ivCancelBtn.isEnabled()) {
            ivCancelBtn.setImageResource(R.drawable.png_cancel);
        } else {
            ivCancelBtn.setImageResource(R.drawable.png_cancel_d);
        }
    }

    /**
     * Shown after the user has already denied the microphone permission; the confirm button opens
     * this app's system settings page so it can be granted there.
     */
    public void showAskMessage() {
        EditText edt = new EditText(this);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(edt).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        TextView textView = (TextView) window.findViewById(R.id.err_message);
        tvTitle.setText("");
        textView.setText(m_app.getString("A5-301A19"));
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent intent = new  Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);

            }
        });
    }

    /**
     * On Android 6.0 and later, a missing permission either shows the settings prompt (after an
     * earlier denial) or requests it, and onRequestPermissionsResult opens the record page on
     * grant. When the permission is held, or on older versions, the page opens directly.
     */
    public void askPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    showAskMessage();
                } else {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                }
            }else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                showRecordPage();
            }
        } else {
            showRecordPage();
        }

    }

    /**
     * Requires voiceObjRecord. Deletes any earlier take and starts in Idle, so OK stays disabled
     * until a new recording is converted.
     */
    public void showRecordPage() {
        EditText edt = new EditText(this);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(edt).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.record_voice_page);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initRecordView(window);
        initRecordLanguage();
        initRecordEvent();
        removeRecordVoiceFile();
        tvTitleRecord.setText(String.format(Locale.ENGLISH,"%s%s ",m_app.getString("A5-301A18"),voiceObjRecord.sName));
        tvTimeLabel.setText("");
        progressBarRecord.setProgress(0);
        state = RecordState.Idle;
        updateBtnState();
        ivCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ivOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
                // A microphone take uses the whole recording, so startDownloadAudioOTAData renames
                // it instead of cutting a range.
                bDownloadfromFile = false;
                // If the device reports a running task, the user must confirm first; otherwise the
                // conversion and transfer start at once.
                if (mLEGEEDevice.isTaskRuning()) {
                    showRuningHitDialog();
                } else {
                    startDownloadAudioOTAData();
                }
            }
        });
    }



    /**
     * Reuses the activity's dialog field and creates it only on first use. The confirm handler
     * checks isShowing, so repeated taps start at most one transfer.
     */
    private void showRuningHitDialog() {
        if (dialog == null) {
            EditText edt = new EditText(this);
            dialog = new AlertDialog.Builder(this)
                    .setView(edt).create();
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        TextView textView = (TextView) window.findViewById(R.id.err_message);
        textView.setText(m_app.getString("A5-301T13"));
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialog.isShowing()) {
                    dialog.cancel();
                    startDownloadAudioOTAData();
                }
            }
        });
    }
    /**
     * A file source cuts nAudioLen seconds from nAudioStart; a microphone source uses the whole
     * take. Both paths end in startDownloadVoiceFile when conversion succeeds.
     */
    public void  startDownloadAudioOTAData() {
        if (bDownloadfromFile) {
            convertRangeWavToNuo(nAudioStart, nAudioLen);
        } else {
            convertWavToNuo();
        }
    }
    /**
     * Makes the ListView re-read voiceObjArray after a parse or status change.
     */
    public void updateistView() {
        voiceObjAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Every return to the foreground re-checks the device network status through
        // processViewState.
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    /**
     * When the device reports a new version whose first character is "c" or "b" in either case,
     * bStopUpdate freezes reply handling and the firmware-update notice is shown.
     */
    private void UpdateUI() {
        if (mLEGEEDevice.isVersionUpdate()) {
            Log.d("Nice7", " updateUI isVersionUpdate()");
            if (mLEGEEDevice.sdata_status_version != null) {
                versionData = mLEGEEDevice.sdata_status_version;
            }
            if (versionData != null && !versionData.equals("")) {
                // a version starting with "c" or "b" means the device is in firmware update
                String modelName = versionData.substring(0, 1).toLowerCase();
                if (modelName.equals("c")) {
                    bStopUpdate = true;
                    showDeviceInOTA();
                } else if (modelName.equals("b")) {
                    bStopUpdate = true;
                    showDeviceInOTA();
                }

            }
        }
    }

    @Override
    public void doMainJob(){
        if (bSelectFile) {
            bSelectFile = false;
            if (srcPath != null) {

                showProgress("check Voice file",10000);
                if (initMediaDecode(srcPath)) {
                    mHandler.sendEmptyMessage(handler_key.START_DECODE.ordinal());
                } else {
                    hideProgress();
                    mHandler.sendEmptyMessage(handler_key.FILE_FORMAT_NOT_SUPPORT.ordinal());
                }
            }
        } else {
            mHandler.sendEmptyMessage(handler_key.QUERY_VOICE_LIST.ordinal());
        }
    }
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn){
        Log.i("liang", "接收到数据");
        if (!bGetStatusOK && sn != 100) {
            return;
        }
        super.didReceiveData(result, device, dataMap, sn);
        if (bStopUpdate) return;
        if(mLEGEEDevice.isAskScheduleVoiceObjInfoUpdate()){
            addVoiceObjData(mLEGEEDevice.data_user_command);
        }
        if(mLEGEEDevice.isScheduleVoiceDataUpdate()){
            addVoiceData(LEGEE.data_user_command_binary);
        }
        if(mLEGEEDevice.isSendScheduleVoiceFileUpdate()&&bSaveScheduleVoice){
            bSaveScheduleVoice=false;
            saveScheduleVoiceUpdate(mLEGEEDevice.data_user_command);
        }
        if(mLEGEEDevice.isSendScheduleVoiceFileUpdate()&&bSendAskDownloadAudio){
            bSendAskDownloadAudio=false;
            sendVoiceFileUpdate(mLEGEEDevice.data_user_command);
        }
        if(mLEGEEDevice.isScheduleVoiceActionUpdate()){
            voiceActionUpdate(mLEGEEDevice.data_user_command);
        }

        // UPDATE_UI follows every reply that gets this far, so the version check runs after each
        // one.
        mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        if(!bGetStatusOK){
            getStatusFinish();
        }
    }


    @Override
    protected void backMainPage() {

        Log.d("Nice7"," backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7"," MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }


    /**
     * Heartbeat is paused during the query and restarted in addVoiceObjData. The 5000 ms progress
     * timeout leads to doProcessJobTimeout, which retries the query.
     */
    public void queryVoiceList() {
        stopHeartbeat();

        // 96AA00: get voice list
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Get_Voice_List;
        String hex = String.format(Locale.ENGLISH, "%02xAA00", 0x96);
        mLEGEEDevice.sendUserCommand(hex);
        showProgressText(m_app.getString("A5-301A15"), 5000);
    }

    /**
     * Accepts the reply only while a list query is pending, then rebuilds voiceObjArray from
     * 97-byte entries starting at byte 3. Entries that would run past the end are dropped: a count
     * of 2 needs 197 bytes, so a 150-byte reply keeps one entry. Nameless entries get a numbered
     * default name.
     */
    public void addVoiceObjData(byte[] voiceData) {
        Log.d("Nice7"," addVoiceObjData ");
        if (view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Voice_List) {
            Log.d("Nice7"," view_state!=Get_Voice_List");
            return;
        }
        hideProgress();
        startHeartbeat();
        voiceObjArray.clear();
        // byte 2 holds the entry count, followed by 97-byte entries
        byte nCount = (voiceData != null && voiceData.length > 2) ? voiceData[2] : 0;
        byte[] bData = new byte[97];
        if (nCount > 0) {
            for (int i=0; i < nCount;i++) {
                if (3 + (i + 1) * 97 > voiceData.length) {
                    break;
                }
                System.arraycopy(voiceData, 3+i*97, bData, 0, 97);
                TimeVoiceObj obj = new TimeVoiceObj(bData,mLEGEEDevice.macAddress,i,this);
                if (obj.sName == null) {
                    obj.sName = String.format(Locale.US,"%s%d", m_app.getString("A5-304T02"),i+1);
                }
                voiceObjArray.add(obj);
            }
        }
        updateistView();

        // Marks the query as done so later list replies are ignored until the next queryVoiceList.
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Init_Done;
    }
    /**
     * Requires nPlayIndex. Requests the entry's audio with a command such as "6bAA03" for voice
     * index 3, pauses the heartbeat and allows 20 seconds before the timeout retry.
     */
    public void uploadVoiceFile() {
        stopHeartbeat();

        voiceObjUpload = voiceObjArray.get(nPlayIndex);
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Get_Voice_Data;
        // 6BAAxx: get voice file
        String hex = String.format(Locale.ENGLISH, "%02xAA%02x", 0x6B, voiceObjUpload.nVoiceIndex);
        mLEGEEDevice.sendUserCommand(hex);
        showProgressText(m_app.getString("A5-301A15"), 20000);
        bAskVoiceFileData = true;
    }
    /**
     * Accepts audio only while a data request is pending, stores it in voiceObjUpload, then plays
     * it if playVoice started the request.
     */
    public void addVoiceData(byte[] voiceData) {
        Log.d("Nice7"," addVoiceData ");
        if (view_state != Nice7ControlModuleBaseActivity.Control_View_State.Get_Voice_Data) {
            Log.d("Nice7"," view_state!=Control_View_State.Get_Voice_Data");
            return;
        }
        hideProgress();
        startHeartbeat();
        bAskVoiceFileData = false;
        if (voiceObjUpload != null) {
            voiceObjUpload.setVoicedata(voiceData);
            if (bUploadVoiceForPlay) {
                bUploadVoiceForPlay = false;
                Log.d("Nice7","4321 doPlayVoice");
                doPlayVoice(nPlayIndex);
            }
        }

    }
    /**
     * Plays the WAV named by the entry. On success START_PLAY shows the progress dialog and starts
     * the timer; completion releases the player, and a failure releases it and hides any progress.
     */
    public void doPlayVoice(int nIndex) {
        TimeVoiceObj voiceObj = voiceObjArray.get(nIndex);
        if(player==null)
            player = new MediaPlayer();
        sPlayVoiceName = voiceObj.sName;
        String srcWAVPath = voiceObj.getWavFilename();
        String strPath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            strPath = new File(this.getExternalFilesDir(null), srcWAVPath).getAbsolutePath();
        } else {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }
        try {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    releasePlayer();
                }
            });
            player.setDataSource(strPath);
            player.prepare();
            player.start();
            mHandler.sendEmptyMessage(handler_key.START_PLAY.ordinal());
        }catch (Exception e){
            hideProgress();
            releasePlayer();
            System.out.println("play is wrong");
        }
    }
    public void startPlay() {
        showPlayProcessPage(sPlayVoiceName);
        startPlayTimer();
    }
    /**
     * Single cleanup for every play path: nulls the player so the next play recreates it, stops
     * the play timer and closes the play dialog.
     */
    public void releasePlayer() {
        if(player!=null){
            player.release();
            player = null;
        }
        stopPlayTimer();
        hidePlayProcessPage();
    }
    public void stopPlay() {
        if(player!=null){
            player.stop();
            releasePlayer();
        }
    }

    /**
     * Keeps the dialog in dialogPlay so releasePlayer can close it when playback ends on its own;
     * the cancel button stops playback early.
     */
    public void showPlayProcessPage(String sPlayName) {
        EditText edt = new EditText(this);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(edt).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.play_progress_page);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initPlayView(window);
        tvTitlePlay.setText(m_app.getString("A5-301A20")+":"+sPlayName);
        tvTimeLabelPlay.setText("00:00");
        progressBarPlay.setProgress(0);
        dialogPlay = dialog;
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        llNo.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        stopPlay();
                        dialogPlay = null;
                    }
                }
        );

    }

    public void hidePlayProcessPage() {
        if (dialogPlay != null) {
            dialogPlay.dismiss();
        }
    }


    /**
     * Byte 2 of the reply selects the action: 2 sends the burst the device asks for at byte 3, 1
     * ends in success, 0 ends in failure. Any other value is ignored and the pending timeout stays
     * armed.
     */
    public void sendVoiceFileUpdate(byte[] voiceData) {
        Log.d("Nice7"," sendVoiceFileUpdate ");
        hideProgress();

        int nState=voiceData[2]&0xff;
        switch (nState) {

            case 2:
                cancelOTATimer();
                nRetryCount = 0;
                otaPhase = 2;
                // The device picks the next packet index, so asking again for an earlier index
                // resends those packets.
                packetIndex=voiceData[3]&0xff;
                Log.d("Nice7","sendVoiceFileUpdate nState=2 ,packetIndex=" + packetIndex);
                sendPacket();
                break;
            case 1:
                //Upgrade General Success
                cancelOTATimer();
                otaProgressDialog.dismiss();
                otaPhase = 10;
                startHeartbeat();
                // Refreshes the entry's stored timestamp from the success reply before the success
                // dialog appears.
                voiceObjRecord.updateTimeStamp(voiceData);
                bFWUpgradeSuccess = true;
                Log.d("Nice7","sendVoiceFileUpdate nState=1 success");
                mHandler.sendEmptyMessage(handler_key.FW_UPGRADE_SUCCESS.ordinal());
                break;

            case 0:
                //Upgrade General Fail
                cancelOTATimer();
                otaProgressDialog.dismiss();
                otaPhase = -1;
                bFWUpgradeSuccess = false;
                startHeartbeat();
                mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
                break;

        }
    }

    /**
     * Only values 3 and 4 post a result; any other value only hides the progress indicator.
     */
    public void saveScheduleVoiceUpdate(byte[] voiceData) {
        Log.d("Nice7"," saveScheduleVoiceUpdate ");
        hideProgress();
        // byte 2: 0x03 save failed, 0x04 save succeeded

        int nState=voiceData[2]&0xff;
        switch (nState) {

            case 3:
                mHandler.sendEmptyMessage(handler_key.SAVE_VOICE_FAIL.ordinal());
                break;

            case 4:
                mHandler.sendEmptyMessage(handler_key.SAVE_VOICE_SUCCESS.ordinal());
                break;

        }
    }
    /**
     * A value of 1 in byte 2 reloads the list so the rows reflect the device's change; any other
     * value is only logged.
     */
    public void voiceActionUpdate(byte[] voiceData) {
        Log.d("Nice7"," voiceActionUpdate ");
        hideProgress();
        int nState=voiceData[2]&0xff;
        if (nState==1) {
            queryVoiceList();
        } else {
            Log.d("Nice7","voiceActionUpdate error");
        }

    }

    @Override
    public void retryGetMapAction()
    {
        Log.d("Nice7"," 重試取得Voice相關動作");
        switch (view_state){
            case Get_Voice_List://Get voice List
                queryVoiceList();
                break;
            case Get_Voice_Data://Get Voice Data
                ((LEGEE7)mLEGEEDevice).stopStraemService();
                ((LEGEE7)mLEGEEDevice).startStraemService();
                uploadVoiceFile();
                break;
            default:
                break;
        }
    }
    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7"," VoiceRecordActivity:doProcessJobTimeout");
        if (checkSessionAndBackLogin()) return;
        switch (view_state) {
            case Get_Voice_List://Get voice List
            case Get_Voice_Data://Get Voice Data
                nGetMapRetry += 1;
                if (nGetMapRetry > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                } else {
                    getMapRetry();
                }

                break;
            default:
                super.doProcessJobTimeout();
                break;
        }
    }


    /**
     * Sets the entry to record into and starts the permission check that leads to the record
     * dialog.
     */
    public void onReocrdVoice(int nIndex) {
        voiceObjRecord = voiceObjArray.get(nIndex);
        askPermission();
    }

    /**
     * Used by both row taps and the row's icon; records the entry and position, then opens its
     * detail page.
     */
    public void onRecordFromList(int nIndex) {
        voiceObjRecord = voiceObjArray.get(nIndex);
        nSelectIndex = nIndex;
        showDetailPage();
    }

    /**
     * Saves the position in nDeleteIndex so the confirm button's deleteVoice call knows which
     * entry to remove.
     */
    public void onDeleteVoice(int nIndex) {
        nDeleteIndex = nIndex;
        final Dialog dialog;
        EditText edt = new EditText(this);
        dialog = new AlertDialog.Builder(this)
                .setView(edt).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
        TextView textView = (TextView) window.findViewById(R.id.err_message);
        tvTitle.setText("");
        textView.setText(m_app.getString("A5-301A17"));
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                deleteVoice();
            }
        });
    }

    /**
     * The command is the list position formatted after 5b99 and a zero byte, so position 4 sends
     * "5b990004"; the progress indicator allows 15 seconds.
     */
    public void deleteVoice() {
        Log.d("Nice7", " deleteVoice");
        String hex = String.format(Locale.ENGLISH, "%02x99%02x%02x", 0x5B, 0,nDeleteIndex);
        mLEGEEDevice.sendUserCommand(hex);
        showProgress("deleteVoice...", 15000);

    }
    /**
     * Returns without sending when the requested state already matches nEnable. Otherwise it sends
     * 6C 99, then 01 to enable or 02 to disable, then the voice index; obj.nEnable is not changed
     * here.
     */
    public void changeVoiceEnable(int nIndex, boolean enable) {
        Log.d("Nice7", " changeVoiceEnable");
        TimeVoiceObj obj = voiceObjArray.get(nIndex);
        if ((obj.nEnable==1) == enable) return;
        int nLen = 4 ;
        byte[] bCmd = new byte[nLen];
        Arrays.fill(bCmd, (byte) 0);
        bCmd[0] = (byte) 0x6c;
        bCmd[1] = (byte) (0x99 & 0xff);
        if (enable) {
            bCmd[2] = (byte) 0x01;
        } else {
            bCmd[2] = (byte) 0x02;
        }
        bCmd[3] = (byte) obj.nVoiceIndex;
        mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(bCmd));
    }
    /**
     * Starts a transfer: byte 3 is the voice index and bytes 4–7 the file length, low byte first,
     * so 70000 (0x011170) sends 70 11 01 00. It arms the transfer-reply route and a 30-second
     * timeout in phase 0.
     */
    public void sendDownloadVoiceCommand() {
        Log.d("Nice7", " sendDownloadVoiceCommand");
        int nLen = 8 ;
        byte[] bCmd = new byte[nLen];
        Arrays.fill(bCmd, (byte) 0);

        bCmd[0] = (byte) 0x98;
        bCmd[1] = (byte) (0x99 & 0xff);
        bCmd[2] = (byte) 0x00;
        bCmd[3] = (byte) (voiceObjRecord.nVoiceIndex);
        bCmd[4] = (byte) (binFileLength);
        bCmd[5] = (byte) (binFileLength >> 8);
        bCmd[6] = (byte) (binFileLength >> 16);
        bCmd[7] = (byte) (binFileLength >>> 24);
        mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(bCmd));
        Log.d("Nice7", " sendDownloadVoiceCommand:" + HexStrUtils.bytesToHexString(bCmd));
        bSendAskDownloadAudio = true;
        otaPhase = 0;
        nOTATimeout = 30000;
        startOTATimer();
    }

    /**
     * Unlike askPermission, this only requests the permission when it is missing;
     * onRequestPermissionsResult then opens a new record page instead of starting the take.
     */
    public void startRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(this, "Please grant permissions to record audio", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                } else {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                }
            }else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                doRecord();
            }
        } else {
            doRecord();
        }

    }

    /**
     * Deletes the last take, rebuilds AudioRecord at the minimum buffer size and sets state to
     * Record before the thread starts, so recordToFile's loop condition holds on its first check;
     * the timer then drives ticks and the animation.
     */
    public void doRecord() {
        removeRecordVoiceFile();
        nImageIndex = 0;
        pcmFileName = FileUtil.getFileAbsolutePath(this, ROBOT_PCM);
        bufferSizeInBytes = AudioRecord.getMinBufferSize(audioSampleRate, audioChannel, audioEncode);
        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = new AudioRecord(audioInput, audioSampleRate, audioChannel, audioEncode, bufferSizeInBytes);
        Log.d("AudioRecorder", "===startRecord===" + audioRecord.getState());

        progressBarRecord.setProgress(0);
        currentPosition = 0;
        tvTimeLabel.setText("");
        state = RecordState.Record;
        updateBtnState();

        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordToFile();
            }
        });
        recordThread.start();
        startTimer();
    }



    /**
     * Starts playback nAudioStart seconds in; seekTo takes milliseconds, hence the × 1000.
     * Completion calls finishPlay.
     */
    public void playFile() {

        String srcPath = "/storage/emulated/0/mobile/music/Users/someuser/Music/iTunes/iTunes Media/Music/江蕙/Unknown Album/音軌03.mp3";

        try {
            if(player==null)
                player = new MediaPlayer();
            player.setDataSource(srcPath);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finishPlay();
                }
            });
            player.prepare();
            player.seekTo(nAudioStart*1000);
            player.start();
        } catch(Exception e) {
            System.out.println("play is wrong");
        }
    }

    /**
     * Stops and releases only when a player exists; releasePlayer also stops the play timer and
     * closes the play dialog.
     */
    public void stopPlayFile() {

        if(player!=null){
            player.stop();
            releasePlayer();
        }
    }
    /**
     * Setting state to Idle ends the loop in recordToFile, whose thread is joined before the take
     * is used. Takes under 10 ticks (1 s) are deleted instead of converted; updateBtnState then
     * enables OK only if the WAV exists.
     */
    private void stopRecorder() {
        // The timer is stopped first so no further tick or limit message arrives while the take is
        // being finalized.
        stopTimer();
        if (null != audioRecord) {
            try{
                audioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        state = RecordState.Idle;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
        if (currentPosition < 10) {
            removeRecordVoiceFile();
        } else {
            makeDestFile();
        }

        updateBtnState();
    }
    /**
     * The thread's run() is called directly, so the WAV is built on the caller's thread and exists
     * before stopRecorder's updateBtnState checks for it.
     */
    private void makeDestFile() {
        new Thread() {
            @Override
            public void run() {
                FileUtil.createWavFromPcmFile(ScheduleVoiceActivity.this, ROBOT_VOICE,ROBOT_PCM);
            }
        }.run();
    }

    /**
     * Record timer and play timer are kept apart so each can be cancelled alone; both still
     * advance the shared currentPosition.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Timer timerPlay;
    private TimerTask timerTaskPlay;
    /**
     * Ticks every 100 ms from no delay, so the first tick lands immediately. After tick 200 each
     * tick posts RECORD_TIME_FINISH, which toggles the recorder off and cancels this timer.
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
                if (currentPosition > MAX_RECORD_TIME) {
                    mHandler.sendEmptyMessage(handler_key.RECORD_TIME_FINISH.ordinal());
                } else {
                    mHandler.sendEmptyMessage(handler_key.RECORE_UPDATE_TICK.ordinal());
                }
                mHandler.sendEmptyMessage(handler_key.RECORE_UPDATE_IMAGE.ordinal());

            }
        };
        timer.schedule(timerTask, 0, 100);
    }

    /**
     * Cancelling the Timer discards it, so startTimer creates a new one next time; the record
     * button gets its idle image back.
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
     * Runs on recordThread, writing each read to the PCM file until state leaves Record or the
     * recorder is gone. If the file cannot be opened, reads continue but nothing is written; the
     * stream is closed on exit.
     */
    private void recordToFile() {
        int readsize;

        byte[] audiodata = new byte[bufferSizeInBytes];
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pcmFileName, false);
        } catch (FileNotFoundException e) {
            Log.e("AudioRecorder", e.getMessage());
        }

        while (state == RecordState.Record) {
            if (audioRecord == null) {
                break;
            } else {
                readsize = audioRecord.read(audiodata, 0, bufferSizeInBytes);
            }
            // Reads that return ERROR_INVALID_OPERATION are skipped; other reads update the level
            // and write only a length between 1 and the buffer size.
            if (AudioRecord.ERROR_INVALID_OPERATION != readsize && null != fos) {
                try {
                    int volumn = 0;
                    for (int i=0;i<readsize;i++) {
                        volumn += Math.abs(audiodata[i]);
                    }
                    if (readsize>0) {
                        volumn /=  readsize;
                        lastVolumn = volumn>32?volumn-32:0;
                        Log.i("Nice7", "writeDataTOFile: volumn -- " + volumn + " / lastvolumn -- " + lastVolumn);
                    }


                    if (readsize > 0 && readsize <= bufferSizeInBytes) {
                        fos.write(audiodata, 0, readsize);
                    }
                } catch (IOException e) {
                    Log.e("AudioRecorder", e.getMessage());
                }
            }
        }
        if (null != fos) {
            try {
                fos.close();
            } catch (IOException e) {
                Log.e("AudioRecorder", e.getMessage());
            }
        }
    }
    /**
     * Single toggle used by the record button and by the time-limit message.
     */
    public void onRecord() {
        if (state == RecordState.Record) {
            stopRecorder();
        } else {
            startRecord();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            permissionToRecordAccepted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        if (permissionToRecordAccepted) {
            showRecordPage();
        }
    }

    /**
     * Cuts nLen seconds from nStart of ROBOT_VOICE into the entry's WAV, then converts it. The
     * transfer starts only when convertWavToNuo on the entry returns true.
     */
    public void convertRangeWavToNuo(int nStart, int nLen) {
        FileUtil.createWavFromWavFile(this, ROBOT_VOICE, voiceObjRecord.getWavFilename(), nStart, nLen);
        if (voiceObjRecord.convertWavToNuo()) {
            hideProgress();
            startDownloadVoiceFile();
        }
    }

    /**
     * Moves the whole microphone take onto the entry's WAV name before converting, so ROBOT_VOICE
     * no longer holds the take afterwards.
     */
    public void convertWavToNuo() {
        FileUtil.renameZoneToCurrentMapFile(this, ROBOT_VOICE, voiceObjRecord.getWavFilename());
        if (voiceObjRecord.convertWavToNuo()) {
            hideProgress();
            startDownloadVoiceFile();
        }
    }

    /**
     * Sends the entry's converted file, whose name comes from getNuoFilename.
     */
    public void startDownloadVoiceFile() {
        otaProcess(FileUtil.getFileAbsolutePath(this, voiceObjRecord.getNuoFilename()));
    }

    /**
     * Reads the whole file into allBytes and sets the packet count to ceil(length / 512); 1300
     * bytes gives 3 packets of 512, 512 and 276. Counters reset, the heartbeat pauses and the
     * start command goes out; an IOException is only printed.
     */
    public void otaProcess(String filePath) {
        try {
            nOtaRetryCount = 0;
            nLastOffsetKey = 0;
            nLastKetRepeatTimes = 0;
            File file = new File(filePath);
            InputStream is = new FileInputStream(file);
            otaProgressDialog = new NiceProgressDialog(this);
            otaProgressDialog.setMessage(m_app.getString("A5-301T03"));
            otaProgressDialog.setMax(100);
            otaProgressDialog.show();
            otaProgressDialog.setCancelable(false);
            allBytes = new byte[(int) file.length()];
            is.read(allBytes);
            is.close();
            binFileLength = allBytes.length;
            packetIndexMax = allBytes.length / (double) MAX_PACKET;
            packetIndexMax = Math.round(Math.ceil(packetIndexMax));
            otaPhase = 0;
            nRetryCount = 0;
            bFWUpgradeSuccess = false;
            bCheckSumSended = false;
            stopHeartbeat();
            sendDownloadVoiceCommand();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Percentage of packets sent: packetIndex 16 of 40 shows 40. It is posted after each burst.
     */
    protected void updateProgress() {
        int progress = (int) (packetIndex * 100 / packetIndexMax);
        otaProgressDialog.setProgress(progress);
    }

    /**
     * Confirming the success dialog runs doMainJob, which reloads the list so the row shows the
     * new audio.
     */
    protected void showFWUpgradeSuccess() {
        EditText edt = new EditText(this);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(edt).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_message);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView textView = (TextView) window.findViewById(R.id.message);
        textView.setText(m_app.getString("A5-301A11"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                doMainJob();
            }
        });
    }

    /**
     * Ticks every 500 ms and resets the shared currentPosition; each tick posts PLAY_UPDATE_TICK,
     * which reads the player's own position.
     */
    private void startPlayTimer() {
        currentPosition = 0;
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
        timerPlay.schedule(timerTaskPlay, 0, 500);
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
     * One-shot timeout that replaces any pending one. It fires on the Timer thread and posts
     * otaProcessTimeout to the main looper, so the retry logic runs with the UI handlers.
     */
    public void startOTATimer() {
        synchronized (this) {
            Log.d("Nice7"," startOTATimer");
            if (otaProgressTimer != null) {

                otaProgressTimer.cancel();
                otaProgressTimer = null;
                Log.d("Nice7"," startOTATimer !=null"+nOTATimeout);
            }
            else{
                Log.d("Nice7"," startOTATimer ==null"+nOTATimeout);
            }


            otaProgressTimer = new Timer();
            otaProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("Nice7", "startOTATimer on timeout");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            otaProcessTimeout();
                        }
                    });
                }
            }, nOTATimeout);
        }
    }
    /**
     * Synchronized with startOTATimer so a cancel cannot interleave with a replacement; a null
     * timer is simply skipped.
     */
    public void cancelOTATimer() {
        Log.d("Nice7"," cancelOTATimer");
        synchronized (this) {
            if (otaProgressTimer!= null) {
                otaProgressTimer.cancel();
                otaProgressTimer=null;
            }
        }
    }

    /**
     * In phase 0 the start command is resent up to six times (seven attempts in total) before
     * failing. In phase 2 one missed reply fails the transfer. Other phases ignore the timeout.
     */
    public void otaProcessTimeout() {
        Log.d("Nice7"," otaProcessTimeout otaPhase="+otaPhase);
        switch (otaPhase) {

            case 0:
                if (nRetryCount < 6) {
                    nRetryCount+=1;
                    sendDownloadVoiceCommand();
                } else {
                    processOTADeviceTimeout();
                }
                break;
            case 2:
                processOTADeviceTimeout();
                break;

        }
    }

    /**
     * Marks the transfer failed and posts the no-response message, which closes the progress
     * dialog and shows the error.
     */
    public void processOTADeviceTimeout() {
        Log.d("Nice7"," processOTADeviceTimeout otaPhase="+otaPhase);
		otaPhase=-1;
        mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
    }


    /**
     * Skipped when checkSessionAndBackLogin returns true; otherwise shows a one-button error
     * dialog.
     */
    public void showOTAError(String errorString) {
      	if (checkSessionAndBackLogin()) return;
        EditText edt = new EditText(this);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(edt).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView textView = (TextView) window.findViewById(R.id.err_message);
        textView.setText(errorString);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Marks a burst in progress; the check and set happen under the lock so a second call returns
     * at once.
     */
    boolean bSending=false;
    /**
     * Sends the request header, then eight packets from packetIndex, then re-arms a 30-second
     * timeout for the next device request. With packetIndex 0 and 3 packets, it sends data packets
     * 0–2 and null packets 3–7, leaving packetIndex at 8.
     */
    private void sendPacket() {
        synchronized (this) {
            if (bSending) return;
            bSending=true;
        }
        SDKLog.c(" 77777 sendPacket ="+otaPhase+"packetIndex= "+packetIndex);
        // A negative index is treated as 0 so the copy offset cannot go below the start of the
        // file.
        if (packetIndex < 0) {
            packetIndex = 0;
        }
        nPacketDp = 0;

        sendDownloadPacketCommand();
        for (int i = 0; i < PACKET_PER_TIMES; i++) {
            if (packetIndex < packetIndexMax) {
                sendPacket128();
            } else {
                sendNullPacket();
            }
        }

        mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
        nOTATimeout = 30000;
        startOTATimer();
        bSending=false;
    }

    /**
     * Builds a 517-byte frame: 0xAA, the index mod 256, the length low byte first, a zero-padded
     * 512-byte payload and a final checksum byte. The last slice of a 1300-byte file is index 2
     * with 276 bytes (0x14, 0x01). Summing signed bytes gives the same low byte as an unsigned
     * sum.
     */
    private void sendPacket128() {
        if (packetIndex < packetIndexMax) {
            try {
                Log.d("Nice7","packetIndex="+packetIndex);
                packetLength = binFileLength - packetIndex * MAX_PACKET;
                if (packetLength > MAX_PACKET) {
                    packetLength = MAX_PACKET;
                }
                byte[] bData = new byte[5+MAX_PACKET];

                Arrays.fill(bData, (byte) 0);
                bData[0] = (byte) 0xaa;
                bData[1] = (byte) (packetIndex % 256);
                bData[2] = (byte) (packetLength % 256);
                bData[3] = (byte) (packetLength / 256);

                System.arraycopy(allBytes, packetIndex * MAX_PACKET, bData, 4, packetLength);
                int nTotal=0;
                for (int i = 0; i < MAX_PACKET; i++) {
                    nTotal +=bData[i+4];
                }

                // last byte is the checksum of the payload
                bData[MAX_PACKET+5-1] =(byte)(nTotal&0xff);
                sendBinaryCommand(bData);

                packetIndex += 1;
            } catch (Exception ex) {
                Log.d("GG", "GG=");
            }

        }

    }



    /**
     * Same frame layout with zero length, zero payload and a zero checksum; it fills a burst past
     * the end of the file.
     */
    private void sendNullPacket() {

        try {
            Log.d("Nice7","sendNullPacket");
            byte[] bData = new byte[5+MAX_PACKET];

            Arrays.fill(bData, (byte) 0);
            bData[0] = (byte) 0xaa;
            bData[1] = (byte) (packetIndex % 256);
            bData[2] = 0;
            bData[3] = 0;

            sendBinaryCommand(bData);

            packetIndex += 1;
        } catch (Exception ex) {
            Log.d("GG", "GG=");
        }

    }
    /**
     * Post-increments nPacketDp, so each packet in a burst gets the next number after the last
     * one.
     */
    public void sendBinaryCommand(byte[] bsend) {
        mLEGEEDevice.sendBinaryCommand(bsend,nPacketDp++);

    }

    /**
     * Request header 98 99 01 followed by the low byte of packetIndex. It re-arms the
     * transfer-reply route and sets phase 2, where one timeout fails the transfer.
     */
    public void sendDownloadPacketCommand() {
        Log.d("Nice7", " sendDownloadVoiceCommand");
        int nLen = 4 ;
        byte[] bCmd = new byte[nLen];
        Arrays.fill(bCmd, (byte) 0);

        bCmd[0] = (byte) 0x98;
        bCmd[1] = (byte) (0x99 & 0xff);
        bCmd[2] = (byte) 0x01;
        bCmd[3] = (byte) (packetIndex);

        mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(bCmd));
        bSendAskDownloadAudio = true;
        otaPhase = 2;
    }



    @Override
    public void onDestroy() {
        SDKLog.c("VoiceRecordActivity::onDestroy>>");
        super.onDestroy();
        state = RecordState.Idle;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        cancelOTATimer();
        releasePlayer();
        if (audioRecord != null) {
            audioRecord.release();
        }
        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }
        if(bFromList && mLEGEEDevice != null) {
            mLEGEEDevice.stopSubscibeDevice();
            mLEGEEDevice.setSubscribe(false);
            mLEGEEDevice.setListener(null);
            mLEGEEDevice.setDeviceListener(null);
        }
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * An empty name shows a message. A name equal to any entry's, including the one being edited,
     * shows the duplicate message. Otherwise the name is stored in sVoiceName and the label, and
     * it is sent only when onOkDetail saves.
     */
    public void showRename() {
        EditText edt = new EditText(this);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(edt).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvName = (TextView) window.findViewById(R.id.tvName);
        final TextView tvMsg = (TextView) window.findViewById(R.id.tvMsg);
        final EditText nameText = (EditText) window.findViewById(R.id.name_edit);
        tvName.setText(m_app.getString("A5-300A40"));
        nameText.setText(sVoiceName);

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strName = nameText.getText().toString();
                if (strName.length()==0) {
                    tvMsg.setText(m_app.getString("A5-300A47"));
                } else {
                    if (isScheduleNameExist(strName)) {
                        tvMsg.setVisibility(View.VISIBLE);
                        tvMsg.setText(m_app.getString("A607A04"));
                    } else {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                        sVoiceName=strName;
                        tvVoiceName.setText(sVoiceName);
                    }

                }


            }
        });
    }
    /**
     * Exact, case-sensitive match against every loaded entry name.
     */
    public boolean isScheduleNameExist(String name) {
        for(TimeVoiceObj obj:voiceObjArray) {
            if (obj.sName.compareTo(name)==0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Input filter for whole numbers within a range. It appends the typed text to the existing
     * text, so with "99" in the field, typing 9 gives 999 and is accepted, while a fourth 9 gives
     * 9999 and is rejected.
     */
    public class MinMaxFilter implements InputFilter {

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
            } catch (NumberFormatException nfe) { nfe.printStackTrace(); }
            return "";
        }

        /**
         * Accepts c between a and b inclusive, whichever of a and b is larger.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
    /**
     * Resizes picker columns by walking the pickers' internal layout: the first child's first
     * child holds the columns. Date columns become 120 px wide and time columns 100 px, each with
     * a 30 px right margin; the time picker skips child 1 and any non-NumberPicker.
     */
    public void changePickerSize() {
        LinearLayout llFirst = (LinearLayout) date_picker.getChildAt(0);
        LinearLayout llSecond = (LinearLayout) llFirst.getChildAt(0);
        for (int i =0 ; i < llSecond.getChildCount();i++) {
            NumberPicker np =  (NumberPicker) llSecond.getChildAt(i); // Numberpicker instance

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0,30,0);
            np.setLayoutParams(params);
        }
        LinearLayout llFirst1 = (LinearLayout) time_picker.getChildAt(0);
        LinearLayout llSecond1 = (LinearLayout) llFirst1.getChildAt(0);
        for (int i =0 ; i < llSecond1.getChildCount();i++) {


            if (i!=1 && llSecond1.getChildAt(i) instanceof NumberPicker) {
                NumberPicker np =  (NumberPicker) llSecond1.getChildAt(i); // Numberpicker instance
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0,30,0);
                np.setLayoutParams(params);
            }
        }
    }
    @Override
    public void onBackPressed() {
        if (!bShowDetailView) {
            finish();
        }
    }
    /**
     * Path of the picked audio file; null after a cancelled pick, in which case doMainJob only
     * clears file mode.
     */
    String srcPath = null;
    Boolean bShowDetailView = false;
    boolean bSelectFile = false;
    boolean bDownloadfromFile = false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {

                Uri uri;
                uri = data.getData();
                Log.d("AudioRecorder", "selectedfile" + uri);
                srcPath = getPath(this, uri);
            } else {
                srcPath = null;
            }
        }
    }
    public void selectFile() {
        Intent intent = new Intent()
                .setType("audio/*")
                .setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Select a file"), 123);
    }

    MediaExtractor mediaExtractor;
    MediaFormat mediaFormat;
    MediaCodec mediaCodec;
    /**
     * Reads the first audio track's duration in whole seconds, so 95,400,000 µs gives 95. A track
     * without a duration, or any exception, returns false. With no audio track it still returns
     * true and leaves audioDuration at 0. mediaFormat keeps the last format read for
     * ConvertPcmToWav.
     */
    private boolean initMediaDecode(String musicFilePath) {
        audioDuration = 0;
        try {
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(musicFilePath);
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                mediaFormat = mediaExtractor.getTrackFormat(i);
                try {
                    long duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // 取出音轨格式
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                long duration =mediaFormat.getLong(MediaFormat.KEY_DURATION);
                Log.d("Nice7", "Song information track info:" + "mime:" + mime + "Samplerate:" + sampleRate + "channels:" + channelCount + "duration:" + duration);
                if (mime.startsWith("audio")) {
                    audioDuration = (int)(duration/(1000000));
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    private String dstPath= null;
    boolean isFinish = false;
    /**
     * Decodes into FILE_PCM, feeding one sample and then draining ready output each pass. It stops
     * when no input buffer frees within 10 ms or no samples remain, and it posts CONVERT_PCM_WAV
     * even when mediaCodec is null.
     */
    private void decodeAndPlay() {

        dstPath = FileUtil.getFileAbsolutePath(this, FILE_PCM);
        FileOutputStream fosPlay=null;
        if (!TextUtils.isEmpty(dstPath)) {
            try {
                fosPlay = new FileOutputStream(dstPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        final long kTimeOutUs = 10000;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!isFinish) {
            if(mediaCodec!=null){

                //超时时间，为0，立即返回，-1表示一直等待

                int inputIndex = mediaCodec.dequeueInputBuffer(kTimeOutUs);
                Log.d("Nice7", "inputIndex=" + inputIndex);
                if (inputIndex < 0) {
                    break;
                }

                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);

                if (inputBuffer == null) {
                    continue;
                }
                inputBuffer.clear();
                int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                if (sampleSize > 0) {
                    mediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, 0, 0);
                    mediaExtractor.advance();
                } else {
                    //解码结束
                    break;
                }

                int outputIndex = mediaCodec.dequeueOutputBuffer(info, kTimeOutUs);

                while (outputIndex >= 0) {
                    ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputIndex);
                    byte[] outData = new byte[info.size];
                    if (outputBuffer != null) {
                        outputBuffer.get(outData);
                        outputBuffer.clear();
                    }
                    if (fosPlay!=null){
                        try {
                            fosPlay.write(outData);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    mediaCodec.releaseOutputBuffer(outputIndex, false);
                    outputIndex = mediaCodec.dequeueOutputBuffer(info, kTimeOutUs);
                }
                Log.d("Nice7", ">>>>");
            } else {
                break;
            }
        }
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
            Log.e("Nice7","stopPlay");
        }
        if (fosPlay!=null){
            try {
                fosPlay.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mHandler.sendEmptyMessage(handler_key.CONVERT_PCM_WAV.ordinal());
    }

    /**
     * Runs the decode loop on a worker thread; it hands back to the main thread by posting
     * CONVERT_PCM_WAV.
     */
    public void startDecode() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                decodeAndPlay();
            }
        }).start();
    }
    /**
     * Wraps the decoded PCM in a WAV header built from mediaFormat under the entry's WAV name.
     */
    public void ConvertPcmToWav() {
        byte[] rawData = FileUtil.NicesoftReadVoiceData(this, FILE_PCM);
        FileUtil.createWavFromFilePcmData(this, voiceObjRecord.getWavFilename(), rawData, mediaFormat);
    }




    /**
     * Deletes the earlier output so updateFileBtnState cannot find a stale file, then runs FFmpeg
     * asynchronously. The callback hides progress and posts CONVERT_WAV_FINISH on exit code 0 or
     * FILE_FORMAT_NOT_SUPPORT otherwise.
     */
    public void encodeAudioToWav() {
        File outputFile = getAudioFileOutputFile();
        if (outputFile.exists()) {
            outputFile.delete();
        }
        String script = generateAudioEncodeScript();

        Log.d("Nice7", String.format("FFmpeg process started with arguments\n'%s'.", script));
        MainActivity.executeAsync(new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                Log.d("Nice7", String.format("FFmpeg process exited with rc %d.", returnCode));
                hideProgress();

                if (returnCode == 0) {
                    mHandler.sendEmptyMessage(handler_key.CONVERT_WAV_FINISH.ordinal());
                } else {
                    mHandler.sendEmptyMessage(handler_key.FILE_FORMAT_NOT_SUPPORT.ordinal());
                }

            }
        }, script);


    }

    public File getAudioFileOutputFile() {
        return new File(this.getExternalFilesDir(null), ROBOT_VOICE);
    }

    /**
     * FFmpeg arguments: suppress the banner, overwrite the output, resample with the soxr
     * resampler to 16-bit mono at 16 kHz, matching the microphone format. The input path is quoted
     * and the output path is not.
     */
    public String generateAudioEncodeScript() {
        final File outputFile = getAudioFileOutputFile();
        final String outputPath = outputFile.getAbsolutePath();

        final String ffmpegCommand = String.format("-hide_banner -y -i \"%s\" -af aresample=resampler=soxr -sample_fmt s16 -ac 1 -ar 16000 %s", srcPath, outputPath);

        return ffmpegCommand;
    }

    /**
     * Resets the range to 0 s start and 10 s length, deletes any earlier WAV so OK stays disabled
     * until a file converts, and consumes the back key so only the dialog buttons close it. Cancel
     * also clears file mode.
     */
    public void showFilePage() {
        EditText edt = new EditText(this);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(edt).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.voice_file_page);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        nAudioStart = 0;
        nAudioLen = 10;
        audioDuration = 0;
        initFileView(window);
        initFileLanguage();
        initFileEvent();
        removeRecordVoiceFile();
        seekBar.setMax(audioDuration);
        seekBar.setProgress(nAudioStart);
        seekBar.setEnabled(false);
        tvTitleSelectFile.setText(m_app.getString("A5-304T08"));

        state = RecordState.Idle;
        updateFileBtnState();
        ivFileCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bSelectFile = false;
                dialog.cancel();
            }
        });

        ivFileOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
                // A file source makes startDownloadAudioOTAData cut the chosen range instead of
                // using the whole file.
                bDownloadfromFile = true;
                if (mLEGEEDevice.isTaskRuning()) {
                    showRuningHitDialog();
                } else {
                    startDownloadAudioOTAData();
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false; // 默认返回 false

                }
            }
        });
    }

    private void initFileView(Window window) {
        tvTitleSelectFile = (TextView) window.findViewById(R.id.tvTitleSelectFile);
        tvFileName = (TextView) window.findViewById(R.id.tvFileName);
        tvFileMsg = (TextView) window.findViewById(R.id.tvFileMsg);
        btnSelectFile = (Button) window.findViewById(R.id.btnSelectFile);
        ivPlayFile = (ImageView) window.findViewById(R.id.ivPlayFile);
        ivFileOkBtn = (ImageView) window.findViewById(R.id.btnok);
        ivFileCancelBtn = (ImageView) window.findViewById(R.id.btncancel);
        seekBar = (SeekBar) window.findViewById(R.id.seekBar);
        ivDecStart = (ImageView) window.findViewById(R.id.ivDecStart);
        ivIncStart = (ImageView) window.findViewById(R.id.ivIncStart);
        ivDecLen = (ImageView) window.findViewById(R.id.ivDecLen);
        ivIncLen = (ImageView) window.findViewById(R.id.ivIncLen);
        tvAudioStartL = (TextView) window.findViewById(R.id.tvAudioStartL);
        tvAudioStart = (TextView) window.findViewById(R.id.tvAudioStart);
        tvAudioLenL = (TextView) window.findViewById(R.id.tvAudioLenL);
        tvAudioLen = (TextView) window.findViewById(R.id.tvAudioLen);

    }

    private void initFileLanguage() {
        tvFileMsg.setText(m_app.getString("A5-304T11"));
        tvAudioStartL.setText(m_app.getString("A5-304T12"));
        tvAudioLenL.setText(m_app.getString("A5-304T13"));
        tvFileName.setText("");
    }
    /**
     * Play toggles file playback; select stops any playback before opening the chooser. Both share
     * the one-second debounce, and the four buttons step the range by one second.
     */
    public void initFileEvent() {
        ivPlayFile.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        long currentClickTime = System.currentTimeMillis();
                        if (currentClickTime - lastClickTime > 1000) {
                            lastClickTime = currentClickTime;
                            // perform click action here
                            Log.d("Nice7","perform click!!!");
                            onPlayFileVoice();
                        }

                    }
                }
        );
        btnSelectFile.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        long currentClickTime = System.currentTimeMillis();
                        if (currentClickTime - lastClickTime > 1000) {
                            lastClickTime = currentClickTime;
                            // perform click action here
                            Log.d("Nice7","perform click!!!");
                            bSelectFile = true;
                            if (state == RecordState.Play) {
                                onStopFileVoice();
                            }
                            selectFile();
                        }

                    }
                }
        );
        ivDecStart.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        onDecStart();
                    }
                }
        );

        ivIncStart.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        onIncStart();
                    }
                }
        );

        ivDecLen.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        onDecLen();
                    }
                }
        );

        ivIncLen.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        onIncLen();
                    }
                }
        );
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Seek bar values are seconds; the label shows minutes and seconds, so 75 reads
                // "1:15".
                nAudioStart = progress;
                tvAudioStart.setText(String.format(Locale.US,"%d:%02d",nAudioStart/60,nAudioStart%60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Button limits are refreshed only when the drag ends, not on every change.
                nAudioStart = seekBar.getProgress();
                updateFileBtnState();
            }
        });
    }
    TextView tvTitleSelectFile;
    TextView tvFileName;
    TextView tvFileMsg;
    TextView tvAudioStartL;
    TextView tvAudioStart;
    TextView tvAudioLenL;
    TextView tvAudioLen;
    ImageView ivPlayFile;
    ImageView ivFileOkBtn;
    ImageView ivFileCancelBtn;
    SeekBar seekBar;
    ImageView ivDecStart;
    ImageView ivIncStart;
    ImageView ivDecLen;
    ImageView ivIncLen;

    /**
     * Handles Idle and Play only. Range buttons are enabled only when a duration is known: start
     * between 0 and audioDuration, length between 1 and 20. In Play the play icon shows the cancel
     * image because the same button stops playback.
     */
    public void updateFileBtnState() {
        boolean bEnable = (audioDuration==0)?false:true;
        switch (state) {

            case Idle:
                ivFileCancelBtn.setEnabled(true);
                if (FileUtil.hasExternalStoragePrivateFile(this, ROBOT_VOICE)) {
                    ivFileOkBtn.setEnabled(true);
                    ivPlayFile.setVisibility(View.VISIBLE);
                } else {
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
        if (ivFileOkBtn.isEnabled()) {
            ivFileOkBtn.setImageResource(R.drawable.png_ok);
        } else {
            ivFileOkBtn.setImageResource(R.drawable.png_ok_d);
        }
        if (ivFileCancelBtn.isEnabled()) {
            ivFileCancelBtn.setImageResource(R.drawable.png_cancel);
        } else {
            ivFileCancelBtn.setImageResource(R.drawable.png_cancel_d);
        }

        seekBar.setEnabled(bEnable);
        if (bEnable) {
            if (nAudioStart == audioDuration) {
                ivIncStart.setEnabled(false);
            } else {
                ivIncStart.setEnabled(true);
            }
            if (nAudioStart >0 ) {
                ivDecStart.setEnabled(true);
            } else {
                ivDecStart.setEnabled(false);
            }

            if (nAudioLen >= 20) {
                ivIncLen.setEnabled(false);
            } else {
                ivIncLen.setEnabled(true);
            }
            if (nAudioLen >1 ) {
                ivDecLen.setEnabled(true);
            } else {
                ivDecLen.setEnabled(false);
            }
        } else {
            ivDecStart.setEnabled(false);
            ivIncStart.setEnabled(false);
            ivDecLen.setEnabled(false);
            ivIncLen.setEnabled(false);
        }
        if (ivDecStart.isEnabled()) {
            ivDecStart.setImageResource(R.drawable.voice_reminder_decrease_n);
        } else {
            ivDecStart.setImageResource(R.drawable.voice_reminder_decrease_d);
        }
        if (ivIncStart.isEnabled()) {
            ivIncStart.setImageResource(R.drawable.voice_reminder_increase_n);
        } else {
            ivIncStart.setImageResource(R.drawable.voice_reminder_increase_d);
        }
        if (ivDecLen.isEnabled()) {
            ivDecLen.setImageResource(R.drawable.voice_reminder_decrease_n);
        } else {
            ivDecLen.setImageResource(R.drawable.voice_reminder_decrease_d);
        }
        if (ivIncLen.isEnabled()) {
            ivIncLen.setImageResource(R.drawable.voice_reminder_increase_n);
        } else {
            ivIncLen.setImageResource(R.drawable.voice_reminder_increase_d);
        }
        tvAudioStart.setText(String.format(Locale.US,"%d:%02d",nAudioStart/60,nAudioStart%60));
        tvAudioLen.setText(String.format(Locale.US,"%d",nAudioLen));
    }
    /**
     * Clears the file state so the range controls are disabled after a rejected file.
     */
    public void selectFileisNotSupport() {
        nAudioStart = 0;
        audioDuration = 0;
        seekBar.setProgress(0);
        tvFileName.setText("");
        seekBar.setMax(audioDuration);
        seekBar.setEnabled(false);
    }

    /**
     * Enables the range controls for the converted file and shows the part of srcPath after the
     * last "/", extension included: "/a/b/song.mp3" shows "song.mp3".
     */
    public void convertWavFinish() {
        nAudioStart = 0;
        seekBar.setMax(audioDuration);
        seekBar.setProgress(nAudioStart);
        seekBar.setEnabled(true);
        String fileNameWithoutExtn = srcPath.substring(srcPath.lastIndexOf("/") + 1);
        tvFileName.setText(fileNameWithoutExtn);
        updateFileBtnState();
    }
    /**
     * Moves the start one second; the seek bar's listener updates the label, and
     * updateFileBtnState rechecks the limits.
     */
    public void onIncStart() {
        nAudioStart+=1;
        seekBar.setProgress(nAudioStart);
        updateFileBtnState();
    }

    public void onDecStart() {
        nAudioStart-=1;
        seekBar.setProgress(nAudioStart);
        updateFileBtnState();
    }
    /**
     * Length changes by one second; updateFileBtnState disables the buttons at 1 and 20.
     */
    public void onIncLen() {
        nAudioLen+=1;
        updateFileBtnState();
    }

    public void onDecLen() {
        nAudioLen-=1;
        updateFileBtnState();
    }

    /**
     * Inflates the five repeat-mode items and fills their titles from keys "A5-304T16" to
     * "A5-304T20", the same keys setRepeatMode uses for the chosen mode.
     */
    public void popUnitMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.repert_mode, popup.getMenu());
        Menu menu = popup.getMenu();
        MenuItem item1 = menu.findItem(R.id.repert_mode1);
        item1.setTitle(m_app.getString("A5-304T16"));
        MenuItem item2 = menu.findItem(R.id.repert_mode2);
        item2.setTitle(m_app.getString("A5-304T17"));
        MenuItem item3 = menu.findItem(R.id.repert_mode3);
        item3.setTitle(m_app.getString("A5-304T18"));
        MenuItem item4 = menu.findItem(R.id.repert_mode4);
        item4.setTitle(m_app.getString("A5-304T19"));
        MenuItem item5 = menu.findItem(R.id.repert_mode5);
        item5.setTitle(m_app.getString("A5-304T20"));
        popup.show();
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.repert_mode1:
            case R.id.repert_mode2:
            case R.id.repert_mode3:
            case R.id.repert_mode4:
            case R.id.repert_mode5:
                    // The mode index is the item's offset from repert_mode1, so values 0 to 4
                    // require the five ids to be consecutive and in order.
                    int nMode = item.getItemId()-R.id.repert_mode1;
                    setRepeatMode(nMode);
                    return true;
        }
        return false;
    }

    /**
     * Mode 0 to 4 plus 16 gives the key "A5-304T16" to "A5-304T20"; %2d adds no padding because
     * the values already have two digits.
     */
    public void setRepeatMode(int nMode) {
        nReperMode = nMode;
        tvRepeatFreq.setText(m_app.getString(String.format(Locale.US,"A5-304T%2d",nReperMode+16)));
    }
    /**
     * Stops and releases a running player, then returns the file page to Idle.
     */
    public void onStopFileVoice() {
        if(player!=null){
            player.stop();
            finishFilePlay();
        }
    }
    /**
     * A second tap while playing stops playback. Otherwise it plays ROBOT_VOICE from nAudioStart,
     * so a 12-second start seeks to 12000 ms, and switches the page to Play.
     */
    public void onPlayFileVoice() {
        if (state == RecordState.Play) {
            onStopFileVoice();
            return;

        }
        String strPath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            strPath = new File(this.getExternalFilesDir(null), ROBOT_VOICE).getAbsolutePath();
        } else {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }
        try {
            if(player==null)
                player = new MediaPlayer();
            player.setDataSource(strPath);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finishFilePlay();
                }
            });
            player.prepare();
            player.seekTo(nAudioStart*1000);
            player.start();
            state = RecordState.Play;
            updateFileBtnState();
        } catch(Exception e) {
            System.out.println("play is wrong");
        }
    }
    /**
     * Shared by completion and stop: releases the player and returns the file page buttons to
     * Idle.
     */
    public void finishFilePlay() {

        releasePlayer();
        state = RecordState.Idle;
        updateFileBtnState();
    }
}
