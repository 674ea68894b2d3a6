/*
 * The rules that the utils classes carry for the app: the relative time text of the file
 * rows, the row icon of a file, the sync flag kept across a new start, the storage-permission
 * answer that DocPhoneMainActivity hands to StoragePermissionHelper, and the local path read out
 * of a URI.
 */
package com.syvotor.xdoc_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import com.syvotor.xdoc_phone.utils.FileTool;
import com.syvotor.xdoc_phone.utils.StoragePermissionHelper;
import com.syvotor.xdoc_phone.utils.SyncStatusManager;
import com.syvotor.xdoc_phone.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
    }

    @Test
    public void timeTextIsRelativeWithinADayThenTheDate() {
        // Time only moves on between "now" here and the call, so each boundary is checked from the
        // side that cannot flip, and the other side with a second's margin.
        long now = System.currentTimeMillis();
        assertEquals("刚刚", Utils.getTimeFormatText(now));
        assertEquals("刚刚", Utils.getTimeFormatText(now + HOUR)); // a clock ahead of ours
        assertEquals("刚刚", Utils.getTimeFormatText(now - MINUTE + SECOND));
        assertEquals("1分钟前", Utils.getTimeFormatText(now - MINUTE));
        assertEquals("59分钟前", Utils.getTimeFormatText(now - HOUR + SECOND));
        assertEquals("1小时前", Utils.getTimeFormatText(now - HOUR));
        assertEquals("23小时前", Utils.getTimeFormatText(now - DAY + SECOND));

        long dayAgo = now - DAY;
        assertEquals(String.format("%tY-%<tm-%<td %<tH:%<tM", dayAgo), Utils.getTimeFormatText(dayAgo));
        Calendar old = Calendar.getInstance();
        old.set(2024, Calendar.MARCH, 5, 14, 7, 30);
        assertEquals("2024-03-05 14:07", Utils.getTimeFormatText(old.getTimeInMillis()));
    }

    @Test
    public void rowIconIsTheFolderForADirectoryElseByExtension() throws Exception {
        // A directory named like an image still gets the folder icon.
        assertEquals(R.drawable.folder, Utils.getFileTypeFromFile(tmp.newFolder("album.jpg")));
        assertEquals(R.drawable.photos, Utils.getFileTypeFromFile(tmp.newFile("IMG_1.JPG")));
        assertEquals(R.drawable.document, Utils.getFileTypeFromFile(tmp.newFile("notes.txt")));
        assertEquals(R.drawable.file_word_icon, Utils.getFileTypeFromFile(tmp.newFile("plan.docx")));
        assertEquals(R.drawable.file_powerpoint_icon, Utils.getFileTypeFromFile(tmp.newFile("a.b.pdf")));
        assertEquals(R.drawable.zip, Utils.getFileTypeFromFile(tmp.newFile("backup.7z")));
        assertEquals(R.drawable.unknown, Utils.getFileTypeFromFile(tmp.newFile("tool.exe")));
        // A file that does not exist (yet) is not a directory: it is iconed by its name.
        assertEquals(R.drawable.photos, Utils.getFileTypeFromFile(new File(tmp.getRoot(), "gone.png")));
    }

    @Test
    public void theLocalPathOfAUriIsDecodedOnceKeepingPlusAndPercent() {
        assertEquals("files/a+b.txt", FileTool.extractLocalPathFromUri("content://p/files/a+b.txt"));
        assertEquals("files/100%41 x.txt",
                FileTool.extractLocalPathFromUri("content://p/files/100%2541%20x.txt"));
    }

    @Test
    public void syncStatusOutlivesANewInstanceAndUnknownPathsAreNotSynced() throws Exception {
        String synced = "/watchspace/a.txt";
        String unsynced = "/watchspace/b.txt";
        SyncStatusManager first = SyncStatusManager.getInstance(AppTestSupport.app());
        first.saveSyncStatus(synced, true);
        first.saveSyncStatus(unsynced, true);
        first.saveSyncStatus(unsynced, false); // a file taken back from the watch
        // TransferFragment saves from its send thread.
        Thread sender = new Thread(() ->
                SyncStatusManager.getInstance(AppTestSupport.app()).saveSyncStatus("/watchspace/c.txt", true));
        sender.start();
        sender.join();

        clearInstance(); // as after a new start of the app
        SyncStatusManager second = SyncStatusManager.getInstance(AppTestSupport.app());
        assertTrue(second != first);
        assertTrue(second.getSyncStatus(synced));
        assertFalse(second.getSyncStatus(unsynced));
        assertTrue(second.getSyncStatus("/watchspace/c.txt"));
        assertFalse(second.getSyncStatus("/watchspace/never-sent.txt"));
    }

    @Test
    public void onlyAGrantedAnswerToRequestOneCountsAsGranted() {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        assertTrue(StoragePermissionHelper.handlePermissionResult(1, storage, granted));
        assertFalse(StoragePermissionHelper.handlePermissionResult(1, storage, denied));
        assertFalse(StoragePermissionHelper.handlePermissionResult(2, storage, granted));
        // A cancelled request dialog answers with empty arrays.
        assertFalse(StoragePermissionHelper.handlePermissionResult(1, new String[0], new int[0]));
    }

    private static void clearInstance() throws Exception {
        Field field = SyncStatusManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
