/*
 * Handles email sign-up. The user requests a verification code, waits out a 60-second resend
 * countdown, then submits the email, the code and a password entered twice. Input is checked
 * locally before each SDK call. A successful sign-up leads straight into an email login, which
 * saves the credentials and closes the screen. The countdown runs on a Timer thread that only
 * changes a counter and posts messages, and the handler applies those messages on the main thread.
 * Password visibility and the register button's enabled state are recomputed by updateBtnState
 * after every toggle.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calverex.smart.android.common.utils.ValidatorUtil;
import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.api.IRegisterCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IResultCallback;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends  EltadorAppCompatActivity {

    Button btnRegister;
    ImageView btnhelp;
    EditText editUserMail;
    EditText editUserPass;
    EditText editUserRepass;
    EditText editVerifyCode;
    ImageView ivShowPass;
    ImageView ivShowRepass;
    CheckBox cbAgreePrivancy;
    TextView tvPrivncy;
    TextView tvCountdown;
    TextView tvPassHit;
    TextView tvVerifyCodeHit;
    TextView tvGetVerify;
    LinearLayout llVerifyCode;
    /**
     * Both are null when no countdown runs. startCountDown creates them and doStopCountdown clears
     * them.
     */
    private Timer timer;
    private TimerTask timerTask;

    boolean bShowPass = false;
    boolean bShowRepass = false;
    /**
     * Seconds remaining. The timer thread writes it and updateTime reads it on the main thread.
     * The initial 10 is replaced by 60 whenever a countdown starts.
     */
    int secondleft = 10;

    /**
     * Bound to the thread that built the activity, so timer ticks reach the views through it
     * rather than from the Timer thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.what carries a handler_key ordinal. Cases 0 and 1 follow the enum order, so
            // reordering the constants would swap stop and update.
            handler_key key = handler_key.values()[msg.what];
            switch (key.ordinal()) {
                case 0:
                    doStopCountdown();
                    break;
                case 1:
                    updateTime();
                    break;
            }
        }
    };

    private enum handler_key {
        STOP_COUNT_DOWN, UPDATE_TIME
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated activity is handed to doRestart and left without views, so none of the view
        // fields are set on that path.
        if(savedInstanceState!=null){
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        // Keeps the keyboard closed on entry and resizes the layout when the keyboard opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        // Order matters here: views must be looked up before listeners, texts and button state
        // touch them.
        initView();
        initEvent();
        initLanguage();
        updateBtnState();
    }

    protected void initLanguage()
    {
        toolbar_title.setText(m_app.getString("A800T07"));
        editUserMail.setHint(m_app.getString("A800T02"));
        editUserPass.setHint(m_app.getString("A800T03"));
        editUserRepass.setHint(m_app.getString("A800T04"));
        editVerifyCode.setHint(m_app.getString("A800T11"));
        tvPassHit.setText(m_app.getString("A800T19"));
        tvGetVerify.setText(m_app.getString("A800T12"));
        tvVerifyCodeHit.setText(m_app.getString("A800T24"));
        tvPrivncy.setText (m_app.getString("A800T05")+ " " +m_app.getString("A800T16"));
        btnRegister.setText(m_app.getString("A800T07"));
        // Fills both password fields with the stored password, so a saved user passes the match
        // check without retyping.
        if(!TextUtils.isEmpty(m_app.userLoginPass))
        {
            editUserPass.setText(m_app.userLoginPass);
            editUserRepass.setText(m_app.userLoginPass);
        }
        if(!TextUtils.isEmpty(m_app.userLoginEmail))
        {
            editUserMail.setText(m_app.userLoginEmail);
        }

        // setTextSize with a bare number uses scaled pixels, giving 17sp on devices with big font
        // support.
        if(m_app.isSupportBigFontSize()) {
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
        btnRegister = (Button) findViewById(R.id.btnRegister);
        editUserMail = (EditText) findViewById(R.id.editUserMail);
        editUserPass = (EditText) findViewById(R.id.editUserPass);
        editUserRepass = (EditText) findViewById(R.id.editUserRepass);
        editVerifyCode = (EditText) findViewById(R.id.editVerifyCode);
        ivShowPass = (ImageView) findViewById(R.id.ivShowPass);
        ivShowRepass = (ImageView) findViewById(R.id.ivShowRepass);
        cbAgreePrivancy =(CheckBox) findViewById(R.id.cbAgreePrivancy);
        tvPrivncy = (TextView) findViewById(R.id.tvPrivncy);
        tvPassHit = (TextView) findViewById(R.id.tvPassHit);
        tvGetVerify = (TextView) findViewById(R.id.tvGetVerify);
        tvVerifyCodeHit = (TextView) findViewById(R.id.tvVerifyCodeHit);
        tvCountdown = (TextView) findViewById(R.id.tvCountdown);
        llVerifyCode = (LinearLayout) findViewById(R.id.llVerifyCode);

        // Hidden until a code is sent. INVISIBLE keeps its space, so the layout does not jump when
        // the row appears.
        llVerifyCode.setVisibility(View.INVISIBLE);
        tvPrivncy.getPaint().setUnderlineText(true);
        tvGetVerify.getPaint().setUnderlineText(true);
        btnhelp = (ImageView) findViewById(R.id.btnhelp);
    }

    private void initEvent()
    {
        initToolbarEvent();

        cbAgreePrivancy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBtnState();
            }
        });

        tvGetVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetVerifyCode();
            }
        });

        tvPrivncy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrivancy();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegister();
            }
        });

        ivShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag, and updateBtnState then applies the matching icon and
                // input type.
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
        // Acts only on finger lift and returns true for every event, so the view's own click
        // handling never runs.
        btnhelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    lastClickTime = System.currentTimeMillis();
                    Log.d("EltadorAppCompatActivity", "perform click!!!");
                    gotoSetupPage();
                }
                return true;
            }
        });
    }

    void onGetVerifyCode()
    {
        String strEmail = editUserMail.getText().toString();
        // Same email rule as onRegister: empty or malformed input stops before any network call.
        if ((TextUtils.isEmpty(strEmail) || (!ValidatorUtil.isEmail(strEmail)))) {
            showMessage(m_app.getString("A800A18"));
            return;
        }
        showProgress("sendVerifyCodeByRegisterEmail",10000);
        // Both callbacks hide the progress indicator before reporting anything.
        ThingHomeSdk.getUserInstance().getRegisterEmailValidateCode(m_app.getCountryCode(), strEmail, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                hideProgress();
                // IS_EXISTS gets its own message and code 103 another. Any other code falls back
                // to the same message as a failed email check.
                if(code.equalsIgnoreCase("IS_EXISTS"))
                {
                    RegisterActivity.this.showMessage( m_app.getString("A800A17"));
                    return;
                }else if(code.equalsIgnoreCase("103")) {
                    RegisterActivity.this.showMessage(m_app.getString("A206A01"));
                }else {
                    RegisterActivity.this.showMessage(m_app.getString("A800A18"));
                }
            }

            @Override
            public void onSuccess() {
                hideProgress();
                // The countdown starts only after the user confirms this dialog, not when the code
                // is sent.
                showMessageAndCountDown(m_app.getString("A800T10"));
            }

        });
    }

    protected void showMessageAndCountDown(String err_msg)
    {
        Log.d("EltadorAppCompatActivity", " showRebootFail");

        // show() runs first because the dialog installs its own content when shown; setting the
        // layout afterwards replaces that content.
        final Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full width plus a transparent background lets the custom layout define the visible box.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView errmsg = (TextView)window.findViewById(R.id.err_message);
        errmsg.setText(err_msg);
        LinearLayout llSure = (LinearLayout)window.findViewById(R.id.llSure);

        initOk(window);
        // Outside taps were disabled above, so this confirm button closes the dialog and starts
        // the countdown from 60.
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                startCountDown();
            }
        });
    }

    public void updateTime() {
        Log.d("8888", "updateTime  secondleft= " + secondleft);
        // After the first tick this shows "59 s".
        tvCountdown.setText(String.format("%d s", secondleft));
    }

    /**
     * Swaps the resend link for the code row and ticks once per second after a one-second delay.
     * The display shows 59 at 1 s and 0 at 60 s, when a stop is posted and the link returns.
     */
    void startCountDown()
    {
        llVerifyCode.setVisibility(View.VISIBLE);
        tvGetVerify.setVisibility(View.INVISIBLE);
        final int secondMax = 60;
        secondleft = secondMax;
        timer = new Timer();
        // Kept in a field so doStopCountdown can cancel it
        timerTask = new TimerTask() {
            @Override
            public void run() {

                // Runs on the Timer thread, so it only changes the counter and posts messages; the
                // handler changes the views.
                secondleft--;
                Log.d("8888", " secondleft= " + secondleft);
                handler.sendEmptyMessage(handler_key.UPDATE_TIME.ordinal());
                // Reaching zero posts a stop instead of cancelling here, so the timer teardown and
                // the view changes happen together on the main thread.
                if(secondleft <= 0)
                {
                    stopCountDown();
                }
            }
        };
        timer.schedule(timerTask, 1000, 1000);
    }

    /**
     * Runs on the main thread. The null check lets it be called again after the countdown has
     * already stopped, as onDestroy does, and then it only restores visibility.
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
     * Callable from any thread, including the timer thread, because it only posts a message.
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
     * Derives everything from bShowPass, bShowRepass and the checkbox, so any caller can run it
     * after a change.
     */
    void updateBtnState()
    {
        if(bShowPass)
        {
            ivShowPass.setImageResource(R.drawable.login_visible_on);
            editUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }else {
            ivShowPass.setImageResource(R.drawable.login_visible_off);
            editUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if(bShowRepass)
        {
            ivShowRepass.setImageResource(R.drawable.login_visible_on);
            editUserRepass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }else {
            ivShowRepass.setImageResource(R.drawable.login_visible_off);
            editUserRepass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Registration stays disabled until the terms box is checked, and the background drawable
        // follows the enabled state.
        if(cbAgreePrivancy.isChecked())
        {
            btnRegister.setEnabled(true);
            btnRegister.setBackgroundResource(R.drawable.map_list_btn_n);
        }else {
            btnRegister.setEnabled(false);
            btnRegister.setBackgroundResource(R.drawable.map_list_btn_d);

        }
    }

    /**
     * Logs in with whatever the fields hold at call time, which onRegister has just validated and
     * sent.
     */
    void autoLogin()
    {
        String strEmail = editUserMail.getText().toString();
        String strPass = editUserPass.getText().toString();

        showProgress("Login",10000);
        ThingHomeSdk.getUserInstance().loginWithEmail(m_app.getCountryCode(), strEmail, strPass, new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                hideProgress();
                // Credentials are stored only after a successful login, and the screen then
                // finishes.
                m_app.loginType = 1;
                m_app.saveLoginType();
                savePass();
                finish();
            }

            @Override
            public void onError(String code, String error) {
                hideProgress();
                showMessage(m_app.getString("A800A23"));
            }

        });
    }

    void savePass()
    {
        String strEmail = editUserMail.getText().toString();
        String strPass = editUserPass.getText().toString();
        m_app.saveUserPass(strEmail, strPass);
    }

    void onRegister()
    {
        String strEmail = editUserMail.getText().toString();
        String strPass = editUserPass.getText().toString();
        String strRepass = editUserRepass.getText().toString();
        String strCode = editVerifyCode.getText().toString();
        // Checks run in this order and stop at the first failure: email, code, password, repeated
        // password, then equality.
        if ((TextUtils.isEmpty(strEmail) || (!ValidatorUtil.isEmail(strEmail)))) {
            showMessage(m_app.getString("A800A18"));
            return;
        }else if(TextUtils.isEmpty(strCode)) {
            showMessage(m_app.getString("A800A21"));
            return;
        }else if((TextUtils.isEmpty(strPass)) || (!isAlphaNumber(strPass)) || (!isPassLengthOk(strPass))) {
            showMessage(m_app.getString("A800T19"));
            return;
        }else if((TextUtils.isEmpty(strRepass)) || (!isAlphaNumber(strRepass)) || (!isPassLengthOk(strRepass))) {
            showMessage(m_app.getString("A800T19"));
            return;
        }else if(strRepass.compareTo(strPass) !=0) {
            showMessage(m_app.getString("A800A20"));
            return;
        }

        showProgress("Register",10000);

        ThingHomeSdk.getUserInstance().registerAccountWithEmail(m_app.getCountryCode(), strEmail,strPass,strCode, new IRegisterCallback() {
            @Override
            public void onSuccess(User user) {
                hideProgress();
                // Posts a countdown stop before logging in, so the code row resets and the timer
                // is cancelled.
                stopCountDown();
                autoLogin();
            }

            @Override
            public void onError(String code, String error) {
                hideProgress();
                // A wrong code, a weak password and code 103 each get their own message. Any other
                // code gets the generic failure text also used when autoLogin fails.
                if(code.equalsIgnoreCase("EMAIL_CODE_WRONG")){
                    RegisterActivity.this.showMessage( m_app.getString("A800A21"));
                    return;
                }else if(code.equalsIgnoreCase("WEAK_PASSWORD")){
                    RegisterActivity.this.showMessage( m_app.getString("A800A29"));
                    return;
                }else if(code.equalsIgnoreCase("103")) {
                    RegisterActivity.this.showMessage(m_app.getString("A206A01"));
                }else {
                    RegisterActivity.this.showMessage(m_app.getString("A800A23"));
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly, and false is returned for every key.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer first so no new ticks are posted, then drops queued messages so none
        // reach the views after destruction.
        doStopCountdown();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
