/*
 * Shows the device's schedule entries in a list, lets the user switch each entry on or off or open
 * one for editing, and sends the whole schedule to the device as one hex-encoded command. Device
 * callbacks and state checks post messages to mHandler, which refreshes the list, parses schedule
 * data and sends commands on the thread that created it. The entry list lives in m_app and is
 * shared by the adapter, the toggle code and the command builder. bSendCommand links a send to the
 * next schedule update, so the progress dialog is closed then.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.util.concurrent.ConcurrentHashMap;

public class ScheduleActivity extends NiceControlModuleBaseActivity {
    /**
     * Clean-mode codes as stored in ScheduleObj.nCleanMode; getDeviceStatusImageId maps each one
     * to an icon.
     */
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_CUSTOMER = 7;

    int nGetStatusCount = 0;
    /**
     * Hex text of the last schedule bytes that parsed successfully.
     */
    String sCurrentSchedule = "";
    /**
     * Set when a schedule command is sent and cleared by the next schedule update, which also
     * hides the progress dialog.
     */
    boolean bSendCommand = false;

    /**
     * Messages are sent with a constant's ordinal as what and decoded with values(), so the order
     * of these constants is the message code.
     */
    private enum handler_key {
        UPDATE_UI,
        DISCONNECT,
        SEND_SCHEDULE,
        UPDATE_SCHEDULE,
    }


    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // DISCONNECT is accepted but does nothing.
            switch (handler_key.values()[msg.what]) {
                case UPDATE_UI:
                    UpdateUI();
                    break;

                case UPDATE_SCHEDULE:
                    updateScheduleData();
                    break;

                case SEND_SCHEDULE:
                    sendScheduleCommand();
                    break;

                case DISCONNECT:
                default:
                    break;
            }
        }
    };

    /**
     * Handles fresh schedule bytes in data_mode_scheduling. It closes the progress dialog if a
     * send was pending, then has m_app parse the bytes; if parsing fails the current list is sent
     * back to the device, otherwise the list view is redrawn.
     */
    private void updateScheduleData() {
        if (bSendCommand) {
            hideProgress();
            bSendCommand = false;
        }

        String sdata = HexStrUtils.bytesToHexString(data_mode_scheduling);
        if (!m_app.parserScheduleData(data_mode_scheduling)) {
            sendScheduleCommand();
        } else {
            updateistView();
            if (!sCurrentSchedule.equals(sdata)) {
                sCurrentSchedule = sdata;
            }
        }
    }

    ListView scheduleObjList;
    private ScheduleObjAdapter scheduleObjAdapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With a saved state the activity calls doRestart and returns without building its views.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        // 得到全局变量
        m_app = (EltadorApplication) this.getApplication();

        // Resets the shared schedule data before the device is checked and before the adapter
        // first reads the list.
        m_app.resetScheduleData();



        // initView must run before initEvent and initLanguage, because they use toolbar,
        // toolbar_title and scheduleObjList, which it looks up.
        initDevice();
        initView();
        initEvent();
        initLanguage();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//不显示标题，显示自定义标题

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        scheduleObjList = (ListView) findViewById(R.id.list_view_inside_nav);
        scheduleObjAdapter =new ScheduleObjAdapter(this);
        scheduleObjList.setAdapter(scheduleObjAdapter);
    }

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
                // Clicks less than 1000 ms after the last accepted one are ignored. For example,
                // taps at 0 ms and 600 ms open one page, and a third tap at 1200 ms opens another.
                long currentTime = System.currentTimeMillis();
                if ((currentTime -lastClickTime) > 1000) {
                    lastClickTime = currentTime;
                    Log.d("8888","perform click!!!");

                    // The tapped position becomes the active entry in m_app before the editor
                    // starts.
                    m_app.setActiveScheduleObj(position);

                    gotoSettingPage();
                }
            }
        });

    }

    private void gotoSettingPage() {
        // The flag is cleared before the editor opens; deviceIsReadyForControl later sends the
        // schedule only if the flag is true by then.
        m_app.bTimePickerChange = false;
        startActivity(new Intent(this, TimePickerActivity.class));
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-200C01"));
    }

    public void updateistView() {
        scheduleObjAdapter.notifyDataSetChanged();
    }


    /**
     * Builds the payload from every entry in the shared list, not just a changed one, and marks
     * the send so the next schedule update closes the progress dialog.
     */
    public void sendScheduleCommand() {
        bSendCommand = true;
        showProgress("傳送定時命令,請稍候....", 2000);
        sendCommand("mode_scheduling", HexStrUtils.hexStringToBytes(getScheduleString()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the state sequence at the network check, so the check also runs
        // again after returning from the editor.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only while waiting for device status: it closes the progress dialog and moves the
     * sequence on to the owner check.
     */
    private void UpdateUI() {
        if (view_state == Control_View_State.Get_Device_Status) {
            doHideProgress();
            view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    @Override
    public void doMainJob(){
        // Queues a schedule update so the current data_mode_scheduling bytes are parsed and shown
        // through the handler.
        mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.i("liang", "接收到数据");
        // Only a successful result with a data entry is handled. getDataFromReceiveDataMap runs
        // before the base class handler, and UPDATE_SCHEDULE is queued ahead of UPDATE_UI so the
        // handler parses the schedule first.
        if ((result == GizWifiErrorCode.GIZ_SDK_SUCCESS) && (dataMap.get("data") != null)) {
            getDataFromReceiveDataMap(dataMap);
            super.didReceiveData(result, device, dataMap, sn);
            if (isModeSchedulingUpdate()) {
                mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
            }
            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        }
    }

    @Override
    protected void backMainPage() {
        Log.d("8888", " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        // Returns to an existing MainActivity at the top of the task, clearing activities above
        // it, then closes this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }


    @Override
    protected void deviceIsReadyForControl() {
        Log.d("8888", " MainControlActivity:deviceIsReadyForControl");
        // Sends the schedule when the flag is set once the device is ready for control, then
        // clears the flag so the schedule goes out once.
        if (m_app.bTimePickerChange) {
            mHandler.sendEmptyMessage(handler_key.SEND_SCHEDULE.ordinal());
            m_app.bTimePickerChange = false;
        }
        super.deviceIsReadyForControl();
    }

    /**
     * Called from a row's switch. A value equal to the stored one returns at once, which stops the
     * rebinding in getView from sending; otherwise the shared entry is changed, the list is
     * redrawn and the full schedule is sent.
     */
    public void changeScheduleEnable(int nIndex, boolean bEnable) {
        ScheduleObj scheduleObj = (ScheduleObj) m_app.getScheduleObjList().get(nIndex);
        if (scheduleObj.bEnable == bEnable) {
            return;
        }

        scheduleObj.bEnable = bEnable;

        updateistView();
        sendScheduleCommand();
    }

    /**
     * Concatenates each entry's eight-hex-digit setting in list order. Two entries give 16 digits,
     * which is 8 bytes after hexStringToBytes; an empty list gives an empty string.
     */
    public String getScheduleString() {
        String sret = "";
        for (int i = 0; i < m_app.getScheduleObjList().size(); i++) {
            ScheduleObj scheduleobj = (ScheduleObj) m_app.getScheduleObjList().get(i);
            sret += scheduleobj.getSettingString();
        }
        return sret;
    }


    /**
     * Reads rows from m_app's list on every call, so notifyDataSetChanged after that list changes
     * is enough to redraw it.
     */
    public class ScheduleObjAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ScheduleActivity mContext;

        public ScheduleObjAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            mContext = (ScheduleActivity) context;
        }


        @Override
        public int getCount() {
            return m_app.getScheduleObjList().size();
        }

        @Override
        public Object getItem(int i) {
            return m_app.getScheduleObjList().get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int nIndex, View convertView, ViewGroup parent) {

            View view;
            Holder holder;
            // Rows are inflated once and reused; the Holder in the view tag keeps the child views
            // already looked up.
            if (convertView == null) {
                view = LayoutInflater.from(ScheduleActivity.this).inflate(R.layout.schedule_list, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) convertView.getTag();
            }

            final ScheduleObj scheduleObj = (ScheduleObj) m_app.getScheduleObjList().get(nIndex);

            holder.jobEnableSwitch = holder.getJobEnableSwitch();

            // nIndex is updated before setChecked. A listener kept from the row's earlier binding
            // then fires with this row's index and its own stored state, which
            // changeScheduleEnable treats as no change.
            holder.nIndex = nIndex;
            holder.jobEnableSwitch.setTag(holder);
            holder.jobEnableSwitch.setChecked(scheduleObj.bEnable);

            // A new listener replaces the old one on each bind; it reads the index from the tag,
            // so it follows the row's current position.
            holder.jobEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Holder holder = (Holder) buttonView.getTag();
                    mContext.changeScheduleEnable(holder.nIndex, isChecked);

                }
            });


            holder.gettimeTx().setText(scheduleObj.getTimeString());
            holder.getWeekdayName().setText(scheduleObj.getWeekdayName());

            // Disabled entries get the disabled colour on both texts and the _p icon set.
            if (!scheduleObj.bEnable) {
                holder.gettimeTx().setTextColor(getResources().getColor(R.color.disabledFontcolor));
                holder.getWeekdayName().setTextColor(getResources().getColor(R.color.disabledFontcolor));
            } else {
                holder.gettimeTx().setTextColor(getResources().getColor(R.color.text_gray));
                holder.getWeekdayName().setTextColor(getResources().getColor(R.color.alert_blue));
            }

            int deviceStatusImageId = getDeviceStatusImageId(scheduleObj.getCleanMode(), scheduleObj.bEnable);

            holder.getCleanModeImageView().setImageResource(deviceStatusImageId);

            return view;
        }
        /**
         * Enabled entries map to the _n icons and disabled ones to the _p icons; a mode outside 0
         * to 7 leaves id at -1.
         */
        int getDeviceStatusImageId(int nCleanMode, boolean bEnable) {
            int id = -1;
            if (bEnable) {
                switch (nCleanMode) {
                    case CLEAN_MODE_STANDARD:
                        id = R.drawable.talent_mode_standard_n;
                        break;
                    case CLEAN_MODE_STRONG:
                        id = R.drawable.talent_mode_strong_n;
                        break;
                    case CLEAN_MODE_ECO:
                        id = R.drawable.talent_mode_eco_n;
                        break;
                    case CLEAN_MODE_PET:
                        id = R.drawable.talent_mode_pet_n;
                        break;
                    case CLEAN_MODE_KITCHEN:
                        id = R.drawable.talent_mode_kitchen_n;
                        break;
                    case CLEAN_MODE_POLISH:
                        id = R.drawable.talent_mode_polish_n;
                        break;
                    case CLEAN_MODE_RUG:
                        id = R.drawable.talent_mode_dry_clean_n;
                        break;
                    case CLEAN_MODE_CUSTOMER:
                        id = R.drawable.talent_mode_customer_n;
                        break;
                    default:
                        break;
                }
            } else {
                switch (nCleanMode) {
                    case CLEAN_MODE_STANDARD:
                        id = R.drawable.talent_mode_standard_p;
                        break;
                    case CLEAN_MODE_STRONG:
                        id = R.drawable.talent_mode_strong_p;
                        break;
                    case CLEAN_MODE_ECO:
                        id = R.drawable.talent_mode_eco_p;
                        break;
                    case CLEAN_MODE_PET:
                        id = R.drawable.talent_mode_pet_p;
                        break;
                    case CLEAN_MODE_KITCHEN:
                        id = R.drawable.talent_mode_kitchen_p;
                        break;
                    case CLEAN_MODE_POLISH:
                        id = R.drawable.talent_mode_polish_p;
                        break;
                    case CLEAN_MODE_RUG:
                        id = R.drawable.talent_mode_dry_clean_p;
                        break;
                    case CLEAN_MODE_CUSTOMER:
                        id = R.drawable.talent_mode_customer_p;
                        break;
                    default:
                        break;
                }
            }


            return id;
        }


        /**
         * Each getter looks up its child view on first use and caches it.
         */
        class Holder {
            View view;
            Switch jobEnableSwitch;

            TextView timeTx;
            TextView weekdayName;
            ImageView clean_mode;

            int nIndex;

            public Holder(View v) {
                this.view = v;
            }

            public TextView getWeekdayName() {
                if (weekdayName == null) {
                    weekdayName = (TextView) view.findViewById(R.id.weekdayName);
                }
                return weekdayName;
            }

            public TextView gettimeTx() {
                if (timeTx == null) {
                    timeTx = (TextView) view.findViewById(R.id.timeTx);
                }
                return timeTx;
            }

            public ImageView getCleanModeImageView() {
                if (clean_mode == null) {
                    clean_mode = (ImageView) view.findViewById(R.id.clean_mode);
                }
                return clean_mode;
            }


            public Switch getJobEnableSwitch() {
                if (jobEnableSwitch == null)
                    jobEnableSwitch = (Switch) view.findViewById(R.id.jobEnableSwitch);

                return jobEnableSwitch;
            }

        }

    }

}
