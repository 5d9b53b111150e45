/*
 * Drives a home-screen widget that shows one of two images per widget instance and swaps between
 * them on a schedule. onReceive loads the shared preferences, an editor, the widget manager and
 * this provider's widget IDs into static fields, then acts on the broadcast action. Update and
 * configured broadcasts make sure a 30-second repeating alarm exists and refresh each widget, and
 * each alarm tick also refreshes each widget. A deletion drops four of that widget's stored keys,
 * and disabling stops the alarm and clears the whole preferences file. For each configured widget,
 * updateImage first merges a changed XML settings file into the preferences, proceeds only once
 * the widget's stored due time has passed, picks the next image and starts an AsyncTask to draw
 * it.
 */
package com.galmelin.videokioskimagewidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.galmelin.btslicense.License;
import com.galmelin.btslicense.MD5Hash;
import com.galmelin.utils.VKInstanceKey;
import com.galmelin.xmlsettings.XMLSettings;

import java.io.File;
import java.util.Date;

public class WidgetProvider extends AppWidgetProvider {
    public static final String VIDEOKIOSKIMAGE = "VideoKioskImage";
    static final String WIDGET_CONFIGURED_ACTION = "com.galmelin.imagewidget.CONFIGURED";
    static final String WIDGET_ITEMUPDATEV2_ACTION = "com.galmelin.imagewidget.ITEMUPDATEV2";

    // - The timer is used to update the widget items twice per minute.
    static final int V2ITEMUPDATE_MILLIS = 30 * 1000; // 30 seconds

    /**
     * Name of the preferences file that holds every widget's settings; per-widget entries use keys
     * built by VKInstanceKey.getKey from a base name and the widget ID.
     */
    static final String PREFS_NAME = "VIDEOKIOSKIMAGE";
    /**
     * Base key for the wall-clock time in milliseconds at or after which a widget may show its
     * next image; a missing entry reads as 0, so the next refresh changes the image at once.
     */
    static final String kNextImageUpdateTime = "kNextImageUpdateTime";

    /**
     * These are static and are reassigned on each onReceive and updateImage call, so they hold
     * only the most recently fetched preferences and editor; changes queued on an editor are
     * written only if that same editor is later committed or applied.
     */
    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor mEditor;
    /**
     * Refreshed at the start of each onReceive; mWidgetIDs lists every widget instance of this
     * provider, and the update loops walk it.
     */
    static AppWidgetManager mWidgetManager;
    static int mWidgetIDs[];

    @Override
    public void onReceive(Context context, Intent intent) {

        // Loaded before the action is dispatched because the update branches use these static
        // fields directly.
        mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        mWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName l_Provider = new ComponentName(context.getPackageName(), getClass().getName());
        mWidgetIDs = mWidgetManager.getAppWidgetIds(l_Provider);
        final String action = intent.getAction();
        Log.i(VIDEOKIOSKIMAGE,  "--------------------> " + action );
        if (action != null) {
            if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || action.equals(WIDGET_CONFIGURED_ACTION)) {
                // Timestamp of this build
                long l_PreviousBuildTimestamp = mSharedPreferences.getLong("kBuildTimestamp", 0);
                // startAlarm is evaluated first in this condition, so the alarm is ensured on
                // every update even when the build timestamp has not changed; when no alarm was
                // pending or a new build is detected, each widget's due time is removed so the
                // refresh below changes the image immediately.
                if( startAlarm(context) || BuildConfig.BUILDTIMESTAMP != l_PreviousBuildTimestamp) {
                    //  Clear the next update time cache for all widgets because we _may_ have
                    //  been restarted from a new build.
                    for (int WidgetID : mWidgetIDs) {
                        mEditor.remove(VKInstanceKey.getKey(kNextImageUpdateTime, WidgetID));
                    }
                    mEditor.commit();
                }
                if(BuildConfig.BUILDTIMESTAMP!=l_PreviousBuildTimestamp) {
                    Log.i(VIDEOKIOSKIMAGE, "A new build with a timestamp of " + new Date(BuildConfig.BUILDTIMESTAMP) + " was installed");
                    // The stored timestamp lets the next update tell whether a different build was
                    // installed in between.
                    mEditor.putLong("kBuildTimestamp", BuildConfig.BUILDTIMESTAMP);
                    mEditor.apply();
                }
                for (int WidgetID : mWidgetIDs) {
                    updateImage(context, WidgetID);
                }
            } else if (intent.getAction().equals(WIDGET_ITEMUPDATEV2_ACTION)) {
                // Each 30-second alarm tick lands here; updateImage decides per widget whether
                // that widget's interval has elapsed.
                for (int WidgetID : mWidgetIDs) {
                    updateImage(context, WidgetID);
                }
            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Only the interval, colour and two image keys of the deleted widget are
                    // removed; its other per-widget keys, such as kIsConfigured and kImageCurrent,
                    // stay in the file.
                    if(extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                        int WidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                        mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        mEditor = mSharedPreferences.edit();

                        if (mEditor != null) {
                            mEditor.remove(VKInstanceKey.getKey("kNextImageMinutes",WidgetID));
                            mEditor.remove(VKInstanceKey.getKey("kBackgroundColor",WidgetID));
                            mEditor.remove(VKInstanceKey.getKey("kImage1",WidgetID));
                            mEditor.remove(VKInstanceKey.getKey("kImage2",WidgetID));

                            mEditor.commit();
                        }
                    }
                }
            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
                // This action is broadcast when the last instance of the widget is removed;
                // clearing the whole file also removes kBuildTimestamp, so the next update treats
                // the build as new.
                stopAlarm(context);
                mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                mEditor = mSharedPreferences.edit();
                if (mEditor != null) {
                    mEditor.clear();
                    mEditor.commit();
                }
            }
        }
    }

    /**
     * Refreshes one widget: it returns early before choosing an image when the widget is not
     * configured or its due time has not come, and otherwise records the next due time and the
     * image now shown.
     */
    private void updateImage(Context context,int pWidgetID){

        mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        final String l_isConfiguredKey =VKInstanceKey.getKey("kIsConfigured", pWidgetID);
        boolean l_isConfigured =
            mSharedPreferences.getBoolean(l_isConfiguredKey, false);
        if (!l_isConfigured) return;

        // Runs before the preference reads below so values from a changed settings file take
        // effect in this same pass.
        updateFromXMLSettings(mSharedPreferences, mEditor, pWidgetID);

        // Get the current time.
        long l_CurrentTime = System.currentTimeMillis();
        // Is it time that we show another item?
        final String l_nextImageTimeKey = VKInstanceKey.getKey(kNextImageUpdateTime,pWidgetID);

        long l_NextUpdateItemTime = mSharedPreferences.getLong(l_nextImageTimeKey, 0);

        // Example: with a stored due time of 10:05:00, a tick at 10:04:45 returns here and the
        // tick at 10:05:15 goes on.
        if (l_CurrentTime < l_NextUpdateItemTime) {
            return;
        }

        // Update next update time based on settings
        final String l_nextImageMinutesKey = VKInstanceKey.getKey("kNextImageMinutes",pWidgetID);
        // Example: 5 minutes gives 5 × 60 × 1000 = 300000 ms added to the current time.
        long l_nextImageMinutes = mSharedPreferences.getLong(l_nextImageMinutesKey,WidgetConfigure.DEFAULTNEXTIMAGEMINUTES);
        // The stored value counts minutes. The check only runs on alarm ticks, so the real
        // spacing lands on the next 30-second tick.
        l_NextUpdateItemTime = l_CurrentTime + (60 * 1000 * l_nextImageMinutes);

        // Queued here but written only by the commit at the end, so the next due time and the
        // current image are saved together.
        mEditor.putLong(l_nextImageTimeKey, l_NextUpdateItemTime);

        // ----- set layout image and background
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        final String l_image1_key = VKInstanceKey.getKey("kImage1",pWidgetID);
        final String l_image2_key = VKInstanceKey.getKey("kImage2",pWidgetID);

        String providedImagePath =
            mSharedPreferences.getString(l_image1_key, WidgetConfigure.DEFAULTIMAGEPATH1);

        String providedAlternateImagePath =
            mSharedPreferences.getString(l_image2_key, WidgetConfigure.DEFAULTIMAGEPATH2);

        // Fall back to the primary image if the alternate image is missing or unreadable.
        File l_alternate = null;
        if (providedAlternateImagePath != null) l_alternate = new File(providedAlternateImagePath);
        // The fallback check runs only when a primary path other than the default is set;
        // otherwise the alternate path is used as stored, whether or not its file exists.
        if (providedImagePath != null && !providedImagePath.equals(WidgetConfigure.DEFAULTIMAGEPATH1)) {

            if( l_alternate != null ) {
                if (l_alternate.exists()) {
                    if (l_alternate.canRead()) {
                        // -- it exists and it's readable
                    } else { // -- it exists but isn't readable
                        providedAlternateImagePath = providedImagePath; // use the primary image
                    }
                } else { // -- it doesn't even exist
                    providedAlternateImagePath = providedImagePath; // use the primary image
                }
            }
        }

        // Alternate between the primary and the alternate image.
        String l_currentimage_key = VKInstanceKey.getKey("kImageCurrent",pWidgetID);
        // Trace: the stored current image defaults to the primary, so the first pass matches,
        // shows the alternate with logo btslogob and stores the alternate; the next pass does not
        // match and goes back to the primary with btslogow. When the alternate fell back to the
        // primary, every pass matches and the primary is shown each time.
        String l_imageToUse = mSharedPreferences.getString(l_currentimage_key, providedImagePath);
        Integer l_logoResourceID = null;
        if( providedImagePath != null) {
            if( providedImagePath.equals(l_imageToUse) ) {
                l_logoResourceID = R.drawable.btslogob;
                l_imageToUse = providedAlternateImagePath;
            } else {
                l_logoResourceID = R.drawable.btslogow;
                l_imageToUse = providedImagePath;
            }
        } else {
            // With no primary path, no image path is passed on and l_logoResourceID stays null.
            l_imageToUse = null;
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; colours
        // written by updateFromXMLSettings come from getBackgroundColorString in #AARRGGBB form.
        int l_backgroundColor = Color.parseColor(mSharedPreferences.getString(VKInstanceKey.getKey("kBackgroundColor",pWidgetID), WidgetConfigure.DEFAULTBACKGROUNDCOLOR));

        // -- BEGIN License check...

        String l_packageName = context.getPackageName();
        // The package name, the device's ANDROID_ID and an MD5 hash of the found account, or of a
        // fixed text when none is found, are the inputs to License.GetLicenseState below.
        String l_androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        String g_Account = License.findGoogleAccount(context);
        String l_accountHash;
        if( g_Account == null) {
            l_accountHash = MD5Hash.md5("Please\u00a0add\u00a0your\u00a0Account");
        }
        else l_accountHash = MD5Hash.md5(g_Account);

        // -- END License check...
        if( 1 == License.GetLicenseState(context, l_packageName, l_androidId, l_accountHash, PREFS_NAME) ){
            // A state of 1 sends the chosen image path to SetImageTask; any other state sends the
            // logo resource ID to SetResourceTask instead. Both run on the shared thread pool, so
            // this method does not wait for them.
            new SetImageTask(context,pWidgetID, l_backgroundColor, views)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,l_imageToUse);
        } else { // No license widget
            new SetResourceTask(context,pWidgetID, l_backgroundColor, views)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,l_logoResourceID);
        }

        // Stored on both paths, so the alternation advances on every refresh whichever task was
        // started.
        mEditor.putString(l_currentimage_key, l_imageToUse);

        mEditor.commit();
        // ----- end set layout image and background
    }

    /**
     * Cancels the repeating alarm only if a matching PendingIntent exists; FLAG_NO_CREATE returns
     * null instead of creating one, which is how that existence is tested.
     */
    public static void stopAlarm(Context context) {
        AlarmManager l_AlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent l_UpdateIntent = new Intent(WIDGET_ITEMUPDATEV2_ACTION, null, context, WidgetProvider.class);
        PendingIntent l_ExistingPendingIntent = PendingIntent.getBroadcast(context, 0, l_UpdateIntent, PendingIntent.FLAG_NO_CREATE);
        if (l_ExistingPendingIntent != null) {
            // Uses the same action, component and request code 0 as startAlarm, so it refers to
            // the alarm's PendingIntent; cancelling it both in AlarmManager and on itself means a
            // later FLAG_NO_CREATE lookup returns null and startAlarm schedules again.
            PendingIntent l_DeletePendingIntent = PendingIntent.getBroadcast(context, 0, l_UpdateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (l_AlarmManager != null) {
                l_AlarmManager.cancel(l_DeletePendingIntent);
            }
            l_DeletePendingIntent.cancel();
            Log.i(VIDEOKIOSKIMAGE,  "Alarm stopped");
        }
        else Log.i(VIDEOKIOSKIMAGE,  "Alarm *not* stopped");
    }

    /**
     * Schedules the repeating RTC_WAKEUP alarm unless one already exists, and returns true only
     * when it created one; onReceive uses that result to reset every widget's due time.
     */
    public static boolean startAlarm(Context context) {
        AlarmManager l_AlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent l_UpdateIntent = new Intent(WIDGET_ITEMUPDATEV2_ACTION, null, context, WidgetProvider.class);
        PendingIntent l_ExistingPendingIntent = PendingIntent.getBroadcast(context, 0, l_UpdateIntent, PendingIntent.FLAG_NO_CREATE);
        if (l_ExistingPendingIntent == null) {
            PendingIntent l_PendingIntent = PendingIntent.getBroadcast(context, 0, l_UpdateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (l_AlarmManager != null) {
                long l_startTime = System.currentTimeMillis() + V2ITEMUPDATE_MILLIS;
                // The first tick comes one interval from now, then one every V2ITEMUPDATE_MILLIS.
                l_AlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, l_startTime, V2ITEMUPDATE_MILLIS, l_PendingIntent);
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Copies a widget's XML settings file into its preferences when the file's modification time
     * differs from the one last recorded; a missing path, or a file that is absent, not a regular
     * file or unreadable, leaves the preferences as they are.
     */
    private void updateFromXMLSettings(SharedPreferences pPreferences, SharedPreferences.Editor pEditor, int pWidgetID){
        final String l_XMLSettingsPathKey = VKInstanceKey.getKey("kXMLSettingsPath", pWidgetID);

        String l_XMLSettingsPath = pPreferences.getString(l_XMLSettingsPathKey, null);
        if (l_XMLSettingsPath == null)
            return;

        File l_XMLSettingsFile = new File(l_XMLSettingsPath);
        if (!l_XMLSettingsFile.exists() || !l_XMLSettingsFile.isFile() || !l_XMLSettingsFile.canRead())
            return;

        Log.i(VIDEOKIOSKIMAGE, "updateFromXMLSettings.l_XMLSettingsPath = " + l_XMLSettingsPath);

        // Did it change?
        long l_PrefsLastModified =
            pPreferences.getLong(VKInstanceKey.getKey("kXMLSettingsModified",pWidgetID), -1);
        long l_CurrentFileLastModified = l_XMLSettingsFile.lastModified();
        // Equality rather than ordering is compared, so a file replaced by an older one is still
        // reread; the default of -1 makes the first readable file count as changed.
        if (l_PrefsLastModified == l_CurrentFileLastModified) return; // Nope.

        // If it was modified, record our new last modified date.
        pEditor.putLong(
            VKInstanceKey.getKey("kXMLSettingsModified", pWidgetID),
                l_CurrentFileLastModified
        );

        // A null result skips the commit below, so the new modification time stays queued on the
        // shared editor and is written only if updateImage reaches its own commit.
        XMLSettings l_XMLSettings = WidgetConfigure.parseXMLSettingsFile(l_XMLSettingsFile);
        if (l_XMLSettings != null) {
            // For logging.
            Log.i(VIDEOKIOSKIMAGE, l_XMLSettings.toString());

            final long l_UnsetUpdateTime = -1; // If the settings file gives -1 for the next image time then we don't reset the update time.
            long l_NextUpdateTime = l_XMLSettings.getNextUpdateTime();
            // Only fields the file actually supplied are copied; an absent field keeps the
            // widget's existing stored value.
            if( l_UnsetUpdateTime != l_NextUpdateTime ) {
                pEditor.putLong(VKInstanceKey.getKey("kNextImageMinutes", pWidgetID), l_XMLSettings.getNextUpdateTime());
            }
            if (l_XMLSettings.hasBackgroundColor()) {
                pEditor.putString(VKInstanceKey.getKey("kBackgroundColor", pWidgetID), l_XMLSettings.getBackgroundColorString());
            }
            if (l_XMLSettings.getImagePath1() != null) {
                pEditor.putString(VKInstanceKey.getKey("kImage1", pWidgetID), l_XMLSettings.getImagePath1());
            }
            if (l_XMLSettings.getImagePath2() != null) {
                pEditor.putString(VKInstanceKey.getKey("kImage2", pWidgetID), l_XMLSettings.getImagePath2());
            }
            pEditor.commit();
        }
    }
}
