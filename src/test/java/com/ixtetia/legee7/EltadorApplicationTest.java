/*
 * Checks EltadorApplication on its own, without screens. It covers the string table against the
 * keys used in the app sources, the area unit, parsing and re-encoding of two schedule formats,
 * and per-robot values that a new application object must read back. Language and unit are changed
 * through SharePreference and then read by the application. Each schedule test parses a hex frame,
 * checks the entries, and checks that a frame of the wrong length is refused without replacing the
 * list already parsed.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.publicfile.SharePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The rules of the application object: string table, units, schedules, per-robot settings. */
@RunWith(RobolectricTestRunner.class)
public class EltadorApplicationTest {
    /**
     * Robot id under which the per-robot values are stored and later read back.
     */
    static final String MAC = "dev1a2b3c";

    EltadorApplication app;

    @Before
    public void setUp() {
        app = (EltadorApplication) RuntimeEnvironment.getApplication();
    }

    /** Each language the settings offer switches the texts; every key the code asks for has one. */
    @Test
    public void everyKeyTheCodeUsesHasTextInEachOfferedLanguage() throws IOException {
        Set<String> keys = new TreeSet<>();
        // Matches getString calls whose argument is a literal starting with A and a digit, so keys
        // built at run time are not collected.
        Pattern literal = Pattern.compile("getString\\(\\s*\"(A[0-9][^\"]*)\"\\s*\\)");
        // The path is relative, so the scan depends on running from the module folder.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = literal.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    keys.add(m.group(1));
                }
            }
        }
        // Guards against the scan finding nothing, for example from another working directory,
        // which would let the loop below pass with no keys.
        assertTrue(keys.size() > 300);
        assertEquals(Arrays.asList("繁體中文", "English"), app.getLanguageNameList());
        String[] logIn = {"登入", "Log In"};
        for (int language = 0; language < logIn.length; language++) {
            SharePreference.getInstance(app).setLanguage(language);
            // The stored language index takes effect only after readLanguageSelect; the A800T06
            // check proves the switch happened.
            app.readLanguageSelect(app);
            assertEquals(logIn[language], app.getString("A800T06"));
            for (String key : keys) {
                // getString gives back the key itself when a text is missing, as the last check
                // shows, so a result equal to its key means no text exists.
                assertNotEquals(key + " has no text", key, app.getString(key));
            }
        }
        assertEquals("A999T99", app.getString("A999T99"));
    }

    @Test
    public void areaShowsInTheUnitOfTheSettings() {
        assertEquals("12.5 m²", app.getScanAreaString(12.5));
        SharePreference.getInstance(app).setUnit(1);
        // Unit 1 gives square feet. 12.5 m² times about 10.764 is 134.548..., shown as 134.5.
        assertEquals("134.5 ft²", app.getScanAreaString(12.5));
    }

    /** LEGEE688: 4 bytes a day from Sunday; the command the schedule page sends gives them back. */
    @Test
    public void scheduleOfSevenDaysParsesAndRejectsPartEntries() {
        // Seven 4-byte days from Sunday, with only Monday set: 01 on, 07 hour, 1e minute 30, 02
        // mode.
        String robot = "00000000" + "01071e02" + "0000000000000000000000000000000000000000";
        assertTrue(app.parserScheduleData(HexStrUtils.hexStringToBytes(robot)));
        assertEquals(7, app.getScheduleObjList().size());
        ScheduleObj monday = app.getScheduleObjList().get(1);
        assertTrue(monday.bEnable);
        assertEquals("07:30", monday.getTimeString());
        assertEquals(2, monday.getCleanMode());
        assertEquals("Mon", monday.getWeekdayName());
        StringBuilder sent = new StringBuilder();
        for (ScheduleObj day : app.getScheduleObjList()) {
            sent.append(day.getSettingString());
        }
        // Joining each day's setting string gives back the exact 28 bytes that were parsed.
        assertEquals(robot, sent.toString());

        assertFalse(app.parserScheduleData(new byte[]{1, 7, 30}));
        // Three bytes are not a whole week. The parse fails, and the Monday entry from the good
        // parse is still in the list.
        assertEquals(monday, app.getScheduleObjList().get(1));
    }

    /** LEGEE7: 8 entries of 8 bytes (Sunday to Saturday, then the one-time entry) with zones. */
    @Test
    public void schedule7OfEightEntriesParsesWithZonesAndOnce() {
        StringBuilder robot = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            robot.append("0000000000000000");
        }
        // Seven empty 8-byte weekday entries come first, so this one-time entry is the eighth,
        // index 7.
        robot.append("0116000103050600");   // once, 22:00, mode 1, zones 3, 5, 6
        assertTrue(app.parserSchedule7Data(HexStrUtils.hexStringToBytes(robot.toString())));
        Schedule7Obj once = (Schedule7Obj) app.getScheduleObjList().get(7);
        assertTrue(once.bEnable);
        assertEquals("22:00", once.getTimeString());
        assertEquals("Once", once.getWeekdayName());
        assertEquals(Arrays.asList(1, 3, 5, 6), Arrays.asList(once.nCleanMode, once.nZone, once.nZone1, once.nZone2));
        assertEquals("Sat", app.getScheduleObjList().get(6).getWeekdayName());
        assertEquals("0116000103050600", once.getSettingString());

        // Seven entries, 56 bytes, are refused, and the one-time entry from the previous parse
        // stays.
        assertFalse(app.parserSchedule7Data(new byte[8 * 7]));
        assertEquals(once, app.getScheduleObjList().get(7));
    }

    /** What one run of the app stores per robot, the next run (a new application object) reads. */
    @Test
    public void perRobotSettingsSurviveANewStart() {
        app.saveIndexZoneMapTimeStamp(MAC, "650b1c2d3e4f", 3);
        app.saveLastMapTimeStamp(MAC, "650b1c2d3e40");
        app.saveMapSNLegee7(MAC, "513", 2);
        app.addHitUpgradeFWCount(MAC);
        app.addHitUpgradeFWCount(MAC);

        EltadorApplication next = new EltadorApplication();
        // The new object is attached to the first one's base context by reflection, as a new start
        // would be. Anything it reads must therefore come from storage, not from the first
        // object's fields.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        assertTrue(next.isSameIndexZoneMap(MAC, "650b1c2d3e4f", 3));
        assertFalse(next.isSameIndexZoneMap(MAC, "650b1c2d3e4f", 4));
        // A saved map matches only with the same timestamp, index and robot id.
        assertFalse(next.isSameIndexZoneMap("other", "650b1c2d3e4f", 3));
        assertFalse(next.isNeedAskUserSave(MAC, "650b1c2d3e40"));
        // No question for the timestamp just saved; a different one needs asking.
        assertTrue(next.isNeedAskUserSave(MAC, "650b1c2d3e41"));
        assertTrue(next.CheckIsSavedLegee7(MAC, "513", 2));
        assertFalse(next.CheckIsSavedLegee7(MAC, "513", 1));
        assertTrue(next.isNeedHitUpgradeFW(MAC));
        next.addHitUpgradeFWCount(MAC);
        // After two stored hits the upgrade is still asked for. The third hit, made through the
        // new object, stops it, and the first object sees that too, so the count is read from
        // storage.
        assertFalse(app.isNeedHitUpgradeFW(MAC));
    }
}
