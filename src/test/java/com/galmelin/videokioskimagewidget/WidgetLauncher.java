/*
 * Runs the widget end to end and prints what happens instead of asserting. The host binds a widget
 * id to WidgetProvider, the configure screen opens for it, and OK is pressed. The main looper
 * clock then advances one alarm interval per tick, and after each tick show() names and saves the
 * picture the widget shows. Binding must come before configuring, because the provider draws into
 * the bound id.
 */
package com.galmelin.videokioskimagewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the widget in its host, Robolectric, doing the home screen's part: binds a widget id to
 * WidgetProvider, opens WidgetConfigure for it, types -Dminutes and -Dcolor if given, presses OK,
 * then lets the alarm tick -Dticks times (default 4), printing what the widget shows and saving it
 * as target/widget-tick-N.png. Run with: mvn -B test -Dtest=WidgetLauncher [-Dminutes=1]
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetLauncher {

    @Test
    public void run() throws Exception {
        // Runs AsyncTask work inline, so each tick's image is set before show() reads it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Fires scheduled alarms as the looper clock advances.
        ShadowAlarmManager.setAutoSchedule(true);
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Lets bindAppWidgetIdIfAllowed succeed without the user's consent.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        AppWidgetHost host = new AppWidgetHost(app, 1);
        // Robolectric's host hands out 0, which Android keeps as INVALID_APPWIDGET_ID; Android starts at 1.
        shadowOf(host).setAppWidgetIdToAllocate(1);
        int widgetId = host.allocateAppWidgetId();
        manager.bindAppWidgetIdIfAllowed(widgetId, new ComponentName(app, WidgetProvider.class));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(app, WidgetConfigure.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigure screen = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
        System.out.println("Configure screen for widget " + widgetId + ":");
        System.out.println("  next image minutes: " + screen.nextImageMinutes.getText() + state(screen.nextImageMinutes));
        System.out.println("  background colour:  " + screen.backgroundColor.getText() + state(screen.backgroundColor));
        System.out.println("  demo label:         " + (screen.demoLabel.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("  image 1, image 2, XML settings:" + state(screen.chooseImageButton1)
            + "," + state(screen.chooseImageButton2) + "," + state(screen.chooseXMLSettingsButton));
        System.out.println("  activate button:    " + screen.activatelicenseButton.getText() + state(screen.activatelicenseButton));

        // Only given properties replace what the screen typed; a bad value leaves the screen open
        // and the run stops at the check below.
        if (System.getProperty("minutes") != null) screen.nextImageMinutes.setText(System.getProperty("minutes"));
        if (System.getProperty("color") != null) screen.backgroundColor.setText(System.getProperty("color"));
        screen.configOkButton.performClick();
        // Delivers the broadcast sent on OK, and the provider's first drawing, before the view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("OK pressed: result " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "cancelled")
            + ", minutes " + screen.nextImageMinutes.getText() + ", colour " + screen.backgroundColor.getText()
            + (screen.isFinishing() ? "" : "; the screen stays open, nothing stored"));
        if (!screen.isFinishing()) return;
        // Tick 0 is the widget right after OK.
        show(app, manager, widgetId, 0);

        // A missing or non-numeric property gives 4.
        int ticks = Integer.getInteger("ticks", 4);
        for (int tick = 1; tick <= ticks; tick++) {
            // Advancing by V2ITEMUPDATE_MILLIS lets the alarm fire for each tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WidgetProvider.V2ITEMUPDATE_MILLIS));
            show(app, manager, widgetId, tick);
        }
    }

    private static String state(View view) {
        return view.isEnabled() ? " (enabled)" : " (disabled)";
    }

    private static void show(Application app, AppWidgetManager manager, int widgetId, int tick) throws Exception {
        // The view Robolectric built from the widget's latest RemoteViews.
        ImageView view = (ImageView) shadowOf(manager).getViewFor(widgetId);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        String name = "an image file or colour square";
        // Compares pixel for pixel with each decoded logo; a bitmap matching neither keeps the
        // generic name.
        if (shown.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.btslogob))) name = "logo btslogob";
        if (shown.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.btslogow))) name = "logo btslogow";

        Bitmap picture = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // Exact 256-by-256 specs and layout give the view a size, so draw paints into the whole
        // bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 256, 256);
        view.draw(new Canvas(picture));
        // The folder "target" must already exist, or FileOutputStream throws
        // FileNotFoundException.
        File file = new File("target", "widget-tick-" + tick + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The seconds count 30 per tick, the alarm interval that WidgetTest asserts.
        System.out.println("Tick " + tick + " (" + (tick * 30) + " s after OK): the widget shows " + name + ", saved " + file);
    }
}
