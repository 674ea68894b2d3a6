/*
 * The start: DocPhoneMainActivity, the launcher activity, comes up with its bottom
 * navigation, and on a first start the privacy dialog shows over it and cannot be cancelled.
 */
package com.syvotor.xdoc_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Called before each test, so the first-start expectations below rely on the state this reset
     * leaves.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
    }

    @Test
    public void firstStartShowsTheTabsAndAnUncancellablePrivacyDialog() {
        // The intent comes from the package manager, so the check covers what the manifest
        // declares as the launcher, not just the class the test starts.
        Intent launch = AppTestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(AppTestSupport.app().getPackageName());
        assertEquals(DocPhoneMainActivity.class.getName(), launch.getComponent().getClassName());

        // startMain returns the activity controller; get() gives the activity it has already
        // brought up.
        DocPhoneMainActivity activity = AppTestSupport.startMain().get();

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // The tab count and titles are checked by index, so reordering the menu items fails these
        // three asserts.
        assertEquals(3, menu.size());
        assertEquals("我的文档", menu.getItem(0).getTitle().toString());
        assertEquals("手表空间", menu.getItem(1).getTitle().toString());
        assertEquals("设置", menu.getItem(2).getTitle().toString());
        // The document tab is the one selected at start, and its file list view is already in the
        // layout.
        assertEquals(R.id.document, nav.getSelectedItemId());
        assertNotNull(activity.findViewById(R.id.list_view_ducument));

        // Robolectric records the most recently created dialog; the privacy dialog is identified
        // by its title and content views.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.tv_title);
        TextView content = dialog.findViewById(R.id.tv_content);
        assertEquals("隐私政策授权提示", title.getText().toString());
        assertTrue(content.getText().toString().contains("WiFi"));
        // A back press is the cancel path, so the dialog still showing and the activity not
        // finishing together show it cannot be dismissed that way.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
