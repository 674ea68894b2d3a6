/*
 * Receiving from the watch. Nothing in the app calls
 * WearReceiveManager yet, so a short caller registers it for the bonded watch (a folder whose
 * outbox/ holds the watch's messages: notices as *.json, files under their own name).
 */
package com.syvotor.xdoc_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.device.Device;
import com.syvotor.xdoc_phone.utils.WearReceiveManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test starts from reset app state with consent and permissions granted and the main activity
 * running, so WearReceiveManager is built on a live Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class WearReceiveTest {
    /**
     * TemporaryFolder gives each test a fresh directory and removes it afterwards, so one test's
     * watch folder never reaches the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<DocPhoneMainActivity> main;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so that no stored state from an earlier test carries into the
        // agreement or into starting the main screen.
        AppTestSupport.resetAppState();
        AppTestSupport.agreeAndGrant(true);
        main = AppTestSupport.startMain();
        activity = main.get();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        // The property is cleared so that a later test that sets none does not inherit this test's
        // folder.
        System.clearProperty("wearengine.watch");
    }

    @Test
    public void noticesFromTheWatchAreReportedUntilUnregistered() throws Exception {
        File watch = tmp.newFolder("watch");
        // The property is set before the watch is looked up or a receiver registered, because both
        // happen against whatever folder it names at that moment.
        System.setProperty("wearengine.watch", watch.getPath());
        // A notice whose operationtype is folderPath and which has no file after it is expected to
        // report start and then success for the folder straight away.
        notice(watch, "1", "{\"type\":\"file_path\",\"filePath\":\"/w/docs\",\"fileIndex\":0,"
                + "\"operationtype\":\"folderPath\",\"folderPath\":\"/w/docs\"}");
        // This file notice has no file after it in the outbox, so only its start is expected.
        fileNotice(watch, "2", "/w/a.txt", 1);
        // Text that is not JSON is expected to end in a single failed event, not an exception out
        // of registerReceiver.
        notice(watch, "3", "hello, not json");
        Recorder callback = new Recorder();
        WearReceiveManager manager = new WearReceiveManager(activity);

        manager.registerReceiver(bondedWatch(), callback);
        AppTestSupport.idle();
        // The events keep the order of the notices' names, 1, 2, 3, because notice() derives each
        // modification time from the name.
        assertEquals(List.of("start /w/docs", "success /w/docs", "start /w/a.txt", "failed"),
                callback.events);
        assertTrue(callback.failure.startsWith("JSON解析失败"));
        // Every message is consumed, the unparseable one included, so the outbox is empty
        // afterwards.
        assertEquals(0, new File(watch, "outbox").list().length);

        File later = fileNotice(watch, "4", "/w/b.txt", 2);
        manager.registerReceiver(bondedWatch(), callback);
        // Unregistering before the main looper runs means the receiver's pending work never runs,
        // so notice 4 produces no event and stays on disk.
        manager.unregisterReceiver();
        AppTestSupport.idle();
        assertEquals(4, callback.events.size());
        assertTrue(later.exists());
    }

    @Test
    public void eachFileReportsFullProgressAndSuccessForTheNoticeItAnswersInArrivalOrder() throws Exception {
        File watch = tmp.newFolder("watch");
        System.setProperty("wearengine.watch", watch.getPath());
        fileNotice(watch, "1", "/watch/docs/手表日记.txt", 7);
        AppTestSupport.writeFile(new File(watch, "outbox/手表日记.txt"), "日记", 1_002_000L);
        notice(watch, "3", "{\"type\":\"file_path\",\"filePath\":\"/watch/相册\",\"fileIndex\":8,"
                + "\"operationtype\":\"folderPath\",\"folderPath\":\"/watch/相册\"}");
        fileNotice(watch, "4", "/watch/photos/合影.jpg", 9);
        AppTestSupport.writeFile(new File(watch, "outbox/合影.jpg"), "照片", 1_005_000L);
        fileNotice(watch, "6", "/w/A.txt", 10);
        fileNotice(watch, "7", "/w/B.txt", 11);
        AppTestSupport.writeFile(new File(watch, "outbox/A.txt"), "A", 1_008_000L);
        AppTestSupport.writeFile(new File(watch, "outbox/B.txt"), "B", 1_009_000L);
        Recorder callback = new Recorder();

        new WearReceiveManager(activity).registerReceiver(bondedWatch(), callback);
        AppTestSupport.idle();
        assertEquals(List.of("start /watch/docs/手表日记.txt", "progress 100 /watch/docs/手表日记.txt",
                "success /watch/docs/手表日记.txt", "start /watch/相册", "success /watch/相册",
                "start /watch/photos/合影.jpg", "progress 100 /watch/photos/合影.jpg",
                "success /watch/photos/合影.jpg", "start /w/A.txt", "start /w/B.txt",
                "progress 100 /w/A.txt", "success /w/A.txt", "progress 100 /w/B.txt",
                "success /w/B.txt"), callback.events);
    }

    @Test
    public void aWatchNotConnectedIsReportedAsFailed() throws Exception {
        // The folder is never created, so the watch is not reachable when the receiver registers.
        System.setProperty("wearengine.watch", new File(tmp.getRoot(), "offline").getPath());
        Recorder callback = new Recorder();
        WearReceiveManager manager = new WearReceiveManager(activity);

        manager.registerReceiver(bondedWatch(), callback);
        // The failure is checked without idling the looper, so it has to be reported inside the
        // registerReceiver call itself.
        assertEquals(List.of("failed"), callback.events);
        assertTrue(callback.failure.startsWith("注册接收器失败"));
    }

    /** The first bonded watch, as the app gets it from HiWear. */
    private static Device bondedWatch() {
        List<Device> found = new ArrayList<>();
        // The task's success listener runs on the main looper, so the list fills only after the
        // idle that follows.
        HiWear.getDeviceClient(AppTestSupport.app()).getBondedDevices().addOnSuccessListener(found::addAll);
        AppTestSupport.idle();
        // If no watch is bonded, get(0) throws IndexOutOfBoundsException.
        return found.get(0);
    }

    /** A byte message from the watch in its outbox; name orders the messages (oldest first). */
    private static File notice(File watch, String name, String text) throws Exception {
        // The modification time is 1,000,000 ms plus 1000 per unit of name, so "4" gives
        // 1,004,000. A file written at 1,002,000 therefore sits between notices "1" and "3". The
        // name must parse as an int.
        return AppTestSupport.writeFile(new File(watch, "outbox/" + name + ".json"), text,
                1_000_000L + Integer.parseInt(name) * 1000L);
    }

    /** A notice that the file at path, under fileIndex index, follows. */
    private static File fileNotice(File watch, String name, String path, int index) throws Exception {
        // An empty operationtype marks a plain file notice, as opposed to the folderPath kind.
        return notice(watch, name, "{\"type\":\"file_path\",\"filePath\":\"" + path + "\",\"fileIndex\":"
                + index + ",\"operationtype\":\"\"}");
    }

    /**
     * Turns each callback into one string in arrival order, so a whole sequence is checked with a
     * single assertEquals. failure keeps only the message of the latest failure.
     */
    private static class Recorder implements WearReceiveManager.ReceiveProgressCallback {
        final List<String> events = new ArrayList<>();
        String failure;

        @Override public void onReceiveStart(String path) { events.add("start " + path); }
        @Override public void onReceiveProgress(int progress, String path) {
            events.add("progress " + progress + " " + path);
        }
        @Override public void onReceiveSuccess(String path) { events.add("success " + path); }
        @Override public void onReceiveFailed(Exception e) {
            events.add("failed");
            failure = e.getMessage();
        }
    }
}
