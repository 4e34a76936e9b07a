/*
 * Lists up to 20 cleaning schedules read from the device, lets the user enable, disable or delete
 * them, and opens the time picker to add or edit one. onResume restarts the base class state
 * handling, and doMainJob posts QUERY_SCHEDULE_LIST, which sends the list query and sets
 * view_state to Get_Schedule_List. Device replies arrive in didReceiveData, which parses the list
 * through mHandler, stores the do-not-disturb data, or handles the reply to an enable or delete
 * command. scheduleObjArray is shared with the adapter; a row's position is the slot index sent in
 * commands, and bDeleteScheduleAction decides which handler reads the next command reply.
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

public class NewScheduleActivity extends Nice7ControlModuleBaseActivity{
    ListView scheduleObjList;
    ImageView iv_add;
    private ScheduleObjAdapter scheduleObjAdapter;
    int nGetStatusCount=0;
    /**
     * Filled from mLEGEEDevice.data_silent_schedule in updateSilentScheduling and read by
     * checkSilentSetting after the list is shown.
     */
    NotDistrub notDistrub=new NotDistrub();

    /**
     * Set on the first call of checkSilentSetting whether or not a dialog appears, so the
     * do-not-disturb check happens only once per activity instance.
     */
    boolean showNotDistrub=false;
    /**
     * Shows a one-button notice with the do-not-disturb times when that setting is enabled; it
     * runs after every schedule list update but acts only the first time.
     */
    public void checkSilentSetting(){
        if(showNotDistrub){
            return;
        }
        showNotDistrub=true;
        if(notDistrub.isEnable()) {
            final Dialog dlg = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
            Window window = dlg.getWindow();

            window.setContentView(R.layout.alert_msg_d8);

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = LinearLayout.LayoutParams.FILL_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView timeTx = window.findViewById(R.id.err_message);
            // The message is a string looked up by key followed by the full time text from
            // notDistrub.
            timeTx.setText(m_app.getString("A5-200T10")+notDistrub.getAllTimeString());

            LinearLayout sure = window.findViewById(R.id.llSure);
            initOk(window);
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
        }
    }
    @Override
    protected void onCreate(Bundle state) {
        // A restored instance is not rebuilt: the restart helper is called and the method returns
        // before super.onCreate.
        if(state != null){
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(state);
        setContentView(R.layout.activity_new_schedule);
        m_app = (EltadorApplication)getApplication();
        initDevice();
        // initView must run before initEvent and initLanguage, which use the toolbar, list and add
        // button it looks up.
        initView();
        initEvent();
        initLanguage();
    }


    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView)findViewById(R.id.toolbar_title);
        scheduleObjList = findViewById(R.id.schedule_list_view);
        scheduleObjAdapter = new ScheduleObjAdapter(this);
        scheduleObjList.setAdapter(scheduleObjAdapter);
        iv_add = findViewById(R.id.iv_add);
    }

    /**
     * Position of the row opened for editing, or -1 when none; changeScheduleEnable resets it to
     * -1.
     */
    int nSelectItemIndex=-1;
    /**
     * True from deleteSchedule until the next command reply, so scheduleActionUpdate hands that
     * reply to deleteActionUpdate.
     */
    boolean bDeleteScheduleAction=false;
    /**
     * Rows shown by the adapter and rebuilt by processScheduleList; since parsing adds slots in
     * order and stops at the first empty one, a row's position equals its nIndex.
     */
    ArrayList<NewSchedule7Obj> scheduleObjArray = new ArrayList<NewSchedule7Obj>();

    private void initEvent(){
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        scheduleObjList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView adapter, View v, int position, long id) {
                // Taps within one second of the previous tap are dropped; lastClickTime is shared
                // with the add button, so the two debounce each other.
                long currentTime=System.currentTimeMillis();
                if(currentTime-lastClickTime > 1000L){
                    lastClickTime=currentTime;
                    Log.d("Nice7", "perform click!!!");
                }else{
                    return;
                }
                m_app.bAreaCleanModeChange = false;
                m_app.bTimePickerChange = false;
                nSelectItemIndex=position;
                gotoDetail(scheduleObjArray.get(nSelectItemIndex));

            }

        });

        iv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long currentTime=System.currentTimeMillis();
                if(currentTime-lastClickTime > 1000L){
                    lastClickTime=currentTime;
                    Log.d("Nice7", "perform click!!!");
                }else{
                    return;
                }
                onAddSchedule();
            }
        });
    }

    /**
     * Opens the picker for a new task in the next free slot, e.g. with 5 schedules the new one
     * gets index 5; at 20, the same slot count processScheduleList reads, a message is shown
     * instead.
     */
    public void onAddSchedule(){
        if(scheduleObjArray.size() < 20) {
            NewSchedule7Obj newSchedule7Obj = new NewSchedule7Obj();
            newSchedule7Obj.nIndex = scheduleObjArray.size();
            newSchedule7Obj.bNewTask = true;
            Calendar c=Calendar.getInstance();
            newSchedule7Obj.nWeekDay=c.get(Calendar.DAY_OF_WEEK)-1;
            newSchedule7Obj.nWeekDay=0x80; //加上OneTime一次性
            gotoDetail(newSchedule7Obj);
        }else{
            showMessage(m_app.getString("A5-200A19"));
        }
    }

    private void gotoDetail(NewSchedule7Obj obj) {
        // The object goes to the next screen through m_app, not through Intent extras.
        m_app.setActiveNewSchedule7Obj(obj);
        m_app.bTimePickerChange = false;
        Intent intent = new Intent(this, NewTimePicker7Activity.class);
        startActivity(intent);
    }

    private void initLanguage(){
        toolbar_title.setText(m_app.getString("A5-200C01"));
    }
    public void updateistView(){
        scheduleObjAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume, including the return from the time picker, restarts the base class state
        // handling at the network check step.
        view_state = Nice7ControlModuleBaseActivity.Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void onActivityResult(int requestCode,final int resultCode,final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void doMainJob(){
        // Posted through mHandler so queryScheduleList runs on the thread that owns the handler.
        mHandler.sendEmptyMessage(handler_key.QUERY_SCHEDULE_LIST.ordinal());
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result,
                                  GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap,
                                  int sn) {
        Log.i("liang","接收到数据");
        // Data is handled only once device status is OK, or for sn 100; any other packet before
        // that is ignored.
        if(bGetStatusOK || sn==100){
            super.didReceiveData(result, device, dataMap, sn);
            // Update flags are read after the superclass call; the list reply is posted to
            // mHandler, while silent schedule and command replies are handled at once.
            if(mLEGEEDevice.isSilentSchedulingUpdate()){
                updateSilentScheduling();
            }
            if(mLEGEEDevice.isScheduleListUpdate()){
                mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
            }
            if(mLEGEEDevice.isScheduleActionUpdate()){
                scheduleActionUpdate(mLEGEEDevice.data_user_command);
            }
            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            // When this packet came in before status was OK (the sn 100 case), getStatusFinish
            // completes the status step.
            if(bGetStatusOK==false){
                getStatusFinish();
            }
        }
    }

    /**
     * Handles the device reply to an enable or delete command; byte 2 of the reply is its result
     * code.
     */
    public void scheduleActionUpdate(byte[] data){
        // A pending delete sends the reply to deleteActionUpdate, which also clears the flag.
        if(bDeleteScheduleAction){
            deleteActionUpdate(data);
            return;
        }
        Log.d("Nice7", " voiceActionUpdate ");
        hideProgress();
        // Byte 2 equal to 0x01 reloads the list. Any other value is logged and also reloads the
        // list, while a failed delete also shows a message.
        if((data[2]&0xff) == 0x01){
            queryScheduleList();
        }else{
            Log.d("Nice7", "voiceActionUpdate error");
            queryScheduleList();
        }
    }
    /**
     * Only result 0x01 reloads the list; any other result keeps the list as it is and shows a
     * message.
     */
    public void deleteActionUpdate(byte[] data){
        Log.d("Nice7", " deleteActionUpdate ");
        hideProgress();
        bDeleteScheduleAction=false;
        if((data[2]&0xff) == 0x01){
            queryScheduleList();
        }else{
            Log.d("Nice7", "deleteActionUpdate error");
            showMessage(m_app.getString("A5-301A22"));
        }
    }

    @Override
    protected void backMainPage() {
        Log.d("Nice7", " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and closes the activities
        // above it instead of starting a second copy.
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
     * Sends an enable (byte 2 = 0x01) or disable (0x02) command for slot nIndex, e.g. enabling
     * slot 3 sends bytes 6E 99 01 03; the local copy and row change before any reply arrives.
     */
    public void changeScheduleEnable(int nIndex, boolean bEnable) {
        NewSchedule7Obj newSchedule7Obj = scheduleObjArray.get(nIndex);
        // This early return stops repeat commands: getView calls setChecked on a recycled row
        // before replacing its listener, and the old listener then reports the value the row
        // already holds.
        if(newSchedule7Obj.bEnable == bEnable){
           return;
        }
        newSchedule7Obj.bEnable = bEnable;
        updateistView();
        nSelectItemIndex=-1;
        // Cleared so the reply to this command takes scheduleActionUpdate's reload path, not
        // deleteActionUpdate.
        bDeleteScheduleAction=false;

        byte data[]=new byte[4];
        Arrays.fill(data, (byte)0);
        data[0]=(byte)0x6E;
        data[1]=(byte)0x99;
        if(bEnable){
            data[2]=(byte)0x01;
        }else{
            data[2]=(byte)0x02;
        }
        data[3]=(byte)nIndex;
        mLEGEEDevice.sendUserCommand(HexStrUtils.bytesToHexString(data));
    }
    public void updateSilentScheduling(){
        notDistrub.parserData(mLEGEEDevice.data_silent_schedule);
    }
    /**
     * Requests the full list; view_state is set first because processScheduleList drops data in
     * any other state. The format yields the command string "9aAA", and progress shows for up to
     * 10 seconds.
     */
    public void queryScheduleList(){
        view_state = Control_View_State.Get_Schedule_List;
        String s = String.format(Locale.ENGLISH, "%02xAA",0x9A);
        mLEGEEDevice.sendUserCommand(s);
        showProgress("queryScheduleList...", 10000);
    }

    /**
     * Parses up to 20 six-byte records from byte 3 on: hour, minute, enable, exist, mode/zone,
     * weekday. It stops at the first record whose exist byte is 0, so a full list needs 3 + 20 * 6
     * = 123 bytes.
     */
    public void processScheduleList(byte[] data){
        Log.d("Nice7", " addVoiceObjData ");
        if(view_state != Control_View_State.Get_Schedule_List) {
            Log.d("Nice7", " view_state!=Get_Voice_List");
            return;
        }
        hideProgress();
        scheduleObjArray.clear();

        int nDataIndex = 3;
        for(int i=0;i<20;i++){
            NewSchedule7Obj newSchedule7Obj = new NewSchedule7Obj();
            newSchedule7Obj.nHour = data[nDataIndex++];
            newSchedule7Obj.nMin = data[nDataIndex++];
            newSchedule7Obj.bEnable = data[nDataIndex++]!=0x00;
            newSchedule7Obj.bExist = data[nDataIndex++]!=0x00;
            if(newSchedule7Obj.bExist == false)
                break;
            // The low 3 bits hold the clean mode and the upper 5 bits the zone, e.g. 0x1A gives
            // mode 2 and zone 3.
            newSchedule7Obj.nCleanMode = data[nDataIndex]&0x07;
            // The byte is masked to 0..255 before the shift, so the zone is never negative.
            newSchedule7Obj.nZone = ((data[nDataIndex++]&0xff)>>3);
            newSchedule7Obj.nWeekDay = data[nDataIndex++]&0x000000FF;
            // nIndex is the device slot that is later sent as byte 3 of enable and delete
            // commands.
            newSchedule7Obj.nIndex=i;
            newSchedule7Obj.sWeekday = m_app.getScheduleWeekdayName(newSchedule7Obj.nWeekDay);
            // Zone 0 stores the mode in nFullCleanMode and any other zone in nAreaCleanMode, with
            // the other field set to 0; getView also picks the icon by zone.
            if(newSchedule7Obj.nZone == 0){
                newSchedule7Obj.nFullCleanMode = newSchedule7Obj.nCleanMode;
                newSchedule7Obj.nAreaCleanMode = 0;
            }else{
                newSchedule7Obj.nFullCleanMode = 0;
                newSchedule7Obj.nAreaCleanMode = newSchedule7Obj.nCleanMode;
            }
            scheduleObjArray.add(newSchedule7Obj);
        }
        updateistView();
        // Init_Done makes later list data be ignored until queryScheduleList runs again.
        view_state=Control_View_State.Init_Done;
    }

    @Override
    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得Voice相關動作");
        switch (view_state) {
            case Get_Schedule_List:
                queryScheduleList();
                break;
            default:
                break;
        }
    }
    @Override
    public void doProcessJobTimeout(){
        Log.d("Nice7", " VoiceRecordActivity:doProcessJobTimeout");
        // When the session check handles the timeout, nothing else is done.
        if (checkSessionAndBackLogin())
            return;

        switch (view_state) {
            case Get_Schedule_List:
                // Each list timeout counts one retry, e.g. with nMaxRetryCount 3 the first three
                // timeouts retry and the fourth goes to the base handling.
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    // 多次取得排程清單失敗
                    super.doProcessJobTimeout();
                    return;
                }
                getMapRetry();
                break;
            default:
                super.doProcessJobTimeout();
                break;
        }
    }

    /**
     * Slot chosen in onDeleteSchedule, read by deleteSchedule once the user confirms.
     */
    int nDeleteIndex=-1;
    /**
     * Shows a yes/no confirm dialog; only the yes button sends the delete.
     */
    public void onDeleteSchedule( int nDeleteIndex ) {
        this.nDeleteIndex = nDeleteIndex;
        final Dialog dlg = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        Window window = dlg.getWindow();

        window.setContentView(R.layout.alert_confirm);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = LinearLayout.LayoutParams.FILL_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView  title= window.findViewById(R.id.tvTitle);
        title.setText("");
        TextView  content= window.findViewById(R.id.err_message);

        content.setText(m_app.getString("A5-202T02"));


        LinearLayout no = window.findViewById(R.id.llNo);
        LinearLayout yes = window.findViewById(R.id.llSure);
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
                deleteSchedule();
            }
        });
    }

    public void deleteSchedule(){
        Log.d("Nice7", " deleteSchedule");
        bDeleteScheduleAction=true;
        // For slot 3 this builds "6e990003": byte 2 is 0x00 here, where the enable command uses
        // 0x01 or 0x02.
        String s = String.format(Locale.ENGLISH, "%02x99%02x%02x",0x6E,0x00,nDeleteIndex);
        mLEGEEDevice.sendUserCommand(s);
        // Progress shows for up to 15 seconds while the reply is awaited in deleteActionUpdate.
        showProgress("deleteSchedule...", 15000);
    }
    private void UpdateUI(){

    }

    /**
     * Message codes are sent and read by ordinal, so a what value outside this enum's range makes
     * values()[msg.what] throw.
     */
    private enum handler_key{
        UPDATE_UI,DISCONNECT, QUERY_SCHEDULE_LIST,UPDATE_SCHEDULE,
    }

    /**
     * Created with the activity, so handleMessage runs on the main thread; UPDATE_SCHEDULE parses
     * the last command data and then checks the do-not-disturb notice.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch(key){
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case QUERY_SCHEDULE_LIST:
                    queryScheduleList();
                    break;
                case UPDATE_SCHEDULE:
                    processScheduleList(mLEGEEDevice.data_user_command);
                    checkSilentSetting();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The context passed in must be this activity, because it is cast to NewScheduleActivity to
     * call its command methods.
     */
    public class ScheduleObjAdapter extends BaseAdapter {
        private LayoutInflater  mInflater;
        private NewScheduleActivity mContext;
        public ScheduleObjAdapter(Context mContext) {
            super();
            mInflater = LayoutInflater.from(mContext);
            this.mContext =(NewScheduleActivity) mContext;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are recycled: a new row gets a Holder stored as its tag, and a reused row takes
            // its existing one.
            if (convertView == null) {
                convertView = LayoutInflater.from(NewScheduleActivity.this).inflate(R.layout.new_schedule_list7, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder)convertView.getTag();
            }
            NewSchedule7Obj newSchedule7Obj = scheduleObjArray.get(position);
            holder.jobEnableSwitch =holder. getJobEnableSwitch();
            // Listeners read the position from the Holder tag, so rebinding a recycled row points
            // them at its new slot.
            holder.nIndex = position;
            holder.jobEnableSwitch.setTag(holder);
            holder.jobEnableSwitch.setChecked(newSchedule7Obj.bEnable);
            holder.jobEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
                    Holder holder = (Holder) buttonView.getTag();
                    mContext.changeScheduleEnable(holder.nIndex,isChecked);
                }
            });
            holder.del_btn = convertView.findViewById(R.id.del_btn);
            holder.del_btn.setTag(holder);
            // Touch handling lets the icon show a pressed image on down; the confirm dialog opens
            // on up, and returning true consumes the event.
            holder.del_btn.setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) v).setImageResource(R.drawable.remove_device_icon_p);
                            break;
                        case MotionEvent.ACTION_UP:
                            ((ImageView) v).setImageResource(R.drawable.remove_device_icon_n);
                            Holder holder = (Holder) v.getTag();
                            // 彈出取消的訊息框
                            mContext.onDeleteSchedule(holder.nIndex );
                            break;
                    }
                    return true;
                }});
            holder.gettimeTx().setText(newSchedule7Obj.getTimeString());
            holder.getWeekdayName().setText(newSchedule7Obj.getWeekdayName());
            // Disabled tasks are drawn in the disabled color, enabled ones in the normal colors.
            if(newSchedule7Obj.bEnable==false){
                holder.gettimeTx().setTextColor(getResources().getColor(R.color.disabledFontcolor));
                holder.getWeekdayName().setTextColor(getResources().getColor(R.color.disabledFontcolor));
            }else{
                holder.gettimeTx().setTextColor(getResources().getColor(R.color.alert_blue));
                holder.getWeekdayName().setTextColor(getResources().getColor(R.color.text_gray));
            }
            int iconId;
            if(newSchedule7Obj.nZone==0){
                iconId=getDeviceStatusImageId(newSchedule7Obj.getCleanMode(),newSchedule7Obj.bEnable);
            }else{
                iconId=getDeviceSAreaStatusImageId(newSchedule7Obj.getCleanMode(),newSchedule7Obj.bEnable);
            }
            holder.getCleanModeImageView().setImageResource(iconId);
            return convertView;
        }
        int getDeviceStatusImageId(int modeId , boolean bEnable){
            return mContext.mLEGEEDevice.getDeviceStatusImageId(modeId, bEnable);
        }

        int getDeviceSAreaStatusImageId(int modeId , boolean bEnable){
            return mContext.mLEGEEDevice.getDeviceSAreaStatusImageId(modeId, bEnable);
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
         * Caches a row's child views; each getter looks up its view on first use and reuses it
         * afterwards.
         */
        class Holder {
            View view ;

            Switch jobEnableSwitch;
            int nIndex;
            TextView weekdayName;
            TextView timeTx;
            ImageView clean_mode,del_btn;
            public Holder(View view){
                this.view = view;
            }

            public TextView getWeekdayName() {
                if(weekdayName==null)
                    weekdayName = (TextView) view.findViewById(R.id.weekdayName);
                return weekdayName;
            }



            public TextView gettimeTx() {
                if(timeTx==null)
                    timeTx = (TextView) view.findViewById(R.id.timeTx);
                return timeTx;
            }


            public ImageView getCleanModeImageView(){
                if(clean_mode==null)
                    clean_mode = (ImageView) view.findViewById(R.id.clean_mode);
                return clean_mode;
            }

            public ImageView getDelBtnImageView(){
                if(del_btn==null)
                    del_btn = (ImageView) view.findViewById(R.id.del_btn);
                return del_btn;
            }

            public Switch getJobEnableSwitch(){
                if(jobEnableSwitch==null)
                    jobEnableSwitch = (Switch) view.findViewById(R.id.jobEnableSwitch);
                return jobEnableSwitch;
            }


        }
    }
}
