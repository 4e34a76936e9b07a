/*
 * Shows a device-preparation text screen whose Next button opens ChooseDeviceActivity. Unlike the
 * Legee7 variant, it has no model-specific image and no tap debounce. When recreated from saved
 * state, it calls doRestart instead of building the screen.
 */
package com.ixtetia.legee7;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class DeviceReadyActivity extends EltadorAppCompatActivity {
    ImageView btnNext;
    CheckBox cbSelect;
    TextView content;
    TextView tvNoRedLight;
    TextView tvSelect;
    boolean flag = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Returning here skips super.onCreate, the layout and all view setup.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_ready);
        initView();
        initEvent();

        initLanguage();

    }
    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));

        content.setText( m_app.getString("A604T01"));

    }

    private void initView() {
        initToolbarView();


        //button「下一步」
        btnNext = (ImageView) findViewById(R.id.btnnext);
        //文字「设备准备」
        content = (TextView) findViewById(R.id.content);


    }

    private void initEvent() {

        initToolbarEvent();
        // Each tap starts a new ChooseDeviceActivity, because nothing throttles repeated taps.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceReadyActivity.this, ChooseDeviceActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity and reports the key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            return true;
        }
        return false;
    }
}
