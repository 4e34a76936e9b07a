/*
 * Opens the sign-in screen without signing in and taps its privacy link. It then builds the screen
 * that link started and checks that it is the agreement screen, with fixed text and no accept
 * button.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calverex.smart.home.sdk.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job "read the service agreement": from the sign-in screen's privacy link, to be read only. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAgreementTest {

    @Test
    public void privacyLinkOnTheSignInScreenShowsTheAgreementToRead() throws Exception {
        CloudStandIn.reset();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvPrivncy).performClick();
        // Runs the work the click posted, so the started intent is recorded before next reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // next skips intents with no component and fails if none was started; launch builds, sets
        // up and idles the screen.
        Activity agreement = (Activity) RobotList.launch(RobotList.next(login)).get();
        assertEquals(ServiceAgreementActivity.class, agreement.getClass());
        assertEquals("By using this app you agree to the terms of service and the privacy policy.",
                ((TextView) agreement.findViewById(R.id.content)).getText().toString());
        // Read only: no button to accept.
        assertEquals(View.GONE, agreement.findViewById(R.id.llSure).getVisibility());
    }
}
