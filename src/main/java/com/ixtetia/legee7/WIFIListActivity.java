/*
 * Shows nearby Wi-Fi networks in a list and returns the tapped network's SSID to the calling
 * activity as an "ssid" extra with RESULT_OK. onCreate reads the cached scan results from
 * NetUtils. If there are none, it starts a scan and reads them again right away, without waiting
 * for the scan broadcast. It then filters the results into wifiList, which the adapter and the
 * click handler both index by row position. initView must run before initEvent and initLanguage,
 * because both use the views it looks up.
 */
package com.ixtetia.legee7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.opensource.appkit.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class WIFIListActivity extends EltadorConfigModuleBaseActivity {

    TextView content;
    EltadorApplication m_app;

    /**
     * Matched with contains, so the text can appear anywhere in the SSID, not only at the start.
     */
    public static String SoftAP_Start = "HBT-LEGEE";
    /**
     * Filtered scan results in display order. The adapter holds this same list object, and the
     * click handler indexes it by row position.
     */
    private ArrayList<ScanResult> wifiList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifilist);

        m_app = (EltadorApplication)getApplication();
        initView();
        initEvent();
        initLanguage();

        ListView wifiListView = (ListView) findViewById(R.id.wifiListView);
        List<ScanResult> allWifi = NetUtils.getCurrentWifiScanResult(this);
        // The second read follows startScan immediately and does not wait for bScanWifiReady, so
        // the list can still come back empty.
        if (allWifi.size() == 0) {
            WIFIListActivity.scanWifiDevice(this);
            allWifi = NetUtils.getCurrentWifiScanResult(this);
        }


        // Records each SSID already added, so only the first result per name is shown.
        List<String> nameList = new ArrayList<>();
        nameList.clear();
        wifiList = new ArrayList<>();
        wifiList.clear();
        // The order of checks matters: only kept results are recorded in nameList. For example,
        // with bAddLegee7 false, "Home" at 5180 MHz is dropped and not recorded, so a later "Home"
        // at 2437 MHz is still added.
        for (ScanResult wifi : allWifi) {
            // 过滤掉设备自身的热点
            if (wifi.SSID.contains(SoftAP_Start))
                continue;
            // 需要过滤重复名字的wifi名称
            if (nameList.contains(wifi.SSID))
                continue;

            // 添加乐基7时不限频段
            if(m_app.bAddLegee7) {
                nameList.add(wifi.SSID);
                wifiList.add(wifi);
            } else {
                // 只取2.4G的
                if(wifi.frequency > 2400 && wifi.frequency < 2500) {
                    nameList.add(wifi.SSID);
                    wifiList.add(wifi);
                }
            }

        }
        WifiListAdapter wifiListAdapter = new WifiListAdapter(wifiList);
        wifiListView.setAdapter(wifiListAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Taps within 1000 ms of the last accepted tap are ignored. lastClickTime is
                // updated only when a tap is accepted.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    // Reads wifiList directly, because the adapter's getItem returns null. Rows
                    // map one-to-one onto this list.
                    String ssid = wifiList.get(position).SSID;
                    Intent it = new Intent();
                    it.putExtra("ssid", ssid);
                    setResult(RESULT_OK, it);
                    finish();
                }
            }
        });
    }

    /**
     * Needs initView to have run first, since it writes to toolbar_title and content.
     */
    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A603T01"));
    }

    /**
     * Set to true by the receiver when scan results arrive. Nothing in this class resets it to
     * false.
     */
    static boolean bScanWifiReady = false;
    /**
     * 搜索附近WIFI
     */
    public static void scanWifiDevice(Context context) {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // 开启广播接收器
        final Context appContext = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bScanWifiReady = true;
                appContext.unregisterReceiver(this);
            }
        };
        appContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wimanager.startScan();
    }

    Toolbar toolbar;
    TextView toolbar_title;
    public void initView() {
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because toolbar_title carries the text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        content = (TextView) findViewById(R.id.content);
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        // Finishing without setResult hands the caller RESULT_CANCELED with no ssid.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * getItem returns null and getItemId returns 0, so callers must read rows from the list
     * itself.
     */
    class WifiListAdapter extends BaseAdapter {
        ArrayList<ScanResult> xpgList;

        public WifiListAdapter(ArrayList<ScanResult> xpgList) {
            this.xpgList = xpgList;

        }

        @Override
        public int getCount() {
            return xpgList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            Holder holder;
            // Recycled rows keep their Holder in the view tag, so each row view is inflated once.
            if (convertView == null) {
                convertView = LayoutInflater.from(WIFIListActivity.this).inflate(
                        R.layout.wifi_list, arg2, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            String ssid = xpgList.get(position).SSID;
            holder.getTextView().setText(ssid);
            return convertView;
        }
    }

    /**
     * Looks up the wifiname TextView on first use and caches it for that row view.
     */
    class Holder {
        View view;
        TextView textView;

        public Holder(View convertView) {
            this.view = convertView;
        }

        public TextView getTextView() {
            if (textView == null) {
                textView = (TextView) view.findViewById(R.id.wifiname);
            }
            return textView;
        }
    }
}
