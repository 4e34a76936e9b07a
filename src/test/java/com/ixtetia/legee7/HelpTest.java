/*
 * Opens a paired robot's help list from its control page or from the D8 map menu, taps rows by
 * position and checks the address each row leads to. Row targets are read either from the WebView
 * of the next page or from the URL extra of the next started intent. The expected addresses come
 * from the shared EltadorApplication: the active device's help and PDF bases, the language
 * extension and the help URL list.
 */
package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job "help": the help list of a control page (InstructionActivity, InstructionActivityD8 from
 * the D8 menu) and the web page each row opens: the model's help base for .php pages with the
 * language, the model's manual through the PDF viewer (or the region's own manual in China), other
 * links as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private VacuumRobot robot;
    private EltadorApplication app;

    @After
    public void tearDown() {
        robot.close();
    }

    @Test
    public void legee7HelpRowsOpenTheirPages() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Hall");
        app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
        Activity control = ScheduleTest.controlPage(robot);
        control.findViewById(R.id.help).performClick();
        VacuumRobot.settle();
        Activity help = robot.next(control);
        assertTrue(help instanceof InstructionActivity);
        ListView list = help.findViewById(R.id.list);
        assertEquals("FAQ|User Manual|Videos", ScheduleTest.rowTexts(list));

        // The help base of the device the control page made active; the FAQ address is this base
        // plus faq.php and the language extension.
        String base = app.activeLEGEEDevice.sHelpURL;
        tap(list, 0);
        WebView page = robot.next(help).findViewById(R.id.webView1);
        assertEquals(base + "faq.php?ext=" + app.getCurrentLanguageExt(), shadowOf(page).getLastLoadedUrl());
        tap(list, 1);
        // The manual opens in the embedded document viewer, with its PDF address percent-encoded
        // by Uri.encode so it fits in the url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url="
                + Uri.encode(app.activeLEGEEDevice.sPDFURL + "user_manual.pdf"), openedUrl(help));
        tap(list, 2);
        assertEquals(app.getHelpURLList().get(2), openedUrl(help));
    }

    @Test
    public void legeeD8HelpFromTheMenuAndTheChinaManual() {
        robot = VacuumRobot.pair(VacuumRobot.LEGEE_D8, "Hall");
        app = (EltadorApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // Saving the region makes the manual row open the string A102004 instead of the viewer
        // address.
        app.nCurrentRegionIndex = 1; // China
        app.saveRegionSelect();
        Activity map = robot.tapRow(robot.startMain());
        Activity help = ScheduleTest.menu(robot, map, app.getString("A400C01"));
        assertTrue(help instanceof InstructionActivityD8);
        ListView list = help.findViewById(R.id.list);
        ScheduleTest.rowTexts(list);
        tap(list, 0);
        assertEquals(app.activeLEGEEDevice.sHelpURL + "faq.php?ext=" + app.getCurrentLanguageExt(), openedUrl(help));
        tap(list, 1);
        assertEquals(app.getString("A102004"), openedUrl(help));
    }

    private static void tap(ListView list, int row) {
        // The clicked view is the list's child at that index, so the row index doubles as the
        // child index.
        list.performItemClick(list.getChildAt(row), row, 0);
    }

    private static String openedUrl(Activity from) {
        // Each call takes the next intent started from this page, so consecutive taps read their
        // own targets in order.
        return shadowOf(from).getNextStartedActivity().getStringExtra("URL");
    }
}
