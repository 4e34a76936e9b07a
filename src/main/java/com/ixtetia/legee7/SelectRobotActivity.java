/*
 * Lets the user pick which robot model to add. On the first resume it downloads a model file, and
 * if the download or parsing fails it falls back to a bundled asset copy. It keeps only models
 * whose country list includes the current region index or 8888. The kept names fill
 * displayDeviceModelList, whose positions match the image views in imageViewlList one to one, so
 * tapping view i picks model i. Picking D7 or D8 first reads the properties of each backed-up
 * device one at a time, chained through the Handler, before opening the setup screen; picking
 * LEGEE7 opens it straight away.
 */
package com.ixtetia.legee7;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.draw.PublicDef;
import com.calverex.smart.android.device.api.IPropertyCallback;
import com.calverex.smart.home.sdk.ThingHomeSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectRobotActivity extends EltadorAppCompatActivity {
    public static final String LOGCAT = "8888";

    ImageView ivLegee7;
    ImageView ivLegee688;
    ImageView ivLegeed8;

    LinearLayout layout_Legeed8;

    /**
     * Cursor and size for the walk in getNextDeviceProperty; nCurrentIndex is the next position to
     * read and is advanced before each request is sent.
     */
    int nCurrentIndex = 0;
    int nTotalCount = 0;

    public static final String MODEL_FILE_URL_D8 = "http://www.robot-vendor.example/legee_document/LEGEED7/";
    public static final String MODEL_FILE_URL = "http://www.robot-vendor.example/legee_document/LEGEE7/";
    /**
     * Joined to a base folder by getAdInfoURL, and also the asset name that loadLocalModel reads
     * when the download cannot be used.
     */
    public static final String MODEL_FILE_DEVELOP = "LegeeApp_revealModel.txt";
    public static final String MODEL_FILE_DEVELOP_TEST = "LegeeApp_revealModel.txt";

    /**
     * When true, onPostExecute ignores the downloaded text and uses the bundled asset instead;
     * downloadModelInfo clears it before each run.
     */
    boolean bServerTimeout = false;
    /**
     * Parsed model file read by getModelList and checkModelStatus; it needs a "model_list" string
     * plus one object per listed name with a "country" string.
     */
    JSONObject  jsonModel = null;
    String[]    arrayModel = null;
    /**
     * Models to show, in order; index i matches imageViewlList index i and the index that tapping
     * that view passes to onAddDevice.
     */
    ArrayList<String> displayDeviceModelList = new ArrayList<String>();
    ArrayList<ImageView> imageViewlList = new ArrayList<ImageView>();
    /**
     * Set on the first onResume so the model file is fetched only once per activity instance.
     */
    boolean bGetModel = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance is handed to doRestart, and onCreate returns before super.onCreate,
        // so no layout or views are set up here.
        if (savedInstanceState != null){
            doRestart(SelectRobotActivity.this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_robot);
        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage(){
        toolbar_title.setText(m_app.getString("A600T02"));
    }

    public void initView() {
        initToolbarView();

        ivLegee7=(ImageView) findViewById(R.id.ivLegee7);
        ivLegee688=(ImageView) findViewById(R.id.ivLegee688);
        ivLegeed8=(ImageView) findViewById(R.id.ivLegeed8);

        layout_Legeed8=(LinearLayout) findViewById(R.id.layout_Legeed8);

        // Insertion order fixes the slots: 0 is ivLegeed8, 1 is ivLegee688, 2 is ivLegee7,
        // matching the indexes the click listeners pass. The model a slot shows is set by
        // UpdateDeviceUI, not by the view id.
        imageViewlList.add(ivLegeed8);
        imageViewlList.add(ivLegee688);
        imageViewlList.add(ivLegee7);
    }

    private void initEvent() {
        initToolbarEvent();

        ivLegeed8.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                onAddDevice(0);
            }
        });

        ivLegee688.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                onAddDevice(1);
            }
        });

        ivLegee7.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                onAddDevice(2);
            }
        });
    }

    public  void onAddDevice(int index) {
        // Resolves the slot to whatever model checkModelStatus placed there, so the middle view
        // may start D7 setup. Names compare case-insensitively, and an unrecognised name is
        // treated as D8.
        String sModel = this.displayDeviceModelList.get(index);
        if (sModel.compareToIgnoreCase("LEGEE_D8")==0)
            addLegeeD8();
        else if (sModel.compareToIgnoreCase("LEGEE_D7")==0)
            addLegeeD7();
        else if (sModel.compareToIgnoreCase("LEGEE7")==0)
            addLegee7();
        else
            addLegeeD8();
    }

    /**
     * Starts a fresh pass over the backed-up device ids: it resets the cursor and clears the
     * stored property map. It then starts the chain, or goes straight to setup when there are no
     * devices.
     */
    public void doBackupDeviceProperty() {
        this.nCurrentIndex = 0;
        this.nTotalCount = m_app.wifiBackupDeviceList.size();
        m_app.deviceProopertyList.clear();
        if (this.nTotalCount > 0)
            getNextDeviceProperty();
        else
            doAddLegeeD7();
    }

    public  void addLegeeD7() {
        m_app.activeAddModel = LEGEE.LegeeModel.Model_LEGEED7;
        doBackupDeviceProperty();
    }

    public  void addLegeeD8() {
        m_app.activeAddModel = LEGEE.LegeeModel.Model_LEGEED8;
        doBackupDeviceProperty();
    }

    /**
     * One step of the sequential walk. With three ids, calls one to three read indexes 0, 1 and 2;
     * the fourth call finds the cursor at the count, hides the progress and opens setup. Progress
     * is shown only before the first id.
     */
    public void getNextDeviceProperty() {
        if (this.nCurrentIndex < this.nTotalCount) {
            String sDevId = m_app.wifiBackupDeviceList.get(this.nCurrentIndex);
            if (this.nCurrentIndex == 0)
                showProgress("getBackupWifiList,請稍候...", 10000);
            this.nCurrentIndex++;
            getDeviceProperty(sDevId);
        }
        else {
            hideProgress();
            doAddLegeeD7();
        }
    }

    public void getDeviceProperty(final String sDevId) {
        // Both outcomes post GET_NEXT_DEVICE_PROPERTY, so the handler re-enters
        // getNextDeviceProperty on the main thread and one failing device does not stop the walk.
        // Only a success stores a map under that id.
        ThingHomeSdk.newDeviceInstance(sDevId).getDeviceProperty(new IPropertyCallback<Map>() {
            @Override
            public void onError(String s, String s1) {
                handler.sendEmptyMessage(handler_key.GET_NEXT_DEVICE_PROPERTY.ordinal());
                Log.d(LOGCAT, "onError " + s1);
            }

            @Override
            public void onSuccess(Map map) {
                m_app.deviceProopertyList.put(sDevId, map);
                SDKLog.c("12345 sDevId=" + sDevId + ",map=" + map.toString());
                handler.sendEmptyMessage(handler_key.GET_NEXT_DEVICE_PROPERTY.ordinal());
                Log.d(LOGCAT, "onSuccess "+ map.toString());
            }
        });
    }

    /**
     * Shared by D7 and D8 after the property walk; the chosen model travels in
     * m_app.activeAddModel, and a PublicDef flag picks the older or newer setup screen.
     */
    public void doAddLegeeD7() {
        if( PublicDef.getInstance().isUseAddRobotOld()) {
            Intent goMachines = new Intent(SelectRobotActivity.this, OpenLegee7Activity.class);
            startActivity(goMachines);
        }
        else {
            Intent goMachines = new Intent(SelectRobotActivity.this, Legee7MachinesActivity.class);
            startActivity(goMachines);
        }
    }

    /**
     * Unlike D7 and D8, LEGEE7 skips the backed-up device property walk and opens setup at once.
     */
    public void addLegee7() {
        m_app.activeAddModel = LEGEE.LegeeModel.Model_LEGEE7;
        if( PublicDef.getInstance().isUseAddRobotOld()) {
            Intent goMachines = new Intent(SelectRobotActivity.this, OpenLegee7Activity.class);
            startActivity(goMachines);
        }
        else {
            Intent goMachines = new Intent(SelectRobotActivity.this, Legee7MachinesActivity.class);
            startActivity(goMachines);
        }
    }

    public void addLegee688() {
        Intent goMachines = new Intent(SelectRobotActivity.this, MachinesActivity.class);
        goMachines.putExtra("Trigger", "Y");
        startActivity(goMachines);
    }

    @Override
    public void sessionInvalid() {
        finish();
    }

    /**
     * doInBackground reads the whole response as text; onPostExecute then parses it and updates
     * the views on the main thread.
     */
    private class DownloadModelInfoTask extends AsyncTask<String, Void, Boolean> {
        String  sJsonTxt = "";
        int     errType = 0;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            BufferedReader in = null;
            try {
                // This is a static setting, so it turns off redirect following for every
                // HttpURLConnection created later in the process, not only this request.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(params[0]);

                String str;

                in = new BufferedReader(new InputStreamReader(
                        url.openStream()));

                String inputLine;
                StringBuilder builder = new StringBuilder();
                // Each line is re-joined with a trailing newline, which the JSON parser treats as
                // whitespace.
                while ((inputLine = in.readLine()) != null) {
                    builder.append(inputLine + "\n");
                }

                in.close();
                str= builder.toString();
                sJsonTxt = str;

            } catch (Exception e) {
                errType = R.string.fw_upgrade_info_err;
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A timed-out run returns before hideProgress and uses the asset rather than the
            // fetched text.
            if (bServerTimeout == true) {
                Log.d(LOGCAT, "bServerTimeout");
                loadLocalModel();
                return;
            }

            hideProgress();

            // A JSON or number error raised inside checkModelStatus lands in the catch, and the
            // asset run clears any partly built list before filling it again.
            if (result) {
                try {
                    jsonModel = new JSONObject(sJsonTxt);
                    checkModelStatus();
                } catch (JSONException | NumberFormatException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                    loadLocalModel();
                }


            } else {
                loadLocalModel();
            }
        }

    }

    /**
     * The base folder depends on whether this is the D7 app, and test mode selects
     * MODEL_FILE_DEVELOP_TEST as the file name.
     */
    public String getAdInfoURL() {
        if (m_app.isD7App()) {
            if (m_app.isContenTestMode()) {
                return MODEL_FILE_URL_D8 + MODEL_FILE_DEVELOP_TEST;
            } else {
                return MODEL_FILE_URL_D8 + MODEL_FILE_DEVELOP;
            }
        }
        else {
            if (m_app.isContenTestMode()) {
                return MODEL_FILE_URL + MODEL_FILE_DEVELOP_TEST;
            } else {
                return MODEL_FILE_URL + MODEL_FILE_DEVELOP;
            }
        }
    }

    public void downloadModelInfo() {
        DownloadModelInfoTask downloadModelInfoTask =
                new DownloadModelInfoTask();
        String AD_INFO_URL = getAdInfoURL();
        showProgress("DownloadModelInfoTask", 10000);
        // Cleared before execute so a timeout flag left by an earlier run cannot divert this
        // result.
        bServerTimeout = false;
        downloadModelInfoTask.execute(AD_INFO_URL);
    }

    /**
     * Rebuilds the shown list from jsonModel. Example: region index 2 with country "1,2" keeps the
     * model, while "1,3" drops it. If a listed name has no object or no country string, filtering
     * stops and the three defaults are shown.
     */
    public  void  checkModelStatus() {
        boolean bInclude = false;
        int nCurRegIndex = m_app.getCurrentRegIndex();
        displayDeviceModelList.clear();

        if (getModelList()) {
            for (int i=0 ; i<arrayModel.length ; i++) {
                String sModel = arrayModel[i];
                bInclude = false;
                JSONObject jsonSubModel = null;
                try {
                    jsonSubModel = jsonModel.getJSONObject(sModel);
                } catch (JSONException e) {
                    createDefaultDeviceList();
                    return;
                }
                String sCountry = null;
                try {
                    sCountry = jsonSubModel.getString("country");
                } catch (JSONException e) {
                    createDefaultDeviceList();
                    return;
                }

                String[] countryArray = sCountry.split(",");
                for (int j=0 ; j<countryArray.length ; j++) {
                    // Each entry must be a plain integer. An entry such as " 3" makes
                    // Integer.valueOf throw NumberFormatException, which onPostExecute catches.
                    int nCountryValue = Integer.valueOf(countryArray[j]);
                    // 8888 marks a model shown in every region
                    if ((nCurRegIndex == nCountryValue) || (nCountryValue == 8888)) {
                        bInclude = true;
                        break;
                    }
                }
                if (bInclude)
                    displayDeviceModelList.add(sModel);
            }
            // Views are only made visible here, never hidden; with two kept models only slots 0
            // and 1 get an image, and slot 2 keeps its layout state.
            UpdateDeviceUI();
        }
        else
            createDefaultDeviceList();
    }

    /**
     * Gives the i-th view the drawable for the i-th name and shows it; a name matching none of the
     * three leaves the current image but still shows the view.
     */
    public void UpdateDeviceUI() {
        int nSize = displayDeviceModelList.size();
        for (int i=0 ; i<nSize ; i++) {
            String sModel = displayDeviceModelList.get(i);
            ImageView imageview = imageViewlList.get(i);
            if (sModel.compareToIgnoreCase("LEGEE_D8")==0)
                imageview.setImageResource(R.drawable.add_legeed8);
            else if (sModel.compareToIgnoreCase("LEGEE_D7")==0)
                imageview.setImageResource(R.drawable.add_legeed7);
            else if (sModel.compareToIgnoreCase("LEGEE7")==0)
                imageview.setImageResource(R.drawable.add_legee7);
            imageview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fallback used when the model file cannot be interpreted; it shows D8, D7 and LEGEE7 in slots
     * 0 to 2.
     */
    public void createDefaultDeviceList() {
        displayDeviceModelList.clear();
        displayDeviceModelList.add("LEGEE_D8");
        displayDeviceModelList.add("LEGEE_D7");
        displayDeviceModelList.add("LEGEE7");

        UpdateDeviceUI();
    }

    /**
     * Returns false and leaves arrayModel null when "model_list" is missing or empty. Names are
     * not trimmed, so "LEGEE7, LEGEE_D8" looks up " LEGEE_D8", and that lookup failure leads to
     * the defaults.
     */
    public boolean getModelList() {
        arrayModel = null;
        boolean bResult = false;
        try {
            String sModelList = jsonModel.getString("model_list");
            if (sModelList.length() == 0)
                return false;
            arrayModel = sModelList.split(",");
            bResult = true;
        } catch (JSONException e) {

        }
        return bResult;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8; returns
     * null after an I/O failure.
     */
    public String loadJSONFromAsset(Context context, String sAssetFileName) {
        String json = null;

        try {
            InputStream inputStream = context.getAssets().open(sAssetFileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;

        }
        return json;
    }

    /**
     * Runs the same filter on the bundled copy; a JSON error only prints a stack trace and leaves
     * the shown list as it was.
     */
    public void loadLocalModel() {
        String sJsonTxt = loadJSONFromAsset(this, MODEL_FILE_DEVELOP);

        try {
            jsonModel = new JSONObject(sJsonTxt);
            if (jsonModel != null) {
                checkModelStatus();
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (bGetModel == false) {
            bGetModel = true;
            downloadModelInfo();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        private AlertDialog myDialog;
        private TextView dialog_name;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what carries a handler_key ordinal, so reordering the enum changes which case a
            // posted value runs.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    break;
                case GET_NEXT_DEVICE_PROPERTY:
                    getNextDeviceProperty();
                    break;
                default:
                    break;
            }
        }
    };
    private enum handler_key {
        UPDATE_UI,
        GET_NEXT_DEVICE_PROPERTY
    }
}
