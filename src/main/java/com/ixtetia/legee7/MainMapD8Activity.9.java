package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtetia.legee7.publicfile.TinyDB;
import com.calverex.smart.android.device.api.IPropertyCallback;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainMapD8Activity extends ShowFirstD8DialogBaseActivity {
    public List<CurvePoints> itemscurveLastPoints;
    boolean oneTime;
    boolean needOTA;
    String versionData;
    boolean bStartClick;
    /**
     * Counts clicks after the first one within the current two-second window.
     */
    int nClickCount;
    Runnable run;
    boolean bStatusErrorCode;        // true if status has error
    // custom mode
    boolean bSendCleanMode;
    boolean bSendCleanBarChange;

    public Handler mHandler;

    public void gotoUpgradeFW() {
        oneTime = false;
        Intent iSet = new Intent(this, DeviceSettingD8Activity.class);
        Bundle b = new Bundle();
        // The settings screen gets AutoOTA=Y. needOTA and the stored status version are cleared
        // before it starts.
        iSet.putExtra("AutoOTA", "Y");
        needOTA = false;
        mLEGEEDevice.sdata_status_version = null;
        startActivity(iSet);
    }

    public void gotoNextState() {
        // to next state
        bGetStatusOK = true;
        updateUIByDevice();

        // Only Get_Device_Status moves on, to Check_Device_Owner. In any other state this just
        // marks the status as read and refreshes the UI.
        if (view_state == Control_View_State.Get_Device_Status) {
            view_state = Control_View_State.Check_Device_Owner;
            processViewState();
        }
    }

    public boolean doCheckFWVersion() {
        // The D7 app checks the remote D8 versions, which include the alpha build.
        if (m_app.isD7App())
            return doCheckFWVersionRemoteD8();
        if (m_app.sFWVersion == null) {
            return false;
        }
        // Strips the first character and all dots, then compares whole numbers: "V1.2.3" becomes
        // 123. A remainder that is not all digits makes Integer.parseInt throw
        // NumberFormatException, and an empty string makes substring(1) throw.
        String newversion = versionData.substring(1).replace(".", "");
        String sNewVersion = mLEGEEDevice.sFWVersion.substring(1).replace(".", "");
        int newV = Integer.parseInt(sNewVersion);
        int curv = Integer.parseInt(newversion);
        Log.d("MainMapD8Activity", "OTA version " + sNewVersion + "now=" + newversion);

        return newV > curv;
    }

    public boolean doCheckFWVersionRemoteD8() {
        // A device in firmware test mode for this MAC address is never offered an upgrade here.
        if (m_app.isFWTestMode(mLEGEEDevice.macAddress))
            return false;
        if (m_app.sFWVersion == null) {
            return false;
        }
        String newversion = versionData.substring(1).replace(".", "");
        String sNewVersion = mLEGEEDevice.sFWVersion.substring(1).replace(".", "");
        String sAlphaNewVersion = mLEGEEDevice.sAlphaFWVersion.substring(1).replace(".", "");
        int newV = Integer.parseInt(sNewVersion);
        int curv = Integer.parseInt(newversion);
        int newAlphaV = Integer.parseInt(sAlphaNewVersion);
        // The newer of the release and alpha versions counts as the target, so an alpha build of
        // 125 beats a release of 124 for a device on 123.
        if (newAlphaV > newV)
            newV = newAlphaV;
        Log.d("MainMapD8Activity", "OTA version " + sNewVersion + "now=" + newversion);
        return newV > curv;
    }

    public boolean doCheckTestFWVersion() {
        if (m_app.sFWVersion == null) {
            return false;
        }
        String newversion = versionData.substring(1).replace(".", "");
        // The target is the app-wide test firmware version, not the device's own release version.
        String sNewVersion = m_app.sTestFWVersion.substring(1).replace(".", "");
        int newV = Integer.parseInt(sNewVersion);
        int curv = Integer.parseInt(newversion);
        Log.d("MainMapD8Activity", "OTA version " + sNewVersion + "now=" + newversion);

        return newV > curv;
    }

    public boolean doCheckFWSuggestVersion() {
        if (m_app.sFWSuggestVersion == null) {
            return false;
        }
        String newversion = versionData.substring(1).replace(".", "");
        // Same digit-stripping comparison as doCheckFWVersion, against the suggested version.
        String sNewVersion = mLEGEEDevice.sFWSuggestVersion.substring(1).replace(".", "");
        int newV = Integer.parseInt(sNewVersion);
        int curv = Integer.parseInt(newversion);
        Log.d("MainMapD8Activity", "OTA suggest version " + sNewVersion + "now=" + newversion);

        return newV > curv;
    }

    // touch regions of the clean mode selector; region 8 is the center rectangle
    public void setupPolygonArray() {
        // Appends nine entries and then fills them by fixed index, so the list must be empty on
        // entry. A second call would leave indexes 0 to 8 pointing at the first set.
        for (int i = 0; i < 9; i++) {
            CurvePoints cp = new CurvePoints();

            itemscurveLastPoints.add(cp);
        }
        // region 0
        CurvePoints cp = itemscurveLastPoints.get(0);
        // first point
        cp.curveLastPoints[0].x = 366;
        cp.curveLastPoints[0].y = 100;
        // second point
        cp.curveLastPoints[1].x = 711;
        cp.curveLastPoints[1].y = 100;
        // third point
        cp.curveLastPoints[2].x = 616;
        cp.curveLastPoints[2].y = 331;
        // 4th point
        cp.curveLastPoints[3].x = 460;
        cp.curveLastPoints[3].y = 331;
        // region 1
        cp = itemscurveLastPoints.get(1);
        // first point
        cp.curveLastPoints[0].x = 711;
        cp.curveLastPoints[0].y = 100;
        // second point
        cp.curveLastPoints[1].x = 966;
        cp.curveLastPoints[1].y = 350;
        // third point
        cp.curveLastPoints[2].x = 738;
        cp.curveLastPoints[2].y = 446;
        // 4th point
        cp.curveLastPoints[3].x = 616;
        cp.curveLastPoints[3].y = 331;
        // region 2
        cp = itemscurveLastPoints.get(2);
        // first point
        cp.curveLastPoints[0].x = 966;
        cp.curveLastPoints[0].y = 350;
        // second point
        cp.curveLastPoints[1].x = 974;
        cp.curveLastPoints[1].y = 708;
        // third point
        cp.curveLastPoints[2].x = 748;
        cp.curveLastPoints[2].y = 612;
        // 4th point
        cp.curveLastPoints[3].x = 738;
        cp.curveLastPoints[3].y = 446;
        // region 3
        cp = itemscurveLastPoints.get(3);
        // first point
        cp.curveLastPoints[0].x = 974;
        cp.curveLastPoints[0].y = 708;
        // second point
        cp.curveLastPoints[1].x = 726;
        cp.curveLastPoints[1].y = 962;
        // third point
        cp.curveLastPoints[2].x = 632;
        cp.curveLastPoints[2].y = 734;
        // 4th point
        cp.curveLastPoints[3].x = 748;
        cp.curveLastPoints[3].y = 612;
        // region 5
        cp = itemscurveLastPoints.get(5);
        // first point
        cp.curveLastPoints[0].x = 102;
        cp.curveLastPoints[0].y = 360;
        // second point
        cp.curveLastPoints[1].x = 366;
        cp.curveLastPoints[1].y = 100;
        // third point
        cp.curveLastPoints[2].x = 460;
        cp.curveLastPoints[2].y = 331;
        // 4th point
        cp.curveLastPoints[3].x = 334;
        cp.curveLastPoints[3].y = 456;
        // region 4
        cp = itemscurveLastPoints.get(4);
        // first point
        cp.curveLastPoints[0].x = 112;
        cp.curveLastPoints[0].y = 716;
        // second point
        cp.curveLastPoints[1].x = 102;
        cp.curveLastPoints[1].y = 360;
        // third point
        cp.curveLastPoints[2].x = 334;
        cp.curveLastPoints[2].y = 456;
        // 4th point
        cp.curveLastPoints[3].x = 340;
        cp.curveLastPoints[3].y = 620;
        // region 6
        cp = itemscurveLastPoints.get(6);
        // first point
        cp.curveLastPoints[0].x = 364;
        cp.curveLastPoints[0].y = 908;
        // second point
        cp.curveLastPoints[1].x = 112;
        cp.curveLastPoints[1].y = 716;
        // third point
        cp.curveLastPoints[2].x = 340;
        cp.curveLastPoints[2].y = 620;
        // 4th point
        cp.curveLastPoints[3].x = 460;
        cp.curveLastPoints[3].y = 740;
        // region 7
        cp = itemscurveLastPoints.get(7);
        // first point
        cp.curveLastPoints[0].x = 726;
        cp.curveLastPoints[0].y = 962;
        // Second point
        cp.curveLastPoints[1].x = 364;
        cp.curveLastPoints[1].y = 968;
        // 3rd point
        cp.curveLastPoints[2].x = 460;
        cp.curveLastPoints[2].y = 740;
        // 4th point
        cp.curveLastPoints[3].x = 632;
        cp.curveLastPoints[3].y = 734;
        // region 8, center rect
        cp = itemscurveLastPoints.get(8);
        // first point
        cp.curveLastPoints[0].x = 360;
        cp.curveLastPoints[0].y = 407;
        // Second point
        cp.curveLastPoints[1].x = 360;
        cp.curveLastPoints[1].y = 666;
        // 3rd point
        cp.curveLastPoints[2].x = 708;
        cp.curveLastPoints[2].y = 666;
        // 4th point
        cp.curveLastPoints[3].x = 708;
        cp.curveLastPoints[3].y = 407;
    }

    // more than 3 further clicks within 2 seconds open the engineering mode
    public void onEngClick() {
        // The first click only opens a two-second window and is not counted. The timer then needs
        // nClickCount above 3, so at least five taps in total open engineering mode.
        if (!bStartClick) {
            bStartClick = true;
            nClickCount = 0;

            final Timer mtimer = new Timer();
            mtimer.schedule(new TimerTask() {
                // This runs on the Timer thread, so it reaches the UI only through mHandler
                // messages.
                public void run() {
                    mtimer.cancel();
                    bStartClick = false;
                    if (nClickCount > 3) {
                        TinyDB Db = new TinyDB(MainMapD8Activity.this);
                        // A stored EngineeringMode of 1 chooses direct entry; any other value
                        // takes the SHOW_Engineering_MODE path.
                        if (Db.getInt("EngineeringMode") == 1)
                            mHandler.sendEmptyMessage(handler_key.DIRECT_SHOW_Engineering_MODE.ordinal());
                        else
                            mHandler.sendEmptyMessage(handler_key.SHOW_Engineering_MODE.ordinal());
                    }
                    nClickCount = 0;
                }
            }, 2 * 1000);
        } else {
            nClickCount++;
        }
    }

    /*
      Selection mode of operation
     */
    public void processCleanModeChange(final Point pt) {
        // Get screen area
        final int nMode = getModeCleanSelect(pt);
        // region 8 = Engineering mode
        if (nMode == 8) {
            onEngClick();
            return;
        }
        // If the status has an error, ignore this command
        if (bStatusErrorCode) {
            return;
        }
        // Switch current mode
        if (nMode != -1 && nLastCleanMode != nMode) {
            showProgress("執行命令,請稍候....", 2000);
            // The send is posted to the main looper, so it runs on a later pass after showProgress
            // has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // to mark do send command of clean mode
                    bSendCleanMode = true;
                    sendCommand("4", nMode);
                }
            });
        }
        // Region 7 opens the custom page even when it is already the current mode, because this
        // check is outside the mode-change test.
        if (nMode == 7)
            showCustomModePage();
    }

    /*
   Returns the index of the touched region, or -1 if none
    */
    public int getModeCleanSelect(final Point pt) {
        int i;
        // Regions are tested in index order, so a point inside more than one region goes to the
        // lowest index.
        for (i = 0; i < 9; i++) {
            if (itemscurveLastPoints.get(i).ptInPolygon(pt)) {
                break;
            }
        }
        if (i >= 9)
            return -1;

        // Returns 0 to 8, or -1 when no region holds the point.
        return i;
    }

    SeekBar sparySB, suctionSB, brushSB, wlkSB,freqSB;
    ImageView ivSpray;
    TextView tv_spray, tv_suction,tv_brush,tv_wlk,tv_freq,toolbar_title_clean_mode;
    TextView suctiontx, brushtx, wlktx, freqtx;

    /*
      Custom Mode UI
     */
    public void initCleanmodeView(final Window window) {
        suctiontx = (TextView) window.findViewById(R.id.suctiontx);
        brushtx = (TextView) window.findViewById(R.id.brushtx);
        wlktx = (TextView) window.findViewById(R.id.wlktx);
        freqtx = (TextView) window.findViewById(R.id.freqtx);

        tv_spray = (TextView) window.findViewById(R.id.tv_spray);
        tv_suction = (TextView) window.findViewById(R.id.tv_suction);
        tv_brush = (TextView) window.findViewById(R.id.tv_brush);
        tv_wlk = (TextView) window.findViewById(R.id.tv_wlk);
        tv_freq = (TextView) window.findViewById(R.id.tv_freq);

        ivSpray = (ImageView) window.findViewById(R.id.sprayig);
        suctionSB = (SeekBar) window.findViewById(R.id.suctionsb);
        sparySB = (SeekBar) window.findViewById(R.id.spraysb);
        brushSB = (SeekBar) window.findViewById(R.id.brushsb);
        wlkSB = (SeekBar) window.findViewById(R.id.wlksb);
        freqSB = (SeekBar) window.findViewById(R.id.freqsb);
        toolbar_title_clean_mode = (TextView) window.findViewById(R.id.toolbar_title_clean_mode);
    }

    private void initCleanmodeEvent() {
        sparySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Labels and the spray image change only when the drag ends, not while the bar
                // moves.
                updateSparyImage(sparySB.getProgress() + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        brushSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                brushtx.setText("" + (seekBar.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        suctionSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setSuctionString(seekBar.getProgress() + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        wlkSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                wlktx.setText("" + (seekBar.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        freqSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                freqtx.setText("" + (seekBar.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    /**
     * Initialize Custom Mode Multi Languages
     */
    private void initCleanmodeLanguage() {
        tv_spray.setText(m_app.getString("A5-4-100T10"));
        tv_suction.setText(m_app.getString("A5-4-100T11"));
        tv_brush.setText(m_app.getString("A5-4-100T14"));
        tv_wlk.setText(m_app.getString("A5-4-100T13"));
        tv_freq.setText(m_app.getString("A5-4-100T12"));
        toolbar_title_clean_mode.setText(m_app.getString("A5-300T53"));
    }

    /*
   Show the custom mode dialog screen
    */
    void showCustomModePage() {
        EditText et = new EditText(this);
        AlertDialog dialog3;

        dialog3 = new AlertDialog.Builder(this).setView(et).create();
        dialog3.setCanceledOnTouchOutside(false);
        // show() comes first because AlertDialog installs its own layout when first shown. Setting
        // the content afterwards makes custom_mode_page_d8 replace it.
        dialog3.show();

        Window window = dialog3.getWindow();
        window.setContentView(R.layout.custom_mode_page_d8);

        WindowManager.LayoutParams params =
                window.getAttributes();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The view fields must be bound here before the listeners, texts and device values below
        // use them.
        initCleanmodeView(window);
        initCleanmodeEvent();
        initCleanmodeLanguage();

        // update UI at custom mode
        updateCustomModeData();

        LinearLayout lnCancel = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout lnOK = (LinearLayout) window.findViewById(R.id.llSure);
        initOkCancel(window);
        // Cancel: restore the device values
        lnCancel.setOnClickListener(view -> {
            dialog3.cancel();
            updateCustomModeData();
        });
        // OK
        lnOK.setOnClickListener(view -> {
            dialog3.cancel();
            sendCommandCleanBar();
        });
    }

    // five cleaning parameters as two-digit hex values:
    // spray, suction, brush, walk speed, cleaning frequency
    public void sendCommandCleanBar() {
        showProgress("執行命令,請稍候....", 2000);
        // SeekBar progress starts at 0 and device levels start at 1, hence the +1. Levels
        // 3,5,2,1,4 give "0305020104"; Locale.ENGLISH keeps the hex digits ASCII.
        String hexStr = String.format(Locale.ENGLISH, "%02x%02x%02x%02x%02x", sparySB.getProgress() + 1, suctionSB.getProgress() + 1,
                brushSB.getProgress() + 1, wlkSB.getProgress() + 1, freqSB.getProgress() + 1);
        mLEGEEDevice.sendCleaningParameterCommand(hexStr);
        // to update custom mode
        bSendCleanBarChange = true;
    }

    /*
   Hide the progress once the clean parameters were sent
    */
    public void updateCustomMode() {
        // Only the first update after a send hides the progress; later updates do nothing until
        // the next send.
        if (bSendCleanBarChange) {
            doHideProgress();
            bSendCleanBarChange = false;
        }
    }

    /*
     Suction level text, level 5 shows "Max"
     */
    public void setSuctionString(int nLevel) {
        // Level 5 is the top suction level and shows "Max" instead of a number.
        if (nLevel == 5)
            suctiontx.setText("Max");
        else
            suctiontx.setText("" + nLevel);
    }

    /*
       Spray image by spray level
     */
    public void updateSparyImage(final int nLevel) {
        // Level 1 or lower means spray off; any higher level shows it on.
        if (nLevel <= 1)
            ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_off);
        else{
            ivSpray.setImageResource(R.drawable.talent_clean_mode_spray_on);}
    }

    /*
   Update current custom mode on the form
    */
    public void updateCustomModeData() {
        // Device levels are 1-based, so the bars get level - 1. A level of 0 gives -1, which
        // ProgressBar clamps to 0.
        sparySB.setProgress(mLEGEEDevice.data_mode_spray_level - 1);
        suctionSB.setProgress(mLEGEEDevice.data_mode_vacuum_level - 1);
        setSuctionString(mLEGEEDevice.data_mode_vacuum_level);
        brushSB.setProgress(mLEGEEDevice.data_mode_mopping_freq - 1);
        brushtx.setText("" + mLEGEEDevice.data_mode_mopping_freq);
        wlkSB.setProgress(mLEGEEDevice.data_mode_walk_speed - 1);
        wlktx.setText("" + mLEGEEDevice.data_mode_walk_speed);
        freqSB.setProgress(mLEGEEDevice.data_mode_cleaning_freq - 1);
        freqtx.setText("" + mLEGEEDevice.data_mode_cleaning_freq);
        updateSparyImage(mLEGEEDevice.data_mode_spray_level);
    }

    // on disconnect
    @Override
    public void showDeviceDisconnectDialog() {
        Log.d("MainMapD8Activity", " showDeviceDisconnectDialog");
		// Without wifi backup the base dialog is used. Otherwise only the first disconnect while
		// bFirstCheckConnect is true queries the device, and later calls return at once.
		if (!mLEGEEDevice.isSupportWifiBackup()) {
            super.showDeviceDisconnectDialog();
            return;
        }
        if (!bFirstCheckConnect) {
            Log.d("MainMapD8Activity", " showDeviceDisconnectDialog !bFirstCheckConnect");
            return;
        }
        bFirstCheckConnect = false;
        m_app.bNoneNetworkBack = false;

        // No device query is started for an activity that is already closing.
        if (isFinishing()) {
            return;
        }

        getDeviceInfo();
    }

    @Override
    public void getDeviceInfo() {
        ((LEGEE7) mLEGEEDevice).device.getDeviceProperty(new IPropertyCallback<Map>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                // On error the fallback string and the hotspot-offline message are used, the same
                // as when Info is missing.
                sHotSpotInfo = m_app.getString("A9900T01");
                handlerNice.sendEmptyMessage(ActionKey.SHOW_HOTSPOT_OFFLINE.ordinal());
            }

            @Override
            public void onSuccess(Map s) {
                // A WifiList entry wins. Without it, an Info of exactly four comma-separated
                // fields shows the last two, e.g. "a,b,c,d" becomes "c/d".
                sHotSpotInfo = (String) s.get("WifiList");
                if (sHotSpotInfo == null) {
                    String sinfo = (String) s.get("Info");
                    if (sinfo != null) {
                        String[] sinfodata = sinfo.split(",");
                        if (sinfodata.length == 4) {// ssid data
                            sHotSpotInfo = String.format(Locale.ENGLISH, "%s/%s", sinfodata[2], sinfodata[3]);
                        }
                        // The offline page is shown even when Info does not have four fields;
                        // sHotSpotInfo then stays null.
                        mHandler.sendEmptyMessage(handler_key.SHOW_OFFLINE_PAGE.ordinal());
                    } else {
                        Log.d("MainMapD8Activity", "getSaveWifiList Info=nil");
                        sHotSpotInfo = m_app.getString("A9900T01");
                        handlerNice.sendEmptyMessage(ActionKey.SHOW_HOTSPOT_OFFLINE.ordinal());
                    }
                } else {
                    mHandler.sendEmptyMessage(handler_key.SHOW_OFFLINE_PAGE.ordinal());
                }
            }
        });
    }
}
