/*
 * Lets the user pick which kind of device to add. Tapping ivEltador opens SelectEltadorActivity,
 * while tapping ivLegee resets the shared device state on the app object and then opens
 * SelectRobotActivity.
 */
package com.ixtetia.legee7;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixtetia.legee7.remote.SelectEltadorActivity;

public class SelectEltadorModelActivity extends EltadorAppCompatActivity {
	public static final String LOGCAT = "SelectEltadorModel";
    ImageView ivEltador;
    ImageView ivLegee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_eltador_model);

        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage()
    {
        toolbar_title.setText( m_app.getString("A201T04"));
    }

    public void initView()
    {
        initToolbarView();
        ivEltador = (ImageView) findViewById(R.id.ivEltador);
        ivLegee = (ImageView) findViewById(R.id.ivLegee);
    }

    private void initEvent() {

        initToolbarEvent();

        // 事件监听初始化
        ivEltador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddEltador();
            }
        });


        ivLegee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddLegee();
            }
        });
    }

    public void onAddEltador()
    {
        Intent intent = new Intent(this, SelectEltadorActivity.class);
        startActivity(intent);
    }

    public void onAddLegee()
    {
        // Clears bindDeviceBean and addDeviceBean and rebuilds the WiFi backup list before the
        // next screen opens, so the add flow does not start with a device left from an earlier
        // attempt.
        m_app.bindDeviceBean = null;
        m_app.addDeviceBean = null;
        m_app.createWifiBackupDeviceList();

        Intent intent = new Intent(this, SelectRobotActivity.class);
        startActivity(intent);
    }

    @Override
    public void sessionInvalid() {
        finish();
    }
}
