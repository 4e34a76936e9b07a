package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.api.IRegisterCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.CloudStandIn;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IResultCallback;
import com.ixtetia.legee7.draw.PublicDef;
import com.ixtetia.legee7.publicfile.SharePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The account jobs (start, register, sign in, reset password, account, share, system settings)
 * through the screens, with the cloud stand-in as the account service.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The account most tests register; PASS is what signIn, the share screen and loadUserPass are
     * checked against.
     */
    static final String EMAIL = "ann@home.example";
    static final String PASS = "abc12345";

    EltadorApplication app; // the application object of each test

    @Before
    public void setUp() {
        CloudStandIn.reset();
        app = (EltadorApplication) RuntimeEnvironment.getApplication();
    }

    /** The launcher, a new account made on the register screen, then the robot list. */
    @Test
    public void launcherRegisterAndSignInReachTheRobotList() throws Exception {
        // The start-up's downloads run at once, from the maker's web server (its stand-in).
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Started before MainActivity is built, because MainActivity's start-up downloads read
        // from it; the executor override above makes those downloads finish inside setup().
        webserver.DocumentServer.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher is MainActivity, so the test starts where a user
        // would.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Runs MainActivity's posted work first; open can only find LoginActivity's intent once
        // MainActivity has started it.
        idle();
        ActivityController<LoginActivity> login = open(main, LoginActivity.class);

        login.get().findViewById(R.id.tvRegister).performClick();
        ActivityController<RegisterActivity> register = open(login, RegisterActivity.class);
        RegisterActivity r = register.get();
        type(r, R.id.editUserMail, EMAIL);
        r.findViewById(R.id.tvGetVerify).performClick();
        idle();
        // The code request must succeed before the mailbox read below holds a code for EMAIL.
        assertEquals(app.getString("A800T10"), messageShown());
        // Confirms the message dialog, as a user would, before the form is filled.
        ShadowDialog.getLatestDialog().findViewById(R.id.llSure).performClick();
        type(r, R.id.editVerifyCode, CloudStandIn.mailbox(EMAIL));
        type(r, R.id.editUserPass, PASS);
        type(r, R.id.editUserRepass, PASS);
        ((CheckBox) r.findViewById(R.id.cbAgreePrivancy)).setChecked(true);
        r.findViewById(R.id.btnRegister).performClick();
        idle();

        // Register signs the new account in and closes; login sees it and closes too.
        assertTrue(r.isFinishing());
        // Register is destroyed before login restarts; login's restart is where the finishing
        // asserted next happens.
        back(register, login);
        assertTrue(login.get().isFinishing());
        back(login, main);

        User user = ThingHomeSdk.getUserInstance().getUser();
        assertEquals(EMAIL, user.getEmail());
        assertEquals(PublicDef.getInstance().getHomeName(), app.home.getName());
        // A new home must have status listeners registered with the service.
        assertFalse(CloudStandIn.homeStatusListeners(app.home.getHomeId()).isEmpty());
        MainActivity m = main.get();
        assertEquals(MainActivity.Main_View_State.Main_State_Init_Done, m.main_view_state);
        assertEquals(app.getString("A200C01"), text(m, R.id.toolbar_title));
        assertEquals(app.getString("A201T03"), text(m, R.id.deviceName));
        // A fresh account has no robots, so the robot list's adapter has zero rows.
        assertEquals(0, ((ListView) m.findViewById(R.id.list_view_legee7)).getAdapter().getCount());
        // The password typed at registration is also stored locally under the email.
        assertEquals(PASS, app.loadUserPass(EMAIL));
    }

    @Test
    public void signInWithARegisteredAccount() {
        registerAccount();
        Activity login = startLogin(EMAIL, PASS);
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        assertTrue(login.isFinishing());
        // A successful e-mail sign-in sets both flags.
        assertTrue(app.isTuyaLogin());
        assertTrue(app.isEmailLogin());
        assertEquals(PASS, app.loadUserPass(EMAIL));
    }

    @Test
    public void forgotPasswordSetsANewOneThatSignsIn() {
        registerAccount();
        // Built directly rather than through MainActivity, since only the forgot-password path is
        // tested.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.tvForgetPass).performClick();
        ActivityController<ChangePasswordActivity> change = open(login, ChangePasswordActivity.class);
        ChangePasswordActivity c = change.get();
        type(c, R.id.editUserMail, EMAIL);
        c.findViewById(R.id.tvGetVerify).performClick();
        idle();
        type(c, R.id.editVerifyCode, CloudStandIn.mailbox(EMAIL));
        type(c, R.id.editUserPass, "newpass99");
        type(c, R.id.editUserRepass, "newpass99");
        c.findViewById(R.id.btnChangePass).performClick();
        idle();
        assertTrue(c.isFinishing());
        // The old password is now refused with the service's code, while signIn returns null
        // (success) for the new one.
        assertEquals("USER_PASSWD_WRONG", signIn(EMAIL, PASS));
        assertNull(signIn(EMAIL, "newpass99"));
    }

    @Test
    public void accountShowsTheEmailAndLogsOut() {
        // Creates the signed-in state without the screens, so only the account screen itself is
        // exercised.
        signedIn();
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity a = account.get();
        assertEquals(EMAIL, text(a, R.id.tvRUserMail));
        a.findViewById(R.id.btnLogout).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Logging out clears the signed-in flag as well as closing the screen.
        assertFalse(app.isTuyaLogin());
    }

    @Test
    public void shareShowsTheStoredEmailAndPassword() {
        signedIn();
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        account.get().findViewById(R.id.tvShare).performClick();
        ShareLegeeActivity share = open(account, ShareLegeeActivity.class).get();
        assertEquals(EMAIL, text(share, R.id.tvUserMail));
        // The password shown is the one signedIn saved with saveUserPass.
        assertEquals(PASS, text(share, R.id.tvPass));
    }

    @Test
    public void systemSettingsChangeUnitAndLanguage() {
        ActivityController<SystemSettingActivity> settings = Robolectric.buildActivity(SystemSettingActivity.class).setup();
        SystemSettingActivity s = settings.get();
        // Before any language is chosen, the title is in English.
        assertEquals("Settings", text(s, R.id.toolbar_title));

        s.findViewById(R.id.labUnit).performClick();
        // unit_item1 is the square-feet choice: 1.0 m² is shown as 10.8 ft², since 1 m² is about
        // 10.764 ft², rounded to one decimal.
        choosePopupItem(R.id.unit_item1);
        assertEquals(app.getString("A301T03"), text(s, R.id.subLabUnit));
        assertEquals("10.8 ft²", app.getScanAreaString(1.0));

        s.findViewById(R.id.labLanguage).performClick();
        ActivityController<LanguageSelectActivity> select = open(settings, LanguageSelectActivity.class);
        ListView list = select.get().findViewById(R.id.list_view_region);
        // The position of Traditional Chinese in the app's language list, used both as the list
        // row and as the saved language value checked at the end.
        int chinese = app.getLanguageNameList().indexOf("繁體中文");
        list.performItemClick(list.getAdapter().getView(chinese, null, list), chinese, chinese);
        // Exactly one row, the chosen one, must show its check mark.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            View check = list.getAdapter().getView(row, null, list).findViewById(R.id.ivCheck);
            assertEquals(row == chinese, check.getVisibility() == View.VISIBLE);
        }
        select.get().findViewById(R.id.llSure).performClick();
        assertTrue(select.get().isFinishing());
        back(select, settings);
        // Coming back to the settings screen redraws it in the chosen language.
        assertEquals("設定", text(s, R.id.toolbar_title));
        assertEquals("平方英尺 (ft²)", text(s, R.id.subLabUnit));
        // The language is stored as its index in the language list.
        assertEquals(chinese, SharePreference.getInstance(app).getLanguage());
    }

    @Test
    public void wrongPasswordIsRefusedAndLoginStays() {
        registerAccount();
        Activity login = startLogin(EMAIL, "wrong999");
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        // startsWith, not equals: the message begins with the A800A23 text, and more text can
        // follow it.
        assertTrue(messageShown().startsWith(app.getString("A800A23")));
        // A refused sign-in leaves the login screen open and signed out.
        assertFalse(login.isFinishing());
        assertFalse(app.isTuyaLogin());
    }

    /** The fields the screens check before asking the service: no request is made. */
    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        registerAccount();
        // Empty password with a filled email gives A800T19.
        Activity login = startLogin(EMAIL, "");
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(app.getString("A800T19"), messageShown());
        assertFalse(app.isTuyaLogin());

        // Empty email gives A800A18 instead.
        login = startLogin("", PASS);
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(app.getString("A800A18"), messageShown());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // No code was requested or typed, so registering must fail with A800A21.
        type(register, R.id.editUserMail, "bob@home.example");
        type(register, R.id.editUserPass, PASS);
        type(register, R.id.editUserRepass, PASS);
        ((CheckBox) register.findViewById(R.id.cbAgreePrivancy)).setChecked(true);
        register.findViewById(R.id.btnRegister).performClick();
        idle();
        assertEquals(app.getString("A800A21"), messageShown());
        // The service never created bob, which proves no register request went through.
        assertEquals("USER_ID_NOT_EXIST", signIn("bob@home.example", PASS));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths for the layout
    public void wrongEmailCodeDoesNotRegister() {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // While the code row is hidden, the code field keeps a readable width.
        assertTrue(r.findViewById(R.id.editVerifyCode).getWidth() > r.findViewById(R.id.editUserMail).getWidth() / 2);
        type(r, R.id.editUserMail, EMAIL);
        r.findViewById(R.id.tvGetVerify).performClick();
        idle();
        String code = CloudStandIn.mailbox(EMAIL);
        // Picks a code that differs from the one sent: if the sent code is "000000", "111111" is
        // typed; otherwise "000000" is.
        type(r, R.id.editVerifyCode, code.equals("000000") ? "111111" : "000000");
        type(r, R.id.editUserPass, PASS);
        type(r, R.id.editUserRepass, PASS);
        ((CheckBox) r.findViewById(R.id.cbAgreePrivancy)).setChecked(true);
        r.findViewById(R.id.btnRegister).performClick();
        idle();
        assertEquals(app.getString("A800A21"), messageShown());
        assertFalse(r.isFinishing());
        // The service still has no account for EMAIL after the wrong code.
        assertEquals("USER_ID_NOT_EXIST", signIn(EMAIL, PASS));
    }

    // ---- helpers ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the item of the pop-up menu shown last. */
    static void choosePopupItem(int itemId) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The pop-up's content can be the ListView itself or a group holding it under
        // android.R.id.list.
        ListView list = content instanceof ListView ? (ListView) content : ((ViewGroup) content).findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the menu item id, not the row position, so a change in menu order does not
            // pick the wrong item.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** The text of the message dialog last shown. */
    static String messageShown() {
        // Fails at once if no dialog was ever shown, instead of failing with a null pointer below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(R.id.err_message)).getText().toString();
    }

    /** Starts the screen that the given one opened last; the opener goes to the background. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls) {
        // Each getNextStartedActivity call consumes one intent; intents without a component are
        // skipped until one naming a class is found.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from.get()).getNextStartedActivity();
        }
        assertNotNull(cls.getSimpleName() + " not started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The opener is paused and stopped before the new screen is built, as when it goes to the
        // background.
        from.pause().stop();
        // Built from the started intent, so its extras reach the new screen.
        ActivityController<T> opened = Robolectric.buildActivity(cls, next).setup();
        idle();
        return opened;
    }

    /** The top screen closed; the one below comes back. */
    static void back(ActivityController<?> top, ActivityController<?> below) {
        top.pause().stop().destroy();
        // restart() then resume() is the lifecycle a screen goes through when the one above it
        // closes.
        below.restart().resume();
        idle();
    }

    static Activity startLogin(String email, String pass) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editUserMail, email);
        type(login, R.id.editUserPass, pass);
        ((CheckBox) login.findViewById(R.id.cbAgreePrivancy)).setChecked(true);
        return login;
    }

    /** An account that exists at the service (as the register screen makes it), not signed in. */
    static void registerAccount() {
        // The code is requested first so the mailbox holds one for EMAIL; both callbacks are left
        // empty because callers check the outcome later with signIn.
        ThingHomeSdk.getUserInstance().getRegisterEmailValidateCode("1", EMAIL, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
            }

            @Override
            public void onSuccess() {
            }
        });
        ThingHomeSdk.getUserInstance().registerAccountWithEmail("1", EMAIL, PASS, CloudStandIn.mailbox(EMAIL),
                new IRegisterCallback() {
                    @Override
                    public void onSuccess(User user) {
                    }

                    @Override
                    public void onError(String code, String error) {
                    }
                });
        // Lets both requests finish before the caller continues.
        idle();
    }

    /** Signed in by e-mail, as the login screen leaves the app. */
    void signedIn() {
        registerAccount();
        // Signs in at the service, then saves the login type and the password as the login screen
        // would, since later screens read these.
        assertNull(signIn(EMAIL, PASS));
        app.loginType = PublicDef.EMail_Login;
        app.saveLoginType();
        app.saveUserPass(EMAIL, PASS);
    }

    /** The service's answer to a sign-in: null when it succeeds, else its error code. */
    static String signIn(String email, String pass) {
        // Stays "no answer" if neither callback runs during idle(), which keeps it apart from null
        // (success); a one-element array lets the anonymous callback write it.
        final String[] result = {"no answer"};
        ThingHomeSdk.getUserInstance().loginWithEmail("1", email, pass, new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                result[0] = null;
            }

            @Override
            public void onError(String code, String error) {
                result[0] = code;
            }
        });
        idle();
        return result[0];
    }
}
