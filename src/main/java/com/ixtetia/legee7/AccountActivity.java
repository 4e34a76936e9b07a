/*
 * Account screen for a signed-in user: it shows the account name, and offers change password,
 * service terms, sharing, account deletion and logout. On creation the views are bound first, then
 * their click handlers are set, then their texts are filled and the login fields on m_app are set
 * from the current SDK user. Logout and deletion end the SDK session and finish the activity.
 * Sharing needs a stored password of more than five characters; if there is none, a dialog checks
 * the typed password by a fresh email login, saves it, and opens the share page through the
 * handler.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ixtetia.legee7.draw.PublicDef;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.api.ILogoutCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IResultCallback;

public class AccountActivity  extends EltadorAppCompatActivity {
    Button btnLogout;
    TextView tvPrivncy;
    TextView tvRUserMail;
    TextView tvChangePass;
    TextView tvShare;
    ImageView ivChangePass;
    ImageView ivService;

    ImageView ivShare;
    LinearLayout account_op_area;
    TextView tvDeleteAccount;
    ImageView ivDeleteAccount;

    /**
     * Password typed in the input dialog; checkPass sends it to the login call, and its success
     * callback and savePass read it again later.
     */
    String sPassInput;

    /**
     * Ordinals are used as Message.what values, so UPDATE_UI is 0 and SHOW_SHARE_PAGE is 1;
     * reordering the constants changes what each message means.
     */
    private enum handler_key {
        UPDATE_UI,
        SHOW_SHARE_PAGE
    }

    /**
     * Created with the no-argument constructor, so it runs messages on the thread that builds the
     * activity; checkPass reaches showSharePage through it rather than calling it from the login
     * callback.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A what value outside 0..1 would throw ArrayIndexOutOfBoundsException here. UPDATE_UI
            // is accepted but does nothing.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    break;
                case SHOW_SHARE_PAGE:
                    showSharePage();
                    break;

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated activity goes to doRestart and returns at once, so none of the view setup
        // below runs for it.
        if (savedInstanceState != null){
            doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        // Order matters: initView binds the fields that initEvent and initLanguage dereference.
        initView();
        initEvent();
        initLanguage();
    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A800T01"));
        tvPrivncy.setText(m_app.getString("A800T16"));

        tvChangePass.setText(m_app.getString("A800T14"));

        tvShare.setText(m_app.getString("A801C01"));


        User user = ThingHomeSdk.getUserInstance().getUser();
        if (user != null ){
            Log.d("8888"," user:  " + user.getUsername() );

            // For email login an empty email falls back to the username, and the password saved
            // under that name is loaded so that sharing can skip the password dialog.
            if (m_app.isEmailLogin()){
                String email = user.getEmail();
                if (TextUtils.isEmpty(email)){
                    email = user.getUsername();
                }

                tvRUserMail.setText(email);
                m_app.userEmail = email;
                m_app.userPass = m_app.loadUserPass(m_app.userEmail);

            }
            else {
                if (m_app.isWechatLogin()) {
                    // WeChat accounts show the SDK username after the provider name; other
                    // providers show the value stored under the "ThirdPartyLogin" key.
                    tvRUserMail.setText(getThirdPartyString() +  " : " + user.getUsername());
                }
                else
                    tvRUserMail.setText(getThirdPartyString() +  " : "  + m_app.loadUserPass("ThirdPartyLogin"));

                // Third-party logins clear both fields, so userPass has length 0 and
                // onShareMyLegee always opens the password dialog for them.
                m_app. userEmail = "";
                m_app.userPass ="";
            }
        }
        btnLogout.setText(m_app.getString("A800T15"));

        tvDeleteAccount.setText(m_app.getString("A800B25"));
    }


    public void initView() {
        initToolbarView();

        btnLogout = (Button) findViewById(R.id.btnLogout);
        tvPrivncy = (TextView) findViewById(R.id.labService);
        tvChangePass = (TextView) findViewById(R.id.tvChangePass);
        tvRUserMail = (TextView) findViewById(R.id.tvRUserMail);


        ivChangePass = (ImageView) findViewById(R.id.ivChangePass);
        ivService = (ImageView) findViewById(R.id.ivService);

        tvDeleteAccount = (TextView) findViewById(R.id.tvDeleteAccount);
        ivDeleteAccount = (ImageView) findViewById(R.id.ivDeleteAccount);

        tvShare= (TextView) findViewById(R.id.tvShare);
        ivShare= (ImageView) findViewById(R.id.ivShare);
        account_op_area =(LinearLayout) findViewById( R.id.account_op_area);
        // INVISIBLE hides the operations area but keeps its layout space, unlike GONE.
        if(m_app.isEmailLogin()){
            account_op_area.setVisibility(View.VISIBLE);
        } else
        {
            account_op_area.setVisibility(View.INVISIBLE);
        }
    }

    private void initEvent(){
        initToolbarEvent();
        ivChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePass();
            }
        });


        ivService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onPrivancy();
            }
        });


        ivDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDelecteAccount();
            }
        });
        tvDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDelecteAccount();
            }
        });

        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareMyLegee();
            }
        });
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareMyLegee();
            }
        });

        tvPrivncy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrivancy();
            }
        });

        tvChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePass();
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogout();
            }
        });

    }

    /**
     * Used after account deletion; it ends only the SDK session, with no third-party sign-out as
     * in onLogout, and finishes on success or error alike.
     */
    void autoLogout() {
        showProgress("onLogout", 10000);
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

    void showDelecteAccount(){
        final AlertDialog d = new AlertDialog.Builder(this)
                .setView(new EditText(AccountActivity.this))
                .create();
        d.setCanceledOnTouchOutside(false);
        d.show();
        final Window window = d.getWindow();
        // Replacing the content after show() makes the custom confirm layout the whole dialog;
        // width -1 is MATCH_PARENT and the transparent background lets the layout draw its own
        // frame.
        window.setContentView(R.layout.alert_confirm_d8);

        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = -1;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A800A26"));
        initOkCancel(window);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the async delete request starts, so a failure is
                // reported by showMessage rather than inside the dialog.
                d.cancel();
                onDeleteAccount();
            }
        });

    }

    void onDeleteAccount(){
        ThingHomeSdk.getUserInstance().cancelAccount(new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                // The same message key is used for the "103" login error in checkPass.
                showMessage(m_app.getString("A206A01"));
            }

            @Override
            public void onSuccess() {
                autoLogout();
            }
        });
    }

    void onPrivancy(){
        showService();
    }

    void onChangePass() {
        Intent it = new Intent(AccountActivity.this, ChangePasswordActivity.class);
        startActivity(it);
    }

    /**
     * Maps m_app.loginType to a provider label: 2, 3, 4 and 6 give names, and any other value, 5
     * included, gives an empty string.
     */
    public String getThirdPartyString(){
        switch(m_app.loginType)
        {
            case 2:
                return "Facebook";

            case 3:
                return "Wechat";
            case 4:
                return "QQ";
            case 6:
                return "Google";
            default:
                return "";
        }
    }

    /**
     * Signs out of the provider given by loginType before the SDK logout. Types 4 and 5 need no
     * action here.
     */
    void logoutThirdParty() {
        switch (m_app.loginType){
            case 2:
                LoginManager.getInstance().logOut();
                break;
            case 3:
            {   User user = ThingHomeSdk.getUserInstance().getUser();
                if ( user != null ){
                    SDKLog.c(" wechat 登入 user:  " + user.getUsername() +
                            " user ID:  " + user.getUid()); // wechat user id
                }
                // Clears the stored WeChat code and unregisters this app from the WeChat API built
                // with the configured app ID.
                m_app.sWechatCode  = null;
                final IWXAPI api = WXAPIFactory.createWXAPI(this,PublicDef.getInstance().getWechatAppID(),false);
                api.unregisterApp();
            }
            break;
            case 4:
                break;
            case 5:
                break;
            case 6:
            { // google
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                        .build();
                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
                // The completion listener does nothing, so the SDK logout in onLogout goes ahead
                // without waiting for the Google sign-out.
                mGoogleSignInClient.signOut().addOnCompleteListener(this,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                            }
                        });
            }
            break;
            default:
                break;
        }
    }

    void onLogout() {
        // Provider sign-out runs first and does not wait for a result; the SDK logout then
        // finishes the activity whether it succeeds or fails.
        showProgress("onLogout",10000);
        logoutThirdParty();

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //if keyCode is Back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        // Keys other than Back go back as unhandled without a call to the superclass.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Leaving the activity while the SDK session has ended, for example after a logout
        // elsewhere, closes this screen when it comes back to the front.
        if (!ThingHomeSdk.getUserInstance().isLogin()){
            finish();
        }
    }

    @Override
    public void sessionInvalid() {
        finish();
    }

    // Go to the share page if a password is stored, otherwise ask for it first
    public void onShareMyLegee(){


        // The threshold is length over 5: a stored "abc12" (5 characters) opens the dialog,
        // "abc123" (6) opens the share page; null does too.
        if ( (m_app.userPass  != null )  && (m_app.userPass.length() > 5)) {
            showSharePage(); // jump to 分享页面
        }
        else{
            showInputPass(); // jump to 密码输入页面
        }
    }

    public void showSharePage(){
        Intent it = new Intent(AccountActivity.this, ShareLegeeActivity.class);
        startActivity(it);
    }

    public  void showInputPass(){
        final AlertDialog d = new AlertDialog.Builder(this)
                .setView(new EditText(AccountActivity.this))
                .create();
        d.setCanceledOnTouchOutside(false);
        d.show();
        final Window window = d.getWindow();
        // Same dialog setup as showDelecteAccount: custom layout, full width, transparent
        // background, no dismissal by touching outside.
        window.setContentView(R.layout.layout_pass_input);

        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = -1;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        final TextView tvName = (TextView) window.findViewById(R.id.tvName);
        final TextView tvMsg = (TextView) window.findViewById(R.id.tvMsg);
        final TextView tvErrorMsg = (TextView) window.findViewById(R.id.tvErrorMsg);
        final EditText nameText = (EditText) window.findViewById(R.id.name_edit);
        tvMsg.setText(m_app.getString("A800T01"));
        // Shows the account email the password will be checked against; for third-party logins it
        // is the empty string initLanguage set.
        tvName.setText(m_app.userEmail);
        tvErrorMsg.setText("");

        nameText.setHint(m_app.getString("A800T03"));
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOkCancel(window);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sPassInput = nameText.getText().toString();
                // Empty or invalid input shows the error and keeps the dialog open; only valid
                // input dismisses it and starts the check.
                if (TextUtils.isEmpty(sPassInput) ||
                        !EltadorValidatorUtil.isPassword(sPassInput) ) {
                    tvErrorMsg.setVisibility(View.VISIBLE);
                    tvErrorMsg.setText(m_app.getString("A800T19"));
                } else {
                    d.dismiss();
                    checkPass(); //  check pass 密码是否正确
                }
            }
        });

    }

    /**
     * Checks the password by a full email login with the app's country code and the current
     * userEmail; nothing is saved unless it succeeds.
     */
    public void checkPass() {
        String email = m_app.userEmail;
        String pass = sPassInput;

        showProgress("Login",10000);
        ThingHomeSdk.getUserInstance().loginWithEmail(m_app.getCountryCode() ,email, pass, new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                hideProgress();
                // On success the password is kept in memory and stored under the email, so later
                // share taps skip the dialog; the share page then opens through the handler.
                m_app.userPass = sPassInput ;
                savePass();
                handler.sendEmptyMessage(handler_key.SHOW_SHARE_PAGE.ordinal());
            }

            @Override
            public void onError(String code, String error) {
                hideProgress();
                // Code "103" has its own message; every other code, "USER_PASSWD_WRONG" included,
                // shows the same A801T02 text.
                if (code.equalsIgnoreCase("103")) {
                    showMessage(m_app.getString("A206A01"));
                } else if (code.equalsIgnoreCase("USER_PASSWD_WRONG")) {
                    showMessage(m_app.getString("A801T02")); // USER_PASSWD_WRONG 密码错误
                } else {
                    showMessage(m_app.getString("A801T02"));
                }
            }
        });
    }

    /**
     * Stores sPassInput under userEmail, the key initLanguage passes to loadUserPass on the next
     * visit.
     */
    void savePass(){
        String email = m_app.userEmail;
        String pass = sPassInput;
        m_app.saveUserPass(email,pass);
    }


}
