/*
 * Presents the sign-in screen and logs the user into the home SDK account by email and password,
 * or with a Facebook access token, a Google ID token or a WeChat auth code. Each path shows a
 * progress indicator, calls the SDK user instance, and on success stores a login type and a
 * credential pair on the shared m_app object before finishing the activity. Facebook and Google
 * results come back through onActivityResult, which sends Google's request code to
 * handleSignInResult and every other result to the Facebook callback manager. WeChat instead sets
 * bWechatLogin and relies on onResume to read m_app.sWechatCode, which this class clears before
 * each request and never sets itself. The login button is enabled only while the privacy checkbox
 * is checked, and onResume closes the screen whenever the SDK already reports a logged-in user.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ixtetia.legee7.draw.PublicDef;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calverex.smart.android.common.utils.ValidatorUtil;
import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.ThingHomeSdk;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends EltadorAppCompatActivity
{

    /**
     * Tag for the Log.d and Log.w calls made by this activity.
     */
    public static final String LOGCAT = "8888";

    EditText editUserMail;
    EditText editUserPass;
    ImageView ivShowPass;
    TextView tvForgetPass;
    CheckBox cbAgreePrivancy;
    TextView tvPrivncy;
    boolean bShowPass = false;
    Button btnLogin;
    Button tvRegister;
    ImageView btnhelp;
    ImageView btnfacebook;
    ImageView btnwechat;
    ImageView btngoogle;
    ImageView imSetting;
    /**
     * Email taken from the last Facebook or Google profile; saveThirdLoginPass stores it as the
     * password half of the saved pair.
     */
    String sLoginMail = "";
    RelativeLayout layout_toobar;
    RelativeLayout layout_toobar_title;
    RelativeLayout layout_area_google;
    RelativeLayout layout_area_facebook;

    TextView tvLogin;
    TextView tvfacebook;
    TextView tvgoogle;
    TextView tvwechat;

    private IWXAPI mWeixinAPI;
    /**
     * Set just before the WeChat auth request leaves the app; onResume clears it and tries
     * loginByWechat once, so exactly one attempt follows each request.
     */
    Boolean bWechatLogin = false;

    SharedPreferences spf;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A non-null saved state means the activity is being recreated; the code hands off to
        // doRestart and returns without building this screen.
        if (savedInstanceState != null) {
            doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Must exist before registerCallback below; onActivityResult forwards non-Google results
        // to it, and that is what fires the LoginManager callback.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("Success", "Login");

                        GraphRequest request = GraphRequest.newMeRequest(
                                AccessToken.getCurrentAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        // A Graph error is treated like a failed login, and no SDK
                                        // login is attempted.
                                        if (response.getError() != null) {
                                            System.out.println("ERROR");
                                            showLoginFailMsg();
                                        } else {
                                            System.out.println("Success");
                                            String jsonresult = String.valueOf(object);
                                            System.out.println("JSON Result" + jsonresult);

                                            // optString does not throw when the field is absent,
                                            // so a profile without an email still continues to
                                            // loginByFacebook.
                                            sLoginMail = object.optString("email");

                                            AccessToken mAccessToken = AccessToken.getCurrentAccessToken();
                                            loginByFacebook(mAccessToken.getToken());
                                        }
                                        Log.v("FaceBook Response :", response.toString());
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // The email field is the one this class reads; the other fields are
                        // requested but not used here.
                        parameters.putString("fields", "id,name,email,gender, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(LoginActivity.this, "Login Cancel", Toast.LENGTH_LONG).show();
                        showLoginFailMsg();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(LoginActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                        showLoginFailMsg();
                    }
                });

        // The layout must be inflated before initView looks up its views.
        setContentView(R.layout.activity_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Order matters: initView assigns the views that initEvent, initLanguage and
        // updateBtnState dereference, so moving it later would give null views.
        initView();
        initEvent();
        initLanguage();
        updateBtnState();

        //configure sign-in to request the users email, id, and basic profile
        // ID and basic profile are included in DEFAULT_SIGN_IN
        String GoogleClientID = m_app.isD7App() ? "<D7_GOOGLE_CLIENT_ID>.apps.googleusercontent.com" : "<GOOGLE_CLIENT_ID>.apps.googleusercontent.com";
        // Requests the email and an ID token for the client ID chosen by m_app.isD7App();
        // loginByGoogle later sends that ID token to the SDK.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(GoogleClientID)
                .build();

        // build a GoogleSignInClient with the options specified by gso
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Fills all labels and hints from m_app.getString keys; runs from onCreate and again from
     * onResume whenever m_app.bLanguageChange is set.
     */
    protected void initLanguage()
    {
        toolbar_title.setText(m_app.getString("A800T06"));

        editUserMail.setHint(m_app.getString("A800T02"));
        editUserPass.setHint(m_app.getString("A800T03"));

        // The privacy label joins two strings with a single space.
        tvPrivncy.setText(m_app.getString("A800T05") + " " + m_app.getString("A800T16"));
        tvForgetPass.setText(m_app.getString("A800T08"));
        tvRegister.setText(m_app.getString("A800T07"));
        btnLogin.setText(m_app.getString("A800T06"));
        tvLogin.setText(m_app.getString("A802T01"));

        tvfacebook.setText(m_app.getString("A802T04"));
        tvgoogle.setText(m_app.getString("A802T06"));
        tvwechat.setText(m_app.getString("A802T07"));

        // only for test
        if (m_app.bTestOnly) {
            // When m_app.bTestOnly is set, the fields are prefilled with the stored test
            // credentials.
            editUserMail.setText(m_app.userEmail);
            editUserPass.setText(m_app.userPass);
        }
    }

    protected Boolean isSampleChinese(Context mContext) {
        mContext.getResources().getConfiguration().locale.getLanguage();
        return false;
    }

    /**
     * Must run after setContentView; it only looks up views and sets underline and visibility,
     * with no listeners.
     */
    public void initView()
    {
        initToolbarView();

        btnLogin = (Button)findViewById(R.id.btnLogin);

        editUserMail = (EditText)findViewById(R.id.editUserMail);
        editUserPass = (EditText)findViewById(R.id.editUserPass);
        ivShowPass = (ImageView)findViewById(R.id.ivShowPass);
        cbAgreePrivancy = (CheckBox)findViewById(R.id.cbAgreePrivancy);
        tvPrivncy = (TextView)findViewById(R.id.tvPrivncy);
        tvForgetPass = (TextView)findViewById(R.id.tvForgetPass);

        tvRegister = (Button)findViewById(R.id.tvRegister);

        // The underline paint flag makes these two labels look like links.
        tvPrivncy.getPaint().setUnderlineText(true);
        tvForgetPass.getPaint().setUnderlineText(true);

        imSetting = (ImageView) findViewById(R.id.btnsetting);
        btnhelp = (ImageView) findViewById(R.id.btnhelp);

        btnfacebook = (ImageView) findViewById(R.id.btnfacebook);
        btnwechat = (ImageView) findViewById(R.id.btnwechat);
        btngoogle = (ImageView) findViewById(R.id.btngoogle);

        tvLogin = (TextView)findViewById(R.id.tvLogin);

        layout_area_google = (RelativeLayout)findViewById(R.id.layoutGoogle);
        layout_area_facebook = (RelativeLayout)findViewById(R.id.layoutFacebook);

        // isSampleChinese returns false, so m_app.isChinaArea() alone decides this; INVISIBLE
        // keeps the space, so the WeChat entry does not shift, and WeChat is shown in both cases.
        if (m_app.isChinaArea() || isSampleChinese(this))
        {
            layout_area_google.setVisibility(View.INVISIBLE);
            layout_area_facebook.setVisibility(View.INVISIBLE);
        }
        else
        {
            layout_area_google.setVisibility(View.VISIBLE);
            layout_area_facebook.setVisibility(View.VISIBLE);
        }

        layout_toobar = (RelativeLayout)findViewById(R.id.layout_toobar);
        layout_toobar_title = (RelativeLayout)findViewById(R.id.layout_toobar_title);

        tvfacebook = (TextView)findViewById(R.id.tvfacebook);
        tvgoogle = (TextView)findViewById(R.id.tvgoogle);
        tvwechat = (TextView)findViewById(R.id.tvwechat);
    }

    /**
     * Each provider icon and its text label get the same handler, so tapping either starts the
     * same flow.
     */
    private void initEvent() {

        btnfacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLogin();
            }
        });

        btnwechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatLogin();
            }
        });

        btngoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInGoogle();
            }
        });

        tvfacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLogin();
            }
        });

        tvgoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInGoogle();
            }
        });

        tvwechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatLogin();
            }
        });

        // Returning true for every event consumes the whole gesture, so no click listener on this
        // view would run; the action happens only on ACTION_UP and stamps lastClickTime first.
        imSetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    lastClickTime = System.currentTimeMillis();

                    Log.d(LOGCAT, "perform click!!!");

                    Intent it = new Intent(LoginActivity.this, SystemSettingActivity.class);
                    startActivity(it);
                }
                return true; // consume the touch event
            }
        });

        btnhelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    lastClickTime = System.currentTimeMillis();

                    Log.d(LOGCAT, "perform click!!!");

                    gotoSetupPage();
                }
                return true; // consume the touch event
            }
        });

        // Checking or unchecking the privacy box toggles whether the login button is enabled.
        cbAgreePrivancy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBtnState();
            }
        });

        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegister();
            }
        });

        tvPrivncy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrivancy();
            }
        });

        tvForgetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgetPass();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin();
            }
        });

        // Flips the visibility flag, then updateBtnState reapplies the icon and the input type.
        ivShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bShowPass = !bShowPass;
                updateBtnState();
            }
        });
    }

    void onPrivancy() {
        showService();
    }

    void onForgetPass() {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    /**
     * Non-empty field values are copied to m_app so the register screen can pick them up; an empty
     * field leaves the earlier m_app value unchanged.
     */
    void onRegister()
    {
        String sEmail = editUserMail.getText().toString();
        String sPass = editUserPass.getText().toString();
        if(!TextUtils.isEmpty(sPass)) m_app.userLoginPass = sPass;
        if(!TextUtils.isEmpty(sEmail)) m_app.userLoginEmail = sEmail;

        startActivity(new Intent(this, RegisterActivity.class));
    }

    /**
     * Snapshot of the last attempt; userName1 and CountryCode1 are appended to every SDK failure
     * message, and userName1 is set only in onLogin, so third-party errors show the last email
     * attempt or the initial value.
     */
    String userName1 = "";
    String password1 = "";
    String CountryCode1 = "";

    /**
     * The password is checked before the email, so when both are bad the user sees only the
     * password message.
     */
    void onLogin()
    {
        String sEmail = editUserMail.getText().toString();
        String sPass = editUserPass.getText().toString();

        userName1 = editUserMail.getText().toString();
        password1 = editUserPass.getText().toString();
        CountryCode1 = m_app.getCountryCode();

        // The password must be non-empty, pass EltadorValidatorUtil.isPassword and pass
        // isPassLengthOk; any failure stops before the network call.
        if (TextUtils.isEmpty(sPass)|| !EltadorValidatorUtil.isPassword(sPass) || !isPassLengthOk(sPass) ) {
            showMessage(m_app.getString("A800T19"));
            return;
        }

        if(TextUtils.isEmpty(sEmail) || !ValidatorUtil.isEmail(sEmail)) {
            showMessage(m_app.getString("A800A18"));
            return;
        }

        // Both SDK callbacks call hideProgress first, so the indicator closes on success and on
        // error.
        showProgress("Login", 10000);

        ThingHomeSdk.getUserInstance().loginWithEmail(m_app.getCountryCode(), sEmail, sPass, new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                hideProgress();
                // Type 1 marks an email login; other paths store 2, 3 or 6 through
                // saveThirdLoginPass.
                m_app.loginType = 1;
                m_app.saveLoginType();
                // savePass rereads the fields when the callback runs, so text edited during the
                // request is what gets saved.
                savePass();
                finish();
            }

            @Override
            public void onError(String code, String error) {
                hideProgress();
                // Code "103" gets its own message; every other code, USER_PASSWD_WRONG included,
                // gets the generic text with the code, error, user name and country code.
                if(code.equalsIgnoreCase("103")) {
                    showMessage(m_app.getString("A206A01"));
                }
                else if(code.equalsIgnoreCase("USER_PASSWD_WRONG")) {
                    showMessage(m_app.getString("A800A23") + ", code=" + code + ", error=" + error + ",userName=" + userName1 + ",CountryCode1=" + CountryCode1);
                }
                else {
                    showMessage(m_app.getString("A800A23") + ", code=" + code + ", error=" + error + ",userName=" + userName1 + ",CountryCode1=" + CountryCode1);
                }
            }
        });
    }

    void savePass() {
        String sEmail = editUserMail.getText().toString();
        String sPass = editUserPass.getText().toString();
        m_app.saveUserPass(sEmail, sPass);
    }

    /**
     * Derives the password input type from bShowPass and the login button state from the checkbox;
     * the visibility variations are ORed with TYPE_CLASS_TEXT because a variation needs its class.
     */
    void updateBtnState() {
        if(bShowPass) {
            ivShowPass.setImageResource(R.drawable.login_visible_on);
            editUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        else {
            ivShowPass.setImageResource(R.drawable.login_visible_off);
            editUserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        if(cbAgreePrivancy.isChecked()) {
            btnLogin.setEnabled(true);
            btnLogin.setBackgroundResource(R.drawable.map_list_btn_n);
        }
        else {
            btnLogin.setEnabled(false);
            btnLogin.setBackgroundResource(R.drawable.map_list_btn_d);
        }
    }

    /**
     * Back does not close the screen; it opens the exit-app confirmation instead.
     */
    @Override
    public void onBackPressed() {
        askExitApp();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (m_app.bLanguageChange)
            initLanguage();

        // finish() does not return here, so the WeChat check below still runs on this same resume.
        if (ThingHomeSdk.getUserInstance().isLogin())
        {
            finish();
        }

        // The flag is cleared before the call, so a later resume does not repeat the attempt; if
        // no code arrived, loginByWechat shows the failure message.
        if(bWechatLogin) {
            bWechatLogin = false;
            loginByWechat();
        }
    }

    // google part
    private GoogleSignInClient mGoogleSignInClient;
    CallbackManager callbackManager;

    /**
     * Signs the Google client out; the completion listener ignores the result.
     */
    private void signOut() {
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    private void signInGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result returns to onActivityResult tagged with RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Request code that lets onActivityResult tell the Google result apart from Facebook's.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code other than RC_SIGN_IN goes to the Facebook manager, which ignores codes
        // it did not start.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which the catch
            // below turns into the failure message.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            sLoginMail = account.getEmail();

            // The email is kept for saveThirdLoginPass, and the ID token requested through gso is
            // what the SDK verifies.
            loginByGoogle(account.getIdToken());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(LOGCAT, "signInResult:failed code=" + e.getStatusCode());
            showLoginFailMsg();
        }
    }

    /**
     * Calls the SDK third-party login with the provider tag "gg" and a fixed JSON extra; success
     * stores login type 6.
     */
    public void loginByGoogle(String token) {
        showProgress("Login", 10000);

        // Refreshes password1 and CountryCode1 for the error text, while userName1 keeps its
        // previous value.
        password1 = editUserPass.getText().toString();
        CountryCode1 = m_app.getCountryCode();
        ThingHomeSdk.getUserInstance().thirdLogin(m_app.getCountryCode(), token, "gg", "{\"pubVersion\":1}", new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                hideProgress();
                saveThirdLoginPass(6);
                finish();
            }

            @Override
            public void onError(String code, String error) {
                hideProgress();
                showMessage(m_app.getString("A800A23") + ", code=" + code + ", error=" + error + ",userName=" + userName1 + ",CountryCode1=" + CountryCode1);
            }
        });
    }

    /**
     * Asks for email and public_profile; the result comes back through callbackManager to the
     * callback registered in onCreate.
     */
    public void facebookLogin() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    /**
     * Success stores login type 2; a failure shows the generic message with the code and error.
     */
    public void loginByFacebook(String accessToken){
        showProgress("Login", 10000);

        ThingHomeSdk.getUserInstance().loginByFacebook(m_app.getCountryCode(), accessToken, new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                hideProgress();
                saveThirdLoginPass(2);
                finish();
            }

            @Override
            public void onError(String code, String error) {
                hideProgress();
                showMessage(m_app.getString("A800A23") + ", code=" + code + ", error=" + error + ",userName=" + userName1 + ",CountryCode1=" + CountryCode1);
            }
        });
    }

    /**
     * Every third-party login saves the fixed name "ThirdPartyLogin" with the provider email in
     * the password slot, plus its type; for example, a Google login saves ("ThirdPartyLogin",
     * account email) and type 6.
     */
    void saveThirdLoginPass(int type) {
        String sEmail = "ThirdPartyLogin";
        String sPass = sLoginMail;
        m_app.saveUserPass(sEmail, sPass);
        m_app.loginType = type;
        m_app.saveLoginType();
    }

    /**
     * Generic failure notice shared by the Facebook, Google and WeChat paths.
     */
    void showLoginFailMsg() {
        showMessage(m_app.getString("A802T02"));
    }

    // wechat part
    void wechatLogin() {
        // The WeChat API object is created on first use and reused for later taps.
        if (mWeixinAPI == null)
            mWeixinAPI = WXAPIFactory.createWXAPI(this, PublicDef.getInstance().getWechatAppID(), false);

        // Without the WeChat app no request is sent and bWechatLogin stays false, so onResume does
        // nothing.
        if (!mWeixinAPI.isWXAppInstalled()) {
            //提醒用户没有按照微信
            showMessage(m_app.getString("A802T03"));
            return;
        }

        // Clearing the old code ensures that a code from an earlier attempt cannot be reused;
        // onResume then reads whatever code is stored by the time the user returns.
        bWechatLogin = true;
        m_app.sWechatCode = null;

        mWeixinAPI.registerApp(PublicDef.getInstance().getWechatAppID());
        SendAuth.Req req = new SendAuth.Req();
        // Asks for user-info scope, and the fixed state string travels with the request.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_login";
        mWeixinAPI.sendReq(req);
    }

    /**
     * Tries the current country code first, and on an error retries once with "86"; for example, a
     * failure under "1" calls loginByWechat86, while a failure under "86" shows the message with
     * no retry.
     */
    public void loginByWechat() {
        if(m_app.sWechatCode == null) {
            showLoginFailMsg();
            return;
        }

        SDKLog.c("loginByWechat::m_app.sWechatCode=<<" + m_app.sWechatCode);

        showProgress("loginByWechat", 10000);

            ThingHomeSdk.getUserInstance().loginByWechat(m_app.getCountryCode(), m_app.sWechatCode, new ILoginCallback() {
                @Override
                public void onSuccess(User user) {
                    hideProgress();
                    saveThirdLoginPass(3);
                    finish();
                }

                @Override
                public void onError(String code, String error) {
                    hideProgress();

                    // compareTo returning 0 means the code string equals "86" exactly.
                    if (m_app.getCountryCode().compareTo("86") == 0) {
                        showMessage(m_app.getString("A800A23") + ", code=" + code + ", error=" + error + ",userName=" + userName1 + ",CountryCode1=" + CountryCode1);
                    } else {
                        // not 86 then try to login 86
                        loginByWechat86();
                    }
                }
            });

    }

    /**
     * Same login with the code fixed to "86" and the same auth code; it never retries, so the
     * chain ends here.
     */
    public void loginByWechat86() {
        if(m_app.sWechatCode == null) {
            showLoginFailMsg();
            return;
        }

        showProgress("loginByWechat86", 10000);

            ThingHomeSdk.getUserInstance().loginByWechat("86", m_app.sWechatCode, new ILoginCallback() {
                @Override
                public void onSuccess(User user) {
                    hideProgress();
                    saveThirdLoginPass(3);
                    finish();
                }

                @Override
                public void onError(String code, String error) {
                    hideProgress();

                    showMessage(m_app.getString("A800A23") + ", code=" + code + ", error=" + error + ",userName=" + userName1 + ",CountryCode1=" + CountryCode1);
                }
            });

    }

    /**
     * The dialog is shown first so that its window exists, then its content is replaced by the
     * alert_confirm layout and widened to the full screen width.
     */
    public void askExitApp() {
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(LoginActivity.this)).create();
        // A touch outside does not dismiss it; only the two buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
        p.width = ViewGroup.LayoutParams.MATCH_PARENT; // 设置宽度
        window.setAttributes(p); //设置生效
        // A transparent window background lets the layout's own background show.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle = (TextView)window.findViewById(R.id.tvTitle);
        tvTitle.setText("");

        TextView tv = (TextView) window.findViewById(R.id.err_message);
        tv.setText(m_app.getString("A204A01"));

        LinearLayout llNo = (LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout)window.findViewById(R.id.llSure);

        // No just closes the dialog and stays on the login screen.
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes logs the user out through m_app, moves the task to the back, then kills the
                // process and exits with status 1, so no code after this runs.
                dialog.cancel();

                m_app.logoutUser();

                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
    }
}
