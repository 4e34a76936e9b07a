/*
 * Final naming step after a device has connected. The name typed by the user, or the
 * default_device_name resource when the field is empty, is checked with m_app.isNameExist against
 * macAddress. A clash shows a custom alert and keeps the user here; otherwise MainActivity is
 * brought back with softSSID. Pressing Enter in the field runs the same path through btnNext, and
 * noIDAlert is a static helper that shows a similar one-button dialog with a caller-supplied
 * message.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixtetia.legee7.publicfile.SharePreference;

public class ConnectedActivity extends AppCompatActivity {
    ImageView btnNext;
    int index = 0;
    String softSSID, macAddress, sDeviceID;
    EditText nameText, firstname;
    TextView content, content2, toolbar_title;
    EltadorApplication m_app;
    SharePreference sharePreference;

    View.OnClickListener btnNextClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // An empty field falls back to the default device name resource; the same rule is
            // applied again when filling legee.name.
            String sDeviceName = nameText.getText().toString().equals("") ? getResources().getString(R.string.default_device_name) : nameText.getText().toString();

            // 判断设备名是否存在
            if (m_app.isNameExist(sDeviceName, macAddress)) {
                // The window content is replaced only after show(), because show() builds the
                // AlertDialog's own layout, which would otherwise overwrite the custom one.
                Dialog dialog = new AlertDialog.Builder(ConnectedActivity.this).setView(new EditText(ConnectedActivity.this)).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.alert_msg);
                WindowManager.LayoutParams lp = window.getAttributes();
                // Stretches the dialog to the full screen width.
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                // 消除对话框边框
                window.setBackgroundDrawableResource(android.R.color.transparent);

                TextView err_msg = (TextView) window.findViewById(R.id.err_message);
                err_msg.setText(m_app.getString("A607A04"));

                LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);
                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Guarded so a second tap after cancelling does nothing.
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                });

                // Returning keeps the user on this screen to edit the name.
                return;
            }

            Intent intent = new Intent(ConnectedActivity.this, MainActivity.class);
            // If MainActivity is already in the back stack, the activities above it are finished
            // and that instance receives the intent instead of a new one being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("softSSID", softSSID);
            LEGEE legee = new LEGEE();
            legee.name = nameText.getText().toString().equals("") ? getResources().getString(R.string.default_device_name) : nameText.getText().toString();
            legee.macAddress = macAddress;
            legee.id = sDeviceID;
            legee.online = true;
            legee.domain = m_app.nCurrentDomain;

            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        m_app = (EltadorApplication) getApplication();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        nameText = (EditText) findViewById(R.id.edit_namine);
        content = (TextView) findViewById(R.id.content);
        content2 = (TextView) findViewById(R.id.content2);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A607T01"));
        content2.setText(m_app.getString("A607T02"));

        softSSID = getIntent().getStringExtra("softSSID");
        macAddress = getIntent().getStringExtra("macAddress");
        sDeviceID = getIntent().getStringExtra("deviceID");

        btnNext = (ImageView) findViewById(R.id.next_btn);
        btnNext.setOnClickListener(btnNextClick);

        nameText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 回车键按下时触发下一步
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    btnNext.performClick();
                    return true;
                }
                return false;
            }
        });

        initView();
        initLanguage();
    }

    private void initView() {
        content = (TextView) findViewById(R.id.content);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A600C01"));
        content.setText(m_app.getString("A607T01"));
    }

    /**
     * Usable from any Context that can show a dialog. It shows the alert_gos_no_id layout
     * full-width with netError in tvAlert, and the llSure button cancels the dialog.
     */
    public static void noIDAlert(Context activity, String netError) {
        Dialog dialog = new AlertDialog.Builder(activity).setView(new EditText(activity)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_gos_no_id);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        // 消除对话框边框
        window.setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout sure = (LinearLayout) window.findViewById(R.id.llSure);
        TextView tvError = (TextView) window.findViewById(R.id.tvAlert);
        tvError.setText(netError);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

    }
}
