/*
 * The 设置 tab (SettingsFragment) and ContactUsActivity: the reading colour, the font
 * size, Contact us, the policy links, the version label and the watch, each from the app's start.
 */
package com.syvotor.xdoc_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syvotor.xdoc_phone.utils.DeviceManager;
import com.syvotor.xdoc_phone.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The twenty swatches and their checks, in the layout's order. */
    private static final int[][] SWATCHES = {
            {R.id.view_white_circle, R.id.iv_check_white}, {R.id.view_green_circle, R.id.iv_check_green},
            {R.id.view_color3_circle, R.id.iv_check_color3}, {R.id.view_color4_circle, R.id.iv_check_color4},
            {R.id.view_color5_circle, R.id.iv_check_color5}, {R.id.view_color6_circle, R.id.iv_check_color6},
            {R.id.view_color7_circle, R.id.iv_check_color7}, {R.id.view_color8_circle, R.id.iv_check_color8},
            {R.id.view_colo9_circle, R.id.iv_check_color9}, {R.id.view_colo10_circle, R.id.iv_check_color10},
            {R.id.view_colo11_circle, R.id.iv_check_color11}, {R.id.view_colo12_circle, R.id.iv_check_color12},
            {R.id.view_colo13_circle, R.id.iv_check_color13}, {R.id.view_colo14_circle, R.id.iv_check_color14},
            {R.id.view_colo15_circle, R.id.iv_check_color15}, {R.id.view_colo16_circle, R.id.iv_check_color16},
            {R.id.view_colo17_circle, R.id.iv_check_color17}, {R.id.view_colo18_circle, R.id.iv_check_color18},
            {R.id.view_colo19_circle, R.id.iv_check_color19}, {R.id.view_colo20_circle, R.id.iv_check_color20},
    };

    /**
     * Holds the folders that stand for watches. The "wearengine.watch" property points at one, and
     * a folder that exists counts as a connected watch.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Both fields are set by openSettings. find and the tab switches use them.
     */
    private DocPhoneMainActivity main;
    private BottomNavigationView nav;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.agreeAndGrant(true);
    }

    @After
    public void tearDown() {
        // Clears the property so that a watch set by one test doesn't appear in the next.
        System.clearProperty("wearengine.watch");
    }

    @Test
    public void aTappedSwatchIsCheckedSavedAndBecomesTheEditorsBackground() throws Exception {
        File file = new File(AppTestSupport.documentsRoot(), "a.txt");
        // The only file in the list, so row 0 below is this file.
        AppTestSupport.writeFile(file, "夜间", 1_000_000_000_000L);
        openSettings();
        // With nothing saved yet, white is the one checked.
        assertEquals(View.VISIBLE, find(R.id.iv_check_white).getVisibility()); // the default
        find(R.id.view_colo11_circle).performClick(); // "#000000"
        assertEquals(View.VISIBLE, find(R.id.iv_check_color11).getVisibility());
        assertEquals(View.GONE, find(R.id.iv_check_white).getVisibility());
        // The choice is saved as the swatch's tag string.
        assertEquals("#000000", SharedPreferencesUtil.getSelectedColorTag(AppTestSupport.app(), null));

        nav.setSelectedItemId(R.id.document);
        AppTestSupport.idle();
        ListView list = main.findViewById(R.id.list_view_ducument);
        // Tapping row 0 records the editor's intent, which is built directly below.
        list.getAdapter().getView(0, null, list).performClick();
        EditFileActivity editor = Robolectric.buildActivity(EditFileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView content = editor.findViewById(R.id.text_content);
        assertEquals(Color.BLACK, ((ColorDrawable) content.getBackground()).getColor());
        // A black background gets white text, while light backgrounds get black text in
        // EditFileTest.
        assertEquals(Color.WHITE, content.getCurrentTextColor()); // white on a dark background
    }

    @Test
    public void everySwatchShowsItsColourAndOnlyItsCheckAndTheChoiceIsRestored() {
        openSettings();
        // k runs from 1 to 20 and the index is k % 20. This visits swatches 1 to 19 and then 0, so
        // white, which starts checked, is tapped last and every tap changes the choice.
        for (int k = 1; k <= SWATCHES.length; k++) { // white, checked at first, comes last
            int[] swatch = SWATCHES[k % SWATCHES.length];
            View view = find(swatch[0]);
            String tag = (String) view.getTag();
            // Each tag must be a lowercase six-digit colour, "#rrggbb".
            assertTrue(tag, tag.matches("#[0-9a-f]{6}"));
            // The circle's gradient must start with the colour its tag names.
            assertEquals(Color.parseColor(tag), ((GradientDrawable) view.getBackground()).getColors()[0]);
            view.performClick();
            view.performClick(); // tapping the chosen one again changes nothing
            assertEquals(tag, SharedPreferencesUtil.getSelectedColorTag(AppTestSupport.app(), null));
            // Rows are compared by identity, so exactly the tapped swatch's check shows and all
            // the others are gone.
            for (int[] other : SWATCHES) {
                assertEquals(other == swatch ? View.VISIBLE : View.GONE, find(other[1]).getVisibility());
            }
        }
        // White was tapped last in the loop, and its tag is "#ffffff".
        assertEquals("#ffffff", find(R.id.view_white_circle).getTag());

        find(R.id.view_colo13_circle).performClick();
        // Switching tabs rebuilds the settings view, so the check shown afterwards has to come
        // from the saved tag.
        nav.setSelectedItemId(R.id.document); // leave and come back: a new settings view
        AppTestSupport.idle();
        nav.setSelectedItemId(R.id.settings);
        AppTestSupport.idle();
        for (int[] swatch : SWATCHES) {
            assertEquals(swatch[0] == R.id.view_colo13_circle ? View.VISIBLE : View.GONE,
                    find(swatch[1]).getVisibility());
        }
    }

    @Test
    public void plusAndMinusStepTheFontSizeShowAndSaveIt() {
        openSettings();
        TextView size = find(R.id.tv_font_size);
        // The size starts at 16 when nothing is saved.
        assertEquals("16", size.getText().toString());
        find(R.id.ll_font_plus).performClick();
        assertEquals("17", size.getText().toString());
        // Each step is saved at once, not only on leaving.
        assertEquals(17, SharedPreferencesUtil.getFontSize(AppTestSupport.app(), 0));
        find(R.id.ll_font_minus).performClick();
        find(R.id.ll_font_minus).performClick();
        assertEquals("15", size.getText().toString());
        assertEquals(15, SharedPreferencesUtil.getFontSize(AppTestSupport.app(), 0));
    }

    @Test
    public void theFontSizeIsHeldWithin12To30AndRestored() {
        openSettings();
        TextView size = find(R.id.tv_font_size);
        // Six minus taps from 16 would reach 10 but stop at 12. Twenty plus taps from 12 would
        // reach 32 but stop at 30.
        for (int i = 0; i < 6; i++) find(R.id.ll_font_minus).performClick();
        assertEquals("12", size.getText().toString());
        assertEquals(12, SharedPreferencesUtil.getFontSize(AppTestSupport.app(), 0));
        for (int i = 0; i < 20; i++) find(R.id.ll_font_plus).performClick();
        assertEquals("30", size.getText().toString());
        assertEquals(30, SharedPreferencesUtil.getFontSize(AppTestSupport.app(), 0));

        nav.setSelectedItemId(R.id.document);
        AppTestSupport.idle();
        nav.setSelectedItemId(R.id.settings);
        AppTestSupport.idle();
        assertEquals("30", ((TextView) find(R.id.tv_font_size)).getText().toString());
        // Minus from the restored 30 gives 29, so the stepping works from the restored size, not
        // from 16.
        find(R.id.ll_font_minus).performClick(); // steps from the restored size
        assertEquals("29", ((TextView) find(R.id.tv_font_size)).getText().toString());
    }

    @Test
    public void contactUsCopiesTheGroupNumberAndItsBackRowCloses() {
        openSettings();
        find(R.id.contectUS).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactUsActivity.class.getName(), started.getComponent().getClassName());
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, started)
                .setup().get();

        // Copy puts a plain-text clip on the clipboard and shows a toast.
        contact.findViewById(R.id.btn_copy_qq).performClick();
        ClipData clip = ((ClipboardManager) contact.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip();
        assertTrue(clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN));
        // The clip holds exactly the group number, with no extra text.
        assertEquals("123456789", clip.getItemAt(0).getText().toString());
        assertEquals("已复制QQ群号", ShadowToast.getTextOfLatestToast());

        // The back row finishes the contact screen.
        contact.findViewById(R.id.back_contact).performClick();
        assertTrue(contact.isFinishing());
    }

    @Test
    public void thePolicyLinksOpenTheirPages() {
        openSettings();
        // Each link starts an ACTION_VIEW intent whose data is that page's address.
        find(R.id.privacyPolicy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.vendor.example/privacypolicy.html", privacy.getDataString());
        find(R.id.agreement).performClick();
        Intent agreement = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, agreement.getAction());
        assertEquals("https://www.vendor.example/useragreement.html", agreement.getDataString());
    }

    @Test
    public void theVersionLabelShowsThePackagesVersionName() {
        // Not the manifest's 1.3, which is also the label's fallback.
        shadowOf(AppTestSupport.app().getPackageManager())
                .getInternalMutablePackageInfo(AppTestSupport.app().getPackageName()).versionName = "2.7";
        openSettings();
        assertEquals("xdoc v2.7", ((TextView) find(R.id.tv_version)).getText().toString());
    }

    @Test
    public void aConnectedWatchIsSelectedOnOpeningAndPickedAgainFromRefresh() throws Exception {
        // The folder exists, so the watch counts as connected, and its name is the folder's name.
        File watch = temp.newFolder("MyWatch");
        System.setProperty("wearengine.watch", watch.getPath());
        openSettings();
        TextView name = find(R.id.tv_device_name);
        assertEquals("MyWatch", name.getText().toString());
        // Opening Settings already selects the watch and shows its name without any tap.
        assertEquals("MyWatch", DeviceManager.selectedDevice.getName());

        // Clears the selection and the label so that refresh must set both again.
        DeviceManager.selectedDevice = null;
        name.setText("");
        find(R.id.device_reflesh).performClick();
        AppTestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refresh dialog lists the watch as its first item, and clicking that item selects it.
        assertEquals("MyWatch", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        AppTestSupport.idle();
        assertEquals("MyWatch", name.getText().toString());
        assertEquals("MyWatch", DeviceManager.selectedDevice.getName());
    }

    @Test
    public void aWatchPickedFromTheContextMenuIsSelectedAndShown() throws Exception {
        System.setProperty("wearengine.watch", temp.newFolder("MyWatch").getPath());
        openSettings();
        TextView name = find(R.id.tv_device_name);
        DeviceManager.selectedDevice = null;
        name.setText("");
        // Item id 0 is the first entry of the context menu. Choosing it must select the watch and
        // show its name.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(0)); // its first entry
        assertEquals("MyWatch", name.getText().toString());
        assertEquals("MyWatch", DeviceManager.selectedDevice.getName());
    }

    @Test
    public void withNoWatchConnectedRefreshOffersHuaweiHealthAndSaysItIsMissing() {
        // Bonded but not connected: its folder does not exist.
        System.setProperty("wearengine.watch", new File(temp.getRoot(), "OffWatch").getPath());
        openSettings();
        // The label shows the not-connected text and nothing is selected.
        assertEquals("未连接手表", ((TextView) find(R.id.tv_device_name)).getText().toString());
        assertNull(DeviceManager.selectedDevice);

        find(R.id.device_reflesh).performClick();
        AppTestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The refresh dialog only tells the user which app to use to connect the watch.
        assertEquals("请前往【华为运动健康】App连接手表", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(dialog.isShowing());
        // Its positive button starts no activity here, and a toast says that app is not installed.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("未安装华为运动健康APP", ShadowToast.getTextOfLatestToast());
    }

    private void openSettings() {
        main = AppTestSupport.startMain().get();
        nav = main.findViewById(R.id.nav_view);
        // Starts main and switches to the settings tab, which builds the settings view that find
        // searches.
        nav.setSelectedItemId(R.id.settings);
        AppTestSupport.idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        // The unchecked cast returns whatever view type the caller expects. A wrong type fails
        // with a ClassCastException where the result is used.
        return (T) main.findViewById(id);
    }
}
