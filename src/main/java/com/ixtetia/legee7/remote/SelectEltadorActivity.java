/*
 * Lets the user pick a device model to add, showing two rows of up to four model images whose
 * contents come from a JSON model list. On the first resume the list is fetched over HTTP in a
 * background task. A successful fetch is cached in TinyDB under "ModelData"; any failure falls
 * back to that cache, then to a bundled asset file, then to a fixed default list. Whichever JSON
 * is used, both comma-separated model lists are filtered by the app's current region before the
 * image views are filled and tagged with a ModelHolder. Tapping an image stores its model on the
 * application object and opens SearchBluetoothActivity, and once the rows are drawn the activity
 * asks for fine location permission if it lacks it.
 */
package com.ixtetia.legee7.remote;

import android.Manifest;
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
import android.widget.TextView;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.R;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import tw.com.eltador.windowframework.WindowEltador;

public class SelectEltadorActivity extends EltadorAppCompatActivity implements
        EasyPermissions.PermissionCallbacks{

    /**
     * The single permission requested and checked throughout; EasyPermissions.hasPermissions
     * reports true only when every entry in the array is granted.
     */
    private static String[] PERMISSION_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private static final int REQUEST_CODE_SETTING = 100;
    private static final int REQUEST_PERMISSION_LOCATION = 124;

    public static final String LOGCAT = "8888";

    public static final String ELTADOR_MAIN_URL = "http://www.appvendor.example/app_document/";
    public static final String ELTADOR_MODEL_FILE = "EltadorApp_Model_info.txt";
    public static final String ELTADOR_MODEL_FILE_TEST = "EltadorApp_Model_info_test.txt";


    ImageView ivHobotr3;
    ImageView ivEltador388;
    ImageView ivEltador368;
    ImageView ivEltador198;

    ImageView ivHobots5;
    ImageView ivEltador2s;
    ImageView ivEltador298;
    ImageView ivHobotd288;

    int nCurrentIndex = 0;
    int nTotalCount = 0;

    /**
     * Read in onPostExecute; when true the downloaded result is ignored and the cached or bundled
     * data is used instead.
     */
    boolean bServerTimeout = false;

    /**
     * The JSON currently driving the display, whether downloaded, cached or read from assets;
     * getModelList and parserDeviceList both read it.
     */
    JSONObject jsonModel = null;

    /**
     * Raw model names split from model_list1 and model_list2, before region filtering.
     */
    String[] arrayModel1 = null, arrayModel2 = null;
    ArrayList<String> displayDeviceModelList1 = new ArrayList<>();
    ArrayList<String> displayDeviceModelList2 = new ArrayList<>();
    /**
     * Fixed image slots per row; slot i shows the i-th filtered model of the matching display
     * list.
     */
    ArrayList<ImageView> imageViewlList1 = new ArrayList<>();
    ArrayList<ImageView> imageViewlList2 = new ArrayList<>();

    /**
     * Set before the first download so later resumes keep the lists already shown instead of
     * fetching again.
     */
    boolean bGetModel = false;
    Boolean bGotoSettingPage = false;

    /**
     * Guards each TinyDB read and write of the cached model JSON.
     */
    public Object dataLock = new Object();

    JSONObject jsonModelWeb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance is handed to doRestart, and none of the views or listeners below
        // are set up.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_eltador);

        initView();
        initEvent();
        initLanguage();

    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("C000A02"));
    }

    public void initView() {
        initToolbarView();

        ivHobotr3 = (ImageView) findViewById(R.id.ivHobotr3);
        ivEltador2s = (ImageView) findViewById(R.id.ivEltador2s);
        ivEltador388 = (ImageView) findViewById(R.id.ivEltador388);
        ivEltador298 = (ImageView) findViewById(R.id.ivEltador298);
        ivEltador368 = (ImageView) findViewById(R.id.ivEltador368);
        ivHobotd288 = (ImageView) findViewById(R.id.ivHobotd288);
        ivEltador198 = (ImageView) findViewById(R.id.ivEltador198);
        ivHobots5 = (ImageView) findViewById(R.id.ivHobots5);

        // This order is the display order: displayDeviceList fills these slots starting at index
        // 0.
        imageViewlList1.add(ivHobotr3);
        imageViewlList1.add(ivEltador388);
        imageViewlList1.add(ivEltador368);
        imageViewlList1.add(ivEltador198);

        imageViewlList2.add(ivHobots5);
        imageViewlList2.add(ivEltador2s);
        imageViewlList2.add(ivEltador298);
        imageViewlList2.add(ivHobotd288);
    }

    private void initEvent() {
        initToolbarEvent();
        // Every image shares the same action; which model was tapped travels in the view's tag,
        // set by displayDeviceList.
        ivHobotr3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDevice(v);
            }
        });

        ivEltador388.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDevice(v);
            }
        });
        ivEltador368.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDevice(v);
            }
        });
        ivEltador198.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDevice(v);
            }
        });

        ivEltador2s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDevice(v);
            }
        });
        ivEltador298.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDevice(v);
            }
        });
        ivHobotd288.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDevice(v);
            }
        });
        ivHobots5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddDevice(v);
            }
        });
    }

    public void onAddDevice(View v) {
        // The tag is a ModelHolder only after displayDeviceList has filled this slot; only its
        // model is copied to the application object for SearchBluetoothActivity to use.
        ModelHolder holder = (ModelHolder) v.getTag();
        m_app.eltadorAddModel = holder.model;

        Intent intent = new Intent(this, SearchBluetoothActivity.class);
        startActivity(intent);
    }


    public void onAddDevice(int mode) {
        Intent intent = new Intent(this, SearchBluetoothActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs the download on the first resume only, including the resume that follows onCreate.
        if(!bGetModel) {
            bGetModel = true;
            downloadModelInfo();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Clears the flag only when the whole permission set is now granted, not merely the part
        // just reported.
        if (EasyPermissions.hasPermissions(this, PERMISSION_LOCATION)) {
            bGotoSettingPage = false;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens the dialog leading to the app settings screen; an ordinary
        // denial does nothing here.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRationale(m_app.getString("A5-400A27")).setTitle("LEGEE").build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to EasyPermissions, which calls the two callbacks above and then any
        // method annotated with this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // returning from the app settings screen opened by AppSettingsDialog
        if (requestCode == 16061) {
            bGotoSettingPage = false;
            EasyPermissions.hasPermissions(this, PERMISSION_LOCATION);
        }
    }

    /**
     * Called from UpdateDeviceUI and, through the annotation, again after a grant; by then
     * hasPermissions is true and nothing more is requested.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_LOCATION)
    private void requiresLocationPermissions() {

        if (!EasyPermissions.hasPermissions(this, PERMISSION_LOCATION)) {
            //Ask for one permission
            bGotoSettingPage = true;

            EasyPermissions.requestPermissions(this, m_app.getString("C001A03"), REQUEST_PERMISSION_LOCATION, PERMISSION_LOCATION);
        }
    }

    private boolean checkPermission() {

        if (EasyPermissions.hasPermissions(this, PERMISSION_LOCATION)) {
            return true;
        }

        return false;
    }

    public String getAdInfoURL() {

        // In test mode the URL is ELTADOR_MAIN_URL + "EltadorApp_Model_info_test.txt", otherwise
        // ELTADOR_MAIN_URL + "EltadorApp_Model_info.txt".
        String sFileName = m_app.isContenTestMode() ? ELTADOR_MODEL_FILE_TEST : ELTADOR_MODEL_FILE;
        String sUrl = ELTADOR_MAIN_URL + sFileName;

        return sUrl;
    }

    public void downloadModelInfo() {

        // With no network the task is skipped and the cache/asset fallback runs at once.
        if(checkNetwork(this)) {
            DownloadModelInfoTask task = new DownloadModelInfoTask();

            String adUrl = getAdInfoURL();

            int delayTime = 10000;
            // The progress indicator opened here is closed in onPostExecute or onBackPressed.
            showProgress("DownloadModelInfoTask", delayTime);
            // Reset before each fetch so a timeout flag from an earlier attempt cannot discard
            // this result.
            bServerTimeout = false;

            task.execute(adUrl);
        }
        else {
            checkDownloadModelInfo();
        }
    }

    /**
     * Fetches the model file as text on a background thread; onPostExecute then runs on the main
     * thread, parses it and chooses between the fresh data and the fallbacks.
     */
    private class DownloadModelInfoTask extends AsyncTask<String, Void, Boolean> {
        int errType = 0;
        String sJsonTxt =  "";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // This is a static switch, so it turns off automatic redirects for every
                // HttpURLConnection in the process, not just this request.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(params[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                String content = "";
                StringBuilder builder = new StringBuilder();
                try {
                    while ((content = in.readLine()) != null) {
                        // Lines are rejoined with a newline so the text reaches the JSON parser
                        // with its line breaks intact.
                        builder.append(content + "\n");
                    }
                } finally {
                    in.close();
                }
                sJsonTxt = builder.toString();

                return true;

            } catch (Exception e) {
                // Any failure, from a malformed URL to a read error, returns false and leads to
                // the fallback path.
                errType = R.string.fw_upgrade_info_err;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Hidden first so the indicator closes on every exit path below.
            hideProgress();
            if(bServerTimeout)
            {
                Log.d(LOGCAT, "bServerTimeout");
                checkDownloadModelInfo();
                return;
            }

            if(result){

                try {
                    // Only text that parses as JSON reaches saveFunctionData, so a broken download
                    // never replaces a good cached copy.
                    jsonModel = new JSONObject(sJsonTxt);
                    jsonModelWeb = new JSONObject(sJsonTxt);

                    if(jsonModelWeb != null){
                        saveFunctionData(sJsonTxt);
                        checkModelStatus();
                    }
                    else{
                        checkDownloadModelInfo();
                    }
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());

                    checkDownloadModelInfo();
                } // catch (JSONException e)
            }else{
                checkDownloadModelInfo();
            }

        }
    }

    /**
     * Keeps each model whose "country" list holds the current region or 8888. Example: current
     * region 5, model "R3" with country "1,8888": 1 fails, 8888 matches, so "R3" is added once and
     * the loop breaks.
     */
    public void parserDeviceList(String[] arrayModel, ArrayList<String> displayDeviceModelList){

        int nCurrentCountry = m_app.getCurrentRegIndex();
        // The caller's list is reused, so it is emptied before refilling.
        displayDeviceModelList.clear();

        for( int i = 0 ; i <  arrayModel.length; i++ ){
            String sValue = arrayModel[i];
            try {
                String sCountryList = jsonModel.getJSONObject(sValue).getString("country");
                String[] countryArray = sCountryList.split(",");

                for( int j = 0 ; j <  countryArray.length; j++ ){
                    // A value such as " 2" with a space throws NumberFormatException, and the
                    // whole model is skipped, as is any model missing from jsonModel or lacking
                    // "country".
                    int nData = Integer.valueOf(countryArray[j]);
                    // 8888 marks a model shown in every region
                    if(nCurrentCountry == nData ||  nData == 8888) {
                        displayDeviceModelList.add(sValue);
                        break;
                    }
                }

            }catch (JSONException | NumberFormatException e) {
                continue;
            }
        }
    }

    /**
     * Codes travel as ordinals and are turned back with values()[msg.what] in handler, so all
     * constants must stay in one enum; handler acts only on LOAD_LOCAL_FUN_FILE and
     * CHECK_MODEL_STATUS.
     */
    private enum handler_key {
        UPDATE_UI,
        GET_NEXT_DEVICE_PROPERTY,
        LOAD_LOCAL_FUN_FILE,
        CHECK_MODEL_STATUS;
    }

    /**
     * Returns true only when cached text exists and parses, leaving it in jsonModel; missing,
     * empty or invalid text returns false.
     */
    public Boolean readFunData()
    {
        String sJsonText = loadFunctionData();

        if (sJsonText == null)
            return false;

        try {
            jsonModel = new JSONObject(sJsonText);
            if(jsonModel != null){
                saveFunctionData(sJsonText);
                return true;
            }

        } catch (JSONException e) {
            Log.e("JSONException", "Error: " + e.toString());
        }

        return false;
    }

    /**
     * Posting through handler runs the next step on a later turn of the main loop rather than
     * inside the current call.
     */
    public void checkDownloadModelInfo(){
        if(readFunData()){
            handler.sendEmptyMessage(handler_key.CHECK_MODEL_STATUS.ordinal());
        }else{
            handler.sendEmptyMessage(handler_key.LOAD_LOCAL_FUN_FILE.ordinal());
        }
    }
    public String loadFunctionData() {
        synchronized (dataLock) {
            String sJson;
            TinyDB tinydb = new TinyDB(this);
            sJson = tinydb.getString("ModelData");

            // An empty stored string counts as no cache at all.
            if(sJson == null || sJson.length() == 0){
                return null;
            }

            return sJson;
        }
    }

    public void saveFunctionData(String sJson) {
        synchronized (dataLock) {
            TinyDB tinydb = new TinyDB(this);
            tinydb.putString("ModelData", sJson);
        }
    }

    /**
     * Needs both model lists; if either is missing or empty the fixed default list is shown
     * instead of region-filtered data.
     */
    public void checkModelStatus() {

        if(getModelList()) {
            parserDeviceList(arrayModel1, displayDeviceModelList1);
            parserDeviceList(arrayModel2, displayDeviceModelList2);
            UpdateDeviceUI();
        }else{
            createDefaultDeviceList();
        }
    }

    /**
     * Example: two names and four slots make slots 0 and 1 visible with images and tags, while
     * slots 2 and 3 stay invisible and keep whatever tag they had.
     */
    public void displayDeviceList(ArrayList<String> displayDeviceModelList1, ArrayList<ImageView> imageViewlList1) {

        for( int i = 0 ; i <  imageViewlList1.size(); i++ ) {
            ImageView iv = imageViewlList1.get(i);
            iv.setVisibility(View.INVISIBLE);
        }

        // Both bounds apply: names beyond the available slots are dropped, and slots without a
        // name stay invisible.
        for( int i = 0 ; i <  displayDeviceModelList1.size() && i < imageViewlList1.size(); i++ ) {

            String sDeviceName = displayDeviceModelList1.get(i);
            ImageView iv = imageViewlList1.get(i);
            iv.setVisibility(View.VISIBLE);

            if (sDeviceName != null){
                // A remote name such as "ELTADOR-388" becomes "388" before lookup, so both forms
                // resolve alike.
                sDeviceName = sDeviceName.replace("ELTADOR-", "");
            }

            WindowEltador.EltadorModel model = WindowEltador.getDeviceModelbyString( sDeviceName);
            // These defaults keep the first slot's image and index 0 when the model matches no
            // case below.
            int imgResId = R.drawable.add_hobotr3;
            int index = 0;
            switch (model) {
                case Model_R3:
                    imgResId = R.drawable.add_hobotr3;
                    index = 0;
                    break;
                case Model_388:
                    imgResId = R.drawable.add_eltador388;
                    index = 1;
                    break;
                case Model_368:
                    imgResId = R.drawable.add_eltador368;
                    index = 2;
                    break;
                case Model_198:
                    imgResId = R.drawable.add_eltador198;
                    index = 3;
                    break;
                case Model_2S:
                    imgResId = R.drawable.add_eltador2s;
                    index = 4;
                    break;
                case Model_298:
                    imgResId = R.drawable.add_eltador298;
                    index = 5;
                    break;
                case Model_288:
                    imgResId = R.drawable.add_eltador288;
                    index = 6;
                    break;
                case Model_S5PRO:
                    imgResId = R.drawable.add_hobots5;
                    index = 7;
                    break;
                case Model_S6PRO:
                    imgResId = R.drawable.add_hobots6;
                    index = 8;
                    break;
                default:
                    break;
            }
            // The holder pairs the model with its fixed position among the nine known models,
            // independent of which slot shows it.
            ModelHolder holder = new ModelHolder( model, index );

            iv.setImageResource(imgResId);
            iv.setTag(holder);
        }
    }

    /**
     * Draws both rows first, so the permission prompt appears over a filled screen.
     */
    public void UpdateDeviceUI() {

        displayDeviceList(displayDeviceModelList1, imageViewlList1);
        displayDeviceList(displayDeviceModelList2, imageViewlList2);

        if (!checkPermission()){
            requiresLocationPermissions();
        }
    }

    /**
     * Fixed fallback used when no JSON yields both model lists; these names are not
     * region-filtered.
     */
    public void createDefaultDeviceList(){
        displayDeviceModelList1.clear();
        displayDeviceModelList2.clear();

        displayDeviceModelList1.add("R3");
        displayDeviceModelList1.add("388");
        displayDeviceModelList1.add("368");
        displayDeviceModelList1.add("198");

        displayDeviceModelList2.add("S6Pro");
        displayDeviceModelList2.add("2S");
        displayDeviceModelList2.add("298");
        displayDeviceModelList2.add("288");

        UpdateDeviceUI();
    }

    /**
     * Tag object set on each shown image view; onAddDevice reads its model when the image is
     * tapped.
     */
    class ModelHolder
    {
        WindowEltador.EltadorModel model;
        int nIndex = 0;
        public ModelHolder(WindowEltador.EltadorModel model, int nIndex)
        {
            this.model = model;
            this.nIndex = nIndex;
        }
    }

    /**
     * Splits "model_list1" and "model_list2" from jsonModel, e.g. "R3,388" gives {"R3","388"}.
     * Both arrays are nulled first, so a failure never leaves data from an earlier call.
     */
    public boolean getModelList() {

        arrayModel1 = null;
        arrayModel2 = null;

        try {
            JSONObject sData = jsonModel;
            String sKey = "model_list1";
            String sAction = sData.getString(sKey);

            // An empty list counts as failure, the same as a missing key, which throws
            // JSONException.
            if(sAction.length() == 0)
                return false;

            String[] arrayAction = sAction.split(",");
            arrayModel1 = arrayAction;

            sKey = "model_list2";
            sAction = sData.getString(sKey);
            // An empty second list fails the whole call even though arrayModel1 has already been
            // set.
            if(sAction.length() == 0)
                return false;

            arrayAction = sAction.split(",");
            arrayModel2 = arrayAction;

            return true;
        } catch (JSONException e) {
            return false;
        }

    }

    /**
     * Returns the asset's text decoded as UTF-8, or null when the asset cannot be opened or read.
     */
    public String loadJSONFromAsset(Context context, String sJsonFileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(sJsonFileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Uses the bundled asset with the same name as the production remote file; any parse failure
     * ends in the default lists.
     */
    public void loadLocalModel() {
        String json = loadJSONFromAsset(this, ELTADOR_MODEL_FILE);

        try {
            jsonModel = new JSONObject(json);
            if(jsonModel != null){
                checkModelStatus();
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        createDefaultDeviceList();
    }

    /**
     * Created with the activity, so it dispatches on the main thread and the UI work in
     * loadLocalModel and checkModelStatus runs there.
     */
    Handler handler = new Handler() {
        private TextView dialog_name;
        private AlertDialog myDialog;
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            // msg.what must be an ordinal of handler_key, as sent by checkDownloadModelInfo.
            handler_key  handlerkey = handler_key.values()[msg.what];

            switch (handlerkey) {
                case LOAD_LOCAL_FUN_FILE:
                    loadLocalModel();
                    break;
                case CHECK_MODEL_STATUS:
                    checkModelStatus();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed(){
        Log.d(LOGCAT, "onBackPressed");
        // Closes any download progress indicator still showing before the activity finishes.
        hideProgress();
        super.onBackPressed();
    }
}
