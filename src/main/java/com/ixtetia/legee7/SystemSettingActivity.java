/*
 * Settings screen for territory, measurement unit, language and the service agreement. Current
 * choices are read from SharePreference, and labels come from m_app.getString keys. Territory and
 * unit are chosen from popup menus, and every selection lands in onMenuItemClick, which writes it
 * back to SharePreference. Changing the territory also opens a confirm dialog: cancelling restores
 * the old territory, while confirming logs the user out, reinitialises MessageCenter and closes
 * the page after 3 seconds. Language and service open separate activities with "ShowOnly" set to
 * "1".
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.gizwits.opensource.appkit.MessageCenter;
import com.ixtetia.legee7.publicfile.SharePreference;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own PopupMenu listener, so both popup menus report their clicks to
 * onMenuItemClick.
 */
public class SystemSettingActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    TextView toolbar_title, tvSubLabTerritory, tvSubLabLanguage, tvSubLabUnit;
    ImageView ivTerritory,ivUnit,ivLanguage, ivService;
    Toolbar toolbar;
    TextView labUnit, labService, labLanguage, version, deviceName;


    EltadorApplication m_app;
    /**
     * Created only when the territory change is confirmed in rebootAlert.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A recreated instance with saved state is handed to EltadorAppCompatActivity.doRestart
        // and builds none of this page's views.
        if(savedInstanceState!=null){
            EltadorAppCompatActivity.doRestart(this);
        }else{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.app_settting_page);
            m_app = (EltadorApplication) getApplication();
            // initView must run first, because initEvent, initData and initLanguage all use the
            // views it finds.
            initView();
            initEvent();
            initData();
            initLanguage();
        }

    }

    public void initView(){
        toolbar_title = findViewById(R.id.toolbar_title);

        ivTerritory = findViewById(R.id.ivTerritory);
        // Only the territory icon opens the territory menu; no territory label gets a listener
        // here.
        ivTerritory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popTerritoryMenu(v); }
        });

        ivUnit = findViewById(R.id.ivUnit);
        ivUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUnitMenu(v); }
        });


        ivLanguage = findViewById(R.id.ivLanguage);
        ivService = findViewById(R.id.ivService);

        tvSubLabTerritory = findViewById(R.id.subLabTerritory);
        tvSubLabLanguage = findViewById(R.id.subLabLanguage);
        tvSubLabUnit = findViewById(R.id.subLabUnit);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        labUnit = findViewById(R.id.labUnit);
        labService = findViewById(R.id.labService);
        labLanguage = findViewById(R.id.labLanguage);
        version = findViewById(R.id.version);
        deviceName = findViewById(R.id.deviceName);

        LinearLayout domainLayout = findViewById(R.id.domainLayout);
        // The domain row is always hidden on this page.
        domainLayout.setVisibility(View.GONE);

    }

    /**
     * Language and service pages are opened with "ShowOnly" set to "1" in the extras.
     */
    public void showLanguageSelect(){
        Intent intent = new Intent(SystemSettingActivity.this, LanguageSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ShowOnly", "1");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void showService(){
        Intent intent = new Intent(SystemSettingActivity.this, ServiceAgreementActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ShowOnly", "1");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The labels are rebuilt only when the app-wide bLanguageChange flag is set, for example
        // after returning from the language page.
        if(m_app.bLanguageChange) {
            initLanguage();
        }
    }

    public void initEvent(){
        // Toolbar navigation closes this page without saving anything extra; each choice is
        // already saved when it is picked.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageSelect();
            }
        });
        labLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageSelect();
            }
        });
        tvSubLabLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageSelect();
            }
        });

        tvSubLabUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUnitMenu(v);
            }
        });
        labUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUnitMenu(v);
            }
        });


        ivService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showService();
            }
        });
        labService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showService();
            }
        });



    }
    /**
     * Sets every translatable label from m_app.getString keys; the unit sub-label shows the stored
     * unit. Units other than 0 or 1 leave that text unchanged.
     */
    protected void initLanguage() {
        SharePreference sharePreference = SharePreference.getInstance(this);

        toolbar_title.setText( m_app.getString("A300C01") ) ;
        labUnit.setText( m_app.getString("A301T01") ) ;
        labService.setText( m_app.getString("A800T16") ) ;
        // The version label is the looked-up caption followed by the fixed text " 2.024".
        version.setText( m_app.getString("A300T02") + " 2.024");
        tvSubLabLanguage.setText(m_app.getLanguageName());
        deviceName.setText( "LEGEE" );
        labLanguage.setText( m_app.getString("A000T70") );

        int unit = sharePreference.getUnit();
        switch (unit) {
            case 0:
                tvSubLabUnit.setText(m_app.getString("A301T02"));
                break;
            case 1:
                tvSubLabUnit.setText(m_app.getString("A301T03"));
                break;
        }


    }
    /**
     * Shows the saved territory and unit. A territory outside 0..3, or a unit outside 0..1, leaves
     * that label as it is in the layout.
     */
    private void initData(){
        SharePreference sharePreference = SharePreference.getInstance(this);
        int territory = sharePreference.getTerritory();
        switch (territory){
            case 0:
                SystemSettingActivity.this.tvSubLabTerritory.setText(getResources().getString(R.string.territory0));
                break;
            case 1:
                SystemSettingActivity.this.tvSubLabTerritory.setText(getResources().getString(R.string.territory1));
                break;
            case 2:
                SystemSettingActivity.this.tvSubLabTerritory.setText(getResources().getString(R.string.territory2));
                break;
            case 3:
                SystemSettingActivity.this.tvSubLabTerritory.setText(getResources().getString(R.string.territory3));
                break;
            default:
                break;
        }

        int unit = sharePreference.getUnit();
        switch (unit) {
            case 0:
                SystemSettingActivity.this.tvSubLabUnit.setText(m_app.getString("A301T02") );
                break;
            case 1:
                SystemSettingActivity.this.tvSubLabUnit.setText(m_app.getString("A301T03"));
                break;
        }

    }


    public void popTerritoryMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(this);
        getMenuInflater().inflate(R.menu.territory, popupMenu.getMenu());
        popupMenu.show();
    }

    /**
     * Menu item titles are replaced with m_app strings so they follow the app's language, not the
     * menu resource text.
     */
    public void popUnitMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(this);
        getMenuInflater().inflate(R.menu.unit, popupMenu.getMenu());

        Menu menu =popupMenu.getMenu();
        MenuItem menuItem0 = menu.findItem(R.id.unit_item0);
        menuItem0.setTitle( m_app.getString("A301T02") );

        MenuItem menuItem1 = menu.findItem(R.id.unit_item1);
        menuItem1.setTitle( m_app.getString("A301T03") );

        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        SharePreference sharePreference = SharePreference.getInstance(this);
        int nTerritory = sharePreference.getTerritory();
        switch (item.getItemId()) {
            case R.id.territory_item0:
                tvSubLabTerritory.setText(getResources().getString(R.string.territory0));
                sharePreference.setTerritory(0);
                rebootAlert(nTerritory);
                break;
            case R.id.territory_item1:
                tvSubLabTerritory.setText(getResources().getString(R.string.territory1));
                sharePreference.setTerritory(1);
                rebootAlert(nTerritory);
                break;
            case R.id.territory_item2:
                tvSubLabTerritory.setText(getResources().getString(R.string.territory2));
                sharePreference.setTerritory(2);
                rebootAlert(nTerritory);
                break;
            case R.id.territory_item3:
                tvSubLabTerritory.setText(getResources().getString(R.string.territory3));
                sharePreference.setTerritory(3);
                rebootAlert(nTerritory);
                break;
            // Unit changes are stored with no confirmation or restart.
            case R.id.unit_item0:
                tvSubLabUnit.setText(m_app.getString("A301T02") );
                sharePreference.setUnit(0);
                break;
            case R.id.unit_item1:
                tvSubLabUnit.setText(m_app.getString("A301T03"));
                sharePreference.setUnit(1);
                break;
            case R.id.language_item0:
                tvSubLabLanguage.setText(getResources().getString(R.string.language0));
                sharePreference.setLanguage(0);
                // Choice 0 applies the device's default locale and choice 1 applies English; both
                // update the base context configuration and then recreate the activity so the new
                // locale takes effect.
                Locale tchinese = Locale.getDefault();
                Configuration chineseConfiguration = getBaseContext().getResources().getConfiguration();
                chineseConfiguration.locale = tchinese;
                getBaseContext().getResources().updateConfiguration(chineseConfiguration, getBaseContext().getResources().getDisplayMetrics());
                recreate();
                break;
            case R.id.language_item1:
                tvSubLabLanguage.setText(getResources().getString(R.string.language1));
                sharePreference.setLanguage(1);
                Locale english = new Locale("en");
                Configuration enConfiguration = getBaseContext().getResources().getConfiguration();
                enConfiguration.locale = english;
                getBaseContext().getResources().updateConfiguration(enConfiguration, getBaseContext().getResources().getDisplayMetrics());
                recreate();
                break;
            // Returning false tells PopupMenu that this listener did not handle the item.
            default:
                return false;
        }
        return true;
    }

    /**
     * nOriginSelect is the territory that was saved before the new choice was written.
     */
    private void  rebootAlert(int nOriginSelect){
        final EditText inputServer = new EditText(this);

        // The EditText only gives the dialog an initial view; its content is replaced by
        // R.layout.alert_confirm after show().
        final Dialog dialog = new AlertDialog.Builder(this).setView(inputServer).create();
        // Neither a touch outside nor the back key can close this dialog, so the user must pick
        // one of the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        // The layout is set on the window after show(), and the message and button views below are
        // looked up in that layout.
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = window.findViewById(R.id.err_message);
        title.setText(R.string.reconnect_hint);

        LinearLayout llNo = window.findViewById(R.id.llNo);
        LinearLayout sure = window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Cancelling rewrites both the label and the stored territory with the old value,
                // undoing the write made in onMenuItemClick.
                switch (nOriginSelect){
                    case 0:
                        SystemSettingActivity.this.tvSubLabTerritory.setText(getResources().getString(R.string.territory0));
                        break;
                    case 1:
                        SystemSettingActivity.this.tvSubLabTerritory.setText(getResources().getString(R.string.territory1));
                        break;
                    case 2:
                        SystemSettingActivity.this.tvSubLabTerritory.setText(getResources().getString(R.string.territory2));
                        break;
                    case 3:
                        SystemSettingActivity.this.tvSubLabTerritory.setText(getResources().getString(R.string.territory3));
                        break;
                    default:
                        break;
                }
                SharePreference.getInstance(SystemSettingActivity.this).setTerritory(nOriginSelect);
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Confirming keeps the new territory, marks a server change, logs the user out and
                // reinitialises MessageCenter with this activity.
                m_app.setChangeServer(true);
                m_app.logoutUser();
                MessageCenter.getInstance(SystemSettingActivity.this)._init(SystemSettingActivity.this);

                progressDialog = new ProgressDialog(SystemSettingActivity.this);
                progressDialog.setMessage("切換伺服器........");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // After 3000 ms the timer closes the progress dialog if it is still showing,
                // cancels itself, and then always finishes the activity.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                      if(progressDialog.isShowing()){
                                          progressDialog.cancel();
                                          timer.cancel();
                                      }else{
                                          timer.cancel();
                                      }
                                       finish();
                                   }
                               },
                        3000);
            }
        });
    }
}
