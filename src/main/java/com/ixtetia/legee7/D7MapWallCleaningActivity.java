/*
 * Provides the screen for editing virtual walls, forbidden areas, curtain areas and low-cross
 * areas on the robot's cleaning map, and for writing them back to the device. onCreate builds the
 * views and the Legee7EltadorCleaningCurrentMap helper, and doMainJob copies the cached cleaning
 * map into it. The popup menu drops new shapes at the centre of the map view. Saving sends four
 * user commands in a fixed chain: virtual walls, then forbidden areas, then low-cross, then
 * curtain. Each command is sent only after didReceiveData delivers a success reply for the one
 * before it, and the chain ends with a combine-data query. The inherited view_state decides which
 * incoming map and combine packets are accepted; any other packet is dropped.
 */
package com.ixtetia.legee7;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.ixtetia.legee7.draw.DrawScaleRulerView;
import com.ixtetia.legee7.draw.MapInitConfig;
import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class D7MapWallCleaningActivity extends Nice7ControlModuleBaseActivity {

    Legee7EditMapView mapView;
    DrawScaleRulerView drawRulerView;
    /**
     * Map helper that holds the robot and station objects and the task state, and draws into
     * mapView. It is created at the end of onCreate, so it is null before that point.
     */
    Legee7EltadorCleaningCurrentMap eltador;
    ImageView iv_save;
    ImageView ivHelp;
    ImageView iv_edit;
    TextView tv_save,tv_edit,tvHit;
    /**
     * Passes callbacks from the helper on to this activity's methods. showProgress goes through
     * showProgressEltador, which may change view_state before the progress dialog is shown.
     */
    public EltadorListener eltadorListener=new EltadorListener() {

        @Override
        public void showProgress(String msg,int delay) {
            showProgressEltador(msg,delay);
        }

        @Override
        public void hideProgress() {
            D7MapWallCleaningActivity.this.hideProgress();
        }
        @Override
        public void eltadorReadyForNextTask() {

            D7MapWallCleaningActivity.this.eltadorReadyForNextTask();
        }

        @Override
        public void eltadorReadyForSave() {

            D7MapWallCleaningActivity.this.eltadorReadyForSave();

        }

        @Override
        public void eltadorUpdateView() {

            D7MapWallCleaningActivity.this.eltadorUpdateView();
        }

        @Override
        public void eltadorReadyForDynamic() {

            D7MapWallCleaningActivity.this.eltadorReadyForDynamic();

        }

        @Override
        public void eltadorReadyForAsk(String strTitle) {
            D7MapWallCleaningActivity.this.eltadorReadyForAsk(strTitle);

        }
    };

    /**
     * Set to true only after a successful virtual-wall save. addCombineData reads it to decide
     * between closing the screen and loading the current map, and then clears it.
     */
    boolean bQueryCombineFromEdit=false;
    /**
     * Limits the automatic hint to a single showing per activity instance.
     */
    boolean bFirstShowHitMsg=true;
    /**
     * Loaded from the WallShowHit preference in onCreate. When it is true, the hint is shown
     * automatically the first time the helper becomes ready.
     */
    boolean bNeedShowMsg=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance is not rebuilt from saved state; doRestart is called and the rest
        // of the setup is skipped.
        if(savedInstanceState!=null)
        {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d7_map_wall_cleaning);

        m_app = (EltadorApplication) getApplication();
        initDevice();
        initView();
        initEvent();
        initLanguage();

        TinyDB tinyDB=new TinyDB(this);
        int nValue=tinyDB.getInt("WallShowHit");
        // Only a stored value of exactly 1 turns the automatic hint on; any other value leaves it
        // off.
        if(nValue==1)
            bNeedShowMsg=true;
        else
            bNeedShowMsg=false;

        // The helper is built after initView and initDevice because it needs mapView, mLEGEEDevice
        // and the handler that those steps and field initialisers provide.
        eltador=new Legee7EltadorCleaningCurrentMap(handler,mapView,mLEGEEDevice);
        eltador.m_Context = this;
        eltador.setListener(eltadorListener);
        eltador.drawRulerView=drawRulerView;
    }
    /**
     * Runs on the handler when an UPDATE_VIEW message arrives, so a redraw asked for by
     * eltadorUpdateView happens here.
     */
    public void UpdateView(){
        mapView.invalidate();
    }
    private void initView(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView)findViewById(R.id.toolbar_title);
        mapView = (Legee7EditMapView)findViewById(R.id.mapView);
        drawRulerView=(DrawScaleRulerView)findViewById(R.id.rulerView) ;
        iv_save = (ImageView) findViewById(R.id.iv_save);
        ivHelp = (ImageView) findViewById(R.id.ivHelp);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tvHit=(TextView)findViewById(R.id.tvHit);
        // Lets long hint text in tvHit scroll inside the view instead of being cut off.
        tvHit.setMovementMethod(new ScrollingMovementMethod());
    }
    private void initEvent(){

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toolbar navigation is ignored unless isCanCancelProgress allows it. Otherwise it
                // leaves through the same unsaved-change check as the back key.
                if(isCanCancelProgress())
                    checkWallChangeWithoutSave();
            }
        });

        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving starts only after isValidClick passes. The docker and robot checks then
                // decide whether the command chain runs.
                if (isValidClick()) {
                    checkDockerFree();
                }
            }
        });

        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isProgress())
                    return;
                // The help button is ignored while a progress dialog is showing, so the hint
                // cannot stack on top of it.
                showHitMessage();
            }
        });

        iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isProgress())
                    return;

                showPopMenu();
            }
        });

    }

    /**
     * The docker is checked first and the robot second. Only when both report free does
     * saveVirtualWall start the save chain; otherwise the message for whichever check failed is
     * shown.
     */
    public void checkDockerFree(){
        if(eltador.isDockerFree()){
            if(eltador.isRobotFree()){
                saveVirtualWall();
            }else {
                showMessage(m_app.getString("A5-4-3-300A10"));
            }
        }else {
            showMessage(m_app.getString("A5-4-3-300A05"));
        }

    }
    public void checkWallChangeWithoutSave(){
        // When the editing map reports changed walls, the user confirms before the changes are
        // thrown away. With no changes the screen closes straight away after undoing the shift.
        if(m_app.getEditingCurrentMap().isWallForbiddenChangeLegee7Cleaning()){
            final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);

            // The custom layout is set on the window after show(), so alert_confirm replaces the
            // builder's content. The width is stretched to MATCH_PARENT and the background is made
            // transparent so the layout's own styling shows.
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView tvTitle= (TextView) window.findViewById(R.id.tvTitle);
            tvTitle.setText("");
            TextView err_message= (TextView) window.findViewById(R.id.err_message);
            err_message.setText(m_app.getString("A5-4-3-300A06"));
            LinearLayout llNo =(LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout llSure =(LinearLayout) window.findViewById(R.id.llSure);

            llNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });
            llSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // Confirming clears any selection and calls restoreWallData on the editing map
                    // to drop the unsaved shapes, then closes the screen.
                    eltador.unselectAll();
                    m_app.getEditingCurrentMap().restoreWallData();
                    finish();
                }
            });
        }else {

            // Reverses the offset that doMainJob applied. For example, a shift of (5, -3) applied
            // on load is undone here with offsetLegee7(-5, 3).
            if(isShift())
                m_app.getEditingCurrentMap().offsetLegee7(-m_app.nMapShiftX,-m_app.nMapShiftY);

            eltador.unselectAll();
            finish();
        }

    }
    private void initLanguage(){
        toolbar_title.setText(m_app.getString("A5-4-301T01"));
        tv_save.setText(m_app.getString("A5-302T05"));
        tv_edit.setText(m_app.getString("A5-4-301T04"));
        tvHit.setText("");

    }
    @Override
    protected void onResume() {
        super.onResume();

        // Each resume starts again from the network-status check, so a device that changed state
        // while the screen was hidden is picked up.
        view_state = Control_View_State.Check_Device_Network_Status;
        processViewState();

    }
    @Override
    protected void deviceGotoOnline(LEGEE device) {
        Log.d("Nice7"," deviceGotoOnline");
        super.deviceGotoOnline(device);

        // Going online posts SUBSCRIBE_DEVICE to handlerNice; going offline, further down, posts
        // DISCONNECT.
        handlerNice.sendEmptyMessage(ActionKey.SUBSCRIBE_DEVICE.ordinal());
    }

    @Override
    protected void deviceBackOnline(LEGEE device) {
        Log.d("Nice7"," deviceBackOnline");
    }
    @Override
    protected void deviceGotoOffline(LEGEE device) {
        Log.d("Nice7"," deviceGotoOffline");
        super.deviceGotoOffline(device);

        handlerNice.sendEmptyMessage(ActionKey.DISCONNECT.ordinal());
    }
    @Override
    protected void deviceGotoControlled(LEGEE device) {
        Log.d("Nice7"," deviceGotoControlled");

    }
    @Override
    protected void deviceIsReadyForControl(){
        Log.d("Nice7"," MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }
    @Override
    protected void deviceNotReadyForControl(){
        Log.d("Nice7"," MainControlActivity:deviceNotReadyForControl");
        // A failed control request is recorded in network_state before the UI is refreshed from
        // the device state.
        network_state = Network_State.State_Get_Control_Fail;
        updateUIByDevice();
    }
    @Override
    protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device,
                                  ConcurrentHashMap<String, Object> dataMap, int sn) {

        // Packets are ignored until status has been obtained, except for sequence number 100.
        // After the first accepted packet, getStatusFinish runs once because bGetStatusOK was
        // still false.
        if(bGetStatusOK || sn==100) {
            Log.d("Nice7", "MainControlActivity::didReceiveData" + dataMap.toString());
            super.didReceiveData(result, device, dataMap, sn);
            if (mLEGEEDevice.isInitialMapConfigUpdate()) {
                addConfigData(mLEGEEDevice.data_initial_map_config);
            }

            if (mLEGEEDevice.isVirtualWallUpdate()) {
                saveVirtualWallUpdate(mLEGEEDevice.data_user_command);
            }
            if (mLEGEEDevice.isForbiddenAreaUpdate()) {
                saveForbiddenAreaUpdate(mLEGEEDevice.data_user_command);
            }
            if (mLEGEEDevice.isCurtainAreaUpdate()) {
                // Curtain and low-cross replies share one update flag and are told apart by byte
                // 2. A value of 3 means curtain and 4 means low-cross, matching the sub-codes that
                // saveCurtainArea and saveLowCrossArea send. The literals 03 and 04 are octal, but
                // they are equal to 3 and 4.
                if(mLEGEEDevice.data_user_command[2]==03)
                    saveCurtainAreaUpdate(mLEGEEDevice.data_user_command);
                else if(mLEGEEDevice.data_user_command[2]==04)
                    saveLowCrossUpdate(mLEGEEDevice.data_user_command);
            }

            if (mLEGEEDevice.isZoneMapDataUpdate()) {
                addCurrentMapData(mLEGEEDevice.data_user_command_binary);
            }
            if (mLEGEEDevice.isCombineDataUpdate()) {
                addCombineData(mLEGEEDevice.data_user_command_binary);
            }
            if (mLEGEEDevice.isWorkStateUpdate()) {
                updateRobotWorkState(mLEGEEDevice.data_status_work_state);
            }

            // UPDATE_UI is posted after every accepted packet, even when no update flag matched.
            handler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
            if (!bGetStatusOK)
                getStatusFinish();
        }
    }
    public void updateRobotWorkState(int data){
        Log.d("Nice7"," updateRobotWorkState data_status_work_state="+data);
        // Only work states 0, 1, 2, 3 and 9, and only while the device is flagged as paused, clear
        // the wall-editing flag and show the device as running.
        if((data==0||data==1||data==2||data==3||data==9)&&mLEGEEDevice.bDevicePaused){
            m_app.bCleaningWallEditing=false;
            showDeviceInRunning();
        }

    }
    @Override
    public void doMainJob(){
        Log.d("Nice7"," doMainJob "+view_state.ordinal());
        // Marks setup as done and loads the cached cleaning map. It then applies any pending map
        // shift and builds the last-cleaning string on the editing map.
        view_state = Control_View_State.Init_Done;
        copyMapObjData();

        // A nonzero shift on either axis triggers the offset; isShift uses the same test when the
        // offset is undone on exit.
        if(m_app.nMapShiftX!=0||m_app.nMapShiftY!=0)
            m_app.getEditingCurrentMap().offsetLegee7(m_app.nMapShiftX,m_app.nMapShiftY);

        m_app.getEditingCurrentMap().createLastCleaningStringLegee7();
    }
    public Boolean isShift(){
        return (m_app.nMapShiftX!=0||m_app.nMapShiftY!=0);
    }
    public void copyMapObjData(){
        // Copies the cached cleaning map and the docker position into the helper. The robot pose
        // is added only when one is cached. It then finishes with eltadorReadyForNextTask to hide
        // progress and redraw.
        eltador.copyCleaningMapData(m_app.mapObjCleaning);

        if(m_app.robotObjCleaning.mRobotPosture!=null) {
            eltador.robotObj.addRobotPosition(m_app.robotObjCleaning.mRobotPosture);
        }
        eltador.stationObj.setDockerPosition(m_app.stationObjCleaning.nDockerX,m_app.stationObjCleaning.nDockerY);
        eltadorReadyForNextTask();
    }
    public void doAskCurrentMapData(){
        // The current map is requested from the device only when the application reports it as
        // stale. Otherwise the cached data is converted to zones at once and the screen becomes
        // ready.
        if(m_app.isNeedUpdateCurrentMapData(m_app.currentMapInfoObj)) {
            queryCurrentMap();
        }
        else{
            processCurrentToZone();
            eltadorReadyForNextTask();

        }

    }
    public void queryCurrentMap(){
        askCurrentMapData();
    }

    public void showProgressEltador(String strHint,int delayTime){
        Log.d("Nice7"," MainMap7Activity:showProgress "+strHint);
        // map the robot's current task state to the view state being waited for
        switch(eltador.eltadorTaskState ){
            // Task state 10 waits for static map data and task state 9 waits for the static map
            // query. Any other task state leaves view_state as it was.
            case 10:
                view_state = Control_View_State.Get_Static_Map_Data;
                break;
            case 9:
                view_state = Control_View_State.Quary_Static_Map;
                break;
        }
        showProgress(strHint,delayTime);

    }

    public void eltadorUpdateView(){
        Log.d("Nice7"," MainMap7Activity:eltadorUpdateView ");
        handler.sendEmptyMessage(handler_key.UPDATE_VIEW.ordinal());
    }
    public void eltadorReadyForAsk(String strTitle){

    }
    public void eltadorReadyForDynamic(){
        Log.d("Nice7"," eltadorReadyForDynamic ");
        updateModeUI();
    }
    public void eltadorReadyForSave(){
        Log.d("Nice7"," eltadorReadyForSave ");
        // Clears the helper's static-map flag when it signals that it is ready to save.
        eltador.bHasStaticMap = false;
    }

    public void eltadorReadyForNextTask(){

        // Resets the screen for the next action. It hides progress and sets Init_Done, so later
        // map and combine packets are filtered out by their state checks. It then restarts the
        // heartbeat, ends the helper's current state and redraws.
        hideProgress();
        view_state = Control_View_State.Init_Done;
        startHeartbeat();
        eltador.stateFinish();
        eltador.processUpdateDrawView7();
        eltadorUpdateView();

        // Writing 0 to WallShowHit means later launches read the preference as off, so the
        // automatic hint appears at most once across launches.
        if(bFirstShowHitMsg&&bNeedShowMsg){
            bFirstShowHitMsg=false;
            TinyDB tinyDB=new TinyDB(this);
            tinyDB.putInt("WallShowHit",0);
            showHitMessage();

        }

    }
    public void showHitMessage(){
        // Joins the two localised hint strings with a newline into one message.
        showMessage(String.format("%s\n%s",m_app.getString("A5-4-3-300T01"),m_app.getString("A5-4-3-300T02")));
    }

    public void saveVirtualWallUpdate(byte[] data){

        Log.d("Nice7"," saveVirtualWallUpdate ");
        hideProgress();
        // Byte 2 equal to 1 marks success. The flag is set so that the combine-data reply at the
        // end of the chain closes the screen instead of reloading the map, and forbidden areas are
        // saved next.
        if(mLEGEEDevice.data_user_command[2]==01){
            Log.d("Nice7","saveVirtualWallUpdate Success");
            bQueryCombineFromEdit=true;
            saveForbiddenArea();
        }else {
            showMessage( m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7","saveVirtualWallUpdate error");
        }


    }
    public void saveVirtualWall(){

        Log.d("Nice7"," saveVirtualWall ");
        eltador.unselectAll();
        eltadorUpdateView();
        showProgress("saveVirtualWall,請稍候...",10000);

        // Builds the command text: 0x81 with %02x gives "81", then the literal "99", then 3 or 1
        // with %02d depending on b32BitData. With b32BitData false the prefix is "819901",
        // followed by the wall string. Locale.ENGLISH keeps the digits ASCII on every device
        // locale.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s", 0x81,m_app.getEditingCurrentMap().b32BitData?3:1,m_app.getEditingCurrentMap().getVirtualWallString()));

    }
    public void saveForbiddenAreaUpdate(byte[] data){

        Log.d("Nice7"," saveForbiddenAreaUpdate ");
        hideProgress();
        // On a success flag of 1 at byte 2, the chain moves on to the low-cross save; otherwise an
        // error is shown and the chain stops.
        if(mLEGEEDevice.data_user_command[2]==01){
            Log.d("Nice7","saveForbiddenAreaUpdate Success");
            saveLowCrossArea();
        }else {
            showMessage( m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7","saveForbiddenAreaUpdate error");
        }


    }
    public void saveForbiddenArea(){

        Log.d("Nice7"," saveForbiddenArea ");
        showProgress("saveForbiddenArea,請稍候...",10000);
        // Same layout as the wall command with code 0x83. For example, the prefix is "839903" when
        // b32BitData is true, followed by the forbidden-area string.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s",0x83,m_app.getEditingCurrentMap().b32BitData?3:1,m_app.getEditingCurrentMap().getForbiddenString()));

    }
    public void saveLowCrossUpdate(byte[] data){

        Log.d("Nice7"," saveForbiddenAreaUpdate ");
        hideProgress();
        // Byte 2 already holds the routing value 4 in this reply, so the success flag is read from
        // byte 3. On success the curtain save follows.
        if(mLEGEEDevice.data_user_command[3]==01){
            Log.d("Nice7","saveLowCrossUpdate Success");
            saveCurtainArea();
        }else {
            showMessage( m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7","saveLowCrossUpdate error");
        }


    }
    public void saveLowCrossArea(){

        Log.d("Nice7"," saveLowCrossArea ");
        showProgress("saveLowCrossArea,請稍候...",10000);
        // Gives the prefix "9e9904" plus the low-cross string. Sub-code 4 is fixed here, with no
        // 32-bit variant.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s",0x9e,0x04,m_app.getEditingCurrentMap().getLowCrossString()));

    }
    public void saveCurtainAreaUpdate(byte[] data){

        Log.d("Nice7"," saveCurtainAreaUpdate ");
        hideProgress();
        // Success ends the save chain with a combine-data query. bUseCurrentMapEditing chooses
        // between the current-map query and the cleaning query.
        if(mLEGEEDevice.data_user_command[3]==01){
            Log.d("Nice7","saveCurtainAreaUpdate Success");
            if(m_app.bUseCurrentMapEditing)
                queryCombineData();
            else
                queryCleaningCombineData();
        }else {
            showMessage( m_app.getString("A5-4-3-300A07"));
            Log.d("Nice7","saveCurtainAreaUpdate error");
        }

    }
    public void saveCurtainArea(){
        Log.d("Nice7"," saveCurtainArea ");
        showProgress("saveCurtainArea,請稍候...",10000);
        // Gives the prefix "9e9903" plus the curtain string. Sub-code 3 is the value that
        // didReceiveData routes back to saveCurtainAreaUpdate.
        mLEGEEDevice.sendUserCommand(String.format(Locale.ENGLISH,"%02x99%02d%s",0x9e,0x03,m_app.getEditingCurrentMap().getCurtainString()));

    }
    public void onAddForbidden(){
        // Each add action places the new shape at the centre of the map view and makes it the
        // active draw object. It then redraws and updates the hint for that shape's mode.
        PointF pt=mapView.getCenterPt();
        mapView.activeDrawObj=m_app.getEditingCurrentMap().addForbiddenArea(pt);
        mapView.invalidate();
        updateModeUI();
    }
    public void onAddCurtain(){
        PointF pt=mapView.getCenterPt();
        mapView.activeDrawObj=m_app.getEditingCurrentMap().addCurtainArea(pt);
        mapView.invalidate();
        updateModeUI();
    }
    public void onAddLowCross(){
        PointF pt=mapView.getCenterPt();
        mapView.activeDrawObj=m_app.getEditingCurrentMap().addLowCross(pt);
        mapView.invalidate();
        updateModeUI();
    }
    public void onAddVirtualWall(){
        PointF pt=mapView.getCenterPt();
        mapView.activeDrawObj=m_app.getEditingCurrentMap().addVirtualWall(pt);
        mapView.invalidate();
        updateModeUI();
    }

    public void addCombineData(byte[] data){
        Log.d("Nice7"," mainmap7-addCombineData ");
        // Replies are routed by view_state. Cleaning combine data is processed and closes the
        // screen, and plain combine data is processed below. A reply that arrives in any other
        // state is dropped.
        if(view_state == Control_View_State.Get_Cleaning_Combine_Data){
            Log.d("Nice7"," view_state==Control_View_State.Get_Cleaning_Combine_Data");
            addCleaningCombineData(data);
            return;
        }

        if(view_state != Control_View_State.Get_Combine_Data){
            Log.d("Nice7"," view_state!=Control_View_State.Get_Combine_Data");
            return;
        }

        processCombineData(data);

        // On the initial load the flow continues to the current map; after a save it closes the
        // screen. The flag is cleared either way.
        if(!bQueryCombineFromEdit)
            doAskCurrentMapData();
        else
            finish();

        bQueryCombineFromEdit=false;

    }
    public void addCleaningCombineData(byte[] data){
        Log.d("Nice7"," -addCleaningCombineData ");
        processCleaningCombineData(data);

        finish();

    }

    public void processCurrentToZone(){
        Log.d("Nice7"," processCurrentToZone>>");
        eltador.processCurrentToZone();
    }
    public void addCurrentMapData(byte[] data ){
        Log.d("Nice7"," addCurrentMapData>>");
        // Current-map packets are used only while view_state waits for them. A failed parse adds
        // to nGetMapRetry, which is not reset here. Counting from 0, failures one to three query
        // again and the fourth calls getCurrentMapError.
        if(view_state == Control_View_State.Get_Current_Map_Data ){
            if(eltador.addZoneMapData7(data, m_app.nCurrentMapID)) {
                Log.d("Nice7", " addCurrentMapData<<");
                getCurrentMapSuccess();
            }
            else{
                nGetMapRetry++;
                if(nGetMapRetry>3){
                    Log.d("Nice7"," 取得當前地圖資料失敗3次 ");
                    getCurrentMapError();
                 }
                else{
                    queryCurrentMap();
                }
            }
        }
    }

    public void getCurrentMapError(){
        // The failure path still calls eltadorReadyForNextTask, so progress is hidden and the screen
        // stays usable without a current map.
        startHeartbeat();
        eltadorReadyForNextTask();
    }
    public void getCurrentMapSuccess(){
        // The heartbeat restarts before the fetched map is converted to zones and the screen is
        // made ready.
        startHeartbeat();
        processCurrentToZone();
        eltadorReadyForNextTask();
    }
    public void addConfigData(byte[] data){
        Log.d("Nice7"," addConfigData()=>>");
        // Only the first config packet, guarded by bSetMapConfig, configures the helper and builds
        // its map objects. Every later packet just replaces the stored mapInitConfig, whatever
        // view_state is.
        MapInitConfig tempConfig=new MapInitConfig(data);
        if(!bSetMapConfig){
            mapInitConfig=tempConfig;
            bSetMapConfig=true;
            eltador.setMapConfig(mapInitConfig);
            eltador.createMapObj7();
        }else if(view_state==Control_View_State.Init_Done)
        {
            if(mapInitConfig.bCleaning!=tempConfig.bCleaning){
                mapInitConfig=tempConfig;
            }else{
                mapInitConfig=tempConfig;
            }
        }else{
            mapInitConfig=tempConfig;
        }
    }
    @Override
    public void retryGetMapAction(){
        Log.d("Nice7"," 重試取得地圖相關動作");
        ((LEGEE7)mLEGEEDevice).stopStraemService();
        ((LEGEE7)mLEGEEDevice).startStraemService();
        switch (view_state){
            case Get_Current_Map_Data:
                queryCurrentMap();
                break;
            case Get_Combine_Data:
                queryCombineData();
                break;
            case Get_Cleaning_Combine_Data:
                queryCleaningCombineData();
                break;
        }
    }
    @Override
    public void doProcessJobTimeout(){
        Log.d("Nice7"," MainMap7Activity:doProcessJobTimeout");
        // The session check comes first; when it returns true, no retry or base handling happens.
        if(checkSessionAndBackLogin()) {
            return;
        }

        switch (view_state){
            case Get_Current_Map_Data:
            case Get_Combine_Data:
            case Get_Cleaning_Combine_Data:
                // The map-fetch states share nGetMapRetry with addCurrentMapData. Once it passes
                // nMaxRetryCount, the base timeout handling takes over; below that, getMapRetry is
                // called.
                nGetMapRetry++;
                if(nGetMapRetry>nMaxRetryCount)
                    super.doProcessJobTimeout();
                else
                    getMapRetry();
                break;

            default:
                super.doProcessJobTimeout();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key runs the unsaved-change check directly, without the isCanCancelProgress
        // check used by toolbar navigation.
        checkWallChangeWithoutSave();
    }
    /**
     * Ordinals serve as Message.what values, so the order of the constants must match the messages
     * this class sends.
     */
    private enum handler_key {
        UPDATE_VIEW,UPDATE_UI
    }
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is mapped back through values(), so only the ordinals 0 and 1 are valid
            // here.
            handler_key handler_key = com.ixtetia.legee7.D7MapWallCleaningActivity.handler_key.values()[msg.what];

            switch(handler_key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case UPDATE_VIEW:
                    UpdateView();
                    break;
            }
        }
    };
    private void UpdateUI(){

    }
    public void showPopMenu(){

        // The popup is anchored to the edit button, and its items are retitled with localised
        // strings and given icons before it is shown. Each choice adds one shape type, and
        // returning true marks the click as handled.
        PopupMenu popup=new PopupMenu(this,iv_edit);

        popup.getMenuInflater().inflate(R.menu.map_wall_menu,popup.getMenu());
        Menu menu=popup.getMenu();
        MenuItem wallItem=menu.findItem(R.id.tv_wall);
        wallItem.setTitle(m_app.getString("A5-4-3-300T03"));
        MenuItem areaItem=menu.findItem(R.id.tv_area);
        areaItem.setTitle(m_app.getString("A5-4-3-300T04"));
        MenuItem curtainItem=menu.findItem(R.id.tv_curtain);
        curtainItem.setTitle(m_app.getString("A5-4-301T02"));
        MenuItem lowItem=menu.findItem(R.id.tv_lowcross);
        lowItem.setTitle(m_app.getString("A5-4-300T07"));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            public boolean onMenuItemClick(MenuItem item){
                switch (item.getItemId()){
                    case R.id.tv_wall:
                        onAddVirtualWall();
                        break;
                    case R.id.tv_area:
                        onAddForbidden();
                        break;
                    case R.id.tv_curtain:
                        onAddCurtain();
                        break;
                    case R.id.tv_lowcross:
                        onAddLowCross();
                        break;

                }
                return true;
            }
        });
        insertMenuItemIcons(this,wallItem);
        insertMenuItemIcons(this,areaItem);
        insertMenuItemIcons(this,curtainItem);
        insertMenuItemIcons(this,lowItem);
        popup.show();
    }
    public void updateModeUI(){
        String strMsg=null;
        // The hint key comes from the editing map's active draw object, and walls and forbidden
        // areas share one key. With no active object, or any other mode, the hint is cleared.
        if(m_app.getEditingCurrentMap().activeDrawObj!=null) {
            switch (m_app.getEditingCurrentMap().activeDrawObj.drawMode) {
                case VirtualWall:
                case ForbiddenArea:
                    strMsg = "A5-4-3-300A11";
                    break;
                case CurtainArea:
                    strMsg = "A5-4-3-300A09";
                    break;
                case LowCross:
                    strMsg = "A5-4-3-300A12";
                    break;
                default:


            }
        }
        if(strMsg!=null)
            tvHit.setText(m_app.getString(strMsg));
        else
            tvHit.setText("");

    }


}
