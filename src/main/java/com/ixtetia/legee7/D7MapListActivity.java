/*
 * Shows the device's zone maps from the shared application list and three fixed map functions, and
 * handles deleting a map on the device. Device callbacks arrive through didReceiveData, which
 * sends new config, combined map data and map-action replies to addConfigData, addCombineData and
 * delMapUpdate. Each of these checks view_state, so replies are only acted on while the screen is
 * in the matching step. A delete goes through a touch on a row's icon, a posted DELETE_MAP
 * message, a confirmation dialog, then deleteMap. When the device reports success, queryAllMapInfo
 * pauses the heartbeat and requests the combined data again, and addCombineData later refreshes
 * both lists and restarts the heartbeat.
 */
package com.ixtetia.legee7;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.MapInfoObj;
import com.ixtetia.legee7.draw.MapInitConfig;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class D7MapListActivity extends Nice7ControlModuleBaseActivity {
    TextView tvMapList, tvCurrentFun;// title
    ListView mapList;
    private MapObjAdapter mapObjAdapter;
    // three function

    ListView mapFunList;
    private MapFunAdapter mapFunAdapter;
    ArrayList<String> mapFunNameList = null;

    /**
     * Set by deleteMap when the chosen map's ID equals the current map ID. On a successful delete
     * it decides whether the stored timestamp and current map file for this device are also
     * removed.
     */
    boolean bDeleteCurrentMap = false;
    /**
     * Position in m_app.mapInfoList of the row whose delete icon was last released. It stays -1
     * until the first release, and deleteMap indexes the list with it.
     */
    int nDeleteMapIndex = -1;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case UPDATE_LIST_VIEW:
                    updateLiteView();
                    break;
                case DELETE_MAP:
                    onDel();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // recreated from a saved state: restart the app instead
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_list);
        m_app = (EltadorApplication) getApplication();
        m_app.bGotoMapEditing = true;
        // The order of these three strings sets the positions that the function list's click
        // switch expects: 0 opens region clean, 1 opens the virtual wall and 2 opens region
        // process.
        mapFunNameList = new ArrayList<>();
        mapFunNameList.add(m_app.getString("A5-4-300T03"));
        mapFunNameList.add(m_app.getString("A5-4-301T01"));
        mapFunNameList.add(m_app.getString("A5-4-300T05"));
        initDevice();
        initView();
        initEvent();
        initLanguage();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        tvMapList = (TextView) findViewById(R.id.tvMapList);
        tvCurrentFun = (TextView) findViewById(R.id.tvCurrentFun);
        mapList = (ListView) findViewById(R.id.list_map);
        mapObjAdapter = new MapObjAdapter(this);
        mapList.setAdapter(mapObjAdapter);

        mapFunList = (ListView) findViewById(R.id.list_curreent_fun);

        mapFunAdapter = new MapFunAdapter(this);
        mapFunList.setAdapter(mapFunAdapter);
    }


    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isCanCancelProgress()) {
                    stopHeartbeat();
                    finish();
                }
            }
        });


        mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (!isValidClick()) {
                    return;
                }

                // position indexes the shared map list directly, while editMapIndex takes the
                // map's own nMapID. The edit screen therefore receives the device map ID, not the
                // row number.
                m_app.editMapInfoObj = m_app.mapInfoList.get(position);
                m_app.editMapIndex = m_app.editMapInfoObj.nMapID;
                Intent intent = new Intent(D7MapListActivity.this, MapEditActivity.class);
                startActivity(intent);
            }
        });


        mapFunList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (!isValidClick()) {
                    return;
                }
                // A current map ID of 0 is treated as having no active map, so none of the three
                // function screens can open until one exists.
                if (m_app.nCurrentMapID == 0) {
                    showMessage(m_app.getString("A5-4-3-100A04"));
                    return;
                }
                switch (position) {
                    case 0:
                        gotoRegionCleanSetting();

                        break;
                    case 1:
                        gotoVirtualWallSetting();
                        break;
                    case 2:
                        gotoRegionProcessSetting();
                        break;
                    default:
                        break;
                }
            }
        });


    }


    public void gotoVirtualWallSetting() {
        Intent intent;
        intent = new Intent(D7MapListActivity.this, D7MapWallActivity.class);
        startActivity(intent);
    }

    public void gotoRegionProcessSetting() {
        Intent intent;
        intent = new Intent(D7MapListActivity.this, RegionProcessActivity.class);
        startActivity(intent);
    }

    public void gotoRegionCleanSetting() {
        // Set to 8 before every entry to the region clean screen, including the automatic one from
        // onResume, so that screen always starts with the same selection.
        m_app.nSelectAreaDay = 8;
        Intent intent;
        intent = new Intent(D7MapListActivity.this, D7RegionCleanActivity.class);
        startActivity(intent);
    }


    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-4-300C01"));
        tvMapList.setText(m_app.getString("A5-4-300T01"));
        tvCurrentFun.setText(m_app.getString("A5-4-300T02"));
    }


    /**
     * Flags set by other screens are checked in order, and each is cleared before use so it fires
     * only once. If neither flag is set, the network status check is restarted on every return to
     * this screen.
     */
    protected void onResume() {
        super.onResume();
        if (m_app.bBackForRunning) {
            m_app.bBackForRunning = false;
            finish();
        } else if (m_app.bGotoSelectArtea) {
            m_app.bGotoSelectArtea = false;
            gotoRegionCleanSetting();

        } else {
            view_state=Control_View_State.Check_Device_Network_Status;
            processViewState();
        }

    }


    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(device);
        // Device state changes are handed to the base class's handlerNice as ActionKey ordinals:
        // going online queues a subscribe, and going offline queues a disconnect.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE device) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(device);
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());

    }

    @Override
    protected void deviceGotoControlled(LEGEE device) {
        Log.d("Nice7", " deviceGotoControlled");
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }

    @Override
    protected void deviceNotReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceNotReadyForControl");
        this.network_state = Nice7ControlModuleBaseActivity.Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }


    private enum handler_key {
        UPDATE_VIEW,
        UPDATE_UI,
        UPDATE_LIST_VIEW,
        DELETE_MAP,
        SHOW_DOWNLOAD_HIT,
    }

    @Override
    protected void didReceiveData(GizWifiErrorCode result,
                                  GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until the first status has been received, only the reply with sequence number 100 is
        // processed. Every other packet is dropped before it reaches the base class.
        if (bGetStatusOK == false && sn != 100) {
            return;
        }
        Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
        super.didReceiveData(result, device, dataMap, sn);
        // The three update checks are independent, so a single packet can feed config, combined
        // data and a map-action reply in that order.
        if (mLEGEEDevice.isInitialMapConfigUpdate()) {
            addConfigData(mLEGEEDevice.data_initial_map_config);
        }
        if (mLEGEEDevice.isCombineDataUpdate()) {
            addCombineData(mLEGEEDevice.data_user_command_binary);
        }
        if (mLEGEEDevice.isMapActionUpdate()) {
            delMapUpdate(mLEGEEDevice.data_user_command);
        }

        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        // getStatusFinish runs only on the first packet that gets through while bGetStatusOK is
        // false.
        if (bGetStatusOK == false) {
            getStatusFinish();
        }
    }


    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        view_state = Control_View_State.Init_Done;
        if (isNeedReloadCombineData()) {
            queryAllMapInfo();
        } else {
            updateLiteView();
        }
    }

    public void addAllMapData(byte[] map_data) {
        Log.d("Nice7", " addAllMapData ");
        hideProgress();
        // Bytes are masked with 0xFF because Java bytes are signed, so 0x86 and 0x99 would
        // otherwise never compare equal. Data without this two-byte header is ignored after the
        // progress indicator has already been hidden.
        if ((map_data[0] & 0xFF) == 0x86 && (map_data[1] & 0xFF) == 0x99) {
            m_app.processMapInfo(mLEGEEDevice.getMacAddress(), map_data);
            updateLiteView();

        }
    }


    @Override
    public void queryAllMapInfo() {
        // The heartbeat is stopped while the combined data is fetched. addCombineData starts it
        // again once the reply has been processed.
        stopHeartbeat();
        queryCombineData();
    }

    public void deleteMap() {
        Log.d("Nice7", " deleteMap ");
        // Relies on nDeleteMapIndex having been set by the delete icon's touch handler and on the
        // list not having shrunk since then.
        MapInfoObj mapInfoObj = m_app.mapInfoList.get(nDeleteMapIndex);
        // Setting this state before sending lets delMapUpdate accept the device's reply.
        // Map-action replies that arrive in any other state are ignored.
        view_state = Control_View_State.Delete_Zone_Map;
        if (mapInfoObj.nMapID == m_app.getCurrentMapID()) {
            bDeleteCurrentMap = true;
        } else {
            bDeleteCurrentMap = false;
        }
        showProgress("deleteMap,請稍候...", 10000);
        // Builds the command as hex text. For example, with nMapID 3 the values 0x89, 0x99, 0 and
        // 3 give "89990003". IDs above 255 produce more than two digits in the last field.
        String content = String.format("%02x99%02x%02x",
                0x89,
                0,
                mapInfoObj.nMapID
        );
        mLEGEEDevice.sendUserCommand(content);
    }

    public void delMapUpdate(byte[] map_data) {
        Log.d("Nice7", " delMapUpdate ");
        if (view_state != Control_View_State.Delete_Zone_Map) {
            Log.d("Nice7", " view_state!=Control_View_State.Delete_Zone_Map");
            return;
        }
        hideProgress();
        // Byte 2 of the device's user-command reply equal to 0x01 is taken as success. Any other
        // value only logs, and the screen stays in the delete state.
        if (mLEGEEDevice.data_user_command[2] == 0x01) {

            if (bDeleteCurrentMap) {
                m_app.removeLastZoneMapTimeStamp(mLEGEEDevice.macAddress);
                m_app.deleteCurrentMapFile(mLEGEEDevice.macAddress);
            }
            Log.d("Nice7", "delMapUpdate Success");
            // After a success the whole map list is requested again rather than the row being
            // removed locally, so the list always mirrors the device.
            queryAllMapInfo();
        } else {
            Log.d("Nice7", "delMapUpdate error");
        }
    }

    public void onDel() {
        EditText input = new EditText(this);
        // The EditText given to the builder is never shown, because the window's content is
        // replaced with the confirm layout after show(). The layout must be set after show() so
        // the views found below exist in the window.
        final AlertDialog customDialog = new AlertDialog.Builder(
                this).setView(input).create();
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();
        Window window = customDialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Widens the dialog to the full screen width, and the transparent background lets the
        // custom layout draw its own frame.
        layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = (TextView) window.findViewById(R.id.tvTitle);
        title.setText("");
        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-4-3-100A01"));
        LinearLayout ll_no = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout ll_sure = (LinearLayout) window.findViewById(R.id.llSure);
        ll_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                customDialog.cancel();
            }
        });
        ll_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is closed before the command is sent, so the progress indicator shown
                // by deleteMap is not covered by it.
                customDialog.cancel();
                deleteMap();
            }
        });

    }

    public void updateLiteView() {
        mapObjAdapter.notifyDataSetChanged();
        mapFunAdapter.notifyDataSetChanged();
    }

    public void addCombineData(byte[] map_data) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        // Combined data is only accepted while the screen is waiting for it. Calling this in any
        // other state leaves the heartbeat as it is and does not refresh the lists.
        if (view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }
        processCombineData(map_data);
        hideProgress();
        startHeartbeat();
        updateLiteView();
    }

    public void addConfigData(byte[] config_data) {
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig mapInitConfig_new = new MapInitConfig(config_data);


        // Only after initialisation does a config with bCleaning equal to 1 show the
        // device-running state. Before that the new config is just stored.
        if (view_state == Control_View_State.Init_Done) {

            if (mapInitConfig.bCleaning != mapInitConfig_new.bCleaning) {
                mapInitConfig = mapInitConfig_new;
            } else {
                mapInitConfig = mapInitConfig_new;
            }
            if (mapInitConfig.bCleaning == 1) {
                showDeviceInRunning();
            }

        } else {
            mapInitConfig = mapInitConfig_new;
        }
    }

    private void UpdateUI() {
    }


    /**
     * Serves rows straight from m_app.mapInfoList, so any change to that list shows up once
     * notifyDataSetChanged is called. It marks the row whose nMapID equals m_app.nCurrentMapID as
     * selected.
     */
    public class MapObjAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private D7MapListActivity mContext;


        public MapObjAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = (D7MapListActivity) context;


        }

        public int getCount() {
            return m_app.mapInfoList.size();
        }

        public Object getItem(int i) {
            return m_app.mapInfoList.get(i);
        }

        public long getItemId(int i) {
            // Every row reports ID 0, so callers must use the position and not the item ID.
            return 0;
        }

        /**
         * Caches the row's child views, each looked up with findViewById only on first use. nIndex
         * is rewritten on every bind so a recycled row reports its current position.
         */
        class Holder {
            private ImageView delete;
            private TextView map_name;
            private ImageView select_status;
            View view;
            int nIndex;

            public Holder(View view) {
                this.view = view;
            }

            public TextView getMapNameView() {
                if (map_name == null) {
                    map_name = (TextView) view
                            .findViewById(R.id.map_name);
                }
                return map_name;
            }

            public ImageView getSelectStatusImageView() {
                if (select_status == null) {
                    select_status = (ImageView) view
                            .findViewById(R.id.select_status);
                }
                return select_status;
            }

            public ImageView getDeleteImageView() {
                if (delete == null) {
                    delete = (ImageView) view.findViewById(R.id.iv_delete);
                }
                return delete;
            }
        }


        public View getView(final int nIndex, View view, ViewGroup parent) {
            Holder holder = null;
            if (view == null) {
                view = LayoutInflater.from(D7MapListActivity.this).inflate(R.layout.layout_zone_map_list, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            MapInfoObj mapInfo = m_app.mapInfoList.get(nIndex);
            holder.nIndex=nIndex;
            holder.getMapNameView().setText(
                    mapInfo.sName);
            holder.delete = holder.getDeleteImageView();

            if (mapInfo.nMapID == m_app.nCurrentMapID) {
                holder.getSelectStatusImageView().setImageResource(R.drawable.icon_selected);
            } else {
                holder.getSelectStatusImageView().setImageResource(R.drawable.air);
            }
            // The delete icon carries the holder as its tag so the touch handler can read the row
            // position at release time, not the position captured when the listener was created.
            holder.delete.setTag(holder);

            holder.delete.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Pressing shows the pressed icon. Releasing restores the normal icon, records
                    // the row and asks the handler to open the confirmation.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) v)
                                    .setImageResource(R.drawable.remove_device_icon_p);
                            break;

                        case MotionEvent.ACTION_UP:
                            ((ImageView) v)
                                    .setImageResource(R.drawable.remove_device_icon_n);
                            Holder tag = (Holder) v.getTag();
                            nDeleteMapIndex = tag.nIndex;
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // The worker thread only posts the message. The dialog itself
                                    // is built in onDel on the handler's thread.
                                    handler.sendEmptyMessage(handler_key.DELETE_MAP.ordinal());
                                }
                            }).start();
                            break;
                    }
                    // Consuming every touch event stops the row's item click from firing when the
                    // icon is touched, so tapping delete does not also open the map editor.
                    return true;
                }
            });

            return view;
        }

    }

    /**
     * A plain list over the fixed function names. Click handling by position is done in initEvent,
     * not here.
     */
    public class MapFunAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private D7MapListActivity mContext;


        public MapFunAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = (D7MapListActivity) context;


        }

        public int getCount() {
            return mapFunNameList.size();
        }

        public Object getItem(int i) {
            return mapFunNameList.get(i);
        }

        public long getItemId(int i) {
            return 0;
        }

        class Holder {
            View view;
            TextView textView;

            public Holder(View view) {
                this.view = view;
            }

            public TextView getTextView() {
                if (textView == null) {
                    textView = (TextView) view
                            .findViewById(R.id.fun_name);
                }
                return textView;
            }
        }


        /**
         * Inflates map_fuu_item only when no recycled view is supplied, and reuses the tagged
         * holder otherwise before setting the row's name.
         */
        public View getView(final int nIndex, View view, ViewGroup parent) {
            Holder holder = null;
            if (view == null) {
                view = LayoutInflater.from(D7MapListActivity.this).inflate(R.layout.map_fuu_item, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }


            holder.getTextView().setText(mapFunNameList.get(nIndex));


            return view;
        }

    }

}
