/*
 * Shows the device-preparation step of adding a device, with a picture chosen by the model being
 * added. The Next button is debounced against lastClickTime. When PublicDef reports the old add
 * flow, it opens Legee7MachinesActivity, and otherwise SearchBluetoothActivity. When the activity
 * is recreated from saved state, it calls doRestart instead of building the screen.
 */
package com.ixtetia.legee7;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.draw.PublicDef;

public class DeviceLegee7ReadyActivity extends EltadorAppCompatActivity {
    ImageView btnNext;
    CheckBox cbSelect;
    TextView content;
    ImageView mainImagee;
    TextView tvNoRedLight;
    TextView tvSelect;
    boolean flag = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With saved state present this returns before super.onCreate and setContentView, so none
        // of the views or listeners are set up.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_legee7_ready);

        SDKLog.c("DeviceLegee7ReadyActivity onCreate >>");

        initView();
        initEvent();

        initLanguage();

    }
    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));

        content.setText( m_app.getString("A604T02"));

    }

    private void initView() {
        initToolbarView();


        //button「下一步」
        btnNext = (ImageView) findViewById(R.id.btnnext);
        //文字「设备准备」
        content = (TextView) findViewById(R.id.content);

        mainImagee = (ImageView) findViewById(R.id.mainImagee);
        // Models other than D7 and D8 keep whatever image the layout defines.
        switch(m_app.getActiveModelForAdd())
        {
            case Model_LEGEED7:
                mainImagee.setImageResource(R.drawable.d7_app_ui_wifi_image_02);
                break;
            case Model_LEGEED8:
                mainImagee.setImageResource(R.drawable.d8_app_ui_wifi_image_02);
                break;
        }

    }

    private void initEvent() {
        initToolbarEvent();
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 1000 ms of the last accepted tap are ignored. Example: last accepted
                // tap at 5000; a tap at 5800 gives 800 and is dropped, while 6200 gives 1200 and
                // proceeds.
                long now = System.currentTimeMillis();
                long timeD= now - lastClickTime;
                if( timeD <= 1000)
                    return;
                lastClickTime = now;
                Log.d("EltadorAppCompatActivity","gotoNextPage perform click!!!");
                SDKLog.c("DeviceLegee7ReadyActivity initEvent ::gotoNextPage>>");
                gotoNextPage();
            }
        });
    }

    /**
     * Both bUseWifiAdd branches start SearchBluetoothActivity; they differ only in the log line.
     */
    public void gotoNextPage()
    {
        if (PublicDef.getInstance().isUseAddRobotOld()) {
            SDKLog.c("DeviceLegee7ReadyActivity gotoNextPage ::PublicDef.getInstance().isUseAddRobotOld()>>");
            Intent intent = new Intent(this, Legee7MachinesActivity.class);
            startActivity(intent);
        } else {
            if (m_app.bUseWifiAdd) {
                SDKLog.c("DeviceLegee7ReadyActivity gotoNextPage ::SearchBluetoothActivity>> m_app.bUseWifiAdd");
                Intent intent = new Intent(this, SearchBluetoothActivity.class);
                startActivity(intent);
            } else {
                SDKLog.c("DeviceLegee7ReadyActivity gotoNextPage ::SearchBluetoothActivity>>");
                Intent intent = new Intent(this, SearchBluetoothActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this step and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            return true;
        }
        return false;
    }
}
