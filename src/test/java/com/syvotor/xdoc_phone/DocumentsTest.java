/*
 * The Documents tab: browse, new document, new folder, import, open a file and the row menu.
 * Then the rules they rest on: the list order, an import name clash, the extension
 * kept on rename, a move refused on a clash, and coming back to the tab from another tab.
 */
package com.syvotor.xdoc_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * setUp gives every test the same documents root. It holds notes.txt (1 hour old), report.pdf (2
 * hours old) and the empty folder Work (3 hours old), so the newest-first order is notes, report,
 * Work.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private static final long HOUR = 3_600_000L;
    /**
     * now is taken once per test instance, so the fixture times and the expected relative times
     * share one reference point.
     */
    private final long now = System.currentTimeMillis();
    private File root;
    private ActivityController<DocPhoneMainActivity> controller;
    private DocPhoneMainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        // Agreeing and granting storage in advance skips the consent dialogs, so the start goes
        // straight to the document list.
        AppTestSupport.agreeAndGrant(true);
        root = AppTestSupport.documentsRoot();
        AppTestSupport.writeFile(new File(root, "notes.txt"), "hello", now - HOUR);
        AppTestSupport.writeFile(new File(root, "report.pdf"), "%PDF", now - 2 * HOUR);
        new File(root, "Work").mkdir();
        // The folder's time is set after mkdir, because creating it gives it the current time,
        // which would put it first.
        new File(root, "Work").setLastModified(now - 3 * HOUR);
    }

    private void start() {
        controller = AppTestSupport.startMain();
        activity = controller.get();
    }

    private List<String> names() {
        // Idling first lets any pending list refresh finish before the rows are read.
        AppTestSupport.idle();
        return AppTestSupport.names(activity.findViewById(R.id.list_view_ducument));
    }

    private View row(String name) {
        return AppTestSupport.row(activity.findViewById(R.id.list_view_ducument), name);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private void rowMenu(String name, int itemId) {
        AppTestSupport.pickRowMenu(row(name), itemId);
        AppTestSupport.idle();
    }

    /**
     * The helper picks 本地文件 in the import dialog, checks that an ACTION_OPEN_DOCUMENT picker was
     * started, and feeds back a file Uri as the picker's result.
     */
    private void importLocalFile(File picked) {
        tap(R.id.importFile);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_local_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        AppTestSupport.idle();
    }

    /** Moves a row's file through MoveFileActivity into the root folder named folder. */
    private MoveFileActivity moveInto(String name, String folder) {
        rowMenu(name, R.id.doc_popup_item_move);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoveFileActivity.class.getName(), intent.getComponent().getClassName());
        // The intent captured from the Documents tab starts the mover, so it gets exactly the
        // extras the row menu put in.
        MoveFileActivity mover = Robolectric.buildActivity(MoveFileActivity.class, intent).setup().get();
        ListView list = mover.findViewById(R.id.list_view_moving_file);
        int i = AppTestSupport.names(list).indexOf(folder);
        // getChildAt(i) needs the row to be laid out, which setup has already done.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        assertEquals("我的文档/" + folder, ((TextView) mover.findViewById(R.id.title)).getText().toString());
        // The button is found by its visible text. isFinishing then shows that confirming the move
        // closed the mover.
        AppTestSupport.findByText(mover.getWindow().getDecorView(), "移动到此").performClick();
        assertTrue(mover.isFinishing());
        return mover;
    }

    @Test
    public void browseListsNewestFirstEntersFoldersAndGoesUpByTheTitle() {
        start();
        // Rows are ordered by time only: Work is a folder yet comes last because it is the oldest.
        assertEquals(List.of("notes.txt", "report.pdf", "Work"), names());
        View work = row("Work");
        // The folder is 3 hours plus the test's running time old. That is under a day, and 3h
        // divided by HOUR gives 3, so the row reads 3小时前.
        assertEquals("3小时前", ((TextView) work.findViewById(R.id.itemTime)).getText().toString());
        ImageView icon = work.findViewById(R.id.itemImage);
        // getCreatedFromResId shows which drawable resource the icon was built from, here the
        // folder icon.
        assertEquals(R.drawable.folder, shadowOf(icon.getDrawable()).getCreatedFromResId());

        work.performClick();
        assertEquals("我的文档/Work", title());
        assertTrue(names().isEmpty());
        // An empty folder shows empty_view instead of rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());

        // Tapping the title goes up one level. At the root it only shows a toast.
        tap(R.id.title);
        assertEquals("我的文档", title());
        assertEquals(3, names().size());
        tap(R.id.title);
        assertEquals("已到我的文档根目录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningToTheTabAfterAnotherTabOrBackShowsTheListAgain() {
        start();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        // Leaving and returning through the bottom bar must bring back the root list.
        nav.setSelectedItemId(R.id.transfer);
        AppTestSupport.idle();
        nav.setSelectedItemId(R.id.document);
        assertEquals(List.of("notes.txt", "report.pdf", "Work"), names());

        nav.setSelectedItemId(R.id.settings);
        AppTestSupport.idle();
        // Back from the Settings tab returns to the Documents tab rather than closing the
        // activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(R.id.document, nav.getSelectedItemId());
        assertEquals(3, names().size());
    }

    @Test
    public void newDocumentIsMadeInTheCurrentFolderAndOpensInTheEditor() {
        start();
        row("Work").performClick();
        tap(R.id.newFile);
        // A name of only spaces counts as empty. The dialog stays open so the user can try again.
        Dialog dialog = AppTestSupport.confirmName("  ");
        assertEquals("文件名不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The document is made in the folder being shown, and .txt is added, so plan becomes
        // Work/plan.txt. The editor receives its absolute path.
        AppTestSupport.confirmName("plan");
        File made = new File(root, "Work/plan.txt");
        assertTrue(made.isFile());
        assertFalse(dialog.isShowing());
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditFileActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(made.getAbsolutePath(), editor.getStringExtra("file_path"));
    }

    @Test
    public void newFolderIsMadeAndListed() {
        start();
        tap(R.id.newFolder);
        AppTestSupport.confirmName("Plans");
        assertTrue(new File(root, "Plans").isDirectory());
        assertEquals("创建文件夹成功！", ShadowToast.getTextOfLatestToast());
        // The new folder has the newest time, so it heads the list.
        assertEquals("Plans", names().get(0));
    }

    @Test
    public void wifiTransferOpensForTheCurrentFolderAndImportCopiesThePickedFile() throws Exception {
        File picked = AppTestSupport.writeFile(
                new File(AppTestSupport.app().getCacheDir(), "picker/minutes.txt"), "minutes", now);
        start();
        row("Work").performClick();
        tap(R.id.importFile);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_wifi_transfer).performClick();
        Intent wifi = shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiTransferActivity.class.getName(), wifi.getComponent().getClassName());
        // Wi-Fi transfer receives the shown folder as an absolute path in EXTRA_CURRENT_DIR_PATH.
        assertEquals(new File(root, "Work").getAbsolutePath(), wifi.getStringExtra("EXTRA_CURRENT_DIR_PATH"));

        // Going back to the root first means the import below lands in the root, not in Work.
        tap(R.id.title);
        importLocalFile(picked);
        assertEquals("minutes", AppTestSupport.readText(new File(root, "minutes.txt")));
        // No numbered copy exists, which shows the pick was imported only once.
        assertFalse("imported twice", new File(root, "minutes_1.txt").exists());
        assertEquals("文件导入成功", ShadowToast.getTextOfLatestToast());
        // The copy carries the current time, so it is listed first.
        assertEquals("minutes.txt", names().get(0));
    }

    @Test
    public void importNameClashTakesTheFirstFreeNumberedName() throws Exception {
        // Both report.pdf and report_1.pdf already exist. Number 1 is taken, so the import has to
        // take report_2.pdf and leave both old files as they are.
        AppTestSupport.writeFile(new File(root, "report_1.pdf"), "first copy", now - 5 * HOUR);
        File picked = AppTestSupport.writeFile(
                new File(AppTestSupport.app().getCacheDir(), "picker/report.pdf"), "new one", now);
        start();
        importLocalFile(picked);
        assertEquals("new one", AppTestSupport.readText(new File(root, "report_2.pdf")));
        assertEquals("%PDF", AppTestSupport.readText(new File(root, "report.pdf")));
        assertEquals("first copy", AppTestSupport.readText(new File(root, "report_1.pdf")));
    }

    @Test
    public void textOpensInTheEditorAndOtherFilesInOtherApps() {
        start();
        row("notes.txt").performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditFileActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(new File(root, "notes.txt").getAbsolutePath(), editor.getStringExtra("file_path"));

        row("report.pdf").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Other files are handed out as a FileProvider content URI under the my_documents root,
        // not as a file path.
        assertEquals("content://com.syvotor.xdoc_phone.provider/my_documents/report.pdf",
                view.getData().toString());
        assertEquals("application/pdf", view.getType());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // From here on, Robolectric fails startActivity when no activity resolves the intent, so
        // the fallback toast shows.
        shadowOf(AppTestSupport.app()).checkActivities(true);
        row("report.pdf").performClick();
        assertEquals("未找到合适的应用打开该文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuRenamesKeepingTheExtensionAndDeletes() {
        start();
        rowMenu("report.pdf", R.id.doc_popup_item_rename);
        // Only the base name is typed. The .pdf extension is kept, so the file becomes
        // summary.pdf.
        Dialog dialog = AppTestSupport.confirmName("summary");
        assertFalse(dialog.isShowing());
        assertTrue(new File(root, "summary.pdf").isFile());
        assertFalse(new File(root, "report.pdf").exists());
        assertEquals("重命名成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(names().contains("summary.pdf"));

        // Picking delete removes the file at once; no confirmation step is worked here.
        rowMenu("notes.txt", R.id.doc_popup_item_delete);
        assertFalse(new File(root, "notes.txt").exists());
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("summary.pdf", "Work"), names());
    }

    @Test
    public void renameOntoAnotherFilesNameFailsAndKeepsBothFiles() throws Exception {
        start();
        rowMenu("notes.txt", R.id.doc_popup_item_rename);
        // The rename must fail on the clash and leave both files' contents untouched.
        AppTestSupport.confirmName("report.pdf");
        assertEquals("重命名失败！请检查名称是否合法！", ShadowToast.getTextOfLatestToast());
        assertEquals("hello", AppTestSupport.readText(new File(root, "notes.txt")));
        assertEquals("%PDF", AppTestSupport.readText(new File(root, "report.pdf")));

        rowMenu("notes.txt", R.id.doc_popup_item_rename);
        // Renaming a file to its own name counts as success and leaves the list order unchanged.
        AppTestSupport.confirmName("notes"); // its own name, unchanged
        assertEquals("重命名成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("notes.txt", "report.pdf", "Work"), names());
    }

    @Test
    public void aShownFolderThatIsGoneListsEmptyOnComingBack() {
        start();
        row("Work").performClick();
        assertTrue(new File(root, "Work").delete());
        // Pause and resume make the tab reload the folder it shows. The title keeps the vanished
        // path and the list comes back empty.
        controller.pause().resume();
        assertEquals("我的文档/Work", title());
        assertTrue(names().isEmpty());
        tap(R.id.title);
        // Going up from the vanished folder lists the two files that are left in the root.
        assertEquals(List.of("notes.txt", "report.pdf"), names());
    }

    @Test
    public void rowMenuMovesIntoAPickedFolderAndRefusesANameClash() throws Exception {
        AppTestSupport.writeFile(new File(root, "Work/notes.txt"), "other", now - 4 * HOUR);
        // Writing Work/notes.txt gives Work the current time, so its age is set back to 3 hours.
        new File(root, "Work").setLastModified(now - 3 * HOUR);
        start();
        moveInto("report.pdf", "Work");
        assertEquals("%PDF", AppTestSupport.readText(new File(root, "Work/report.pdf")));
        assertFalse(new File(root, "report.pdf").exists());
        // Moving report.pdf into Work updates Work's time to now. On reload, Work therefore comes
        // before notes.txt (1 hour old).
        controller.pause().resume(); // back from MoveFileActivity
        assertEquals(List.of("Work", "notes.txt"), names());

        moveInto("notes.txt", "Work");
        // A move onto an existing name is refused, and both notes files keep their contents.
        assertEquals("移动失败！已存在同名文件/文件夹，请检查", ShadowToast.getTextOfLatestToast());
        assertEquals("hello", AppTestSupport.readText(new File(root, "notes.txt")));
        assertEquals("other", AppTestSupport.readText(new File(root, "Work/notes.txt")));
    }

    @Test
    public void sendToWatchSpaceMovesTheFileIntoTheWatchSpaceTab() {
        // The watch space folder does not exist yet; sending a file creates it.
        assertFalse(AppTestSupport.watchspaceRoot().exists());
        start();
        rowMenu("report.pdf", R.id.doc_popup_item_transfer);
        assertTrue(new File(AppTestSupport.watchspaceRoot(), "report.pdf").isFile());
        assertFalse(new File(root, "report.pdf").exists());

        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.transfer);
        // The watch space tab now lists only the moved file.
        assertEquals(List.of("report.pdf"), names());
    }
}
