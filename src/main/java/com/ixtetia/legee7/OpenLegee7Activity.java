/*
 * Shows one instruction screen whose next button opens DeviceLegee7ReadyActivity. onCreate either
 * hands a restored instance to EltadorAppCompatActivity.doRestart or finds views, wires listeners
 * and sets localized texts. That order matters because initLanguage writes into views that
 * initView looks up. The bNextPress flag blocks a second launch until onResume clears it on
 * return.
 */
package com.ixtetia.legee7;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gizwits.gizwifisdk.log.SDKLog;

public class OpenLegee7Activity extends EltadorAppCompatActivity{

    Button btnStep1;
    TextView content;

    ImageView btnNext;
    Boolean bNextPress = false;
    private View viewStep2;
    private View viewStep3;

    /**
     * When the system recreates this activity with saved state, super.onCreate is not called here
     * and the restart is left to doRestart.
     */
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
        } else {
            super.onCreate(savedInstanceState);
            SDKLog.c("OpenLegee7Activity onCreate >>");
            setContentView(R.layout.activity_open_legee7);
            initView();
            initEvent();
            initLanguage();
        }
    }

    /**
     * Texts are looked up by key through m_app, so a key change must match the app's string table.
     */
    protected void initLanguage(){
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A602T01"));
    }

    public void initView(){
        initToolbarView();
        content = (TextView)findViewById(R.id.content);
        btnNext = (ImageView) findViewById(R.id.btnnext);
    }

    private void initEvent(){

        initToolbarEvent();

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // bNextPress is reset in onResume, so only the first tap opens
                // DeviceLegee7ReadyActivity and repeated taps do not stack copies.
                if(!bNextPress)
                {
                    bNextPress = true;
                    SDKLog.c("OpenLegee7Activity DeviceLegee7ReadyActivity >>");
                    Intent intent = new Intent(OpenLegee7Activity.this, DeviceLegee7ReadyActivity.class);
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * Runs again when the user comes back from the next screen, which re-enables the next button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bNextPress = false;
    }

    /**
     * Back finishes this screen and consumes the key. Every other key returns false without
     * calling super, so it is reported as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return false;
    }

}
