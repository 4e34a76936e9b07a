/*
 * Shows the device's cleaning schedule in a list, lets the user switch entries on or off or open
 * one for editing, and sends the whole schedule back to the device. Device data arrives in
 * didReceiveData, which posts messages to mHandler. On UPDATE_SCHEDULE the raw scheduling bytes
 * are parsed into the application's schedule list and the adapter is refreshed. On SEND_SCHEDULE a
 * hex string is built from every entry and sent as command 105. The adapter and the application
 * object share that schedule list: display position 0 is the one-time entry stored at index 7, and
 * position n is stored at index n-1. Edits made on the time-picker screen come back through flags
 * on the application object, which doMainJob checks.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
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

import java.util.concurrent.ConcurrentHashMap;

public class Schedule7Activity extends Nice7ControlModuleBaseActivity {

    /**
     * Clean-mode codes as held in a schedule entry. Both icon lookups switch on them, and a code
     * outside 0..7 leaves the icon id at -1.
     */
    private static final int CLEAN_MODE_CUSTOMER = 7;
    private static final int CLEAN_MODE_ECO = 2;
    private static final int CLEAN_MODE_KITCHEN = 4;
    private static final int CLEAN_MODE_PET = 3;
    private static final int CLEAN_MODE_POLISH = 5;
    private static final int CLEAN_MODE_RUG = 6;
    private static final int CLEAN_MODE_STANDARD = 0;
    private static final int CLEAN_MODE_STRONG = 1;
    /**
     * Storage index of the one-time entry. The list shows it at position 0 and shifts every other
     * entry down by one, as getScheduleObjByIndex and getScheduleObjRealIndex do.
     */
    private static final int ONE_TIME_INDEX = 7;
    private ScheduleObjAdapter scheduleObjAdapter;
    ListView scheduleObjList;
    int nGetStatusCount = 0;
    /**
     * Quiet-hours settings. updateSilentScheduling refills them from the device's silent-schedule
     * data, and checkSilentSetting reads them.
     */
    NotDistrub notDistrub = new NotDistrub();
    /**
     * Set on the first checkSilentSetting call, so the quiet-hours notice is considered once per
     * activity instance, whether or not it was shown.
     */
    boolean showNotDistrub = false;
    String sCurrentSchedule = "";
    /**
     * True from sendScheduleCommand until the next updateScheduleData, which then hides the
     * progress indicator.
     */
    boolean bSendCommand = false;
    /**
     * Storage index of the entry being edited on the time-picker screen, or -1. getScheduleString
     * substitutes the application's active entry at this index and then resets it.
     */
    int nSelectItemIndex = -1;

    /**
     * Message codes for mHandler. Each is sent as its ordinal and decoded with values(), so
     * senders and the handler must both use this enum.
     */
    private enum handler_key {
        UPDATE_UI,
        DISCONNECT, SEND_SCHEDULE, UPDATE_SCHEDULE,
    }

    /**
     * Created with the activity, so it is bound to the main looper. Messages posted from
     * didReceiveData and doMainJob are handled here, so list refreshes, dialogs and command sends
     * run on the UI thread.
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
                // After fresh schedule data, the list is refreshed first and then the once-only
                // quiet-hours notice may appear.
                case UPDATE_SCHEDULE:
                    updateScheduleData();
                    checkSilentSetting();
                    break;
                case SEND_SCHEDULE:
                    sendScheduleCommand();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same flag handling as the first two branches of doMainJob, but it does nothing when neither
     * flag is set. Each flag is cleared after posting so the change is handled once.
     */
    public void doTimeChange() {
        if (m_app.bTimePickerChange) {
            mHandler.sendEmptyMessage(handler_key.SEND_SCHEDULE.ordinal());
            m_app.bTimePickerChange = false;
        } else if (m_app.bAreaCleanModeChange) {
            mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
            m_app.bAreaCleanModeChange = false;
        }
    }

    /**
     * Feeds the schedule list to the ListView. Display positions are mapped to storage indexes
     * through getScheduleObjByIndex, and each entry's enable state is shown through colours and
     * icons.
     */
    public class ScheduleObjAdapter extends BaseAdapter {

        private LayoutInflater mInflater;//得到一个LayoutInfalter对象用来导入布局
        private Schedule7Activity mContext;
        public ScheduleObjAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            // The cast requires the adapter to be built with a Schedule7Activity, as initView
            // does.
            mContext = (Schedule7Activity) context;
        }


        @Override
        public int getCount() {
            // Counts every stored entry, including the one-time entry that appears at position 0.
            return m_app.getScheduleObjList().size();
        }

        @Override
        public Object getItem(int position) {
            // Returns by storage index, not by display position, so getItem(0) is not the entry
            // drawn in row 0.
            return m_app.getScheduleObjList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScheduleObjAdapter.Holder holder;
            // Only new rows are inflated and given a Holder; recycled rows reuse the Holder stored
            // in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(Schedule7Activity.this).inflate(R.layout.schedule_list7, null);
                holder = new ScheduleObjAdapter.Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ScheduleObjAdapter.Holder) convertView.getTag();
            }

            Schedule7Obj obj = getScheduleObjByIndex(position);

            holder.jobEnableSwitch = holder.getJobEnableSwitch();
            // nIndex is updated before setChecked below. If a recycled row's earlier listener
            // fires during setChecked, it passes the new position and that entry's current state,
            // and changeScheduleEnable returns early without sending anything.
            holder.nIndex = position;
            holder.jobEnableSwitch.setTag(holder);
            holder.jobEnableSwitch.setChecked(obj.bEnable);
            // A fresh listener is attached on each bind. It reads the position from the Holder in
            // the switch's tag rather than capturing it.
            holder.jobEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Holder holder = (Holder) compoundButton.getTag();
                    mContext.changeScheduleEnable(holder.nIndex, b);
                }
            });

            holder.gettimeTx().setText(obj.getTimeString());
            holder.getWeekdayName().setText(obj.getWeekdayName());

            // Disabled entries get the disabled font colour and large _d zone icons. Enabled ones
            // get gray time text, blue weekday text and small _n icons. An nZone of 0 picks the
            // whole-area icon, and any other value picks the selected-area icon.
            if (!obj.bEnable) {
                holder.gettimeTx().setTextColor(Schedule7Activity.this.getResources().getColor(R.color.disabledFontcolor));
                holder.getWeekdayName().setTextColor(Schedule7Activity.this.getResources().getColor(R.color.disabledFontcolor));

                if (obj.nZone == 0) {
                    holder.getZoneModeImageView().setImageResource(R.drawable.scheduler_all_d_large);
                } else {
                    holder.getZoneModeImageView().setImageResource(R.drawable.scheduler_select_d_large);
                }
            } else {
                holder.gettimeTx().setTextColor(Schedule7Activity.this.getResources().getColor(R.color.text_gray));
                holder.getWeekdayName().setTextColor(Schedule7Activity.this.getResources().getColor(R.color.alert_blue));

                if (obj.nZone == 0) {
                    holder.getZoneModeImageView().setImageResource(R.drawable.scheduler_all_n_small);
                } else {
                    holder.getZoneModeImageView().setImageResource(R.drawable.scheduler_select_n_small);
                }
            }

            // Whole-area entries show their clean mode. Selected-area entries instead show the
            // mode held in nZone1, using the select_ icon set. Example: nZone 2, nZone1 1 and
            // enabled give select_talent_mode_strong_n.
            int cleanModeImage = -1;
            if (obj.nZone == 0) {
                cleanModeImage = getDeviceStatusImageId(obj.getCleanMode(), obj.bEnable);
            } else {
                cleanModeImage = getDeviceSAreaStatusImageId(obj.nZone1, obj.bEnable);
            }
            holder.getCleanModeImageView().setImageResource(cleanModeImage);

            return convertView;
        }

        /**
         * Maps a clean-mode code to a selected-area icon: _n when enabled, _d when disabled. An
         * unlisted code returns -1.
         */
        int getDeviceSAreaStatusImageId(int nCleanMode, boolean bEnable) {
            int id = -1;

            if (bEnable) {
                switch (nCleanMode) {
                    case CLEAN_MODE_STANDARD: {
                        id = R.drawable.select_talent_mode_standard_n;
                        break;
                    }
                    case CLEAN_MODE_STRONG: {
                        id = R.drawable.select_talent_mode_strong_n;
                        break;
                    }
                    case CLEAN_MODE_ECO: {
                        id = R.drawable.select_talent_mode_eco_n;
                        break;
                    }
                    case CLEAN_MODE_PET: {
                        id = R.drawable.select_talent_mode_pet_n;
                        break;
                    }
                    case CLEAN_MODE_KITCHEN: {
                        id = R.drawable.select_talent_mode_stain_n;
                        break;
                    }
                    case CLEAN_MODE_POLISH: {
                        id = R.drawable.select_talent_mode_polish_n;
                        break;
                    }
                    case CLEAN_MODE_RUG: {
                        id = R.drawable.select_talent_mode_dry_n;
                        break;
                    }
                    case CLEAN_MODE_CUSTOMER: {
                        id = R.drawable.select_talent_mode_customer_n;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                switch (nCleanMode) {
                    case CLEAN_MODE_STANDARD: {
                        id = R.drawable.select_talent_mode_standard_d;
                        break;
                    }
                    case CLEAN_MODE_STRONG: {
                        id = R.drawable.select_talent_mode_strong_d;
                        break;
                    }
                    case CLEAN_MODE_ECO: {
                        id = R.drawable.select_talent_mode_eco_d;
                        break;
                    }
                    case CLEAN_MODE_PET: {
                        id = R.drawable.select_talent_mode_pet_d;
                        break;
                    }
                    case CLEAN_MODE_KITCHEN: {
                        id = R.drawable.select_talent_mode_stain_d;
                        break;
                    }
                    case CLEAN_MODE_POLISH: {
                        id = R.drawable.select_talent_mode_polish_d;
                        break;
                    }
                    case CLEAN_MODE_RUG: {
                        id = R.drawable.select_talent_mode_dry_d;
                        break;
                    }
                    case CLEAN_MODE_CUSTOMER: {
                        id = R.drawable.select_talent_mode_customer_d;
                        break;
                    }
                    default:
                        break;
                }
            }

            return id;
        }

        /**
         * Same mapping for whole-area entries: _n when enabled, and _p (kitchen uses _d) when
         * disabled. An unlisted code returns -1.
         */
        int getDeviceStatusImageId(int nCleanMode, boolean bEnable) {
            int id = -1;

            if (bEnable) {
                switch (nCleanMode) {
                    case CLEAN_MODE_STANDARD: {
                        id = R.drawable.talent_mode_standard_n;
                        break;
                    }
                    case CLEAN_MODE_STRONG: {
                        id = R.drawable.talent_mode_strong_n;
                        break;
                    }
                    case CLEAN_MODE_ECO: {
                        id = R.drawable.talent_mode_eco_n;
                        break;
                    }
                    case CLEAN_MODE_PET: {
                        id = R.drawable.talent_mode_pet_n;
                        break;
                    }
                    case CLEAN_MODE_KITCHEN: {
                        id = R.drawable.legee7_talent_mode_kitchen_n;
                        break;
                    }
                    case CLEAN_MODE_POLISH: {
                        id = R.drawable.talent_mode_polish_n;
                        break;
                    }
                    case CLEAN_MODE_RUG: {
                        id = R.drawable.talent_mode_dry_clean_n;
                        break;
                    }
                    case CLEAN_MODE_CUSTOMER: {
                        id = R.drawable.talent_mode_customer_n;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                switch (nCleanMode) {
                    case CLEAN_MODE_STANDARD: {
                        id = R.drawable.talent_mode_standard_p;
                        break;
                    }
                    case CLEAN_MODE_STRONG: {
                        id = R.drawable.talent_mode_strong_p;
                        break;
                    }
                    case CLEAN_MODE_ECO: {
                        id = R.drawable.talent_mode_eco_p;
                        break;
                    }
                    case CLEAN_MODE_PET: {
                        id = R.drawable.talent_mode_pet_p;
                        break;
                    }
                    case CLEAN_MODE_KITCHEN: {
                        id = R.drawable.legee7_talent_mode_kitchen_d;
                        break;
                    }
                    case CLEAN_MODE_POLISH: {
                        id = R.drawable.talent_mode_polish_p;
                        break;
                    }
                    case CLEAN_MODE_RUG: {
                        id = R.drawable.talent_mode_dry_clean_p;
                        break;
                    }
                    case CLEAN_MODE_CUSTOMER: {
                        id = R.drawable.talent_mode_customer_p;
                        break;
                    }
                    default:
                        break;
                }
            }

            return id;
        }

        /**
         * Caches a row's child views, each looked up with findViewById on first use, along with
         * the display position last bound to the row.
         */
        class Holder {
            TextView timeTx;
            Switch jobEnableSwitch;
            TextView weekdayName;
            ImageView clean_mode;
            ImageView zone_mode;
            View view;



            /**
             * Display position, not storage index; changeScheduleEnable converts it through
             * getScheduleObjByIndex.
             */
            int nIndex;

            public Holder(View view) {
                this.view = view;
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

            public ImageView getZoneModeImageView() {
                if (zone_mode == null) {
                    zone_mode = (ImageView) view.findViewById(R.id.zone_mode);
                }
                return zone_mode;
            }

            public Switch getJobEnableSwitch() {
                if (jobEnableSwitch == null) {
                    jobEnableSwitch = (Switch) view.findViewById(R.id.jobEnableSwitch);
                }
                return jobEnableSwitch;
            }
        }
    }

    /**
     * Shows at most one quiet-hours notice per activity. The flag is set before isEnable is
     * checked, so if quiet hours are off at the first schedule update, no notice appears later in
     * this activity.
     */
    public void checkSilentSetting() {
        if (showNotDistrub)
            return;

        showNotDistrub = true;
        if (notDistrub.isEnable()) {
            // The alert_msg layout is installed on the dialog's window after show(), replacing the
            // builder's EditText content, and the width is then set to match the parent.
            final AlertDialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_msg);
            WindowManager.LayoutParams lp = window.getAttributes();
            // 设置宽度
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            // A transparent window background keeps the default dialog background from showing
            // around the custom layout.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView tvErrMsg = (TextView) window.findViewById(R.id.err_message);

            String errorMsg = m_app.getString("A5-200T10");
            // The message is the localized string followed by every quiet-hours period from
            // getAllTimeString.
            tvErrMsg.setText(errorMsg + notDistrub.getAllTimeString());
            LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
            llSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Ends any pending send, then parses the device's scheduling bytes into the application's
     * schedule list.
     */
    private void updateScheduleData() {
        if (bSendCommand) {
            hideProgress();
            bSendCommand = false;
        }

        // The string form is taken before parsing so it can be remembered once parsing succeeds.
        String sHexString = HexStrUtils.bytesToHexString(mLEGEEDevice.data_mode_scheduling);
        // When parsing fails, the schedule the application currently holds is sent to the device.
        // That send sets bSendCommand again, so the next update hides the progress indicator.
        if (!m_app.parserSchedule7Data(mLEGEEDevice.data_mode_scheduling))
        {
            sendScheduleCommand();
        }
        else {
            updateistView();

            if (!sCurrentSchedule.equals(sHexString)) {
                sCurrentSchedule = sHexString;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null saved state means the activity is being recreated. It restarts through
        // doRestart instead of building its views, so none of the setup below runs in that case.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
        } else {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_schedule7);
            m_app = (EltadorApplication) this.getApplication();
            // The schedule data and the time-picker flag are reset before the views are built.
            // This way the list starts from the reset state, and doMainJob does not send on its
            // first pass.
            m_app.resetScheduleData();
            m_app.bTimePickerChange = false;
            // initLanguage needs toolbar_title and initEvent needs toolbar and the list, which
            // initView sets, so this order must be kept.
            initDevice();
            initView();
            initEvent();
            initLanguage();
        }
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        scheduleObjList = (ListView) findViewById(R.id.list_view_inside_nav);
        scheduleObjAdapter = new ScheduleObjAdapter(this);
        scheduleObjList.setAdapter(this.scheduleObjAdapter);
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A tap within one second of the last accepted tap is ignored, so a double tap opens the
        // editor once. Example: with taps at 10000 ms and 10600 ms, the second is dropped because
        // 600 is not above 1000.
        scheduleObjList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1 * 1000) {
                    lastClickTime = currentTime;
                    Log.d("Nice7", "perform click!!!");
                    // Both change flags are cleared before the editor opens, so only changes made
                    // there set them.
                    m_app.bAreaCleanModeChange = false;
                    m_app.bTimePickerChange = false;
                    // Converts the tapped row to its storage index; getScheduleString later
                    // substitutes the application's active entry at this index.
                    nSelectItemIndex = getScheduleObjRealIndex(position);
                    m_app.setActiveSchedule7Obj(nSelectItemIndex);
                    gotoSettingPage();
                }
            }
        });
    }

    private void gotoSettingPage() {
        // The time-picker flag is cleared here as well, right before TimePicker7Activity starts.
        m_app.bTimePickerChange = false;
        Intent intent = new Intent(Schedule7Activity.this, TimePicker7Activity.class);
        startActivity(intent);
    }


    private void initLanguage() {
        this.toolbar_title.setText(m_app.getString("A5-200C01"));
    }

    public void updateistView() {
        this.scheduleObjAdapter.notifyDataSetChanged();
    }

    /**
     * Marks a send as in progress, shows a two-second progress indicator and sends command 105
     * with the full schedule string. The flag is cleared by the next updateScheduleData.
     */
    public void sendScheduleCommand() {
        this.bSendCommand = true;
        showProgress("傳送定時命令,請稍候....", 2 * 1000);
        this.sendCommand("105", this.getScheduleString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts view-state processing at the network-status check.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Base-class hook. A time-picker change sends the schedule; otherwise the schedule is reloaded
     * from the device data. Only the flag that was acted on is cleared.
     */
    @Override
    public void doMainJob() {
        if (this.m_app.bTimePickerChange) {
            mHandler.sendEmptyMessage(handler_key.SEND_SCHEDULE.ordinal());
            m_app.bTimePickerChange = false;
        } else if (m_app.bAreaCleanModeChange) {
            mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
            m_app.bAreaCleanModeChange = false;
        } else {
            mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
        }
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        Log.i("liang", "接收到数据");
        // Data is handled only once status has been fetched, or for the call with sn 100. That
        // call then ends the status fetch through getStatusFinish if it was not already done.
        if (bGetStatusOK || 100 == sn) {
            super.didReceiveData(result, device, dataMap, sn);

            // Silent-schedule data is parsed right away, before UPDATE_SCHEDULE is posted, so
            // checkSilentSetting already sees it when that message runs.
            if (mLEGEEDevice.isSilentSchedulingUpdate()) {
                updateSilentScheduling();
            }


            if (mLEGEEDevice.isModeSchedulingUpdate()) {
                mHandler.sendEmptyMessage(handler_key.UPDATE_SCHEDULE.ordinal());
            }

            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());

            if (!bGetStatusOK)
                getStatusFinish();
        }


    }

    @Override
    protected void backMainPage() {
        Log.d("Nice7", " backMainPage");

        Intent intent = new Intent(Schedule7Activity.this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity and removes the
        // activities above it, instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");

        super.deviceIsReadyForControl();

        return;
    }

    /**
     * Maps a display position to its entry: 0 gives the one-time entry at index 7, and n gives
     * index n-1, so position 3 gives index 2. An index past the list end throws.
     */
    public Schedule7Obj getScheduleObjByIndex(int nIndex) {
        Schedule7Obj obj = null;
        if (nIndex == 0) {
            obj = (Schedule7Obj) m_app.getScheduleObjList().get(ONE_TIME_INDEX);
        } else {
            obj = (Schedule7Obj) m_app.getScheduleObjList().get(nIndex - 1);
        }

        return obj;
    }

    /**
     * A state that already matches is ignored, which keeps list rebinding from sending commands.
     * Otherwise the entry is updated, the list redrawn, and the whole schedule sent with no edited
     * entry substituted.
     */
    public void changeScheduleEnable(int nIndex, boolean bEnable) {
        Schedule7Obj obj = getScheduleObjByIndex(nIndex);
        if (obj.bEnable == bEnable)
            return;

        obj.bEnable = bEnable;

        updateistView();

        this.nSelectItemIndex = -1;
        sendScheduleCommand();
    }

    /**
     * Concatenates every entry's setting string in storage order, so the one-time entry comes
     * last. At nSelectItemIndex, the application's active entry replaces the stored one when it is
     * not null. The selection is reset afterwards, so later sends use only stored entries.
     */
    public String getScheduleString() {
        String sString = "";
        for (int i = 0; i < m_app.getScheduleObjList().size(); i++) {
            Schedule7Obj obj;
            obj = (Schedule7Obj) m_app.getScheduleObjList().get(i);

            if (nSelectItemIndex == i) {
                if (m_app.activeSchedule7Obj != null) {
                    sString += m_app.activeSchedule7Obj.getSettingString();
                } else {
                    sString += obj.getSettingString();
                }
            } else {
                sString += obj.getSettingString();
            }
        }

        nSelectItemIndex = -1;

        return sString;
    }

    /**
     * Replaces the quiet-hours settings with the device's latest silent-schedule data.
     */
    public void updateSilentScheduling() {
        notDistrub.parserData(mLEGEEDevice.data_silent_schedule);
    }

    private void UpdateUI() {

    }

    /**
     * Same mapping as getScheduleObjByIndex but returns the index: 0 gives 7, and 5 gives 4.
     */
    public int getScheduleObjRealIndex(int nIndex) {
        return nIndex == 0 ? ONE_TIME_INDEX : (nIndex - 1);
    }
}
