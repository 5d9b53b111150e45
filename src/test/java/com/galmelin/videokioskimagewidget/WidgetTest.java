/*
 * Checks what WidgetProvider and SetImageTask do to widget 7: the alarm they start, when the shown
 * image alternates, how a file or colour is drawn, reloading an XML settings file, and cleanup on
 * delete and disable. bindWidget runs tasks inline and fires alarms as the clock moves.
 * configure() goes through the real configure screen so the provider gets the same broadcast as on
 * a device. idle() advances the main looper's clock, and shownPixel reads the centre of the shown
 * bitmap to tell the images apart.
 */
package com.galmelin.videokioskimagewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final int ID = 7;
    /**
     * Centre pixels of the two images the widget alternates between after configuring.
     */
    private static final int LOGO_B = 0xFF1A1A2E;
    private static final int LOGO_W = 0xFFE8E8E8;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final SharedPreferences prefs = app.getSharedPreferences("VIDEOKIOSKIMAGE", Context.MODE_PRIVATE);

    @Before
    public void bindWidget() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowAlarmManager.setAutoSchedule(true);
        shadowOf(manager).bindAppWidgetId(ID, new ComponentName(app, WidgetProvider.class));
    }

    /** Types the minutes on the widget's configure screen and presses OK. */
    private void configure(String minutes) {
        WidgetConfigure screen = Robolectric.buildActivity(WidgetConfigure.class,
            new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)).setup().get();
        screen.nextImageMinutes.setText(minutes);
        screen.configOkButton.performClick();
        // Duration.ZERO runs what is pending without moving the clock.
        idle(Duration.ZERO);
    }

    /** Lets the alarm tick as Android would for the given time. */
    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setClass(app, WidgetProvider.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        idle(Duration.ZERO);
    }

    private ImageView view() {
        return (ImageView) shadowOf(manager).getViewFor(ID);
    }

    private int shownPixel() {
        Bitmap bitmap = ((BitmapDrawable) view().getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private long nextChange() {
        // Read from the same preferences the provider writes; 0 means no time is stored.
        return prefs.getLong("kNextImageUpdateTime_" + ID, 0);
    }

    @Test
    public void configuredStartsAlarmAndShowsLogo() {
        configure("5");

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The repeating alarm ticks every 30000 ms.
        assertEquals(30000, alarm.interval);
        // The alarm names its receiver, as broadcasts with only an action miss it from Android 8.
        assertEquals(new ComponentName(app, WidgetProvider.class), shadowOf(alarm.operation).getSavedIntent().getComponent());
        // The provider stores this build stamp on the configured broadcast.
        assertEquals(1592501384986L, prefs.getLong("kBuildTimestamp", 0));
        assertEquals(LOGO_B, shownPixel());
        // The clock hasn't moved since OK, so the stored time is exactly 5 minutes of uptime
        // ahead.
        assertEquals(SystemClock.uptimeMillis() + 5 * 60000, nextChange());

        // The alarm exists and the build is the same: the next-change time stays.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(LOGO_B, shownPixel());
        // Another build stamp clears it, so the widget changes at once.
        prefs.edit().putLong("kBuildTimestamp", 1).commit();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(LOGO_W, shownPixel());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void tickShowsOtherImageWhenDueAndSkipsUnconfigured() {
        shadowOf(manager).bindAppWidgetId(8, new ComponentName(app, WidgetProvider.class));
        configure("5");

        // 270 s is nine ticks, all before the 300 s mark, so the first image stays.
        idle(Duration.ofSeconds(4 * 60 + 30));
        assertEquals(LOGO_B, shownPixel());
        // The tick at 300 s reaches the stored time and shows the other image.
        idle(Duration.ofSeconds(30));
        assertEquals(LOGO_W, shownPixel());
        // The next change is counted again from that tick, 5 minutes ahead.
        assertEquals(SystemClock.uptimeMillis() + 5 * 60000, nextChange());
        idle(Duration.ofMinutes(5));
        // After five more minutes the first image returns, so the widget alternates between the
        // two.
        assertEquals(LOGO_B, shownPixel());

        assertFalse(prefs.contains("kImageCurrent_8"));
        assertFalse(prefs.contains("kNextImageUpdateTime_8"));
    }

    @Test
    public void imageTaskShowsFileOrColourSquare() throws Exception {
        File png = new File(app.getFilesDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int colour = 0x80336699;
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_layout);
        new SetImageTask(app, ID, colour, views).execute(png.getPath());
        idle(Duration.ZERO);
        assertEquals(Color.RED, shownPixel());
        assertEquals(0x80, view().getImageAlpha());
        assertEquals(0x336699, ((PorterDuffColorFilter) view().getColorFilter()).getColor());

        // A missing file is replaced by a square of the colour, 256 pixels wide.
        new SetImageTask(app, ID, Color.GREEN, views).execute(new File(app.getFilesDir(), "missing.png").getPath());
        idle(Duration.ZERO);
        assertEquals(Color.GREEN, shownPixel());
        assertEquals(256, view().getDrawable().getIntrinsicWidth());
    }

    /**
     * Rewrites the same file each time and sets its modification time, which the tick compares to
     * decide whether to read the file again.
     */
    private File writeSettings(String minutes, String colour, String image1, long modified) throws Exception {
        File xml = new File(app.getFilesDir(), "settings.xml");
        try (FileWriter writer = new FileWriter(xml)) {
            writer.write("<settings><nextimagetime>" + minutes + "</nextimagetime><backgroundcolor>" + colour
                + "</backgroundcolor><imagepath1>" + image1 + "</imagepath1></settings>");
        }
        assertTrue(xml.setLastModified(modified));
        return xml;
    }

    @Test
    public void changedSettingsFileReplacesValuesOnTick() throws Exception {
        File xml = writeSettings("2", "#FF00FF00", "/sdcard/One.png", 1000000);
        prefs.edit().putString("kXMLSettingsPath", xml.getPath()).commit();
        // The typed 5 loses to the file's 2: the settings file overrides the screen.
        configure("5");
        assertEquals(2, prefs.getLong("kNextImageMinutes_" + ID, 0));

        writeSettings("3", "#FF0000FF", "/sdcard/Two.png", 2000000);
        // One tick sees the newer modification time and reloads all three values, lowercasing the
        // image path.
        idle(Duration.ofSeconds(30));
        assertEquals(3, prefs.getLong("kNextImageMinutes_" + ID, 0));
        assertEquals("#FF0000FF", prefs.getString("kBackgroundColor_" + ID, null));
        assertEquals("/sdcard/two.png", prefs.getString("kImage1_" + ID, null));

        // Same modification time: the file is not read again.
        writeSettings("4", "#FF0000FF", "/sdcard/Two.png", 2000000);
        // The content changed but the time did not, so the minutes stay 3.
        idle(Duration.ofSeconds(30));
        assertEquals(3, prefs.getLong("kNextImageMinutes_" + ID, 0));
    }

    @Test
    public void deleteRemovesWidgetKeysAndDisableClearsAll() {
        configure("5");

        // Deleting removes this widget's suffixed keys but keeps the shared build stamp.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        for (String key : new String[] {"kNextImageMinutes", "kBackgroundColor", "kImage1", "kImage2"}) {
            assertFalse(key, prefs.contains(key + "_" + ID));
        }
        assertTrue(prefs.contains("kBuildTimestamp"));

        // Disabling cancels the alarm and empties the preferences entirely.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(prefs.getAll().isEmpty());
    }
}
