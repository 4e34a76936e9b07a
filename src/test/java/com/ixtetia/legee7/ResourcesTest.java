/*
 * Checks the app's resources under Robolectric in two ways. First, each layout listed in
 * layout-ids.txt is inflated and every id listed for it must exist as a view of the listed class.
 * Second, resource ids that the app code writes as raw numbers must name the expected drawables,
 * raw clip and string. The first test gathers all faults into one list, so a single run reports
 * them all.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Every layout the code inflates inflates under the app's theme, and holds each id the code
     * looks up in it as a view of the class the code casts it to (src/test/resources/layout-ids.txt).
     */
    @Test
    public void everyLayoutHoldsTheIdsItsClassesLookUpInTheirClass() throws Exception {
        // A set-up AppCompatActivity supplies the resources and the layout inflater.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Resources res = activity.getResources();
        LayoutInflater inflater = activity.getLayoutInflater();
        List<String> faults = new ArrayList<>();
        int nLayouts = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/layout-ids.txt"), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#")) continue;
                // Each line reads layout Class:id,id Class:id and so on, separated by single
                // spaces.
                String[] fields = line.split(" ");
                String layout = fields[0];
                nLayouts++;
                View root;
                try {
                    // An unknown layout name makes getIdentifier return 0; that or any other
                    // inflation error is caught and recorded. The FrameLayout parent lets the
                    // root's layout params resolve without attaching the view.
                    root = inflater.inflate(res.getIdentifier(layout, "layout", activity.getPackageName()),
                            new FrameLayout(activity), false);
                } catch (RuntimeException e) {
                    faults.add(layout + ": " + e);
                    continue;
                }
                for (int i = 1; i < fields.length; i++) {
                    String[] group = fields[i].split(":");
                    Class<?> viewClass = Class.forName(className(group[0]));
                    for (String id : group[1].split(",")) {
                        // The id root stands for the inflated top view itself.
                        View view = id.equals("root") ? root
                                : root.findViewById(res.getIdentifier(id, "id", activity.getPackageName()));
                        if (view == null) {
                            faults.add(layout + "#" + id + " missing");
                        } else if (!viewClass.isInstance(view)) {
                            faults.add(layout + "#" + id + " is " + view.getClass().getName() + ", not " + viewClass.getName());
                        }
                    }
                }
            }
        }
        // The count of non-comment lines pins the list at 152 layouts, so dropped lines make the
        // test fail.
        assertEquals(152, nLayouts);
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /**
     * Maps a short class name to a full one: Toolbar to the androidx Toolbar, .Name to
     * com.ixtetia.legee7.Name, a dotted name as it stands, anything else into android.widget, so
     * ImageView becomes android.widget.ImageView.
     */
    static String className(String name) {
        if (name.equals("Toolbar")) return "androidx.appcompat.widget.Toolbar";
        if (name.startsWith(".")) return "com.ixtetia.legee7" + name;
        return name.contains(".") ? name : "android.widget." + name;
    }

    /**
     * The numbers the code writes in place of R constants reach the resources they mean
     * (res/values/public.xml pins them).
     */
    @Test
    public void numericResourceIdsInTheCodeReachTheirResources() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Resources res = activity.getResources();
        // ConnectLegee7WifiActivity.changeImage: 15 tip images from 2131231138.
        for (int i = 0; i < 15; i++) {
            // With i = 0 this checks 2131231138 as legee7_wifi_tip_01, and with i = 14 it checks
            // 2131231152 as legee7_wifi_tip_15.
            assertDrawable(res, 2131231138 + i, String.format("legee7_wifi_tip_%02d", i + 1));
        }
        // MainMapD8Activity.changeImage: LuLu washing frames from 2131231160, drying from 2131232001.
        for (int i = 0; i < 6; i++) {
            // Six frames each; for example i = 5 checks 2131231165 as lulu_washing_06 and
            // 2131232006 as lulu_drying_06.
            assertDrawable(res, 2131231160 + i, String.format("lulu_washing_%02d", i + 1));
            assertDrawable(res, 2131232001 + i, String.format("lulu_drying_%02d", i + 1));
        }
        // ScheduleVoiceActivity counts from 2131231445, D8ScheduleVoiceActivity from the R constant.
        assertEquals(2131231445, R.drawable.voice_creative_voice_001_n);
        for (int n = 0; n < 75; n++) {
            // 75 frames; n = 74 checks 2131231519 as voice_creative_voice_075_n.
            assertDrawable(res, 2131231445 + n, String.format("voice_creative_voice_%03d_n", n + 1));
        }
        // EltadorMainControlActivity.startAnimation2 plays android.resource://<package>/2131755016.
        assertEquals("raw/square_cloth_z_up", res.getResourceTypeName(2131755016) + "/" + res.getResourceEntryName(2131755016));
        try (InputStream clip = activity.getContentResolver().openInputStream(
                android.net.Uri.parse("android.resource://" + activity.getPackageName() + "/2131755016"))) {
            // Reading one byte shows that the URI form the code uses opens a readable, non-empty
            // clip.
            assertTrue(clip.read() >= 0);
        }
        // The cloud SDK's R names the app's name by number.
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(),
                res.getString(com.tuya.smart.home.sdk.full.R.string.app_name));
    }

    /**
     * Checks that the id names the expected drawable entry and that it loads with no theme.
     */
    static void assertDrawable(Resources res, int id, String name) {
        assertEquals("drawable/" + name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
        assertNotNull(name, res.getDrawable(id, null));
    }
}
