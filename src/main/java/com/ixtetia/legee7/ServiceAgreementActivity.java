package com.ixtetia.legee7;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The service agreement. The account, login, register and settings pages open it with ShowOnly
 * "1" to be read only. Opened from RegionSelectActivity (first run), its button accepts and goes
 * on to the main page; m_app.bGotoMain then closes the region page when it resumes.
 */
public class ServiceAgreementActivity extends EltadorAppCompatActivity {

    TextView content;
    LinearLayout btnSure;
    boolean bShowOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_agreement);
        bShowOnly = "1".equals(getIntent().getStringExtra("ShowOnly"));

        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A800T16"));
        content.setText(m_app.getString("A803T01"));
    }

    public void initView() {
        initToolbarView();
        content = (TextView) findViewById(R.id.content);
        btnSure = (LinearLayout) findViewById(R.id.llSure);
        initOk(getWindow());
        if (bShowOnly) {
            btnSure.setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        initToolbarEvent();

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_app.bGotoMain = true;
                backMainPage();
            }
        });
    }
}
