package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import webserver.DocumentServer;

/**
 * Job "notice and ad at start": the start (MainActivity) downloads the notice list from the
 * maker's server (notice/legeeapp_notice.txt) and, once the home is loaded, the ad list
 * (ad/legeeapp_ad.txt). The entry for the user's region (else 8888), within its dates and, for
 * an ad, naming a model of the user's robots, shows its picture, fetched from notice/ or ad/ and
 * scaled to iv_ad's width, over the screen (layout_ad). A notice holds the start until it is
 * closed; tapping a picture opens its link in WebViewActivity. layout_ad starts invisible, not
 * gone, so iv_ad has a width when a picture is scaled to it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeAdTest {
    static final String LINK = "https://www.vendor.example/promotion.html";

    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    private EltadorApplication app;
    private VacuumRobot robot;

    @Before
    public void setUp() throws Exception {
        app = (EltadorApplication) RuntimeEnvironment.getApplication();
        DocumentServer.start();
        robot = VacuumRobot.pair(VacuumRobot.LEGEE7, "Den");
    }

    @After
    public void tearDown() {
        System.clearProperty(DocumentServer.FOLDER);
        robot.close();
    }

    /**
     * From now on the server holds the list ("notice" or "ad") with one entry, for the user's
     * region, shown every start, today within its dates, linking to LINK, and its 40 x 20 picture.
     */
    private void publish(String list, String model) throws IOException {
        JSONObject entry = new JSONObject();
        entry.put("promote_id", 7);
        entry.put("freq", 0);
        entry.put("start_date", "2000/01/01");
        entry.put("end_date", "2999/12/31");
        entry.put("link", LINK);
        entry.put("file", "promotion.png");
        entry.put("model", model);
        JSONObject json = new JSONObject();
        json.put("display_count", 1);
        json.put("reg1", app.getCurrentRegIndex());
        json.put(String.valueOf(app.getCurrentRegIndex()), entry);
        Files.write(file(list + "/legeeapp_" + list + ".txt").toPath(), json.toJSONString().getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file(list + "/promotion.png"));
        System.setProperty(DocumentServer.FOLDER, server.getRoot().getPath());
    }

    /** As publish, the entry lacking this key. */
    private void publishWithout(String list, String key) throws IOException {
        publish(list, "");
        File file = file(list + "/legeeapp_" + list + ".txt");
        JSONObject json = JSONObject.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.getJSONObject(String.valueOf(app.getCurrentRegIndex())).remove(key);
        Files.write(file.toPath(), json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The served file at this path under UPGRADE_URL, its folder made. */
    private File file(String path) {
        File file = new File(server.getRoot(), URI.create(MainActivity.UPGRADE_URL + path).getPath());
        file.getParentFile().mkdirs();
        return file;
    }

    /** Waits for layout_ad to show and checks iv_ad holds the 40 x 20 picture scaled to its width. */
    private static void awaitPicture(MainActivity main) {
        View layout = main.findViewById(R.id.layout_ad);
        VacuumRobot.settleUntil(() -> layout.getVisibility() == View.VISIBLE);
        ImageView picture = main.findViewById(R.id.iv_ad);
        Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertTrue(picture.getWidth() > 0);
        assertEquals(picture.getWidth(), bitmap.getWidth());
        assertEquals(picture.getWidth() / 2, bitmap.getHeight());
    }

    /** A notice shows over the start with its picture; its close icon hides it and the start goes on to the robot list. */
    @Test
    public void noticeShowsAtStartAndClosingItResumesTheStart() throws IOException {
        publish("notice", "");
        MainActivity main = robot.start(MainActivity.class, null);
        awaitPicture(main);
        assertNotEquals("the start waits", MainActivity.Main_View_State.Main_State_Init_Done, main.main_view_state);

        main.findViewById(R.id.iv_close_ad).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layout_ad).getVisibility());
        VacuumRobot.settleUntil(() -> main.main_view_state == MainActivity.Main_View_State.Main_State_Init_Done);
        assertNotNull("robot listed", robot.robotRow(main));
    }

    /** An ad naming the robot's model shows at the robot list with its picture; tapping the picture opens its link. */
    @Test
    public void adShowsAtTheRobotListAndItsPictureOpensTheLink() throws IOException {
        publish("ad", "LEGEE_D8," + VacuumRobot.LEGEE7);
        MainActivity main = robot.startMain();
        awaitPicture(main);

        main.findViewById(R.id.iv_ad).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layout_ad).getVisibility());
        Intent page = RobotList.next(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(LINK, page.getStringExtra("URL"));
    }

    @Test
    public void entriesLackingTheirIdOrFrequencyAreSkipped() throws IOException {
        startWithout("promote_id", "freq");
    }

    @Test
    public void entriesLackingADateOrTheirPictureAreSkipped() throws IOException {
        startWithout("end_date", "file");
    }

    @Test
    public void entriesLackingTheirLinkOrModelAreSkipped() throws IOException {
        startWithout("link", "model");
    }

    /** A notice and an ad, each lacking a key, are skipped: the start reaches the robot list with nothing over it. */
    private void startWithout(String noticeKey, String adKey) throws IOException {
        publishWithout("notice", noticeKey);
        publishWithout("ad", adKey);
        MainActivity main = robot.start(MainActivity.class, null);
        // an ad that is skipped by its model or dates leaves the state at the ad step
        VacuumRobot.settleUntil(() -> !main.isProgress() && (main.main_view_state == MainActivity.Main_View_State.Main_State_Init_Done
                || main.main_view_state == MainActivity.Main_View_State.Prepare_Download_AD_Info));
        assertNotNull("robot listed", robot.robotRow(main));
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.layout_ad).getVisibility());
    }
}
