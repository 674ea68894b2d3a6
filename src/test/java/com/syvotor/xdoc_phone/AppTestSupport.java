/*
 * Shared by the tests: resets the app's static state between tests (Robolectric keeps one class
 * loader, so statics outlive a test), starts the app from its launcher activity, runs the main
 * looper, finds views by their text and works the file lists' rows and name dialog.
 */
package com.syvotor.xdoc_phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.syvotor.xdoc_phone.utils.DeviceManager;
import com.syvotor.xdoc_phone.utils.FileItem;
import com.syvotor.xdoc_phone.utils.SyncStatusManager;
import com.syvotor.xdoc_phone.utils.TcpFileServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AppTestSupport {
    private AppTestSupport() {}

    /** Clears what a previous test left in static fields; call from @Before. */
    static void resetAppState() throws Exception {
        DocumentFragment.currentDirFile = null;
        TransferFragment.currentDirFile = null;
        DeviceManager.selectedDevice = null;
        DeviceManager.deviceList.clear();
        System.clearProperty("wearengine.watch");
        setStatic(SyncStatusManager.class, "instance", null);
        // FileProvider caches its roots, which hold the previous test's files dir.
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        TcpFileServer server = (TcpFileServer) getStatic(TcpFileServer.class, "sInstance");
        if (server != null) {
            server.stopServer();
        }
        setStatic(TcpFileServer.class, "sInstance", null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The privacy policy agreed, as after a first start, and optionally storage granted. */
    static void agreeAndGrant(boolean grantStorage) {
        app().getSharedPreferences("file", Context.MODE_PRIVATE).edit()
                .putBoolean("AGREE", true)
                .putBoolean("FIRST_LAUNCH_STORAGE_PERMISSION", false)
                .commit();
        if (grantStorage) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    static ActivityController<DocPhoneMainActivity> startMain() {
        ActivityController<DocPhoneMainActivity> controller =
                Robolectric.buildActivity(DocPhoneMainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (posted and delayed work runs) and in real time. */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static File documentsRoot() {
        return new File(app().getFilesDir(), "MyCustomDir");
    }

    static File watchspaceRoot() {
        return new File(app().getFilesDir(), "watchspace");
    }

    static File writeFile(File file, String text, long lastModified) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        file.setLastModified(lastModified);
        return file;
    }

    /** The names of a file list's rows, in the order its adapter holds them. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The row view for name, drawn by the list's own adapter as the ListView would draw it. */
    static View row(ListView list, String name) {
        int position = names(list).indexOf(name);
        assertTrue("no row " + name + " in " + names(list), position >= 0);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row's itemSettings and picks itemId in the popup menu it opens. */
    static void pickRowMenu(View row, int itemId) {
        row.findViewById(R.id.itemSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Types name into the shown name dialog (new document, new folder, rename) and confirms it. */
    static Dialog confirmName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_filename)).setText(name);
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle();
        return dialog;
    }

    static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The first visible view under root whose text equals text, or null. */
    static TextView findByText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
