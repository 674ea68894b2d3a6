/*
 * The text reader and editor (EditFileActivity), opened as the app opens it, from a .txt
 * row of the Documents tab: reading (charset, parts, progress, pages), the reading style chosen in
 * Settings, editing and saving, a save that fails, and the save's cut in a long multibyte file.
 */
package com.syvotor.xdoc_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EditFileTest {
    /**
     * The editor's part length in characters. Each load that scrolling triggers adds exactly this
     * many characters, so after k parts the reading view holds text.substring(0, k * PART), and
     * the tests compare against that.
     */
    private static final int PART = 10240; // EditFileActivity.PREVIEW_SIZE, in characters
    /**
     * In GB18030 the Chinese characters of lines() take 2 bytes each, while digits and newlines
     * take 1. Character offsets and byte offsets therefore drift apart, and the test that uses
     * this charset depends on that.
     */
    private static final Charset GB18030 = Charset.forName("GB18030");

    /**
     * Set by openFromDocuments, or directly by a test, before tapRow reads it. tapRow finds its
     * rows in this activity's Documents list, so the activity must be started first.
     */
    private DocPhoneMainActivity main;

    @Before
    public void setUp() throws Exception {
        // Both calls run before every test, and each test then starts its own main activity from
        // that state instead of sharing one.
        AppTestSupport.resetAppState();
        AppTestSupport.agreeAndGrant(true);
    }

    @Test
    public void readShowsTheFirstPartAndScrollingLoadsTheNextWithProgressAndPages() throws Exception {
        // 30000 characters is about three parts, so after the first load more of the file is still
        // unread.
        String text = lines(30000);
        File file = write("长文.txt", text, StandardCharsets.UTF_8);
        EditFileActivity editor = openFromDocuments(file);
        TextView content = editor.findViewById(R.id.text_content);
        assertEquals("长文.txt", ((TextView) editor.findViewById(R.id.textFileName)).getText().toString());
        // On opening, only the first part is shown: exactly the first 10240 characters of the
        // 30000.
        assertEquals(text.substring(0, PART), content.getText().toString());

        ScrollView read = editor.findViewById(R.id.scroll_view_read);
        // Scrolling to the content's own height puts the view at its bottom. That is where the
        // scroll listener starts reading the next part.
        read.scrollTo(0, content.getHeight()); // near the end: the scroll listener loads more
        View progress = editor.findViewById(R.id.progress_container);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The regex requires digits, a dot, exactly two decimals and a percent sign, as in
        // "34.13%".
        assertTrue(((TextView) editor.findViewById(R.id.progress_text)).getText().toString()
                .matches("\\d+\\.\\d\\d%"));
        // The next part arrives from a background read. waitUntil keeps running the app until the
        // text grows past one part.
        waitUntil(() -> content.length() > PART);
        // After one load the view holds 2 * 10240 = 20480 characters, continuous from the start of
        // the file.
        assertEquals(text.substring(0, 2 * PART), content.getText().toString());
        // The progress container must be gone after just over two seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void pageButtonsStepThroughTheTextLoadedAfterTheFirstPart() throws Exception {
        // 15000 characters gives a 10240-character first part and a second part of the remaining
        // 4760 or so. One load therefore reaches the end.
        EditFileActivity editor = openFromDocuments(write("页.txt", lines(15000), StandardCharsets.UTF_8));
        TextView content = editor.findViewById(R.id.text_content);
        ScrollView read = editor.findViewById(R.id.scroll_view_read);
        read.scrollTo(0, content.getHeight()); // loads the second and last part
        waitUntil(() -> content.length() > PART);
        // Back to the top, so that paging starts from scroll position 0.
        read.scrollTo(0, 0);
        AppTestSupport.idle(); // lays out the longer text

        View prev = editor.findViewById(R.id.btn_prev_page);
        View next = editor.findViewById(R.id.btn_next_page);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.page_buttons_container).getVisibility());
        // At the top, Previous is disabled.
        assertFalse(prev.isEnabled());
        // Each Next click should move down one viewport height, clamped to the largest scroll
        // (content height minus viewport height). With a viewport of 800 and content of 2000, the
        // pages go to 800, then min(1600, 1200) = 1200, after which Next is disabled and the loop
        // ends.
        for (int page = 1; next.isEnabled(); page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Robolectric draws no frames, so the smooth scroll only reaches its final position
            // when computeScroll is called by hand.
            read.computeScroll(); // stands in for the frame that draws the smooth scroll's end
            assertEquals(Math.min(page * read.getHeight(), content.getHeight() - read.getHeight()),
                    read.getScrollY());
        }
        // The loop only stops once Next turns disabled, and by then the view must be at the
        // largest scroll.
        assertEquals(content.getHeight() - read.getHeight(), read.getScrollY()); // the end
        assertTrue(prev.isEnabled());
    }

    @Test
    public void aMissingFileSaysSoAndCloses() throws Exception {
        // The file is written before main starts, so the Documents list includes its row.
        File file = write("gone.txt", "内容", StandardCharsets.UTF_8);
        main = AppTestSupport.startMain().get();
        // Deleted after the list is built: the row stays visible, but the path it passes no longer
        // exists.
        assertTrue(file.delete()); // the row is listed, the file is gone when tapped
        EditFileActivity editor = Robolectric.buildActivity(EditFileActivity.class, tapRow("gone.txt"))
                .setup().get();
        // The editor reports the missing file with a toast and finishes itself during setup.
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theColourAndSizeChosenInSettingsStyleTheReaderAndEditor() throws Exception {
        // This file exists only so that the Documents tab has a row to tap once the settings are
        // chosen.
        File file = write("a.txt", "风格", StandardCharsets.UTF_8);
        main = AppTestSupport.startMain().get();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.settings);
        AppTestSupport.idle();
        // The styles are set in Settings before the editor opens. The green swatch's tag is
        // "#c7edcc", and two plus taps take the default size of 16 to 18.
        main.findViewById(R.id.view_green_circle).performClick(); // light "#c7edcc"
        main.findViewById(R.id.ll_font_plus).performClick();
        main.findViewById(R.id.ll_font_plus).performClick();
        nav.setSelectedItemId(R.id.document);
        AppTestSupport.idle();

        EditFileActivity editor = Robolectric.buildActivity(EditFileActivity.class, tapRow("a.txt"))
                .setup().get();
        // The expected pixel size is 18sp converted with the editor's display metrics, and it is
        // compared within 0.01 px.
        float size18 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                editor.getResources().getDisplayMetrics());
        // The reading view and the edit field must both get the same background, text colour and
        // size.
        for (int id : new int[] {R.id.text_content, R.id.edit_text}) {
            TextView view = editor.findViewById(id);
            assertEquals(Color.parseColor("#c7edcc"), ((ColorDrawable) view.getBackground()).getColor());
            // Black text on this light swatch. In SettingsTest a black swatch gives white text
            // instead.
            assertEquals(Color.BLACK, view.getCurrentTextColor());
            assertEquals(size18, view.getTextSize(), 0.01f);
        }
    }

    @Test
    public void editAndSaveWritesTheEditedTextAndShowsIt() throws Exception {
        // Under a part in characters, over a part's worth in UTF-8 bytes.
        String text = lines(6000);
        // Mostly 3-byte UTF-8 Chinese, so 6000 or so characters exceed 10240 bytes. The whole text
        // must still appear in the edit field, which shows that the first part is counted in
        // characters, not bytes.
        assertTrue(text.getBytes(StandardCharsets.UTF_8).length > PART);
        File file = write("短文.txt", text, StandardCharsets.UTF_8);
        EditFileActivity editor = openFromDocuments(file);

        // The first tap enters edit mode and turns the same button into save (its drawable becomes
        // ic_save). The second tap saves.
        editor.findViewById(R.id.btnEdit).performClick();
        assertEquals("编辑文件", editor.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.scroll_view_edit).getVisibility());
        assertEquals(R.drawable.ic_save, shadowOf(((android.widget.ImageButton)
                editor.findViewById(R.id.btnEdit)).getDrawable()).getCreatedFromResId());
        EditText edit = editor.findViewById(R.id.edit_text);
        assertEquals(text, edit.getText().toString());
        // Replaces the first 20 characters with a new line, keeping the rest.
        String edited = "改过的开头\n" + text.substring(20);
        edit.setText(edited);
        editor.findViewById(R.id.btnEdit).performClick();

        // The whole file was loaded, so after saving the file holds exactly the edited text and
        // nothing of the old text.
        assertEquals(edited, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(edited, ((TextView) editor.findViewById(R.id.text_content)).getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.scroll_view_read).getVisibility());
        // Back in reading mode, the action bar title is cleared to an empty string.
        assertEquals("", editor.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void savingOneEditedLineKeepsEveryOtherByteOfTheFile() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each line is 63 zero-padded digits plus a newline, 64 characters and 64 UTF-8 bytes. 200
        // lines make 12800 characters, so the first part is exactly 160 lines and 40 lines stay
        // unloaded.
        for (int i = 1; i <= 200; i++) text.append(String.format("%063d\n", i)); // 64 characters
        File file = write("行.txt", text.toString(), StandardCharsets.UTF_8); // part 1: 160 lines
        EditFileActivity editor = openFromDocuments(file);

        editor.findViewById(R.id.btnEdit).performClick();
        EditText edit = editor.findViewById(R.id.edit_text);
        edit.setText("edited line 1" + edit.getText().subSequence(63, edit.length()));
        editor.findViewById(R.id.btnEdit).performClick();
        // The file must be the new first line followed by every original byte from offset 63,
        // including the 40 lines that were never loaded. The save has to join the edited part to
        // the unloaded tail.
        assertEquals("edited line 1" + text.substring(63), read(file, StandardCharsets.UTF_8));
    }

    @Test
    public void unchangedTextWritesNothingAndLeavingWhileEditingAsksSaveOrNot() throws Exception {
        File file = write("b.txt", "原文", StandardCharsets.UTF_8);
        // A fixed modification time lets the test see whether the no-change save touched the file.
        file.setLastModified(1_000_000_000_000L);
        EditFileActivity editor = openFromDocuments(file);
        editor.findViewById(R.id.btnEdit).performClick();
        editor.findViewById(R.id.btnEdit).performClick(); // nothing changed
        // No toast and an unchanged modification time together show that nothing was written.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1_000_000_000_000L, file.lastModified());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.scroll_view_read).getVisibility());

        editor.findViewById(R.id.btnEdit).performClick();
        ((EditText) editor.findViewById(R.id.edit_text)).setText("新文");
        // Leaving with changed text shows a dialog with three buttons: save, don't save and
        // cancel.
        editor.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("不保存", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Cancel closes the dialog and leaves the editor open in edit mode.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.scroll_view_edit).getVisibility());

        shadowOf(editor).clickMenuItem(android.R.id.home); // Up asks the same
        AlertDialog upDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(upDialog.isShowing());
        // Don't save finishes the editor and leaves the file's old text in place.
        upDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertTrue(editor.isFinishing());
        assertEquals("原文", read(file, StandardCharsets.UTF_8));

        // A new editor is built from a copy of the same intent, because the first one is
        // finishing.
        EditFileActivity again = open(new Intent(editor.getIntent()));
        again.findViewById(R.id.btnEdit).performClick();
        ((EditText) again.findViewById(R.id.edit_text)).setText("新文");
        again.onBackPressed();
        // Save writes the edited text and then finishes the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(again.isFinishing());
        assertEquals("新文", read(file, StandardCharsets.UTF_8));
    }

    @Test
    public void aFailedSaveKeepsTheEditorAndLeavingStillAsksToSave() throws Exception {
        File file = write("c.txt", "原文", StandardCharsets.UTF_8);
        EditFileActivity editor = openFromDocuments(file);
        editor.findViewById(R.id.btnEdit).performClick();
        EditText edit = editor.findViewById(R.id.edit_text);
        edit.setText("新文");
        // With the file deleted, the save cannot succeed, so the failure path is taken.
        assertTrue(file.delete()); // removed meanwhile, say from the PC: the save cannot read it
        editor.findViewById(R.id.btnEdit).performClick();
        assertEquals("保存失败！", ShadowToast.getTextOfLatestToast());
        // After the failure the editor stays in edit mode with the edit view shown.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.scroll_view_edit).getVisibility());

        editor.onBackPressed(); // still asks, and a save that fails again keeps the editor open
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // A second failure, this time through the dialog's save, keeps the activity open and the
        // edited text intact.
        assertFalse(editor.isFinishing());
        assertEquals("新文", edit.getText().toString());

        write("c.txt", "原文", StandardCharsets.UTF_8);
        // The file is restored, and a longer leftover sits at the same name plus ".tmp". The next
        // save must still produce exactly "新文", so none of the leftover's extra bytes may end up
        // in the file.
        write("c.txt.tmp", "一次中断的保存留下的更长内容", StandardCharsets.UTF_8);
        editor.findViewById(R.id.btnEdit).performClick(); // the next tap saves again, whole
        assertEquals("新文", read(file, StandardCharsets.UTF_8));
    }

    @Test
    public void aLongGb18030FileLoadedFurtherEditedAndSavedKeepsTheUnloadedRest() throws Exception {
        // Each line mixes 2-byte Chinese with 1-byte digits and newline in GB18030, as in
        // "第12行，中文内容。\n".
        String text = lines(40000); // Chinese, digits and newlines: 1 or 2 bytes a character
        File file = write("国标.txt", text, GB18030);
        EditFileActivity editor = openFromDocuments(file);
        TextView content = editor.findViewById(R.id.text_content);
        assertEquals(text.substring(0, PART), content.getText().toString());
        // Two loads, parts 2 and 3, make 30720 characters loaded, and about 9280 stay unread on
        // disk.
        for (int parts = 2; parts <= 3; parts++) {
            ((ScrollView) editor.findViewById(R.id.scroll_view_read)).scrollTo(0, content.getHeight());
            // Kept in its own effectively final variable so the lambda can use it. The wait ends
            // once the length passes the previous total.
            int loaded = (parts - 1) * PART;
            waitUntil(() -> content.length() > loaded);
            AppTestSupport.idle(); // lays out the longer text
            assertEquals(text.substring(0, parts * PART), content.getText().toString());
        }

        editor.findViewById(R.id.btnEdit).performClick();
        EditText edit = editor.findViewById(R.id.edit_text);
        // Adds a line before the three loaded parts and text after them.
        String edited = "新的第一行\n" + edit.getText() + "加在末尾";
        edit.setText(edited);
        editor.findViewById(R.id.btnEdit).performClick();
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // The file must be the edited text followed by the characters from 3 * 10240 onward. With
        // mixed byte widths, the unloaded rest must start at exactly the byte after the third
        // part.
        assertEquals(edited + text.substring(3 * PART), read(file, GB18030));
    }

    /** Numbered lines of Chinese text, at least n characters, with no whitespace at the ends. */
    private static String lines(int n) {
        StringBuilder text = new StringBuilder();
        // Appends whole lines until the length reaches n, so the result can run past n by up to
        // one line. trim then drops the last newline. For n = 1 the result is "第1行，中文内容。".
        for (int i = 1; text.length() < n; i++) {
            text.append("第").append(i).append("行，中文内容。\n");
        }
        return text.toString().trim();
    }

    private static File write(String name, String text, Charset charset) throws Exception {
        // Creates the documents folder if it is missing and writes the raw bytes in the given
        // charset, replacing any file of that name.
        File file = new File(AppTestSupport.documentsRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    private static String read(File file, Charset charset) throws Exception {
        // Decodes the whole file with the given charset, so the tests compare text rather than
        // bytes.
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    /** Taps the Documents row named name and returns the intent it started. */
    private Intent tapRow(String name) {
        // Each row is built straight from the adapter and clicked, so the editor must be started
        // by the row's own click handling.
        ListView list = main.findViewById(R.id.list_view_ducument);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.itemText)).getText().toString())) {
                row.performClick();
                // Takes the recorded intent off the queue, so each tap returns the intent of that
                // tap.
                Intent started = shadowOf(main).getNextStartedActivity();
                assertEquals(EditFileActivity.class.getName(), started.getComponent().getClassName());
                // The file path extra is the documents root, a slash and the row's name.
                assertEquals(AppTestSupport.documentsRoot().getAbsolutePath() + "/" + name,
                        started.getStringExtra("file_path"));
                return started;
            }
        }
        // Reached only when no row's label equals name.
        throw new AssertionError("no row " + name);
    }

    private EditFileActivity openFromDocuments(File file) throws Exception {
        // Starts a new main activity on every call, so the list shows the files as they are now.
        main = AppTestSupport.startMain().get();
        return open(tapRow(file.getName()));
    }

    /** Builds the editor, letting its background read of the first part arrive before the first layout. */
    private static EditFileActivity open(Intent intent) throws Exception {
        // Only create() runs here. start and resume wait until the background read has replaced
        // the loading text, so the first layout already sees the loaded part.
        ActivityController<EditFileActivity> controller =
                Robolectric.buildActivity(EditFileActivity.class, intent).create();
        TextView content = controller.get().findViewById(R.id.text_content);
        // The view shows this placeholder until the first part arrives.
        waitUntil(() -> !content.getText().toString().equals("正在加载文件..."));
        controller.start().postCreate(null).resume().visible();
        AppTestSupport.idle();
        return controller.get();
    }

    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // A ten-second wall-clock limit. Each check that fails runs the app a little further with
        // runFor(20), and the test fails with "timed out" once the limit passes.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppTestSupport.runFor(20);
        }
    }
}
