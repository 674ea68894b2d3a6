/*
 * Shared by the tests: resets the app's static state between tests (Robolectric keeps one class
 * loader, so statics outlive a test), starts the app from its launcher activity, runs the main
 * looper and finds views by their text.
 */
package com.syvotor.xdoc_phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.syvotor.xdoc_phone.utils.DeviceManager;
import com.syvotor.xdoc_phone.utils.SyncStatusManager;
import com.syvotor.xdoc_phone.utils.TcpFileServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
