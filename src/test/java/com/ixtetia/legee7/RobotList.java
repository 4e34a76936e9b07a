package com.ixtetia.legee7;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.eltador.windowframework.WindowRobot.await;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.api.IRegisterCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.CloudStandIn;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IResultCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The robot list (MainActivity) as a signed-in user sees it, for the window-robot tests; and
 * following the screens the app opens. Screen types stay out of the signatures: surefire reads
 * test classes before Robolectric's loader, which alone holds the AndroidX classes.
 */
public class RobotList {
    static final String EMAIL = "window@example.com";

    /** The account made on the sign-up screen, signed in as the sign-in screen does. */
    public static void signUpAndSignIn() {
        CloudStandIn.reset();
        ThingHomeSdk.getUserInstance().getRegisterEmailValidateCode("1", EMAIL, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
            }

            @Override
            public void onSuccess() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        ThingHomeSdk.getUserInstance().registerAccountWithEmail("1", EMAIL, "secret12", CloudStandIn.mailbox(EMAIL),
                new IRegisterCallback() {
                    @Override
                    public void onSuccess(User user) {
                    }

                    @Override
                    public void onError(String code, String error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        ThingHomeSdk.getUserInstance().loginWithEmail("1", EMAIL, "secret12", new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
            }

            @Override
            public void onError(String code, String error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ThingHomeSdk.getUserInstance().isLogin());
    }

    /** The app opened by a signed-in user, once its start-up has loaded the home. */
    public static ActivityController<?> open() throws Exception {
        signUpAndSignIn();
        ActivityController<?> main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Activity activity = (Activity) main.get();
        await("robot list ready", () -> ((EltadorApplication) activity.getApplication()).home != null
                && !((EltadorAppCompatActivity) activity).isProgress());
        return main;
    }

    /** The user taps a row of the list. */
    public static void tapRow(Activity main, int position) {
        ListView list = main.findViewById(R.id.list_view_legee7);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names in the list, row by row. */
    public static String rowNames(Activity main) {
        ListView list = main.findViewById(R.id.list_view_legee7);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.device_name);
            names.append(name == null ? "-" : name.getText()).append(';');
        }
        return names.toString();
    }

    public static ActivityController<?> launch(Intent intent) throws Exception {
        Class<?> screen = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ActivityController<?> controller = Robolectric.buildActivity((Class<Activity>) screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The screen the activity opened last (system screens, such as permission requests, skipped). */
    public static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(from.getClass().getSimpleName() + " opened a screen", intent);
        return intent;
    }

    /**
     * Waits (WindowRobot.await) for the next screen the activity opens, for screens opened from
     * the app's own threads; system screens (no component) are passed over one a turn.
     */
    public static Intent awaitNext(String what, Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(what, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /** The text of a message dialog that is showing, else null. */
    public static String message(Dialog dialog) {
        TextView text = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.err_message) : null;
        return text == null ? null : text.getText().toString();
    }
}
