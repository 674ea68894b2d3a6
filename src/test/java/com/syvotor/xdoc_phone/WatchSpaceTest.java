/*
 * The 手表空间 tab (TransferFragment, the rows of ListItemSpaceAdapter with their
 * 传输 / 重命名 / 移动 / 删除 menu, MoveFileSpaceActivity) against the watch stand-in, a folder
 * named by -Dwearengine.watch. Receiving is in WearReceiveTest. Then the cases for a row or
 * screen left spinning and for renames and moves that cannot happen.
 */
package com.syvotor.xdoc_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syvotor.xdoc_phone.utils.SyncStatusManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchSpaceTest {
    /**
     * Used to set file modification times relative to now, which decide row order and the relative
     * time text.
     */
    private static final long MINUTE = 60_000L;
    /**
     * Holds the watch folder, the offline path and files picked for import, and is removed after
     * each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Its path goes into the wearengine.watch property; file bodies sent to the watch and
     * messages.log appear here.
     */
    private File watch;
    /**
     * The folder whose contents the tab lists as rows.
     */
    private File root;
    /**
     * Kept so tearDown can destroy the screen; stays null in a test that never opens it.
     */
    private ActivityController<DocPhoneMainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        // Called before any screen starts, so the tab opens with this state already in place.
        AppTestSupport.agreeAndGrant(true);
        watch = tmp.newFolder("watch");
        root = AppTestSupport.watchspaceRoot();
        // Set before a test opens the tab; the offline test overrides it with a folder that does
        // not exist.
        System.setProperty("wearengine.watch", watch.getPath());
    }

    /** Destroying the screen stops the tab's refresh thread. */
    @After
    public void tearDown() {
        // The lifecycle is walked in order down to destroy; skipped when the test opened no
        // screen.
        if (main != null) main.pause().stop().destroy();
        // Cleared so the watch path does not carry over to other tests in the same JVM.
        System.clearProperty("wearengine.watch");
    }

    @Test
    public void browseListsNewestFirstEntersFoldersAndOpensFiles() throws Exception {
        // Times give the expected order, newest first: sub at 1 minute ago, pic.png at 121,
        // notes.txt at 180.
        long now = System.currentTimeMillis();
        File notes = AppTestSupport.writeFile(new File(root, "notes.txt"), "n", now - 180 * MINUTE);
        File pic = AppTestSupport.writeFile(new File(root, "pic.png"), "p", now - 121 * MINUTE);
        AppTestSupport.writeFile(new File(root, "sub/inner.doc"), "d", now);
        // Set after inner.doc is written, because creating a file inside sub updates the folder's
        // own modification time.
        new File(root, "sub").setLastModified(now - MINUTE);
        // Only pic.png is marked synced, so its badge is synresourcecicon while notes.txt keeps
        // synresourcecicon2.
        SyncStatusManager.getInstance(AppTestSupport.app()).saveSyncStatus(pic.getPath(), true);
        Activity activity = openWatchSpace();

        assertEquals(List.of("sub", "pic.png", "notes.txt"), AppTestSupport.names(list(activity)));
        assertEquals(R.drawable.folder, image(AppTestSupport.row(list(activity), "sub"), R.id.itemImage));
        assertEquals(R.drawable.photos, image(AppTestSupport.row(list(activity), "pic.png"), R.id.itemImage));
        TextView time = AppTestSupport.row(list(activity), "pic.png").findViewById(R.id.itemTime);
        // 121 minutes is 2 whole hours, so the row reads 2小时前 and not 3.
        assertEquals("2小时前", time.getText().toString());
        assertEquals(R.drawable.synresourcecicon, image(AppTestSupport.row(list(activity), "pic.png"), R.id.stackedSmallImage));
        assertEquals(R.drawable.synresourcecicon2, image(AppTestSupport.row(list(activity), "notes.txt"), R.id.stackedSmallImage));

        // Clicking a folder row enters it and appends its name to the title; clicking the title
        // then goes back up to the root.
        AppTestSupport.row(list(activity), "sub").performClick();
        AppTestSupport.idle();
        TextView title = activity.findViewById(R.id.title);
        assertEquals("手表空间管理/sub", title.getText().toString());
        assertEquals(List.of("inner.doc"), AppTestSupport.names(list(activity)));
        title.performClick();
        AppTestSupport.idle();
        assertEquals("手表空间管理", title.getText().toString());

        // A text file opens the editor with its absolute path, while an image is handed to a
        // viewer through the content provider with a read grant.
        AppTestSupport.row(list(activity), "notes.txt").performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditFileActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(notes.getAbsolutePath(), edit.getStringExtra("file_path"));
        AppTestSupport.row(list(activity), "pic.png").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.syvotor.xdoc_phone.provider", view.getData().getAuthority());
        assertEquals("image/png", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void transferSendsTheJsonThenTheBodyAndMarksTheRowSynced() throws Exception {
        File file = file("a.txt", "hello");
        Activity activity = openWatchSpace();
        View row = AppTestSupport.row(list(activity), "a.txt");
        TextView progress = row.findViewById(R.id.itemProgressText);
        ImageView badge = row.findViewById(R.id.stackedSmallImage);

        AppTestSupport.pickRowMenu(row, R.id.doc_popup_item_transfer);
        // Checked before idle(): the row shows 0% and an animated badge as soon as the transfer is
        // picked.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("0%", progress.getText().toString());
        assertNotNull(badge.getAnimation());
        // Runs the queued send; afterwards the progress text is hidden at 100%, the animation is
        // cleared and the badge shows synced.
        AppTestSupport.idle();

        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("100%", progress.getText().toString());
        assertNull(badge.getAnimation());
        assertEquals(R.drawable.synresourcecicon, image(row, R.id.stackedSmallImage));
        assertTrue(SyncStatusManager.getInstance(activity).getSyncStatus(file.getPath()));
        // The body arrives under the same name, and the first JSON line carries the local path.
        assertEquals("hello", AppTestSupport.readText(new File(watch, "a.txt")));
        assertEquals(file.getPath(), messages().get(0).getString("filePath"));
    }

    @Test
    public void renameKeepsTheExtensionAndTellsTheWatchTheOldPath() throws Exception {
        File file = file("a.txt", "hello");
        Activity activity = openWatchSpace();

        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "a.txt"), R.id.doc_popup_item_rename);
        AppTestSupport.idle();
        // The dialog closes once the name is accepted; the name is given without an extension and
        // .txt is kept.
        assertFalse(AppTestSupport.confirmName("draft").isShowing());

        File renamed = new File(root, "draft.txt");
        assertFalse(file.exists());
        assertEquals("hello", AppTestSupport.readText(renamed));
        assertEquals(List.of("draft.txt"), AppTestSupport.names(list(activity)));
        // The JSON names the new path in filePath and the old one in oldpath, and the body is sent
        // again under the new name.
        JSONObject json = messages().get(0);
        assertEquals(renamed.getPath(), json.getString("filePath"));
        assertEquals(file.getPath(), json.getString("oldpath"));
        assertEquals("hello", AppTestSupport.readText(new File(watch, "draft.txt")));
    }

    @Test
    public void moveTellsTheWatchThenMovesIntoThePickedFolderAndCloses() throws Exception {
        File file = file("a.txt", "hello");
        new File(root, "sub").mkdirs();
        Activity activity = openWatchSpace();

        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "a.txt"), R.id.doc_popup_item_move);
        // The row menu only starts the move screen; openMoveScreen builds it from that intent.
        MoveFileSpaceActivity move = openMoveScreen(activity);
        ListView folders = move.findViewById(R.id.list_view_moving_file);
        // Clicking a folder in the move screen enters it, which the title shows, before 移动到此
        // confirms that folder as the target.
        shadowOf(folders).performItemClick(AppTestSupport.names(folders).indexOf("sub"));
        assertEquals("手表空间管理/sub", ((TextView) move.findViewById(R.id.title)).getText().toString());
        AppTestSupport.findByText(move.getWindow().getDecorView(), "移动到此").performClick();
        AppTestSupport.idle();

        File target = new File(root, "sub/a.txt");
        assertFalse(file.exists());
        assertEquals("hello", AppTestSupport.readText(target));
        assertTrue(move.isFinishing());
        JSONObject json = messages().get(0);
        assertEquals(file.getPath(), json.getString("movepath"));
        assertEquals(target.getPath(), json.getString("targetpath"));
        // A move only sends the movepath and targetpath JSON; no file body reaches the watch.
        assertFalse(new File(watch, "a.txt").exists());
    }

    @Test
    public void deleteTellsTheWatchThenDeletesAndDropsTheRow() throws Exception {
        File file = file("a.txt", "hello");
        Activity activity = openWatchSpace();

        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "a.txt"), R.id.doc_popup_item_delete);
        AppTestSupport.idle();

        assertFalse(file.exists());
        assertEquals(List.of(), AppTestSupport.names(list(activity)));
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        JSONObject json = messages().get(0);
        // The delete JSON carries the path under delete and deletefile as the operation type, and
        // nothing is left in the watch folder.
        assertEquals(file.getPath(), json.getString("delete"));
        assertEquals("deletefile", json.getString("operationtype"));
        assertFalse(new File(watch, "a.txt").exists());
    }

    @Test
    public void withNoWatchConnectedEachOperationShowsTheHintAndChangesNothing() throws Exception {
        File file = file("a.txt", "hello");
        new File(root, "sub").mkdirs();
        File offline = new File(tmp.getRoot(), "offline");
        // The property now names a folder that is never created, which the tab treats as no watch
        // connected.
        System.setProperty("wearengine.watch", offline.getPath());
        Activity activity = openWatchSpace();
        PopupWindow hint = null;

        for (int item : new int[] {R.id.doc_popup_item_transfer, R.id.doc_popup_item_rename,
                R.id.doc_popup_item_delete}) {
            AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "a.txt"), item);
            AppTestSupport.idle();
            // The previous popup is passed back, so each operation must show a fresh hint rather
            // than the one already dismissed.
            hint = assertNewHint(hint);
        }
        // No dialog was created at all, so rename stops at the hint before asking for a name.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(R.drawable.synresourcecicon2, image(AppTestSupport.row(list(activity), "a.txt"), R.id.stackedSmallImage));

        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "a.txt"), R.id.doc_popup_item_move);
        MoveFileSpaceActivity move = openMoveScreen(activity);
        AppTestSupport.findByText(move.getWindow().getDecorView(), "移动到此").performClick();
        AppTestSupport.idle();
        // Moving offline is refused only at 移动到此, and the move screen stays open.
        assertNewHint(hint);
        assertFalse(move.isFinishing());

        assertEquals("hello", AppTestSupport.readText(file));
        // Two entries remain: a.txt and sub, with nothing moved, renamed or deleted.
        assertEquals(2, root.list().length);
        assertFalse(offline.exists());
        assertFalse(SyncStatusManager.getInstance(activity).getSyncStatus(file.getPath()));
    }

    @Test
    public void importCopiesIntoTheRootUnderAFreeNameAndNewFolderMakesAFolder() throws Exception {
        Activity activity = openWatchSpace();
        // Opening the tab creates the root when it is missing, and the empty view shows while it
        // has no entries.
        assertTrue(root.isDirectory());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        file("a.txt", "old");
        // The picked file shares the name a.txt with a file already in the root, so the import
        // must pick a free name.
        File picked = AppTestSupport.writeFile(new File(tmp.getRoot(), "a.txt"), "picked", 1L);

        activity.findViewById(R.id.importFile).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The result is fed back as a file URI, standing for the document the picker returned.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppTestSupport.idle();
        assertEquals("old", AppTestSupport.readText(new File(root, "a.txt")));
        // The existing a.txt is untouched and the copy goes to a_1.txt, which the list shows
        // first.
        assertEquals("picked", AppTestSupport.readText(new File(root, "a_1.txt")));
        assertEquals("a_1.txt", AppTestSupport.names(list(activity)).get(0));

        activity.findViewById(R.id.newFolder).performClick();
        assertFalse(AppTestSupport.confirmName("docs").isShowing());
        assertTrue(new File(root, "docs").isDirectory());
        assertTrue(AppTestSupport.names(list(activity)).contains("docs"));
    }

    /** The JSON carries every field each time, folder values for a folder, nothing left over. */
    @Test
    public void eachOperationSendsItsJsonFieldsAndAFolderSendsNoBody() throws Exception {
        File folder = new File(root, "sub");
        new File(folder, "x").mkdirs();
        Activity activity = openWatchSpace();

        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "sub"), R.id.doc_popup_item_transfer);
        AppTestSupport.idle();
        // JSONObject.toString escapes each slash as a backslash-slash, so the path is escaped the
        // same way before being replaced by P.
        String path = folder.getPath().replace("/", "\\/");
        // The whole string is compared, so field order, the fileIndex of 0 and the empty strings
        // in unused fields are all fixed.
        assertEquals("{\"type\":\"file_path\",\"filePath\":\"P\",\"fileIndex\":0,\"oldpath\":\"\","
                + "\"delete\":\"\",\"movepath\":\"\",\"targetpath\":\"\",\"operationtype\":\"folderPath\","
                + "\"folderPath\":\"P\"}", messages().get(0).toString().replace(path, "P"));
        // Only messages.log exists in the watch folder: sending a folder transfers no body, not
        // even the nested x.
        assertEquals(List.of("messages.log"), List.of(watch.list()));

        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "sub"), R.id.doc_popup_item_rename);
        AppTestSupport.idle();
        assertFalse(AppTestSupport.confirmName("docs").isShowing());
        File docs = new File(root, "docs");
        // The rename message is the second line; a folder rename still uses folderPath as the
        // type.
        JSONObject renamed = messages().get(1);
        assertEquals(folder.getPath(), renamed.getString("oldpath"));
        assertEquals("folderPath", renamed.getString("operationtype"));
        assertEquals(docs.getPath(), renamed.getString("folderPath"));

        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "docs"), R.id.doc_popup_item_delete);
        AppTestSupport.idle();
        JSONObject deleted = messages().get(2);
        assertEquals("deletefolder", deleted.getString("operationtype"));
        assertEquals(docs.getPath(), deleted.getString("delete"));
        // oldpath is empty again, so the rename's value is not carried into the next message.
        assertEquals("", deleted.getString("oldpath"));
        assertFalse(docs.exists());
    }

    @Test
    public void aFailedSendLeavesTheRowUnsyncedASyncedRowIsRefusedAnEmptyFileGoesWithASpace()
            throws Exception {
        // Distinct times keep the row order fixed: done.txt, then b.txt, then empty.txt.
        File synced = AppTestSupport.writeFile(new File(root, "done.txt"), "d", 3_000_000L);
        File failing = AppTestSupport.writeFile(new File(root, "b.txt"), "b", 2_000_000L);
        File empty = file("empty.txt", "");
        SyncStatusManager.getInstance(AppTestSupport.app()).saveSyncStatus(synced.getPath(), true);
        File log = new File(watch, "messages.log");
        // A directory in place of messages.log means the JSON line cannot be written, so the send
        // fails.
        log.mkdir();
        Activity activity = openWatchSpace();

        View row = AppTestSupport.row(list(activity), "b.txt");
        AppTestSupport.pickRowMenu(row, R.id.doc_popup_item_transfer);
        AppTestSupport.idle();
        assertEquals(R.drawable.synresourcecicon2, image(row, R.id.stackedSmallImage));
        assertEquals(View.GONE, row.findViewById(R.id.itemProgressText).getVisibility());
        assertFalse(SyncStatusManager.getInstance(activity).getSyncStatus(failing.getPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("发送失败"));
        assertFalse(new File(watch, "b.txt").exists());
        // With the directory removed, retrying on the same row succeeds, which shows the failed
        // attempt left it usable.
        log.delete();
        AppTestSupport.pickRowMenu(row, R.id.doc_popup_item_transfer);
        AppTestSupport.idle();
        assertEquals("b", AppTestSupport.readText(new File(watch, "b.txt")));

        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "done.txt"), R.id.doc_popup_item_transfer);
        AppTestSupport.idle();
        assertEquals("此文件已同步done.txt", ShadowToast.getTextOfLatestToast());
        // The synced row is refused with a toast and sends nothing, so the only line is the retry
        // of b.txt.
        assertEquals(1, messages().size());

        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "empty.txt"), R.id.doc_popup_item_transfer);
        AppTestSupport.idle();
        // An empty file is given a single space locally before being sent, and the watch receives
        // that space.
        assertEquals(" ", AppTestSupport.readText(empty));
        assertEquals(" ", AppTestSupport.readText(new File(watch, "empty.txt")));
    }

    /**
     * A rename dialog closed unused, and a rename onto an existing name: nothing is lost, the row
     * goes idle.
     */
    @Test
    public void aRenameDialogClosedWithoutRenamingStopsTheSpinnerAndAnExistingNameIsRefused()
            throws Exception {
        File file = file("a.txt", "hello");
        File other = AppTestSupport.writeFile(new File(root, "b.txt"), "keep", 2_000_000L);
        Activity activity = openWatchSpace();
        View row = AppTestSupport.row(list(activity), "a.txt");

        AppTestSupport.pickRowMenu(row, R.id.doc_popup_item_rename);
        AppTestSupport.idle();
        // Closing the rename dialog with cancel must still stop the row's progress and animation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        AppTestSupport.idle();
        assertRowIdle(row);

        AppTestSupport.pickRowMenu(row, R.id.doc_popup_item_rename);
        AppTestSupport.idle();
        // Renaming onto b.txt keeps the dialog open and leaves both files as they were.
        Dialog dialog = AppTestSupport.confirmName("b");
        assertTrue(dialog.isShowing());
        assertEquals("hello", AppTestSupport.readText(file));
        assertEquals("keep", AppTestSupport.readText(other));
        dialog.cancel();
        AppTestSupport.idle();
        assertRowIdle(row);
        // Neither attempt sent anything to the watch.
        assertEquals(List.of(), messages());
    }

    /** A move that cannot happen is reported and the screen stays. */
    @Test
    public void aMoveThatCannotHappenIsReportedStopsTheSpinnerAndKeepsTheScreenOpen() throws Exception {
        File file = file("a.txt", "hello");
        File sub = new File(root, "sub");
        sub.mkdirs();
        Activity activity = openWatchSpace();

        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "a.txt"), R.id.doc_popup_item_move);
        MoveFileSpaceActivity move = openMoveScreen(activity);
        // 移动到此 at the root targets the folder a.txt is already in, so it is refused as a name
        // clash.
        assertMoveRefused(move, "移动失败！已存在同名文件/文件夹");
        assertEquals(List.of(), messages());

        File log = new File(watch, "messages.log");
        // The directory in place of messages.log makes the JSON send fail, which is reported with
        // its result code.
        log.mkdir();
        ListView folders = move.findViewById(R.id.list_view_moving_file);
        shadowOf(folders).performItemClick(AppTestSupport.names(folders).indexOf("sub"));
        assertMoveRefused(move, "移动失败：JSON消息发送失败，结果码：206");
        assertEquals("hello", AppTestSupport.readText(file));
        log.delete();

        // Moving sub into itself is refused and the folder stays where it was.
        AppTestSupport.pickRowMenu(AppTestSupport.row(list(activity), "sub"), R.id.doc_popup_item_move);
        move = openMoveScreen(activity);
        folders = move.findViewById(R.id.list_view_moving_file);
        shadowOf(folders).performItemClick(AppTestSupport.names(folders).indexOf("sub"));
        assertMoveRefused(move, "移动失败！");
        assertTrue(sub.isDirectory());
    }

    /** sendWatch sends the row's own entry and the row goes idle after. */
    @Test
    public void sendWatchSendsTheRowsEntryAndStopsTheSpinner() throws Exception {
        File folder = new File(root, "sub");
        folder.mkdirs();
        Activity activity = openWatchSpace();
        View row = AppTestSupport.row(list(activity), "sub");

        // Called directly with the row view; the badge animation starts synchronously, before
        // idle().
        TransferFragment.sendWatch(row);
        assertNotNull(((ImageView) row.findViewById(R.id.stackedSmallImage)).getAnimation());
        AppTestSupport.idle();
        assertRowIdle(row);
        assertEquals(folder.getPath(), messages().get(0).getString("filePath"));
    }

    private static void assertRowIdle(View row) {
        // Also used with the move screen's decor view, where findViewById returns the first
        // matching view in the tree.
        assertEquals(View.GONE, row.findViewById(R.id.itemProgressText).getVisibility());
        assertNull(row.findViewById(R.id.stackedSmallImage).getAnimation());
    }

    /** Presses 移动到此; the move is refused with toast, the screen idle and still open. */
    private static void assertMoveRefused(MoveFileSpaceActivity move, String toast) {
        // Refusal means the toast text matches exactly, the progress views go idle and the move
        // screen does not finish.
        AppTestSupport.findByText(move.getWindow().getDecorView(), "移动到此").performClick();
        AppTestSupport.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertRowIdle(move.getWindow().getDecorView());
        assertFalse(move.isFinishing());
    }

    private Activity openWatchSpace() {
        // The controller is stored in main so tearDown can destroy the screen.
        main = AppTestSupport.startMain();
        BottomNavigationView nav = main.get().findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.transfer);
        AppTestSupport.idle();
        return main.get();
    }

    private static MoveFileSpaceActivity openMoveScreen(Activity from) {
        // Robolectric records started activities without launching them, so the move screen is
        // built from the recorded intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MoveFileSpaceActivity.class.getName(), intent.getComponent().getClassName());
        MoveFileSpaceActivity move = Robolectric.buildActivity(MoveFileSpaceActivity.class, intent)
                .setup().get();
        AppTestSupport.idle();
        return move;
    }

    /** A new popup shows the hint 请检查手表连接, with its toast. */
    private static PopupWindow assertNewHint(PopupWindow previous) {
        // The shadow application keeps the latest popup; assertNotSame proves the operation showed
        // a new one.
        PopupWindow hint = shadowOf(AppTestSupport.app()).getLatestPopupWindow();
        assertNotSame(previous, hint);
        assertTrue(hint.isShowing());
        assertEquals("请检查手表连接", ((TextView) hint.getContentView()).getText().toString());
        assertEquals("所有设备均未连接，请先连接设备", ShadowToast.getTextOfLatestToast());
        // Dismissed so the next operation's hint can be told apart from this one.
        hint.dismiss();
        return hint;
    }

    private static ListView list(Activity activity) {
        // The watch-space tab uses the same list id as the document tab.
        return activity.findViewById(R.id.list_view_ducument);
    }

    private static int image(View row, int id) {
        // Gives the drawable resource the image was loaded from; this works only for drawables
        // created from a resource ID.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private File file(String name, String text) throws Exception {
        // A fixed old time of 1,000,000 ms makes these files sort after the other fixtures.
        return AppTestSupport.writeFile(new File(root, name), text, 1_000_000L);
    }

    /** The JSON lines the watch received, in order. */
    private List<JSONObject> messages() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        File log = new File(watch, "messages.log");
        // A missing log, or a directory standing in for it, yields an empty list, which the tests
        // compare with List.of().
        if (log.isFile()) {
            for (String line : Files.readAllLines(log.toPath())) out.add(new JSONObject(line));
        }
        return out;
    }
}
