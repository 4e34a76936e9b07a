/*
 * Shows the signed-in user's email and password from m_app, with the toolbar title and hint text
 * taken from m_app's string table; initView must bind the views before initLanguage fills them.
 */
package com.ixtetia.legee7;

import android.os.Bundle;
import android.widget.TextView;

public class ShareLegeeActivity extends EltadorAppCompatActivity {

    TextView tvPassHit;
    TextView tvPass;
    TextView tvUserMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_legee);
        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage(){
        toolbar_title.setText(m_app.getString("A801C01"));
        tvPassHit.setText(m_app.getString("A801T03"));
        tvPass.setText(m_app.userPass);
        tvUserMail.setText(m_app.userEmail);
    }

    public void initView() {
        initToolbarView();

        tvPassHit=(TextView)findViewById(R.id.tvPassHit);
        tvPass=(TextView)findViewById(R.id.tvPass);
        tvUserMail=(TextView)findViewById(R.id.tvUserMail);

    }

    private void initEvent() {
        initToolbarEvent();
    }

}
