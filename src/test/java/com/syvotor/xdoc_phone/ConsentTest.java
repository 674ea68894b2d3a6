/*
 * Consent: 同意 stores the agreement and goes on to the storage explanation (确定 asks for
 * READ_EXTERNAL_STORAGE, 稍后 closes, a grant shows its toast), and 不同意 ends the app. The start
 * itself is in StartTest.
 */
package com.syvotor.xdoc_phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/**
 * Each test begins from a fresh app with no stored agreement. The first start therefore opens the
 * privacy dialog, and getLatestDialog returns it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * This is the one permission the app asks for, in the array form that the recorded request and
     * the result callback both use.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps statics between tests, so the device list, the sync singleton and the
        // TCP server from an earlier test are cleared first.
        AppTestSupport.resetAppState();
    }

    @Test
    public void agreeIsRememberedAndLeadsToTheStorageRequestAndItsGrant() {
        DocPhoneMainActivity activity = AppTestSupport.startMain().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.btn_agree).performClick();
        // Idling runs the work posted by the click before the test looks for the explanation
        // dialog.
        AppTestSupport.idle();
        assertFalse(privacy.isShowing());

        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explain.isShowing());
        assertEquals("需要存储权限", shadowOf(explain).getTitle().toString());
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(explain.isShowing());
        // Robolectric only records the request and does not answer it. Its requestCode is passed
        // back below, as the system would pass it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // The permission is granted before the result is delivered, so a later permission check
        // agrees with the result.
        shadowOf(AppTestSupport.app()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("存储权限已授予", ShadowToast.getTextOfLatestToast());

        // The next start shows neither the policy nor the explanation.
        ShadowDialog.reset();
        AppTestSupport.startMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void laterClosesWithoutAskingAndTheNextStartAsksDirectly() {
        DocPhoneMainActivity activity = AppTestSupport.startMain().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        explain.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertFalse(explain.isShowing());
        // A null last request shows that 稍后 closed the dialog without asking for storage.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The explanation was shown once; the next start asks for storage straight away.
        ShadowDialog.reset();
        DocPhoneMainActivity again = AppTestSupport.startMain().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(STORAGE, shadowOf(again).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void disagreeEndsTheApp() {
        AppTestSupport.startMain();
        Dialog privacy = ShadowDialog.getLatestDialog();
        // The test's own security manager is kept and restored in finally, so the trap never
        // affects later tests.
        SecurityManager previous = System.getSecurityManager();
        // With the trap installed, System.exit throws instead of stopping the JVM that runs the
        // tests.
        System.setSecurityManager(new ExitTrap());
        try {
            privacy.findViewById(R.id.btn_disagree).performClick();
            // This line is reached only if the click returns normally, which means exit was never
            // called.
            fail("不同意 did not end the app");
        } catch (RuntimeException e) {
            // The ExitCalled may arrive wrapped in another exception, so the loop walks the cause
            // chain, starting with e itself.
            Throwable cause = e;
            while (cause != null && !(cause instanceof ExitCalled)) cause = cause.getCause();
            assertNotNull("expected System.exit, got " + e, cause);
            // Status 0 is the exit code the disagree path has to use.
            assertEquals(0, ((ExitCalled) cause).status);
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Lets everything through but System.exit, which it turns into an exception. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * The empty overrides allow every other check. Without them, the default SecurityManager
         * could refuse operations that the test runtime needs.
         */
        @Override public void checkPermission(Permission perm) {}
        @Override public void checkPermission(Permission perm, Object context) {}
        @Override public void checkExit(int status) {
            throw new ExitCalled(status);
        }
    }

    /**
     * It extends SecurityException, which is unchecked, so it can travel up through performClick
     * without being declared.
     */
    private static final class ExitCalled extends SecurityException {
        final int status;
        ExitCalled(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }
}
