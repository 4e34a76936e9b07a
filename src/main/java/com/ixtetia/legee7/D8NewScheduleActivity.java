/*
 * Shows the device's cleaning schedules as a list and lets the user add, open, enable, disable or
 * delete them by sending user commands to the device. A query command is sent and `view_state` is
 * set to `Get_Schedule_List`. `didReceiveData` then routes each device update: schedule lists are
 * passed through `mHandler` to `processScheduleList`, which rebuilds `scheduleObjArray`. Action
 * acknowledgements go to `scheduleActionUpdate`, which asks for a fresh list. `ScheduleObjAdapter`
 * draws rows straight from `scheduleObjArray`, so any change to that list must be followed by
 * `updateistView()`. The `bDeleteScheduleAction` flag is set before a delete command and decides
 * which handler reads the next acknowledgement.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class D8NewScheduleActivity extends Nice7ControlModuleBaseActivity {

    private static final int CLEAN_MODE_CUSTOMER = 7;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;

    ImageView iv_add;
    LinearLayout layout_clock;
    private ScheduleObjAdapter scheduleObjAdapter;
    ListView scheduleObjList;

    private static final int ONE_TIME_INDEX = 7;

    int nGetStatusCount = 0;
    // 勿擾模式
    NotDistrub notDistrub = new NotDistrub();
    /**
     * Makes `checkSilentSetting` act only once per activity instance; nothing in this class sets
     * it back to false.
     */
    boolean showNotDistrub = false;

    String sCurrentSchedule = "";

    boolean bSendCommand = false;

    /**
     * Row position of the schedule last opened for editing; set to -1 when a row's switch is
     * toggled.
     */
    int nSelectItemIndex = -1;
    /**
     * True between sending a delete command and handling its acknowledgement, so that the ack goes
     * to `deleteActionUpdate` instead of the generic path.
     */
    boolean bDeleteScheduleAction = false;

    /**
     * Rebuilt from device data by `processScheduleList`; a row's position equals the device slot
     * number parsed for it, and the adapter reads this list directly.
     */
    ArrayList<NewSchedule7Obj> scheduleObjArray = new ArrayList<NewSchedule7Obj>();
    /**
     * Holds the slot chosen in `onDeleteSchedule` until the user confirms, because
     * `deleteSchedule` runs later from the dialog callback and takes no argument.
     */
    int nDeleteIndex = -1;

    /**
     * Runs after each schedule list is parsed, but because of `showNotDistrub` the do-not-disturb
     * notice can appear at most once, and only if it is enabled at that moment.
     */
    public void checkSilentSetting() {

        if (showNotDistrub == true) {
            return;
        }

        showNotDistrub = true;

        // 勿擾模式啟用時，顯示勿擾時段
        if (notDistrub.isEnable() == true ) {

            // The dialog is created with a placeholder view and its window content is replaced
            // with the alert layout after `show()`; tapping outside will not close it.
            final Dialog Builder = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            Builder.setCanceledOnTouchOutside(false);
            Builder.show();
            Window window = Builder.getWindow();

            window.setContentView(R.layout.alert_msg_d8);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView title = (TextView)window.findViewById(R.id.err_message);
            title.setText( m_app.getString("A5-200T10")+notDistrub.getAllTimeString());

            LinearLayout llSure = (LinearLayout)window.findViewById(R.id.llSure);
            initOk(window);
            llSure.setOnClickListener( new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Builder.dismiss();

                }
            } );
        }

    }



    /**
     * Messages carry a `handler_key` ordinal in `what`; a value outside the enum range would throw
     * in `values()[msg.what]`. The Handler is bound to the looper of the thread that creates the
     * activity, so list parsing and view updates posted here run there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_SCHEDULE: {

                    // 解析排程資料，再檢查勿擾設定
                    processScheduleList( mLEGEEDevice.data_user_command );
                    // Parsing comes first so the list is already on screen when the do-not-disturb
                    // dialog opens over it.
                    checkSilentSetting();
                    break;
                }
                case QUERY_SCHEDULE_LIST: {
                    queryScheduleList();
                    break;
                }
                case UPDATE_UI: {
                    UpdateUI();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Only ordinals are sent, and sender and receiver both use `ordinal()`, so the order can
     * change safely; `DISCONNECT` has no case and falls to `default`.
     */
    private enum handler_key {
        UPDATE_UI,
        DISCONNECT,
        QUERY_SCHEDULE_LIST,
        UPDATE_SCHEDULE
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is handed to `doRestart` instead of rebuilding this screen.
        if (savedInstanceState != null) {
            doRestart(this);
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_d8_new_schedule);

            {
                // `m_app` must be assigned first, because the init steps read it; `initView` must
                // run before `initEvent` and `initLanguage`, which use the views it finds.
                m_app = (EltadorApplication) this.getApplication();

                initDevice();
                initView();
                initEvent();
                initLanguage();
            }
        }
    }


    private void initView() {

        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar( toolbar );
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            toolbar_title = (TextView) findViewById(R.id.toolbar_title);

            scheduleObjList = (ListView)findViewById(R.id.schedule_list_view);
            scheduleObjAdapter = new ScheduleObjAdapter(this);
            scheduleObjList.setAdapter(scheduleObjAdapter);

            iv_add = (ImageView)findViewById(R.id.iv_add);
            layout_clock = (LinearLayout)findViewById(R.id.layout_clock);
        }
    }

    private void initEvent() {
        {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            scheduleObjList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                // 1秒內點了多次就視為同一次
                public void onItemClick(AdapterView parent, View v, int position, long id) {

                    // `lastClickTime` is shared with the add button, so one tap on either control
                    // blocks the other for one second.
                    long now = System.currentTimeMillis();
                    if( now-lastClickTime > 1000 ) {
                        lastClickTime = now;
                    } else {
                        return;
                    }

                    Log.d("Nice7", "perform click!!!");
                    // Clears the change flags so the detail screen starts from an unedited state;
                    // `gotoDetail` clears `bTimePickerChange` again.
                    m_app.bAreaCleanModeChange = false;
                    m_app.bTimePickerChange = false;

                    nSelectItemIndex = position;
                    gotoDetail( scheduleObjArray.get(nSelectItemIndex) );
                }
            } );

            iv_add.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    long now = System.currentTimeMillis();
                    if( now-lastClickTime > 1000 ) {
                        lastClickTime = now;
                    } else {
                        return;
                    }

                    Log.d("Nice7", "perform click!!!");

                    onAddSchedule();
                }
            } );

        }
    }

    // button_add schedule
    public void onAddSchedule() {
        // The limit of 20 matches the 20 slots `processScheduleList` reads. Parsed slots run from
        // 0 with no gaps, so `size()` is the next free slot, for example 3 when slots 0–2 exist.
        if( scheduleObjArray.size() < 20 ) {

            NewSchedule7Obj obj = new NewSchedule7Obj();
            obj.nIndex = scheduleObjArray.size();
            obj.bNewTask = true;
            Calendar cal = Calendar.getInstance();
            obj.nWeekDay = cal.get(Calendar.DAY_OF_WEEK)-1;
            obj.nWeekDay = 128; // 新進排程都是一次性的
            gotoDetail( obj );

        } else {

            showMessage( m_app.getString("A5-200A19") );

        }

        // Called on both paths; the list is unchanged here, so this only resyncs the empty-state
        // placeholder.
        updateImage();
    }

    /**
     * Passes the schedule through the application object instead of the Intent; a new schedule has
     * `bNewTask` set, while an existing one is the same object that backs its row.
     */
    private void gotoDetail( NewSchedule7Obj obj ) {
        m_app.setActiveNewSchedule7Obj( obj );
        m_app.bTimePickerChange = false;

        {
            Intent intent = new Intent(this, NewTimePickerD8Activity.class);
            startActivity(intent);
        }
    }

    private void UpdateUI() {
    }

    private void initLanguage() {
        toolbar_title.setText( m_app.getString("A5-200C01") );
    }

    public void updateistView() {
        scheduleObjAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen comes back to the front, the base-class state machine restarts from
        // the network check, so the flow starts again after returning from the detail screen.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void doMainJob() {

        // Posts to the handler instead of calling `queryScheduleList` directly, so the query and
        // its progress UI start on the handler's thread.
        mHandler.sendEmptyMessage(handler_key.QUERY_SCHEDULE_LIST.ordinal());
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result,
                                  GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap,
                                  int sn) {

        Log.i("liang", "接收到数据");
        // Until status has been received, only the data with `sn` 100 is accepted; after the first
        // accepted data, `getStatusFinish` runs once the updates below are handled.
        if( bGetStatusOK || sn==100 ) {
            super.didReceiveData(result, device, dataMap, sn);

            {
                // Silent-schedule data is parsed before the list message is posted, so
                // `checkSilentSetting` sees current settings when the handler runs.
                if( mLEGEEDevice.isSilentSchedulingUpdate() ) {
                    updateSilentScheduling();
                }
                if (mLEGEEDevice.isScheduleListUpdate()) {
                    mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
                }
                if (mLEGEEDevice.isScheduleActionUpdate()) {
                    scheduleActionUpdate( mLEGEEDevice.data_user_command );
                }
            }

            if (bGetStatusOK == false) {
                getStatusFinish();
            }

        }
    }

    public void scheduleActionUpdate( byte[]data ) {

        // A pending delete takes this ack; the placeholder is refreshed after the delete result is
        // handled.
        if( bDeleteScheduleAction == true ) {
            deleteActionUpdate(data);
            updateImage();
            return;
        }

        Log.d("Nice7", " voiceActionUpdate ");
        // This path handles enable/disable acks, whose rows were already changed locally by
        // `changeScheduleEnable`.
        hideProgress();

        // Byte 2 is the ack. Only 1 counts as success. Any value triggers a fresh list query so
        // the rows reflect the device; other values are also logged.
        int ack = data[2] & 0xFF;

        if (ack == 1) {
            queryScheduleList();
        } else {
            // server or device error
            Log.d("Nice7", "voiceActionUpdate error");
            queryScheduleList();
        }

    }

    public void deleteActionUpdate( byte[]data ) {

        Log.d("Nice7", " deleteActionUpdate ");
        hideProgress();

        // Cleared before the ack is checked, so a failed delete does not send the next action ack
        // down this path.
        bDeleteScheduleAction = false;
        int ack = data[2] & 0xFF;

        if (ack == 1) {
            queryScheduleList();
        } else {
            // server or device error
            Log.d("Nice7", "deleteActionUpdate error");
            // On failure no re-query is made, so the row stays in the list as before.
            showMessage( m_app.getString("A5-301A22"));
        }

    }

    @Override
    protected void backMainPage() {

        Log.d("Nice7", " backMainPage");

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }

    @Override
    protected void deviceIsReadyForControl() {

        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");

        super.deviceIsReadyForControl();
    }

    // 由於發送 sendUserCommand() 是非同步命令，UI沒有等到回應，就直接更新狀態
    public void changeScheduleEnable( int nIndex, boolean bEnable ) {

        // Throws if `nIndex` is outside the current list.
        NewSchedule7Obj obj = scheduleObjArray.get( nIndex );

        // 狀態沒有改變時不送命令，避免 setChecked() 觸發 change event
        if( obj.bEnable == bEnable ) {
            return;
        }

        // The model and row change at once; if the device rejects the command, the re-query after
        // the ack brings the rows back in line.
        obj.bEnable = bEnable;
        updateistView();

        nSelectItemIndex = -1;
        // Makes sure the ack for this command goes through `scheduleActionUpdate` and not the
        // delete path.
        bDeleteScheduleAction = false;

        byte[] bData = new byte[4];
        Arrays.fill( bData, (byte) 0x00);
        bData[0] = 0x6e; bData[1] = (byte) 0x99;
        // The third byte is the action: 1 enables and 2 disables. Enabling slot 3 sends bytes
        // {0x6e, 0x99, 0x01, 0x03}.
        if( bEnable == true ) bData[2] = 0x01;
        else bData[2] = 0x02;

        // Slot numbers are below 20, so the narrowing cast keeps the value.
        bData[3] = (byte) nIndex;

        mLEGEEDevice.sendUserCommand( HexStrUtils.bytesToHexString(bData) );
    }

    public void updateSilentScheduling() {

        notDistrub.parserData( mLEGEEDevice.data_silent_schedule );
    }

    // 查詢排程列表
    public void queryScheduleList() {

        // The state is set before sending, so `processScheduleList` accepts the reply and timeout
        // and retry logic treat it as a list query.
        view_state = Control_View_State.Get_Schedule_List;
        // Formats to the string "9aAA": the command byte as two hex digits, then a fixed suffix.
        String cmd = String.format( Locale.ENGLISH, "%02xAA", 0x9A );

        mLEGEEDevice.sendUserCommand(cmd);

        // The progress UI is given a limit of 10000; `hideProgress` in `processScheduleList`
        // closes it when the list arrives.
        showProgress("queryScheduleList...", 10000);
    }


    public void processScheduleList(byte[] data ) {

        Log.d("Nice7", " addVoiceObjData ");
        // Lists that arrive when no query is pending are dropped, because `view_state` becomes
        // `Init_Done` after each parse.
        if( view_state != Control_View_State.Get_Schedule_List ) {
            Log.d("Nice7", " view_state!=Get_Voice_List");
            return;
        }

        hideProgress();

        // Cleared before parsing, so slots that were removed on the device disappear from the
        // list.
        scheduleObjArray.clear();

        int n,m;
        NewSchedule7Obj obj;
        // 跳過 0x9a & ackKey
        m= 3;
        // Each slot takes six bytes: hour, minute, enable, exist, mode/zone, weekday. Twenty full
        // slots read up to `data[122]`.
        for( n=0; n<20; n++ ) {

            obj = new NewSchedule7Obj();

            // Raw signed bytes are stored; values above 127 would become negative.
            obj.nHour = data[m++];
            obj.nMin = data[m++];
            obj.bEnable = data[m++]!=0;
            obj.bExist = data[m++]!=0;

            // Stops at the first slot with a zero exist byte, so any slot after a gap is never
            // read.
            if( obj.bExist == false ) {
                break;
            }

            // The low three bits are the clean mode and the upper five are the zone. For example,
            // 0x1A gives mode 2 and zone 3.
            obj.nCleanMode = data[m] & 0x07;
            obj.nZone = (data[m] & 0xFF) >>3;
            m++;
            obj.nWeekDay = data[m++] & 0xFF;
            obj.nIndex = n;
            obj.sWeekday =m_app.getScheduleWeekdayName( obj.nWeekDay );

            // Zone 0 means a full clean, so the mode is stored as the full-clean mode and the area
            // mode is 0; otherwise the reverse.
            if( obj.nZone == 0 ) {
                obj.nFullCleanMode = obj.nCleanMode;
                obj.nAreaCleanMode = 0;
            } else {
                obj.nFullCleanMode = 0;
                obj.nAreaCleanMode = obj.nCleanMode;
            }

            scheduleObjArray.add(obj);
        }

        updateImage();
        updateistView();

        // Marks the query as answered, so retries and timeouts stop treating it as pending.
        view_state = Control_View_State.Init_Done;
    }



    @Override
    public void retryGetMapAction() {

        Log.d("Nice7", " 重試取得Voice相關動作");
        // Only a pending list query is re-sent; any other state ignores the retry.
        switch (view_state) {
            case Get_Schedule_List:
                queryScheduleList();
                break;
            default:
                break;
        }

    }


    @Override
    public void doProcessJobTimeout() {

        Log.d("Nice7", " VoiceRecordActivity:doProcessJobTimeout");

        // A session check that sends the user to login ends the timeout handling here.
        if( checkSessionAndBackLogin() == true ) {
            return;
        }

        switch (view_state) {
            case Get_Schedule_List:
                // Counts list-query timeouts. With a limit of 3, timeouts 1–3 call `getMapRetry`
                // and the fourth falls through to the base-class handling.
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                    return;
                } else {
                    getMapRetry();
                    return;
                }

            default:
                super.doProcessJobTimeout();
        }
    }

    // 確認後執行 deleteSchedule()
    public void onDeleteSchedule( int nDeleteIndex ) {

        // Stored in the field so the confirm callback can delete the row that was chosen when the
        // dialog opened.
        this.nDeleteIndex = nDeleteIndex;

        final Dialog onDeleteScheduleBuilder = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        onDeleteScheduleBuilder.setCanceledOnTouchOutside(false);
        onDeleteScheduleBuilder.show();
        Window window = onDeleteScheduleBuilder.getWindow();

        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = (TextView)window.findViewById(R.id.tvTitle);
        // The title is blanked, so only the confirmation message shows.
        title.setText("");
        TextView err_message = (TextView)window.findViewById(R.id.err_message);
        err_message.setText( m_app.getString("A5-202T02") );

        initOkCancel(window);
        LinearLayout llNo = (LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout)window.findViewById(R.id.llSure);
        llNo.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 取消：關閉 Builder
                onDeleteScheduleBuilder.cancel();
            }
        } );

        llSure.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 確定：執行刪除排程的命令
                onDeleteScheduleBuilder.cancel();
                // Cancels the dialog first, then sends the command.
                deleteSchedule();

            }
        } );
    }

    public void deleteSchedule() {

        Log.d("Nice7", " deleteSchedule");
        // Set before sending, so the acknowledgement is routed to `deleteActionUpdate`.
        bDeleteScheduleAction = true;

        // The same header as enable/disable, with action byte 0 followed by the slot. Slot 5
        // formats to "6e990005".
        String cmd = String.format( Locale.ENGLISH, "%02x99%02x%02x", 0x6E, 0x00, nDeleteIndex );

        mLEGEEDevice.sendUserCommand(cmd);

        // A longer limit (15000) than the list query's 10000.
        showProgress("deleteSchedule...", 15000);
    }

    public void updateImage() {

        // With no schedules, the clock placeholder shows instead of the list; `INVISIBLE` keeps
        // both in the layout, so neither shifts.
        if( scheduleObjArray.size() == 0 ) {

            layout_clock.setVisibility(View.VISIBLE);
            scheduleObjList.setVisibility(View.INVISIBLE);
        } else {

            layout_clock.setVisibility(View.INVISIBLE);
            scheduleObjList.setVisibility(View.VISIBLE);
        }
    }

    public class ScheduleObjAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        private D8NewScheduleActivity mContext;

        public ScheduleObjAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // Casts the given context, so the adapter only works when it is built with this
            // activity.
            mContext = (D8NewScheduleActivity)context;
        }
        @Override
        public int getCount() {
            return scheduleObjArray.size();
        }

        @Override
        public Object getItem(int position) {
            return scheduleObjArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Caches a row's child views so that they are only looked up on first use. `nIndex` is
         * rewritten on each bind, because rows are reused for other positions.
         */
        class Holder {
            Switch jobEnableSwitch;
            TextView timeTx;
            TextView weekdayName;
            ImageView clean_mode;
            ImageView del_btn;
            View view;
            int nIndex;

            public Holder(View view) {
                this.view = view;
            }

            public TextView getWeekdayName() {
                if(weekdayName == null) {
                    weekdayName = (TextView) view.findViewById(R.id.weekdayName);
                }
                return weekdayName;
            }
            public TextView gettimeTx() {
                if(timeTx == null) {
                    timeTx = (TextView) view.findViewById(R.id.timeTx);
                }
                return timeTx;
            }

            public ImageView getCleanModeImageView() {
                if(clean_mode == null) {
                    clean_mode = (ImageView) view.findViewById(R.id.clean_mode);
                }
                return clean_mode;
            }

            public ImageView getDelBtnImageView() {
                if(del_btn == null) {
                    del_btn = (ImageView) view.findViewById(R.id.del_btn);
                }
                return del_btn;
            }

            public Switch getJobEnableSwitch() {
                if(jobEnableSwitch == null ) {
                    jobEnableSwitch = (Switch)view.findViewById(R.id.jobEnableSwitch);
                }
                return jobEnableSwitch;
            }
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Holder holder = null;

            if (convertView == null) {
                // Inflated with no parent, so the row's root layout parameters come from the
                // ListView.
                convertView = LayoutInflater.from(D8NewScheduleActivity.this).inflate(R.layout.new_schedule_list7, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            NewSchedule7Obj obj = scheduleObjArray.get(position);
            holder.jobEnableSwitch = holder.getJobEnableSwitch();
            // Listeners read `nIndex` from the view tag at event time, so a reused row acts on its
            // current position, not the one it was first built for.
            holder.nIndex = position;

            holder.jobEnableSwitch.setTag(holder);
            // The previous binding's listener is still attached during `setChecked`. It fires with
            // the new position and that schedule's own value, which `changeScheduleEnable` ignores
            // as unchanged.
            holder.jobEnableSwitch.setChecked(obj.bEnable );
            holder.jobEnableSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    Holder tag = (Holder) buttonView.getTag();
                    mContext.changeScheduleEnable( tag.nIndex, isChecked );
                }
            } );

            holder.del_btn = (ImageView)convertView.findViewById(R.id.del_btn);
            holder.del_btn.setTag(holder);

            // The touch is consumed, so the image only changes on down and up; release opens the
            // delete confirmation for the row's current index.
            holder.del_btn.setOnTouchListener( new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int eid = event.getAction();
                    switch (eid) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) v).setImageResource(R.drawable.remove_device_icon_p);

                            break;
                        case MotionEvent.ACTION_UP:
                            ((ImageView) v).setImageResource(R.drawable.remove_device_icon_n);
                            {
                                Holder tag = (Holder) v.getTag();
                                mContext.onDeleteSchedule(tag.nIndex);
                            }
                            break;
                    }

                    return true;
                }
            });

            holder.gettimeTx().setText(obj.getTimeString());
            holder.getWeekdayName().setText(obj.getWeekdayName());

            // Disabled schedules use the disabled font color for both time and weekday.
            if (obj.bEnable == false) {
                holder.gettimeTx().setTextColor(getResources().getColor(R.color.disabledFontcolor));
                holder.getWeekdayName().setTextColor(getResources().getColor(R.color.disabledFontcolor));
            } else {
                holder.gettimeTx().setTextColor(getResources().getColor(R.color.d8title));
                holder.getWeekdayName().setTextColor(getResources().getColor(R.color.d8t3));
            }
            int img_id;

            // Zone 0 rows get the full-clean icon and zoned rows get the area icon, both chosen by
            // the device object from mode and enabled state.
            if( obj.nZone == 0 ) {
                img_id = getDeviceStatusImageId(obj.getCleanMode(), obj.bEnable);
            } else {
                img_id = getDeviceSAreaStatusImageId(obj.getCleanMode(), obj.bEnable);
            }
            holder.getCleanModeImageView().setImageResource( img_id );

            return convertView;
        }

        int getDeviceStatusImageId( int nCleanMode, boolean bEnable ) {
            return mContext.mLEGEEDevice.getDeviceStatusImageId( nCleanMode, bEnable );
        }

        int getDeviceSAreaStatusImageId( int nCleanMode, boolean bEnable ) {
            return mContext.mLEGEEDevice.getDeviceSAreaStatusImageId( nCleanMode, bEnable );
        }
    }
}
