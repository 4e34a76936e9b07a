/*
 * Resets the account password with an emailed verification code through the ThingHomeSdk user API.
 * Requesting a code checks the email and, on success, shows the code row and starts a 60-second
 * countdown. A Timer thread lowers secondleft and posts messages to handler, which makes the view
 * changes on the main thread and hides the row again at zero. Submitting checks all fields locally
 * and calls resetEmailPassword. On success it stops the countdown and logs out, which finishes the
 * activity. SDK error codes map to localized strings via m_app.getString.
 */
package com.ixtetia.legee7;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calverex.smart.android.common.utils.ValidatorUtil;
import com.calverex.smart.android.user.api.ILogoutCallback;
import com.calverex.smart.android.user.api.IResetPasswordCallback;
import com.calverex.smart.android.user.api.IValidateCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.ThingHomeSdk;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePasswordActivity extends  EltadorAppCompatActivity {

    Button btnChangePass;
    CheckBox cbAgreePrivancy;
    EditText editUserMail;
    EditText editUserPass;
    EditText editUserRepass;
    EditText editVerifyCode;
    ImageView ivShowPass;
    ImageView ivShowRepass;
    LinearLayout llVerifyCode;
    TextView tvGetVerify;
    TextView tvCountdown;
    TextView tvVerifyCodeHit;
    TextView tvPassHit;
    /**
     * false means the matching password field is masked; updateBtnState applies both flags to the
     * icons and input types.
     */
    boolean bShowPass = false;
    boolean bShowRepass = false;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * startCountDown resets this to 60 before each run; the Timer thread decrements it and the
     * main thread reads it in updateTime.
     */
    int secondleft = 10;
    /**
     * Each constant's ordinal is sent as Message.what and mapped back with values()[what]; a what
     * outside 0..1 would throw ArrayIndexOutOfBoundsException.
     */
    private enum handler_key{
        STOP_COUNT_DOWN,
        UPDATE_TIME
    }
    /**
     * Created with the no-argument constructor during activity construction, so it is bound to the
     * main thread's looper, and the timer's messages run UI work there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            handler_key key = handler_key.values()[message.what];
            switch (key) {
                case STOP_COUNT_DOWN:
                    doStopCountdown();
                    break;
                case UPDATE_TIME:
                    updateTime();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On recreation from saved state it calls doRestart and returns before super.onCreate and
        // any view setup.
        if (null != savedInstanceState) {
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initView();
        initEvent();
        initLanguage();
        updateBtnState();
    }
    /**
     * Must run after initView because it writes into the views found there; it also prefills the
     * email field.
     */
    protected void initLanguage()
    {
        toolbar_title.setText(m_app.getString("A800T14"));
        editUserMail.setHint(m_app.getString("A800T02"));
        editUserPass.setHint(m_app.getString("A800T13"));
        editUserRepass.setHint(m_app.getString("A800T04"));
        editVerifyCode.setHint(m_app.getString("A800T11"));
        cbAgreePrivancy.setText(m_app.getString("A800T05"));
        tvPassHit.setText(m_app.getString("A800T19"));
        tvGetVerify.setText(m_app.getString("A800T12"));
        tvVerifyCodeHit.setText(m_app.getString("A800T24"));

        btnChangePass.setText(m_app.getString("A202A03"));
        // In test mode the stored email and password prefill both password fields; otherwise the
        // current SDK user's username, if any, goes into the email field.
        if(m_app.bTestOnly==true)
        {
            editUserMail.setText(m_app.userEmail);
            editUserPass.setText(m_app.userPass);
            editUserRepass.setText(m_app.userPass);
        }
        else
        {
            User user=ThingHomeSdk.getUserInstance().getUser();
            if( null!=user)
            {
                Log.d("8888"," user:  "+user.getUsername());
                editUserMail.setText(user.getUsername());
            }
        }

        // setTextSize(float) takes scaled pixels, so these fields become 17sp.
        if (this.m_app.isSupportBigFontSize()) {
            editUserMail.setTextSize(17);
            editUserPass.setTextSize(17);
            editUserRepass.setTextSize(17);
            editVerifyCode.setTextSize(17);
            cbAgreePrivancy.setTextSize(17);
            tvPassHit.setTextSize(17);
            tvVerifyCodeHit.setTextSize(17);
            tvGetVerify.setTextSize(17);
        }
    }
    public void initView()
    {
        initToolbarView();
        btnChangePass=(Button)this.findViewById(R.id.btnChangePass);
        editUserMail = (EditText) this.findViewById(R.id.editUserMail);
        editUserPass=(EditText)this.findViewById(R.id.editUserPass);
        editUserRepass=(EditText)this.findViewById(R.id.editUserRepass);
        editVerifyCode=(EditText)this.findViewById(R.id.editVerifyCode);
        ivShowPass=(ImageView)this.findViewById(R.id.ivShowPass);
        ivShowRepass=(ImageView)this.findViewById(R.id.ivShowRepass);
        cbAgreePrivancy=(CheckBox)this.findViewById(R.id.cbAgreePrivancy);
        tvPassHit=(TextView)this.findViewById(R.id.tvPassHit);
        tvGetVerify=(TextView)this.findViewById(R.id.tvGetVerify);
        tvVerifyCodeHit=(TextView)this.findViewById(R.id.tvVerifyCodeHit);
        tvCountdown=(TextView)this.findViewById(R.id.tvCountdown);
        llVerifyCode=(LinearLayout)this.findViewById(R.id.llVerifyCode);
        // The code row stays hidden until a code has been sent successfully; the privacy checkbox
        // is never shown here.
        llVerifyCode.setVisibility(View.INVISIBLE);
        cbAgreePrivancy.setVisibility(View.INVISIBLE);
        tvGetVerify.getPaint().setUnderlineText(true);
    }
    private void initEvent()
    {
        initToolbarEvent();
        tvGetVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetVerifyCode();
            }
        });
        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePass();
            }
        });
        ivShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bShowPass = !bShowPass;
                updateBtnState();
            }
        });
        ivShowRepass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bShowRepass = !bShowRepass;
                updateBtnState();
            }
        });
    }
    /**
     * Rejects an empty or malformed email with A800A18 before any network call; both SDK callbacks
     * hide the progress first.
     */
    void onGetVerifyCode()
    {
        String userId = editUserMail.getText().toString();
        if ((TextUtils.isEmpty(userId) == true) || (ValidatorUtil.isEmail(userId) == false)) {
            this.showMessage(m_app.getString("A800A18"));
            return;
        }
        this.showProgress("sendVerifyCodeByRegisterEmail",10*1000);
        ThingHomeSdk.getUserInstance().getEmailValidateCode(m_app.getCountryCode(),userId,new IValidateCallback(){

            @Override
            public void onSuccess() {
                hideProgress();
                showMessage(m_app.getString("A800T10"));
                startCountDown();
            }

            @Override
            public void onError(String code, String error) {
                hideProgress();
                // IS_EXISTS and USERNAME_NO_EXISTENT both show A800A27, "103" shows A206A01, and
                // any other code falls back to A800A18.
                if (code.equalsIgnoreCase("IS_EXISTS")) {
                    showMessage(m_app.getString("A800A27"));
                } else if (code.equalsIgnoreCase("USERNAME_NO_EXISTENT")) {
                    showMessage(m_app.getString("A800A27"));
                } else if (code.equalsIgnoreCase("103")) {
                    showMessage(m_app.getString("A206A01"));
                } else {
                    showMessage(m_app.getString("A800A18"));
                }
            }
        });

    }
    /**
     * Runs on the main thread for each tick; builds a label from secondleft, e.g. 59 gives "59 s".
     */
    public void updateTime() {
        Log.d("8888","updateTime  secondleft= "+ secondleft);
        String text = String.format("%d s", secondleft);
    }
    /**
     * The task first runs one second after scheduling and then every second; from 60 it reaches 0
     * on the 60th tick.
     */
    void startCountDown()
    {
        llVerifyCode.setVisibility(View.VISIBLE);
        tvGetVerify.setVisibility(View.INVISIBLE);
        secondleft = 60;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's background thread, so it posts to handler instead of
                // touching views.
                secondleft--;
                Log.d("8888"," secondleft= "+secondleft);
                handler.sendEmptyMessage(handler_key.UPDATE_TIME.ordinal());
                // A tick can still fire before the main thread cancels the timer, taking
                // secondleft below zero; the <= test still covers that case.
                if (secondleft <= 0) {
                    stopCountDown();
                }
            }
        };
        timer.schedule(timerTask, 1000, 1000);
    }
    /**
     * Touches views, so it must run on the main thread; nulling timer and timerTask makes later
     * calls skip the cancel step.
     */
    void doStopCountdown()
    {
        llVerifyCode.setVisibility(View.INVISIBLE);
        tvGetVerify.setVisibility(View.VISIBLE);
        if (timer != null && timerTask != null) {
            timer.cancel();
            timerTask.cancel();
            timer = null;
            timerTask = null;
        }
    }
    /**
     * Only posts a message, so the Timer thread and SDK callbacks can call it; the actual stop
     * happens in doStopCountdown.
     */
    void stopCountDown()
    {
        handler.sendEmptyMessage(handler_key.STOP_COUNT_DOWN.ordinal());
    }
    void onPrivancy()
    {
        showService();
    }
    /**
     * The visible-password variation shows the text while keeping it a text field; the icon
     * follows the same flag.
     */
    void updateBtnState()
    {
        if (this.bShowPass == true) {
            this.ivShowPass.setImageResource(R.drawable.login_visible_on);
            this.editUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            this.ivShowPass.setImageResource(R.drawable.login_visible_off);
            this.editUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        if (this.bShowRepass == true) {
            this.ivShowRepass.setImageResource(R.drawable.login_visible_on);
            this.editUserRepass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            this.ivShowRepass.setImageResource(R.drawable.login_visible_off);
            this.editUserRepass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }
    /**
     * Finishes the activity whether logout succeeds or fails, so the screen always closes after a
     * reset.
     */
    void autoLogout()
    {
        this.showProgress("onLogout",10*1000);
        ThingHomeSdk.getUserInstance().logout(new ILogoutCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                finish();
            }

            @Override
            public void onError(String code, String error) {
                hideProgress();
                finish();
            }
        });
    }
    /**
     * Checks run in a fixed order: email, code, password, retyped password, then equality. The
     * first failure shows its message and stops; only then is the SDK called.
     */
    void onChangePass() {
        String userId = editUserMail.getText().toString();
        String userPass = editUserPass.getText().toString();
        String userRepass = editUserRepass.getText().toString();
        String userVerifyCode=editVerifyCode.getText().toString();
        if ((TextUtils.isEmpty(userId) == true) || (ValidatorUtil.isEmail(userId) == false)) {
            this.showMessage(this.m_app.getString("A800A18"));
            return;
        }
        if (TextUtils.isEmpty(userVerifyCode)) {
            this.showMessage(this.m_app.getString("A800A21"));
            return;
        }
        if ((TextUtils.isEmpty(userPass) == true) || (isAlphaNumber(userPass) == false) || (isPassLengthOk(userPass) == false)) {
            this.showMessage(this.m_app.getString("A800T19"));
            return;
        }

        if ((TextUtils.isEmpty(userRepass) == true) || (isAlphaNumber(userRepass) == false) || (isPassLengthOk(userRepass) == false)) {
            this.showMessage(this.m_app.getString("A800T19"));
            return;
        }

        // compareTo is a case-sensitive character comparison, so "Abc1" and "abc1" count as
        // different.
        if (userRepass.compareTo(userPass) != 0) {
            this.showMessage(this.m_app.getString("A800A20"));
            return;
        }

        this.showProgress("Register",10*1000);
        ThingHomeSdk.getUserInstance().resetEmailPassword(m_app.getCountryCode(), userId, userVerifyCode, userPass, new IResetPasswordCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                // Resets the code row through the handler before logging out and closing the
                // screen.
                stopCountDown();
                autoLogout();
            }

            @Override
            public void onError(String code, String error) {
                hideProgress();
                // Each known SDK code gets its own string; any other code falls back to A800A23.
                if (code.equalsIgnoreCase("EMAIL_CODE_WRONG")) {
                    showMessage(m_app.getString("A800A21"));
                } else if (code.equalsIgnoreCase("USER_RESET_PWD_SAME_OLD")) {
                    showMessage(m_app.getString("A800A28"));
                } else if (code.equalsIgnoreCase("USER_ID_NOT_EXIST")) {
                    showMessage(m_app.getString("A800A27"));
                } else if (code.equalsIgnoreCase("WEAK_PASSWORD")) {
                    showMessage(m_app.getString("A800A30"));
                } else if (code.equalsIgnoreCase("103")) {
                    showMessage(m_app.getString("A206A01"));
                }else {
                    showMessage(m_app.getString("A800A23"));
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops new ticks; clearing the handler then drops queued
        // messages so none reach the views after destruction.
        doStopCountdown();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly; any other key returns false without calling
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return false;
    }
}
