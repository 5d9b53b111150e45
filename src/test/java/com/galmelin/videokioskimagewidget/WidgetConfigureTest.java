/*
 * Drives WidgetConfigure for widget id 7 through Robolectric. The tests check the defaults, what
 * OK stores, the file chooser round trip, loading settings from XML, and the licence and account
 * flow. directTasks runs AsyncTask work inline. open() builds the screen with the widget id extra.
 * choose() plays the chooser's part: it builds FileChooserActivity from the intent the screen
 * started and hands its result back. The shared "VIDEOKIOSKIMAGE" preferences are read after each
 * step to see what the screen stored.
 */
package com.galmelin.videokioskimagewidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.galmelin.btslicense.License;
import com.galmelin.btslicense.MD5Hash;
import com.galmelin.common.FileChooserActivity;
import com.galmelin.common.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {
    /**
     * Keys written on OK end with "_" plus this id, as in "kImage1_7".
     */
    private static final int ID = 7;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("VIDEOKIOSKIMAGE", Context.MODE_PRIVATE);

    @Before
    public void directTasks() {
        // Lets background work of the screen and the provider finish within the click that starts
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private WidgetConfigure open() {
        return Robolectric.buildActivity(WidgetConfigure.class,
            new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)).setup().get();
    }

    /**
     * Presses the chooser button (behind the licence check), picks the named entry in the chooser
     * it opens, or its clear button when none is named, and hands the chooser's result back to the
     * screen. Returns the chooser's intent.
     */
    private Intent choose(WidgetConfigure screen, View button, String entry) {
        // performClick calls the listener even on a disabled button, so this works on an
        // unlicensed screen.
        button.performClick();
        // The screen's own intent carries kSettingsKey, kStartingPath and kTypes into the chooser.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        ListView list = chooser.findViewById(R.id.chooser_list);
        // With a null entry no row equals it, so only the clear button acts and the result is 2.
        if (entry == null) chooser.findViewById(R.id.chooser_clear).performClick();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(entry)) list.performItemClick(null, i, i);
        }
        ShadowActivity result = shadowOf(chooser);
        // Delivers the result to the screen as Android would after the chooser finishes.
        shadowOf(screen).receiveResult(intent, result.getResultCode(), result.getResultIntent());
        return intent;
    }

    @Test
    public void opensUnlicensedWithDefaults() {
        WidgetConfigure screen = open();

        // The defaults are 60 minutes and opaque white.
        assertEquals("60", screen.nextImageMinutes.getText().toString());
        assertEquals("#FFFFFFFF", screen.backgroundColor.getText().toString());
        assertEquals(View.VISIBLE, screen.demoLabel.getVisibility());
        // Without a licence all three chooser buttons are disabled and the demo label shows.
        assertFalse(screen.chooseImageButton1.isEnabled());
        assertFalse(screen.chooseImageButton2.isEnabled());
        assertFalse(screen.chooseXMLSettingsButton.isEnabled());
        // The no-account label joins its words with non-breaking spaces.
        assertEquals("Activate License(Please\u00a0add\u00a0your\u00a0Account)", screen.activatelicenseButton.getText().toString());
        // Opening the screen asks for every permission in Helper, with its request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(Helper.getAllPermissionsArray(), asked.requestedPermissions);
        assertEquals(Helper.PERMISSION_REQUEST_CODE, asked.requestCode);
        assertFalse(screen.isFinishing());

        // Without a widget id extra the screen finishes at once.
        assertTrue(Robolectric.buildActivity(WidgetConfigure.class).setup().get().isFinishing());
    }

    @Test
    public void okStoresWidgetSettingsAndNotifiesProvider() {
        WidgetConfigure screen = open();
        screen.nextImageMinutes.setText("5");
        screen.backgroundColor.setText("#FF112233");
        screen.configOkButton.performClick();

        // Minutes are stored as a long, and unchosen images fall back to the two default paths.
        assertEquals(5, prefs.getLong("kNextImageMinutes_" + ID, 0));
        assertEquals("#FF112233", prefs.getString("kBackgroundColor_" + ID, null));
        assertEquals(WidgetConfigure.DEFAULTIMAGEPATH1, prefs.getString("kImage1_" + ID, null));
        assertEquals(WidgetConfigure.DEFAULTIMAGEPATH2, prefs.getString("kImage2_" + ID, null));
        assertTrue(prefs.getBoolean("kIsConfigured_" + ID, false));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(ID, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Runs the main looper so the broadcast sent on OK reaches WidgetProvider.
        shadowOf(Looper.getMainLooper()).idle();
        // The CONFIGURED broadcast reached WidgetProvider, which stored the build stamp.
        assertTrue(prefs.contains("kBuildTimestamp"));
    }

    @Test
    public void okWithBadValueStoresNothingAndStaysOpen() {
        WidgetConfigure screen = open();
        // Each pair has one bad field: a colour that can't be parsed, then minutes that are not a
        // number. Either one leaves the preferences empty and the screen open.
        for (String[] values : new String[][] {{"5", "blueish"}, {"five", "#FF112233"}}) {
            screen.nextImageMinutes.setText(values[0]);
            screen.backgroundColor.setText(values[1]);
            screen.configOkButton.performClick();
            assertTrue(prefs.getAll().isEmpty());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void imageChooserStoresPickAndClearRemovesIt() throws Exception {
        // Put in the external storage root so the chooser's first listing contains it.
        File picture = new File(Environment.getExternalStorageDirectory(), "picture.png");
        picture.createNewFile();
        WidgetConfigure screen = open();

        Intent intent = choose(screen, screen.chooseImageButton1, "picture.png");
        assertEquals("kImage1", intent.getStringExtra("kSettingsKey"));
        // A pick goes to the unsuffixed "kImage1" first, and OK copies it to "kImage1_7".
        assertEquals(picture.getAbsolutePath(), prefs.getString("kImage1", null));
        screen.configOkButton.performClick();
        assertEquals(picture.getAbsolutePath(), prefs.getString("kImage1_" + ID, null));

        choose(screen, screen.chooseImageButton1, null);
        // The clear result removes the unsuffixed key.
        assertFalse(prefs.contains("kImage1"));
    }

    @Test
    public void xmlChooserFillsAndLocksControlsUntilCleared() throws Exception {
        File folder = new File(WidgetConfigure.DEFAULTWIDGETPATH);
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, "Settings.xml"))) {
            writer.write("<settings><nextimagetime>3</nextimagetime><backgroundcolor>#FF00FF00</backgroundcolor>"
                + "<imagepath1>/sdcard/A.png</imagepath1><imagepath2>/sdcard/B.png</imagepath2></settings>");
        }
        WidgetConfigure screen = open();

        Intent intent = choose(screen, screen.chooseXMLSettingsButton, "Settings.xml");
        assertEquals(WidgetConfigure.DEFAULTWIDGETPATH, intent.getStringExtra("kStartingPath"));
        assertEquals(".xml", intent.getStringArrayListExtra("kTypes").get(0));
        assertEquals("3", screen.nextImageMinutes.getText().toString());
        assertEquals("#FF00FF00", screen.backgroundColor.getText().toString());
        // Image paths are lowercased: "/sdcard/A.png" becomes "/sdcard/a.png".
        assertEquals("/sdcard/a.png", prefs.getString("kImage1", null));
        assertEquals("/sdcard/b.png", prefs.getString("kImage2", null));
        assertEquals(WidgetConfigure.DEFAULTSETTINGSFILE, prefs.getString("kXMLSettingsPath", null));
        // While a settings file is set, the fields it supplies are disabled.
        for (View control : new View[] {screen.nextImageMinutes, screen.backgroundColor,
                screen.chooseImageButton1, screen.chooseImageButton2}) {
            assertFalse(control.isEnabled());
        }

        // Clearing the XML setting removes its key and enables those fields again.
        choose(screen, screen.chooseXMLSettingsButton, null);
        assertFalse(prefs.contains("kXMLSettingsPath"));
        for (View control : new View[] {screen.nextImageMinutes, screen.backgroundColor,
                screen.chooseImageButton1, screen.chooseImageButton2}) {
            assertTrue(control.isEnabled());
        }
    }

    @Test
    public void activationWithAccountEndsRefused() {
        // The account name has capitals, but the label shows it lowercased.
        shadowOf(AccountManager.get(app)).addAccount(new Account("User@Example.com", "com.google"));
        WidgetConfigure screen = open();
        assertEquals("Activate License(user@example.com)", screen.activatelicenseButton.getText().toString());

        // The button stays disabled while the request runs and is enabled again once the looper
        // delivers its end.
        screen.activatelicenseButton.performClick();
        assertFalse(screen.activatelicenseButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.activatelicenseButton.isEnabled());
        assertFalse(screen.chooseImageButton1.isEnabled());
        assertEquals(View.VISIBLE, screen.demoLabel.getVisibility());
        // The request ends without a licence: the state for the screen's ANDROID_ID and
        // GOOGLE_ID_MD5 stays -1.
        assertEquals(-1, License.GetLicenseState(app, app.getPackageName(), WidgetConfigure.ANDROID_ID,
            WidgetConfigure.GOOGLE_ID_MD5, "VIDEOKIOSKIMAGE"));
    }

    @Test
    public void withoutAccountTheAccountChooserSetsIt() {
        WidgetConfigure screen = open();
        // With no account on the device the hash is still null.
        assertNull(WidgetConfigure.GOOGLE_ID_MD5);

        // With GET_ACCOUNTS granted and no account, the permission answer opens the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Both grant results are 0, PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(Helper.PERMISSION_REQUEST_CODE, Helper.getAllPermissionsArray(), new int[] {0, 0});
        // With GET_ACCOUNTS granted and no account, the account chooser starts under
        // REQUEST_CHOOSE_ACCOUNT.
        assertEquals(WidgetConfigure.REQUEST_CHOOSE_ACCOUNT, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        screen.activatelicenseButton.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(WidgetConfigure.REQUEST_CHOOSE_ACCOUNT, chooser.requestCode);
        // The chosen name comes back in KEY_ACCOUNT_NAME, as the system account picker returns it.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));

        // The label set after a choice has a space before "(", unlike the label on opening.
        assertEquals("Activate License (user@example.com)", screen.activatelicenseButton.getText().toString());
        assertEquals(MD5Hash.md5("user@example.com"), WidgetConfigure.GOOGLE_ID_MD5);
    }
}
