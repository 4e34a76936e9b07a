/*
 * Lists the device's saved maps and a fixed list of three map functions, and routes the user to
 * the map editor or to a function screen. Device replies arrive in didReceiveData, which hands
 * initial map config, combined data and map-action replies to separate methods, each gated by
 * view_state, and then posts to the local handler. Deleting a map is a chain: releasing a row's
 * delete icon records nDeleteMapIndex and posts DELETE_MAP, onDel asks for confirmation, deleteMap
 * sends the command, and delMapUpdate reloads all map info on success. Both adapters read live
 * shared lists, so refreshing only needs notifyDataSetChanged.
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

public class MapListActivity extends Nice7ControlModuleBaseActivity {
    TextView tvMapList, tvCurrentFun;
    ListView mapList, mapFunList;
    private MapObjAdapter mapObjAdapter;
    private MapFunAdapter mapFunAdapter;
    /**
     * Built once in onCreate. Its order matters because the function list's click handler maps
     * position 0 to region clean, 1 to virtual wall and 2 to region process.
     */
    ArrayList<String> mapFunNameList = null;

    /**
     * Set by deleteMap and read by delMapUpdate when the reply arrives, to decide whether the
     * stored timestamp and map file for this MAC are also removed.
     */
    boolean bDeleteCurrentMap = false;
    /**
     * Position in m_app.mapInfoList of the row whose delete icon was last released; it stays -1
     * until then, and deleteMap reads it.
     */
    int nDeleteMapIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On a restore from saved state, doRestart is called and nothing below runs, so no view or
        // device state is rebuilt here.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_list);

        m_app = (EltadorApplication) getApplication();
        m_app.bGotoMapEditing = true;

        // Runs before the label list is built, which reads mLEGEEDevice.
        initDevice();

        mapFunNameList = new ArrayList<>();
        if (mLEGEEDevice.isSupportCurtain(getFutureVersion())) {
            mapFunNameList.add(m_app.getString("A5-4-300T03"));
            mapFunNameList.add(m_app.getString("A5-4-301T01"));
            mapFunNameList.add(m_app.getString("A5-4-300T05"));
        } else {
            // nPos + 3 yields the keys "A5-4-300T03", "A5-4-300T04" and "A5-4-300T05", so only the
            // middle entry differs from the curtain branch.
            for (int nPos = 0; nPos < 3; nPos++) {
                mapFunNameList.add(m_app.getString(String.format("A5-4-300T%02d", nPos + 3)));
            }
        }

        // Order matters: initView creates the views and adapters, initEvent attaches listeners to
        // them, and initLanguage sets text on toolbar_title found in initView.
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
                // The heartbeat is stopped before leaving so it does not keep running after this
                // screen closes.
                stopHeartbeat();
                finish();
            }
        });

        mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // lastClickTime is shared by both lists, so a click on either list is dropped
                // unless more than 1000 ms passed since the last accepted click; accepted at 5000,
                // a click at 5800 or 6000 is ignored and one at 6001 goes through.
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastClickTime > 1000) {
                    lastClickTime = currentTimeMillis;
                    Log.d("Nice7", "perform click!!!");
                } else {
                    return;
                }

                // The selected map and its nMapID are left on the shared application object before
                // MapEditActivity starts.
                m_app.editMapInfoObj = m_app.mapInfoList.get(position);
                m_app.editMapIndex = m_app.editMapInfoObj.nMapID;

                Intent intent = new Intent(MapListActivity.this, MapEditActivity.class);
                MapListActivity.this.startActivity(intent);
            }
        });

        mapFunList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastClickTime > 1000) {
                    lastClickTime = currentTimeMillis;
                    Log.d("Nice7", "perform click!!!");
                } else {
                    return;
                }

                // With nCurrentMapID equal to 0, none of the three screens opens and only a
                // message is shown.
                if (m_app.nCurrentMapID == 0) {
                    showMessage(m_app.getString("A5-4-3-100A04"));
                    return;
                }

                // Positions follow the order of mapFunNameList; any other position does nothing.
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
                }
            }
        });
    }

    public void gotoVirtualWallSetting() {
        Intent intent = new Intent(this, MapWallActivity.class);
        startActivity(intent);
    }

    public void gotoRegionProcessSetting() {
        Intent intent = new Intent(this, RegionProcessActivity.class);
        startActivity(intent);
    }

    public void gotoRegionCleanSetting() {
        // nSelectAreaDay is reset to 8 on every entry, whether from the list or from the redirect
        // in onResume.
        m_app.nSelectAreaDay = 8;
        Intent intent = new Intent(this, RegionCleanActivity.class);
        startActivity(intent);
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-4-300C01"));
        tvMapList.setText(m_app.getString("A5-4-300T01"));
        tvCurrentFun.setText(m_app.getString("A5-4-300T02"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each flag is cleared before acting on it, so the close or the redirect happens once;
        // only when neither is set does the screen re-check device network status through
        // processViewState.
        if (m_app.bBackForRunning) {
            m_app.bBackForRunning = false;
            finish();
            return;
        }

        if (m_app.bGotoSelectArtea) {
            m_app.bGotoSelectArtea = false;
            gotoRegionCleanSetting();
            return;
        }
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();
    }


    /**
     * Built with no looper argument while the activity is constructed, so messages run on the main
     * thread; msg.what must be a handler_key ordinal, and an out-of-range value throws in
     * values()[msg.what].
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case DELETE_MAP:
                    onDel();
                    break;
                case UPDATE_LIST_VIEW:
                    updateLiteView();
                    break;
                case UPDATE_VIEW:
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void deviceGotoOnline(LEGEE leGEE) {
        Log.d("Nice7", " deviceGotoOnline");
        super.deviceGotoOnline(leGEE);
        // Going online asks the base handler to subscribe to the device; going offline, below,
        // asks it to disconnect.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE leGEE) {
        Log.d("Nice7", " deviceBackOnline");
    }

    @Override
    protected void deviceGotoOffline(LEGEE leGEE) {
        Log.d("Nice7", " deviceGotoOffline");
        super.deviceGotoOffline(leGEE);
        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }

    @Override
    protected void deviceGotoControlled(LEGEE leGEE) {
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
        // A failed control attempt is recorded in network_state before the UI is refreshed from
        // the device.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }


    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
        // Until bGetStatusOK is set, only the message with sn 100 is processed; sn 5 would be
        // dropped, while sn 100 goes through and ends with getStatusFinish.
        if (!bGetStatusOK && sn != 100) {
            return;
        }

        Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
        super.didReceiveData(result, device, dataMap, sn);

        // The three update checks are independent, so one message can feed config, combined data
        // and a map-action reply in that order.
        if (mLEGEEDevice.isInitialMapConfigUpdate()) {
            addConfigData(mLEGEEDevice.data_initial_map_config);
        }

        if (mLEGEEDevice.isCombineDataUpdate()) {
            addCombineData(LEGEE.data_user_command_binary);
        }

        if (mLEGEEDevice.isMapActionUpdate()) {
            delMapUpdate(mLEGEEDevice.data_user_command);
        }

        handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());

        // The first accepted reply completes the status fetch, after which every sn passes the
        // gate above.
        if (!bGetStatusOK) {
            getStatusFinish();
        }
    }

    @Override
    public void doMainJob() {
        Log.d("Nice7", " doMainJob " + view_state.ordinal());
        // Init_Done is what lets addConfigData react to a running device; the lists are reloaded
        // from the device only when the base class reports that combined data is stale.
        view_state = Control_View_State.Init_Done;

        if (isNeedReloadCombineData()) {
            queryAllMapInfo();
        } else {
            updateLiteView();
        }
    }


    public void addAllMapData(byte[] data) {
        Log.d("Nice7", " addAllMapData ");
        hideProgress();
        // Progress is hidden in every case, but the data goes to processMapInfo only when its
        // first two bytes are 0x86 and 0x99; an array shorter than two bytes throws here.
        if ((data[0] & 0xff) == 0x86 && (data[1] & 0xff) == 0x99) {
            m_app.processMapInfo(mLEGEEDevice.getMacAddress(), data);
            updateLiteView();
        }
    }

    @Override
    public void queryAllMapInfo() {
        // The heartbeat stays off while combined data is requested; addCombineData restarts it
        // once the data is processed.
        stopHeartbeat();
        queryCombineData();
    }

    public void deleteMap() {
        Log.d("Nice7", " deleteMap ");
        // Reads the index recorded on the last ACTION_UP of a delete icon; with the initial -1,
        // get throws.
        MapInfoObj mapInfoObj = m_app.mapInfoList.get(nDeleteMapIndex);

        // The state is set before the command goes out so delMapUpdate accepts the reply.
        view_state = Control_View_State.Delete_Zone_Map;

        // Compares against getCurrentMapID, so the local cleanup in delMapUpdate happens only when
        // the map being removed is the current one.
        if (mapInfoObj.nMapID == m_app.getCurrentMapID()) {
            bDeleteCurrentMap = true;
        } else {
            bDeleteCurrentMap = false;
        }

        // The command string is three two-digit hex fields after "89": the literal "99", 0 and the
        // map ID, so nMapID 3 yields "89990003".
        showProgress("deleteMap,\u8acb\u7a0d\u5019...", 10 * 1000);
        /**
         * 指令代码 （1byte 0x89）  多地图ID（1byte）
         **/
        mLEGEEDevice.sendUserCommand(String.format("%02x99%02x%02x", 0x89, 0, mapInfoObj.nMapID));
    }

    public void delMapUpdate(byte[] data) {
        Log.d("Nice7", " delMapUpdate ");
        // Map-action replies are ignored unless a delete is in progress.
        if (view_state != Control_View_State.Delete_Zone_Map) {
            Log.d("Nice7", " view_state!=Control_View_State.Delete_Zone_Map");
            return;
        }
        hideProgress();
        // Byte 2 of data_user_command equal to 1 counts as success; the list is then requested
        // again from the device, while a failure is only logged with the progress already hidden.
        if (mLEGEEDevice.data_user_command[2] == 1) {
            if (bDeleteCurrentMap) {
                m_app.removeLastZoneMapTimeStamp(mLEGEEDevice.macAddress);
                m_app.deleteCurrentMapFile(mLEGEEDevice.macAddress);
            }
            Log.d("Nice7", "delMapUpdate Success");
            queryAllMapInfo();
        } else {
            Log.d("Nice7", "delMapUpdate error");
        }
    }

    public void onDel() {
        // The dialog is shown first and its window content then replaced by alert_confirm, so the
        // views found below come from that layout; the width is stretched to the parent and the
        // background made transparent.
        Dialog dlg = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = (TextView) window.findViewById(R.id.tvTitle);
        title.setText("");
        TextView message = (TextView) window.findViewById(R.id.err_message);
        message.setText(m_app.getString("A5-4-3-100A01"));

        LinearLayout ll_bottom_no = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout ll_bottom_sure = (LinearLayout) window.findViewById(R.id.llSure);


        ll_bottom_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });

        ll_bottom_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming closes the dialog and starts deleteMap on the row recorded in
                // nDeleteMapIndex; the No button and touches outside do not start a delete.
                dlg.cancel();
                deleteMap();
            }
        });
    }


    /**
     * Both adapters read their lists directly, so notifying them is enough to redraw with current
     * data.
     */
    public void updateLiteView() {
        mapObjAdapter.notifyDataSetChanged();
        mapFunAdapter.notifyDataSetChanged();
    }

    public void addCombineData(byte[] data) {
        Log.d("Nice7", " mainmap7-addCombineData ");
        // Combined data is taken only while the state is Get_Combine_Data; then progress is
        // hidden, the heartbeat stopped in queryAllMapInfo is restarted, and the lists are
        // redrawn.
        if (view_state != Control_View_State.Get_Combine_Data) {
            Log.d("Nice7", " view_state!=Control_View_State.Get_Combine_Data");
            return;
        }

        processCombineData(data);
        hideProgress();
        startHeartbeat();
        updateLiteView();
    }

    public void addConfigData(byte[] initCmd) {
        Log.d("Nice7", " addConfigData()=>>");
        MapInitConfig newInitConfig = new MapInitConfig(initCmd);
        // mapInitConfig is replaced on every path; only when the state is Init_Done and the new
        // bCleaning is 1 does showDeviceInRunning run.
        if (view_state == Control_View_State.Init_Done) {
            if (mapInitConfig.bCleaning != newInitConfig.bCleaning) {
                mapInitConfig = newInitConfig;
            } else {
                mapInitConfig = newInitConfig;
            }
            if (mapInitConfig.bCleaning == 1) {   //运行中
                showDeviceInRunning();
            }
        } else {
            mapInitConfig = newInitConfig;
        }
    }

    private void UpdateUI() {

    }

    /**
     * Supplies the function rows from mapFunNameList, one map_fuu_item per entry, with the
     * fun_name text view cached in a Holder.
     */
    public class MapFunAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private MapListActivity mContext;

        public MapFunAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.mContext = (MapListActivity) context;
        }

        /**
         * A recycled row reuses the Holder stored in its tag, so only new rows are inflated.
         */
        public View getView(int nIndex, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (null == convertView) {
                convertView = LayoutInflater.from(MapListActivity.this).inflate(R.layout.map_fuu_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            TextView textView = holder.getTextView();
            textView.setText(mapFunNameList.get(nIndex));

            return convertView;
        }

        @Override
        public int getCount() {
            return mapFunNameList.size();
        }

        @Override
        public Object getItem(int i) {
            return mapFunNameList.get(i);
        }

        @Override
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
                    textView = (TextView) view.findViewById(R.id.fun_name);
                }
                return textView;
            }
        }
    }

    /**
     * Supplies one row per entry of m_app.mapInfoList, showing the map name, a selected icon when
     * the map ID equals nCurrentMapID, and a delete icon.
     */
    public class MapObjAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private MapListActivity mContext;


        public MapObjAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.mContext = (MapListActivity) context;
        }

        public View getView(int nIndex, View convertView, ViewGroup parent) {

            Holder holder = null;
            if (null == convertView) {
                convertView = LayoutInflater.from(MapListActivity.this).inflate(R.layout.layout_zone_map_list, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            MapInfoObj mapInfoObj = m_app.mapInfoList.get(nIndex);

            // Updated on every bind so a recycled row's delete icon reports its current position,
            // not the one it was first built for.
            holder.nIndex = nIndex;

            TextView tv = holder.getMapNameView();
            tv.setText(mapInfoObj.sName);

            holder.delete = holder.getDeleteImageView();

            if (mapInfoObj.nMapID == m_app.nCurrentMapID) {
                holder.getSelectStatusImageView().setImageResource(R.drawable.icon_selected);
            } else {
                holder.getSelectStatusImageView().setImageResource(R.drawable.air);
            }


            // The icon carries its Holder as a tag so the listener reads nIndex at touch time; a
            // new listener replaces the old one on each bind.
            holder.delete.setTag(holder);
            holder.delete.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down shows the pressed image; up restores it, records the row index and
                    // posts DELETE_MAP from a new thread, so onDel runs on the handler's thread;
                    // returning true keeps the icon receiving the rest of the gesture.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) v).setImageResource(R.drawable.remove_device_icon_p);
                            break;

                        case MotionEvent.ACTION_UP:
                            ((ImageView) v).setImageResource(R.drawable.remove_device_icon_n);
                            Holder myHolder = (Holder) v.getTag();
                            nDeleteMapIndex = myHolder.nIndex;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(handler_key.DELETE_MAP.ordinal());
                                }
                            }).start();
                            break;
                    }
                    return true;
                }
            });
            return convertView;
        }


        @Override
        public int getCount() {
            // The count and items come straight from the shared map list, so a change there shows
            // after notifyDataSetChanged.
            return m_app.mapInfoList.size();
        }

        @Override
        public Object getItem(int i) {
            return m_app.mapInfoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Views are looked up once on first access and kept; nIndex is the position this row was
         * last bound to.
         */
        class Holder {
            int nIndex;
            View view;
            TextView map_name;
            ImageView select_status, delete;

            public Holder(View view) {
                this.view = view;
            }

            public TextView getMapNameView() {
                if (map_name == null) {
                    map_name = (TextView) view.findViewById(R.id.map_name);
                }
                return map_name;
            }

            public ImageView getSelectStatusImageView() {
                if (select_status == null) {
                    select_status = (ImageView) view.findViewById(R.id.select_status);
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

    }

    /**
     * Constants travel as Message.what ordinals and are decoded with values()[what], so senders
     * and the handler must use this enum in the same order.
     */
    private enum handler_key {
        UPDATE_VIEW, UPDATE_UI, UPDATE_LIST_VIEW, DELETE_MAP, SHOW_DOWNLOAD_HIT
    }


}
