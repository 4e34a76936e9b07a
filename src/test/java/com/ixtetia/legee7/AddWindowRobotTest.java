/*
 * Walks the add-a-robot flow in Robolectric against a simulated Bluetooth robot. Each test builds
 * a WindowRobot, which advertises to the default adapter and answers the writes queued on it, then
 * drives the real screens by clicks. Screens are started through RobotList. The search is ended by
 * calling the timeout steps directly instead of waiting for the timer. Paired robots are read back
 * from WindowEltadorManager. setUp restarts the window framework before each test, and tearDown
 * tells any robot a test created to leave.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.eltador.windowframework.WindowRobot.NEW_HEARTBEAT;
import static tw.com.eltador.windowframework.WindowRobot.READ_MODEL;
import static tw.com.eltador.windowframework.WindowRobot.await;
import static tw.com.eltador.windowframework.WindowRobot.frame;
import static tw.com.eltador.windowframework.WindowRobot.text;
import static tw.com.eltador.windowframework.WindowRobot.withXor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;
import tw.com.eltador.windowframework.WindowRobot;

/**
 * Adding a window robot, from the robot list's add row to the robot in the list. The robot is
 * found by the phone's Bluetooth scan and answers the pairing check over Bluetooth (WindowRobot).
 * Screen types stay out of this class's signatures (see RobotList).
 */
@RunWith(RobolectricTestRunner.class)
public class AddWindowRobotTest {
    /**
     * The first query the app writes when pairing. The tests queue a reply to it that the app does
     * not recognise, after which the app goes on to the READ_MODEL query, so robot.written must
     * list both, this one first.
     */
    static final String OLD_MODEL_QUERY = "53F100000045E7";

    /**
     * The simulated robot of the current test. It stays null in tests that never create one, which
     * is why tearDown checks it before calling leave.
     */
    WindowRobot robot;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts the framework afresh instead of sharing it
        // with the test before.
        WindowRobot.restartFramework();
    }

    @After
    public void tearDown() {
        if (robot != null) {
            robot.leave();
        }
    }

    static Activity start(Intent intent) throws Exception {
        // Starts the screen the intent names and returns the activity created. It serves both for
        // intents a screen fired and for intents the test builds itself.
        return (Activity) RobotList.launch(intent).get();
    }

    /** The search time runs out: what the progress timer does when it fires. */
    static void searchTimeRunsOut(Activity search) {
        // Runs what is pending on the main looper first, so scan results posted earlier are in
        // place when the timeout fires. Idling again afterwards shows the list or the no-robot
        // dialog that the timeout posts before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((EltadorAppCompatActivity) search).hideProgress();
        ((EltadorAppCompatActivity) search).onTimeout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The search screen for the model the user picked on the model screen. */
    Activity searchFor(WindowEltador.EltadorModel model) throws Exception {
        EltadorApplication app = (EltadorApplication) RuntimeEnvironment.getApplication();
        // Stores the model the way a tap on the model screen does; the first test checks that the
        // tap lands in eltadorAddModel. The search screen is then opened directly, skipping the
        // list and model screens.
        app.eltadorAddModel = model;
        return start(new Intent(app, com.ixtetia.legee7.remote.SearchBluetoothActivity.class));
    }

    @Test
    public void robotFoundByTheScanIsPairedAndListed() throws Exception {
        // Keeps the controller and not only the activity, so the list can later be paused, handed
        // the return intent and resumed.
        ActivityController<?> mainController = RobotList.open();
        Activity main = (Activity) mainController.get();
        EltadorApplication app = (EltadorApplication) main.getApplication();
        main.findViewById(R.id.layoutAdd).performClick();
        // the page starts from a worker thread; a permission request may already be listed
        Activity kind = start(RobotList.awaitNext("add page", main));
        assertEquals(SelectEltadorModelActivity.class, kind.getClass());
        kind.findViewById(R.id.ivEltador).performClick();
        Activity model = start(RobotList.next(kind));
        // Waits until the R3 image carries a tag, which stands for the models being shown; the
        // click on it only follows then.
        await("models shown", () -> model.findViewById(R.id.ivHobotr3).getTag() != null);
        model.findViewById(R.id.ivHobotr3).performClick();
        assertEquals(WindowEltador.EltadorModel.Model_R3, app.eltadorAddModel);

        // The robot exists before the search screen starts. Its address and name are what the
        // manager and the list must show at the end.
        robot = new WindowRobot("AB:CD:EF:00:00:01", "ELTADOR-R3");
        Activity search = start(RobotList.next(model));
        robot.advertise(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        searchTimeRunsOut(search);
        ListView list = search.findViewById(R.id.list_view);
        assertEquals(View.VISIBLE, search.findViewById(R.id.list_layout).getVisibility());
        // After the timeout the list layout is visible with exactly one row, the advertised robot,
        // which is the row the pairing click uses.
        assertEquals(1, list.getAdapter().getCount());

        // Pairing: heartbeat, the old model query (an unknown reply), then the new one.
        robot.answer(OLD_MODEL_QUERY, withXor("53F1FFFF0045"));
        // Replies are queued before the row is clicked, so they are ready when the app writes. The
        // READ_MODEL reply is a framed text naming ELTADOR-R3, the model picked earlier.
        robot.answer(READ_MODEL, frame("10000000" + text("ELTADOR-R3\nV1.0.2\n3")));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await("notifications enabled", () -> robot.notifying);
        // The heartbeat is sent only once the app has turned notifications on. The device count
        // reaching one and the return intent are both awaited after it.
        robot.send(NEW_HEARTBEAT, 20);
        await("paired", () -> WindowEltadorManager.getInstance().getWindowEltadorDeviceCount() == 1);
        Intent back = RobotList.awaitNext("back to the list", search);
        // Checks the exact writes in order: the old query, then READ_MODEL, and nothing more.
        assertEquals(List.of(OLD_MODEL_QUERY, READ_MODEL), robot.written);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(search.isFinishing());

        // The robot list comes to the front again and shows the robot.
        mainController.pause().newIntent(back).resume();
        // The list was paused, given the return intent through onNewIntent and resumed, as when it
        // comes back to the front. Its rows joined by ';' must then end with the new robot's name
        // after the first row.
        await("robot listed", () -> RobotList.rowNames(main).equals("-;ELTADOR-R3;"));
        WindowEltador added = WindowEltadorManager.getInstance().getDevice(0);
        // Joining address and model in one string shows both in a single failure message.
        assertEquals(robot.address + " " + WindowEltador.EltadorModel.Model_R3, added.macAddress + " " + added.eltadorModel);
    }

    @Test
    public void backKeyLeavesTheModelScreen() throws Exception {
        EltadorApplication app = (EltadorApplication) RuntimeEnvironment.getApplication();
        // Opens the model screen directly. Back pressed once the models are shown finishes it.
        Activity model = start(new Intent(app, com.ixtetia.legee7.remote.SelectEltadorActivity.class));
        await("models shown", () -> model.findViewById(R.id.ivHobotr3).getTag() != null);
        model.onBackPressed();
        assertTrue(model.isFinishing());
    }

    @Test
    public void robotOfAnotherModelIsNotAdded() throws Exception {
        // The robot calls itself ELTADOR-2S while the search below is for R3.
        robot = new WindowRobot("AB:CD:EF:00:00:02", "ELTADOR-2S");
        Activity search = searchFor(WindowEltador.EltadorModel.Model_R3);
        robot.advertise(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        searchTimeRunsOut(search);
        robot.answer(OLD_MODEL_QUERY, withXor("53F1FFFF0045"));
        // The model reply names the 2S; this is what differs from the pairing test, where the
        // reply named R3.
        robot.answer(READ_MODEL, frame("10000000" + text("ELTADOR-2S\nV2.0.0\n1")));
        ListView list = search.findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await("notifications enabled", () -> robot.notifying);
        robot.send(NEW_HEARTBEAT, 20);
        String failed = ((EltadorApplication) search.getApplication()).getString("A606A03");
        // The refusal is a dialog whose message is the text for key A606A03. After it, no device
        // is counted and the search screen stays open.
        await("refused", () -> failed.equals(RobotList.message(ShadowDialog.getLatestDialog())));
        assertEquals(0, WindowEltadorManager.getInstance().getWindowEltadorDeviceCount());
        assertFalse(search.isFinishing());
    }

    @Test
    public void noRobotFoundSaysSoAndGoesBack() throws Exception {
        // Only the phone side is prepared; no robot is created or advertised, so the scan finds
        // nothing.
        WindowRobot.phone();
        Activity search = searchFor(WindowEltador.EltadorModel.Model_198);
        searchTimeRunsOut(search);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With nothing found, the timeout shows a dialog with the text for key A6-100A11, and its
        // confirm button closes the search screen.
        assertEquals(((EltadorApplication) search.getApplication()).getString("A6-100A11"), RobotList.message(dialog));
        dialog.findViewById(R.id.llSure).performClick();
        assertTrue(search.isFinishing());
    }
}
