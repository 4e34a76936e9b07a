/*
 * Shows the device's stored cleaning schedules, up to 20, in a list and lets the user add, open,
 * enable, disable or delete them. doMainJob posts a query through mHandler, and queryScheduleList
 * sends it. didReceiveData then sends list replies back through the handler to
 * processScheduleList, which rebuilds scheduleObjArray for the adapter. Enable and delete commands
 * share one device reply path, and the bDeleteScheduleAction flag decides how that reply is
 * handled. view_state gates which replies are accepted and what a timeout retries.
 */
package com.ixtetia.legee7;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

public class D7NewScheduleActivity extends Nice7ControlModuleBaseActivity {


    /**
     * Messages carry the ordinal of these constants in msg.what and are mapped back with values(),
     * so reordering the constants changes what each message means.
     */
    private enum handler_key {

        UPDATE_UI,
        DISCONNECT,
        QUERY_SCHEDULE_LIST,
        UPDATE_SCHEDULE

    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A what outside the ordinal range would throw here. DISCONNECT has no case and is
            // ignored.
            switch (handler_key.values()[msg.what]) {

                case UPDATE_UI:
                    UpdateUI();
                    break;

                case QUERY_SCHEDULE_LIST:
                    queryScheduleList();
                    break;

                case UPDATE_SCHEDULE:
                    // Posting UPDATE_SCHEDULE from didReceiveData moves parsing and the adapter
                    // refresh onto the thread that created this handler, which is the activity's
                    // thread.
                    processScheduleList(mLEGEEDevice.data_user_command);
                    checkSilentSetting();
                    break;
            }
        }

    };

    NotDistrub notDistrub = new NotDistrub();
    boolean showNotDistrub = false;

    /**
     * Runs at most once per activity instance: the flag is set before the enable check, so a
     * schedule that is disabled at the first list update never shows the notice later.
     */
    public void checkSilentSetting(){

        if( showNotDistrub ){
            return ;
        }
        showNotDistrub = true;
        if( !notDistrub.isEnable() ){
            return ;
        }


        // The window content is replaced after show(), so the custom layout is what appears. Full
        // width and a transparent background let that layout draw its own frame.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView text_message = (TextView)window.findViewById(R.id.err_message);
        // The message is the localized text followed directly by every silent-time range from
        // notDistrub.
        text_message.setText( m_app.getString("A5-200T10")+notDistrub.getAllTimeString());
        LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);

        initOk(window);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });



    }

    /**
     * Values 0 to 7 fit the three-bit mode field that processScheduleList extracts.
     */
    private static final int CLEAN_MODE_STANDARD 		= 0;
    private static final int CLEAN_MODE_STRONG    		= 1;
    private static final int CLEAN_MODE_ECO 			= 2;
    private static final int CLEAN_MODE_PET 			= 3;
    private static final int CLEAN_MODE_KITCHEN     	= 4;
    private static final int CLEAN_MODE_POLISH 			= 5;
    private static final int CLEAN_MODE_RUG 			= 6;
    private static final int CLEAN_MODE_CUSTOMER       	= 7;
    private static final int ONE_TIME_INDEX             = 7;


    String sCurrentSchedule = "";
    ListView scheduleObjList;
    private ScheduleObjAdapter scheduleObjAdapter;
    ImageView iv_add;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A recreated instance is not restored. doRestart is called and all setup below is
        // skipped.
        if( savedInstanceState!=null ){
            EltadorAppCompatActivity.doRestart(this);
            return ;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d7_new_schedule);

        m_app=(EltadorApplication)getApplication();

        // initView must run before initEvent and initLanguage, because they use the toolbar, list
        // and button it looks up.
        initDevice();
        initView();
        initEvent();
        initLanguage();
    }

    boolean bSendCommand = false;
    private void initView() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        scheduleObjList = (ListView)findViewById(R.id.schedule_list_view);
        scheduleObjAdapter = new ScheduleObjAdapter(this);
        scheduleObjList.setAdapter(scheduleObjAdapter);

        iv_add = (ImageView) findViewById(R.id.iv_add);

    }

    /**
     * Position of the row last opened. It is reset to -1 when a switch changes.
     */
    int nSelectItemIndex =-1;
    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scheduleObjList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // lastClickTime is shared with the add button, so both obey one 1000 ms gap. For
                // example, a click at 5000 ms and another at 5800 ms: the second is ignored, while
                // one at 6001 ms is accepted.
                long now = System.currentTimeMillis();
                if( (now-lastClickTime)>1000 ){
                    lastClickTime = now;
                    Log.d("Nice7", "perform click!!!");
                    // The app-wide change flags are cleared before the row object is handed to the
                    // editor.
                    m_app.bAreaCleanModeChange = false;
                    m_app.bTimePickerChange = false;
                    nSelectItemIndex = position;
                    gotoDetail(scheduleObjArray.get(nSelectItemIndex));
                }
            }
        });

        iv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if( (now-lastClickTime)>1000 ){
                    lastClickTime = now;
                    Log.d("Nice7", "perform click!!!");
                    onAddSchedule();
                }

            }
        });


    }

    /**
     * 添加排程
     */
    public void onAddSchedule(){

        // The limit of 20 matches the 20 slots processScheduleList reads from the device.
        if( scheduleObjArray.size()<20 ){
            NewSchedule7Obj newSchedule7Obj = new NewSchedule7Obj();
            // The new slot takes the next free index, the current count, and is marked as new.
            newSchedule7Obj.nIndex = scheduleObjArray.size();
            newSchedule7Obj.bNewTask = true;


            Calendar calendar = Calendar.getInstance();
            int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);//this would return a calender constant

            // Converts Calendar's 1 (Sunday) to 7 (Saturday) into 0 to 6. For example, Wednesday,
            // 4, becomes 3.
            if (day_of_week == Calendar.SUNDAY) {
                day_of_week = 0;
            } else {
                day_of_week = day_of_week - 1;
            }

            newSchedule7Obj.nWeekDay = day_of_week;
            // The computed day is replaced by 128 here, so 128 is the weekday value that reaches
            // the editor.
            newSchedule7Obj.nWeekDay = 128;
            gotoDetail(newSchedule7Obj);


        }else{
            showMessage(m_app.getString("A5-200A19"));
        }

    }

    /**
     * The object goes to the editor through application state rather than intent extras.
     */
    private void gotoDetail(NewSchedule7Obj newSchedule7Obj) {

        m_app.setActiveNewSchedule7Obj(newSchedule7Obj);
        m_app.bTimePickerChange = false;
        startActivity(new Intent(this, NewTimePickerD7Activity.class));

    }

    private void initLanguage() {

        toolbar_title.setText(m_app.getString("A5-200C01"));

    }

    private void UpdateUI(){

    }

    public void updateistView(){

        scheduleObjAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume, including a return from the editor, restarts the state machine at the
        // network check.
        view_state =Control_View_State.Check_Device_Network_Status;
        processViewState();

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }



    @Override
    public void doMainJob() {
        // The query is posted rather than called directly, so it runs on the handler's thread.
        mHandler.sendEmptyMessage(handler_key.QUERY_SCHEDULE_LIST.ordinal());

    }


    int nGetStatusCount = 0;

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {


        Log.i("liang","接收到数据");

        // Data is dropped until the initial status is done or the sequence number is 100.
        if( bGetStatusOK||(sn ==100)){
        }else{
            return ;
        }


        super.didReceiveData(result, device, dataMap, sn);


        if( mLEGEEDevice.isSilentSchedulingUpdate() ){
            updateSilentScheduling();
        }

        // Only the list update goes through the handler. Silent-schedule and action updates are
        // handled on the calling thread.
        if( mLEGEEDevice.isScheduleListUpdate()){
            mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
        }


        if( mLEGEEDevice.isScheduleActionUpdate()){
            scheduleActionUpdate(mLEGEEDevice.data_user_command);
        }


        // The first accepted packet completes the status step, and later packets skip this call.
        if( !bGetStatusOK ){
            getStatusFinish();
        }

    }



    public void scheduleActionUpdate(byte[] raw_data) {

        // Enable/disable replies and delete replies arrive through the same update, and the flag
        // set in deleteSchedule tells them apart.
        if( bDeleteScheduleAction ){
            deleteActionUpdate(raw_data);
            return ;
        }

        Log.d("Nice7", " voiceActionUpdate ");

        hideProgress();
        // Byte 2 is the done flag, and replies of two bytes or fewer count as 0. Both outcomes
        // re-query, so the switches reflect the device's state either way.
        int action_done = (raw_data.length > 2) ? (raw_data[2]&0xFF) : 0;
        if( action_done==1){
            queryScheduleList();
        }else{
            Log.d("Nice7","voiceActionUpdate error");
            queryScheduleList();
        }


    }

    /**
     * The flag is cleared before the result is checked, so the next action reply is treated as an
     * enable/disable reply.
     */
    public void deleteActionUpdate(byte[] raw_data) {

        Log.d("Nice7", " deleteActionUpdate ");

        hideProgress();
        bDeleteScheduleAction = false;

        int action_done = (raw_data.length > 2) ? (raw_data[2]&0xFF) : 0;
        if( action_done==1){
            queryScheduleList();

        }else{
            Log.d("Nice7","deleteActionUpdate error");
            // On failure no re-query is sent, and the list keeps the row.
            showMessage(m_app.getString("A5-301A22"));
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

    /**
     * The early return matters when rows are rebound: a recycled switch can fire its old listener
     * during setChecked with the row's current value, and that call stops here without sending a
     * command.
     */
    public void changeScheduleEnable(int nIndex, boolean bEnable){

        NewSchedule7Obj newSchedule7Obj = scheduleObjArray.get(nIndex);
        if( newSchedule7Obj.bEnable==bEnable ){
            return ;
        }

        // The local row and list are updated before the command is sent. The switch state is not
        // rolled back if the reply fails; only the re-query corrects it.
        newSchedule7Obj.bEnable = bEnable;
        updateistView();
        nSelectItemIndex = -1;
        bDeleteScheduleAction = false;

        // The command has four bytes: 6E 99, then action 1 to enable or 2 to disable, then the
        // slot. For example, enabling slot 3 sends 6E 99 01 03.
        byte[] commands = new byte[4];
        Arrays.fill(commands, (byte)0);

        commands[0] = (byte) 0x6E;
        commands[1] = (byte) 0x99;


        if( bEnable ){
            commands[2] = (byte) 0x01;
        }else{
            commands[2] = (byte) 0x02;
        }
        // Slots 0 to 19 fit in one byte unchanged.
        commands[3] = (byte) nIndex;

        // No progress dialog is set and a pending delete flag is cleared. The reply goes through
        // scheduleActionUpdate, which re-queries the list.
        mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(commands));


    }

    public void updateSilentScheduling(){
        notDistrub.parserData(mLEGEEDevice.data_silent_schedule);
    }

    public void queryScheduleList(){

        // The state is set before sending, because processScheduleList discards list data in any
        // other state.
        view_state = Control_View_State.Get_Schedule_List;

        // Formats 0x9A as two hex digits followed by AA, giving the string 9aAA.
        String command = String.format(Locale.ENGLISH,"%02xAA", 0x9A);
        mLEGEEDevice.sendUserCommand(command);
        showProgress("queryScheduleList...", 10000);

    }

    ArrayList<NewSchedule7Obj> scheduleObjArray = new ArrayList<NewSchedule7Obj>();
    /**
     * Layout: three header bytes, then up to 20 six-byte records. The 4- and 2-byte bounds checks
     * stop parsing as soon as the data runs out.
     */
    public void processScheduleList(byte[] raw_data){

        Log.d("Nice7", " addVoiceObjData ");
        if( view_state !=Control_View_State.Get_Schedule_List ){
            Log.d("Nice7", " view_state!=Get_Voice_List");
            return ;
        }

        hideProgress();

        scheduleObjArray.clear();


        // Each entry: hour, minute, enabled, exists, mode/zone, weekday
        int nIndex = 3;
        for(int i=0;i<20;i++) {

            // The hour, minute, enable and exists bytes must all be present before any is read.
            if( nIndex+4 > raw_data.length ){
                break;
            }

            NewSchedule7Obj newSchedule7Obj = new NewSchedule7Obj();
            newSchedule7Obj.nHour = raw_data[nIndex++];
            newSchedule7Obj.nMin = raw_data[nIndex++];
            newSchedule7Obj.bEnable = (raw_data[nIndex++]==0)?false:true;
            newSchedule7Obj.bExist = (raw_data[nIndex++]==0)?false:true;
            // The first slot marked as absent ends the list, so later slots are never read, and
            // the kept entries stay contiguous with nIndex equal to their slot.
            if( !newSchedule7Obj.bExist ){
                break;
            }
            if( nIndex+2 > raw_data.length ){
                break;
            }

            byte nMode = raw_data[nIndex++];
            // The low three bits are the clean mode and the upper bits the zone. For example, 0x1A
            // gives mode 2, zone 3.
            newSchedule7Obj.nCleanMode = nMode & 0x07;

            // Masking with 0xFF before shifting stops sign extension. For example, 0xF9 gives zone
            // 31, not a negative number.
            newSchedule7Obj.nZone = (nMode & 0xFF)>>3;
            newSchedule7Obj.nWeekDay = (raw_data[nIndex++]&0xFF);
            newSchedule7Obj.nIndex = i;
            newSchedule7Obj.sWeekday = m_app.getScheduleWeekdayName(newSchedule7Obj.nWeekDay);

            // A zone of 0 means a whole-map clean. Otherwise the mode belongs to the area setting,
            // and exactly one of the two fields holds it.
            if( newSchedule7Obj.nZone==0 ){
                newSchedule7Obj.nFullCleanMode = newSchedule7Obj.nCleanMode;
                newSchedule7Obj.nAreaCleanMode = 0;
            }else{
                newSchedule7Obj.nFullCleanMode = 0;
                newSchedule7Obj.nAreaCleanMode = newSchedule7Obj.nCleanMode;
            }

            scheduleObjArray.add(newSchedule7Obj);

        }

        updateistView();
        // Moving to Init_Done makes later list packets ignored until the next query.
        view_state =Control_View_State.Init_Done;


    }

    @Override
    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得Voice相關動作");
        // Only a pending list query is retried. Other states do nothing here.
        switch( view_state ){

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

        // An expired session returns to login before any retry logic.
        if(checkSessionAndBackLogin() ){
            return ;
        }

        switch( view_state ){



            case Get_Schedule_List:
                // Each timeout counts a retry. Once the count passes nMaxRetryCount, the base
                // class handles the failure.
                nGetMapRetry++;
                if( nGetMapRetry > nMaxRetryCount ){
                    super.doProcessJobTimeout();
                }else{
                    getMapRetry();
                }
                break;


            default:
                super.doProcessJobTimeout();
                break;
        }
    }


    /**
     * Reads scheduleObjArray directly, so every change to that list must be followed by
     * notifyDataSetChanged. Every item id is 0.
     */
    public class ScheduleObjAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private D7NewScheduleActivity mContext;

        public ScheduleObjAdapter(Context context){
            mInflater = LayoutInflater.from(context);
            mContext = (D7NewScheduleActivity)context;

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

        @Override
        public View getView(int nIndex, View convertView, ViewGroup parent) {

            Holder holder;


            if( convertView == null ) {

                convertView = LayoutInflater.from(D7NewScheduleActivity.this).inflate(R.layout.new_schedule_list7, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);


            } else {
                holder = (Holder) convertView.getTag();
            }

            NewSchedule7Obj newSchedule7Obj = scheduleObjArray.get(nIndex);

            // nIndex is updated before setChecked, so any listener left on a recycled switch
            // already sees this row's index.
            holder.jobEnableSwitch = holder.getJobEnableSwitch();
            holder.nIndex = nIndex;
            holder.jobEnableSwitch.setTag(holder);
            holder.jobEnableSwitch.setChecked(newSchedule7Obj.bEnable);
            holder.jobEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Holder holder = (Holder) buttonView.getTag();
                    mContext.changeScheduleEnable(holder.nIndex, isChecked);
                }
            });


            holder.del_btn = (ImageView) convertView.findViewById(R.id.del_btn);
            holder.del_btn.setTag(holder);
            // Returns true to consume every touch. The delete prompt opens on ACTION_UP wherever
            // the finger lifts, and the icon swaps between pressed and normal images.
            holder.del_btn.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) v).setImageResource(R.drawable.remove_device_icon_p);
                            break;
                        case MotionEvent.ACTION_UP:
                            ((ImageView) v).setImageResource(R.drawable.remove_device_icon_n);
                            Holder holder = (Holder) v.getTag();
                            mContext.onDeleteSchedule(holder.nIndex);
                            break;

                        default:
                            break;
                    }
                    return true;
                }
            });


            holder.gettimeTx().setText(newSchedule7Obj.getTimeString());
            holder.getWeekdayName().setText(newSchedule7Obj.getWeekdayName());

            if( !newSchedule7Obj.bEnable ){
                holder.gettimeTx().setTextColor(getResources().getColor(R.color.disabledFontcolor));
                holder.getWeekdayName().setTextColor(getResources().getColor(R.color.disabledFontcolor));
            }else{
                holder.gettimeTx().setTextColor(getResources().getColor(R.color.alert_blue));
                holder.getWeekdayName().setTextColor(getResources().getColor(R.color.text_gray));
            }


            // The zone picks between the whole-map and area icon sets for the same mode.
            int imageRes = 0;
            if( newSchedule7Obj.nZone==0 ){
                imageRes = getDeviceStatusImageId(newSchedule7Obj.getCleanMode(), newSchedule7Obj.bEnable);

            }else{
                imageRes = getDeviceSAreaStatusImageId(newSchedule7Obj.getCleanMode(), newSchedule7Obj.bEnable);
            }
            holder.getCleanModeImageView().setImageResource(imageRes);


            return convertView;
        }


        /**
         * Caches each row's child views, looked up once per row view. nIndex is rewritten on every
         * bind and read by the switch and delete listeners.
         */
        class Holder {

            View view;
            TextView timeTx;
            TextView weekdayName;
            Switch jobEnableSwitch;
            ImageView clean_mode;
            ImageView del_btn;

            int nIndex;

            public Holder(View view) {

                this.view = view;
            }

            public TextView getWeekdayName() {

                if( weekdayName==null ){
                    weekdayName = (TextView)view.findViewById(R.id.weekdayName);
                }
                return weekdayName;

            }

            public TextView gettimeTx() {

                if( timeTx==null ){
                    timeTx = (TextView)view.findViewById(R.id.timeTx);
                }
                return timeTx;

            }

            public ImageView getCleanModeImageView() {

                if( clean_mode==null ){
                    clean_mode = (ImageView)view.findViewById(R.id.clean_mode);
                }

                return clean_mode;
            }

            public ImageView getDelBtnImageView() {

                if( del_btn==null ){
                    del_btn = (ImageView)view.findViewById(R.id.del_btn);
                }
                return del_btn;
            }

            public Switch getJobEnableSwitch() {

                if( jobEnableSwitch==null ){
                    jobEnableSwitch = (Switch)view.findViewById(R.id.jobEnableSwitch);
                }
                return jobEnableSwitch;

            }


        }

        int getDeviceStatusImageId(int nStatus, boolean bEnable ){

            return mContext.mLEGEEDevice.getDeviceStatusImageId(nStatus,  bEnable );

        }

        int getDeviceSAreaStatusImageId(int nStatus, boolean bEnable ){

            return mContext.mLEGEEDevice.getDeviceSAreaStatusImageId(nStatus,  bEnable );

        }


    }

    /**
     * Slot chosen for deletion. It is kept here because the confirm button calls deleteSchedule
     * with no arguments.
     */
    int nDeleteIndex = -1;
    public void onDeleteSchedule(int nIndex){

        nDeleteIndex = nIndex;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView text_title = (TextView)window.findViewById(R.id.tvTitle);
        // The confirm dialog shows no title, only the message.
        text_title.setText("");
        TextView text_message = (TextView)window.findViewById(R.id.err_message);
        text_message.setText( m_app.getString("A5-202T02"));
        LinearLayout no = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout sure = (LinearLayout)window.findViewById(R.id.llSure);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.cancel();
            }
        });

        // Confirming closes the dialog and then sends the delete. Cancelling sends nothing and
        // leaves nDeleteIndex set.
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                deleteSchedule();
            }
        });

    }

    boolean bDeleteScheduleAction = false;
    public void deleteSchedule(){
        Log.d("Nice7", " deleteSchedule");
        // Set before sending, so the reply is routed to deleteActionUpdate.
        bDeleteScheduleAction = true;


        // Uses action byte 0 with the slot. For example, slot 5 gives 6e990005.
        String command = String.format(Locale.ENGLISH,"%02x99%02x%02x", 0x6E,0, nDeleteIndex);
        mLEGEEDevice.sendUserCommand(command);
        // Deleting allows 15000 ms, against 10000 ms for the list query.
        showProgress("deleteSchedule...", 15000);

    }






}
