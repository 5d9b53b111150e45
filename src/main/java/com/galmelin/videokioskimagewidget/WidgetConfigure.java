/*
 * Configures one image widget instance. onCreate reads the widget id from the launching intent,
 * fills the form from the "VIDEOKIOSKIMAGE" preferences and unlocks or locks controls based on the
 * license state. The image and XML buttons open FileChooserActivity, and onActivityResult stores
 * the chosen path under the key carried in the button's tag. OK validates the form, writes both
 * global and per-widget keys, broadcasts CONFIGURED to WidgetProvider and returns RESULT_OK. The
 * public static fields are filled by onCreate and setupForLicensing, and the account picker opens
 * when no real account name is known.
 */
package com.galmelin.videokioskimagewidget;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galmelin.btslicense.License;
import com.galmelin.btslicense.MD5Hash;
import com.galmelin.common.FileChooserActivity;
import com.galmelin.common.Helper;
import com.galmelin.utils.VKInstanceKey;
import com.galmelin.xmlsettings.XMLSettings;
import com.galmelin.xmlsettings.XMLSettingsPullParserHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WidgetConfigure extends Activity {

    Page1Fragment mPage1Fragment;
    /**
     * Stays -1 until onCreate asks License; only the value 1 is treated as licensed.
     */
    int mLicenseState = -1;
    /**
     * Both file-chooser listeners use this one request code, so onActivityResult tells them apart
     * by the kSettingsKey extra, not by the code.
     */
    private static final int REQUEST_FILE = 2;

    public static String PACKAGE_NAME;
    public static final int REQUEST_CHOOSE_ACCOUNT = 100;
    public static String ANDROID_ID;
    /**
     * Holds either the chosen account name or the please_add_your_account placeholder text, which
     * is why callers compare against that string as well as checking for null.
     */
    public static String GOOGLE_ID;
    public static String GOOGLE_ID_MD5;

    public static SharedPreferences PREFERENCES;

    private String mPathToBackgroundFile = null;

    public static long DEFAULTNEXTIMAGEMINUTES = 60;
    public static String DEFAULTBACKGROUNDCOLOR = "#FFFFFFFF";
    /**
     * Root for the settings file and the default images, so DEFAULTIMAGEPATH1 resolves to the
     * external storage path followed by /VideoKiosk/Widget/Image/Background1.png.
     */
    public static final String DEFAULTWIDGETPATH = Environment.getExternalStorageDirectory().getPath() + "/VideoKiosk/Widget/Image/";
    public static final String DEFAULTSETTINGSFILE = DEFAULTWIDGETPATH + "Settings.xml";
    public static String DEFAULTIMAGEPATH1 = DEFAULTWIDGETPATH + "Background1.png";
    public static String DEFAULTIMAGEPATH2 = DEFAULTWIDGETPATH + "Background2.png";

    /**
     * Set from the launching intent in onCreate; it is the suffix of every per-instance key and
     * the id sent back to the host.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    TextView demoLabel;
    TextView nextImageMinutesLabel;
    EditText nextImageMinutes;
    EditText backgroundColor;
    Button configOkButton;
    Button chooseImageButton1;
    Button chooseImageButton2;
    Button activatelicenseButton;
    Button chooseXMLSettingsButton;


    private View.OnClickListener configOkButtonOnClickListener = new View.OnClickListener() {

        public void onClick (View v) {

            Context context = WidgetConfigure.this;
            SharedPreferences settings;
            SharedPreferences.Editor editor;

            settings = context.getSharedPreferences("VIDEOKIOSKIMAGE", MODE_PRIVATE);
            editor = settings.edit();
            long nextUpdateTime;
            // Concatenating with an empty string turns the Editable into a String.
            String backgroundColorValue = "" + WidgetConfigure.this.backgroundColor.getText();
            // NumberFormatException is a subclass of IllegalArgumentException, so the single catch
            // covers both checks, e.g. minutes "abc" or color "#12345".
            try {
                // Validates the minutes text and the color text
                nextUpdateTime = Long.parseLong("" + WidgetConfigure.this.nextImageMinutes.getText());
                Color.parseColor(backgroundColorValue);
            } catch (IllegalArgumentException e) {
                // The checks above run before any put, so a non-number or an unparsable color
                // commits nothing and the screen stays open.
                return;
            }

            // Image paths are read back from preferences because onActivityResult commits each
            // chosen file at once; if no file was ever chosen, the default paths are used.
            String imagePath1 = settings.getString("kImage1", WidgetConfigure.DEFAULTIMAGEPATH1);
            String imagePath2 = settings.getString("kImage2", WidgetConfigure.DEFAULTIMAGEPATH2);
            // Null when no XML file was chosen or when the choice was cleared with result code 2.
            String xmlSettingsPath = settings.getString("kXMLSettingsPath", null);

            // The global keys are what onCreate reads to prefill the form the next time any
            // instance is configured.
            editor.putLong("kNextImageMinutes", nextUpdateTime);
            editor.putString("kBackgroundColor", backgroundColorValue);
            editor.putString("kImage1", imagePath1);
            editor.putString("kImage2", imagePath2);

            // Also store per-instance copies keyed by the widget id
            String key = VKInstanceKey.getKey("kNextImageMinutes", mAppWidgetId);
            editor.putLong(key, nextUpdateTime);
            key = VKInstanceKey.getKey("kBackgroundColor", mAppWidgetId);
            editor.putString(key, backgroundColorValue);
            key = VKInstanceKey.getKey("kImage1", mAppWidgetId);
            editor.putString(key, imagePath1);
            key = VKInstanceKey.getKey("kImage2", mAppWidgetId);
            editor.putString(key, imagePath2);
            // The XML path is copied only when one exists, so an instance configured without it
            // gets no per-instance XML key.
            if (null != xmlSettingsPath) {
                key = VKInstanceKey.getKey("kXMLSettingsPath", mAppWidgetId);
                editor.putString(key, xmlSettingsPath);
            }

            key = VKInstanceKey.getKey("kIsConfigured", mAppWidgetId);
            editor.putBoolean(key, true);


            // commit writes synchronously, so the values are stored before the broadcast below can
            // reach the provider.
            editor.commit();

            // Explicit intent to WidgetProvider with a custom action and the widget id, so the
            // provider can read this instance's keys.
            final Intent intent = new Intent(WidgetConfigure.this, WidgetProvider.class);
            intent.setAction("com.galmelin.imagewidget.CONFIGURED");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            context.sendBroadcast(intent);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // Replaces the RESULT_CANCELED set in onCreate; only this path reports success to the
            // host.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    /**
     * Shared by both image buttons. Each view's tag holds the preference key (the buttons have ids
     * kImage1 and kImage2), and onActivityResult reads that key back from the result's
     * kSettingsKey extra.
     */
    private View.OnClickListener chooseImageButtonOnClickListener = new View.OnClickListener() {

        public void onClick (View v) {

            Intent intent =  new Intent(WidgetConfigure.this, FileChooserActivity.class);
            intent.putExtra("kSettingsKey", v.getTag().toString());
            intent.putExtra("kChooserMessage", "Choose background ");
            if (null != mPathToBackgroundFile) {
                intent.putExtra("kStartingPath", mPathToBackgroundFile);
            }

            startActivityForResult(intent, REQUEST_FILE);

        }
    };

    private View.OnClickListener activateLicenseButtonOnClickListener = new View.OnClickListener() {

                public void onClick (View v) {

                    // A real account name is required before activation, so an empty value or the
                    // placeholder sends the user to the account picker instead.
                    if (null != GOOGLE_ID && GOOGLE_ID.length() >= 1 && !GOOGLE_ID.equalsIgnoreCase(getString(R.string.please_add_your_account))) {
                        mPage1Fragment.HandleActivate(activatelicenseButton);
                    } else {
                        startChooseAccountIntent();
                    }
                }
            };


    private View.OnClickListener chooseXMLSettingsButtonOnClickListener = new View.OnClickListener() {

        public void onClick (View v) {

            // The chooser is limited to .xml files and starts in the default widget folder only
            // when that folder exists, is a directory and is writable.
            Intent intent =  new Intent(WidgetConfigure.this, FileChooserActivity.class);
            intent.putExtra("kSettingsKey", v.getTag().toString());
            intent.putExtra("kChooserMessage", "Choose XML Settings File  ");
            ArrayList<String> fileTypes = new ArrayList<>();
            fileTypes.add(".xml");
            intent.putExtra("kTypes", fileTypes);

            File file = new File(DEFAULTWIDGETPATH);
            if (file.exists() && file.isDirectory() && file.canWrite()) {
                intent.putExtra("kStartingPath", DEFAULTWIDGETPATH);
            }

            startActivityForResult(intent, REQUEST_FILE);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // These statics are set again on every launch, before setupForLicensing and the license
        // check read them.
        PACKAGE_NAME = getApplicationContext().getPackageName();
        PREFERENCES = getSharedPreferences("VIDEOKIOSKIMAGE", MODE_PRIVATE);

        // Set first so that backing out at any point leaves the host with a cancelled result.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_config);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing extra leaves the id as INVALID_APPWIDGET_ID, which the next check handles.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        SharedPreferences settings = getSharedPreferences("VIDEOKIOSKIMAGE", MODE_PRIVATE);

        demoLabel = findViewById(R.id.demolabel);
        nextImageMinutesLabel = findViewById(R.id.nextimageminuteslabel);
        nextImageMinutes = findViewById(R.id.nextimageminutes);
        // The long becomes text through string concatenation; it is 60 when no value has ever been
        // saved.
        String text = "" + settings.getLong("kNextImageMinutes", DEFAULTNEXTIMAGEMINUTES);
        nextImageMinutes.setText(text);

        backgroundColor = findViewById(R.id.backgroundcolor);
        text =  settings.getString("kBackgroundColor", DEFAULTBACKGROUNDCOLOR);
        backgroundColor.setText(text);

        configOkButton = findViewById(R.id.okconfig);
        configOkButton.setOnClickListener(configOkButtonOnClickListener);

        chooseImageButton1 = findViewById(R.id.kImage1);
        chooseImageButton1.setOnClickListener(chooseImageButtonOnClickListener);

        chooseImageButton2 = findViewById(R.id.kImage2);
        chooseImageButton2.setOnClickListener(chooseImageButtonOnClickListener);

        activatelicenseButton = findViewById(R.id.activatelicense);
        activatelicenseButton.setOnClickListener(activateLicenseButtonOnClickListener);

        chooseXMLSettingsButton = findViewById(R.id.kXMLSettingsPath);
        chooseXMLSettingsButton.setOnClickListener(chooseXMLSettingsButtonOnClickListener);

        // Must run before GetLicenseState, because it fills ANDROID_ID and GOOGLE_ID_MD5, which
        // that call takes.
        setupForLicensing();  //license test

        mLicenseState = License.GetLicenseState(getApplicationContext(), PACKAGE_NAME, ANDROID_ID, GOOGLE_ID_MD5, "VIDEOKIOSKIMAGE");

        // Shows the account name, or the placeholder text when no account was found.
        String buttonText = getString(R.string.activate_license) + "(" + GOOGLE_ID + ")";
        activatelicenseButton.setText(buttonText);

        mPage1Fragment = new Page1Fragment();
        // The fragment is given this activity, and the activate listener calls HandleActivate on
        // it.
        mPage1Fragment.setConfigureActivity(this);

        // Any state other than 1 locks the file choosers and asks for permissions; the answer
        // arrives in onRequestPermissionsResult, which may open the account picker.
        if (1 == mLicenseState) {
            deviceLicenseSuccess();
        } else {
            deviceLicenseFail();

            ActivityCompat.requestPermissions(this, Helper.getAllPermissionsArray(),
                    Helper.PERMISSION_REQUEST_CODE);

        }
    } //end onCreate

    /**
     * Collects every authenticator type on the device except the three skipped below, then offers
     * them as the allowed types in the system account picker. The choice comes back in
     * onActivityResult under REQUEST_CHOOSE_ACCOUNT.
     */
    private void startChooseAccountIntent() {

        AccountManager accountmanager = AccountManager.get(getApplicationContext());

        if (accountmanager != null) {

            AuthenticatorDescription[] type = accountmanager.getAuthenticatorTypes();
            ArrayList<String> listOfAccounts = new ArrayList<String>();
            for (AuthenticatorDescription adesc : type) {

                // Skip these authenticator types
                if (adesc.type.contentEquals("com.android.bluetooth.pbapsink")) {
                    continue;
                }

                if (adesc.type.contentEquals("com.google.android.gms.matchstick")) {
                    continue;
                }

                if (adesc.type.contentEquals("com.codagami.gma5.beta.account")) {
                    continue;
                }
                listOfAccounts.add(adesc.type);
            }

            Intent intent = null;
            // From Android M on, the seven-argument overload is used; older versions use the
            // eight-argument one with alwaysPromptForAccount set to false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                intent = AccountManager.newChooseAccountIntent(null, null, listOfAccounts.toArray(new String[listOfAccounts.size()]), null, null, null, null);
            } else {
                intent = AccountManager.newChooseAccountIntent(null, null, listOfAccounts.toArray(new String[listOfAccounts.size()]), false, null, null, null, null);
            }

            if (null != intent) {
                startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
            }
        }
    }


    /**
     * Unlocks every input and hides both the activate button and the demo label.
     */
    public void deviceLicenseSuccess() {

        chooseXMLSettingsButton.setEnabled(true);
        configOkButton.setEnabled(true);
        chooseImageButton1.setEnabled(true);
        chooseImageButton2.setEnabled(true);
        nextImageMinutesLabel.setEnabled(true);
        nextImageMinutes.setEnabled(true);
        activatelicenseButton.setEnabled(false);
        activatelicenseButton.setVisibility(View.GONE);
        demoLabel.setVisibility(View.GONE);
    }

    /**
     * Disables only the three file choosers and leaves OK, the minutes field and the color field
     * unchanged, so OK still saves with the stored or default image paths.
     */
    public void deviceLicenseFail() {

        chooseXMLSettingsButton.setEnabled(false);
        chooseImageButton1.setEnabled(false);
        chooseImageButton2.setEnabled(false);
        activatelicenseButton.setEnabled(true);
        activatelicenseButton.setVisibility(View.VISIBLE);
        demoLabel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = getSharedPreferences("VIDEOKIOSKIMAGE", MODE_PRIVATE);
        editor = settings.edit();
        // Only file-chooser results that carry data take this branch; all other results go to the
        // account branch.
        if ((REQUEST_FILE == requestCode) && (null != data)) {

            String key = data.getStringExtra("kSettingsKey");
            // Result code 1 means a file was selected and 2 means the selection was cleared; any
            // other code leaves preferences unchanged.
            if (1 == resultCode) {
                String path = data.getStringExtra("kSelectedFile");
                // The path is committed at once under the tag's key, which is where the OK
                // listener reads it.
                editor.putString(key, path);
                editor.commit();

                // Each value found in the XML file fills its field and locks the matching control;
                // a next update time of -1 means the file did not set one.
                if (key.equalsIgnoreCase("kXMLSettingsPath")) {

                    File xmlSettingsFile = new File(path);
                    XMLSettings settingsFile = parseXMLSettingsFile(xmlSettingsFile);
                    if (null != settingsFile) {

                        Log.i("VideoKioskImage", settingsFile.toString());

                        if (-1 != settingsFile.getNextUpdateTime()) {
                            nextImageMinutes.setText("" + settingsFile.getNextUpdateTime());
                            nextImageMinutes.setEnabled(false);
                        }

                        if (settingsFile.hasBackgroundColor()) {
                            backgroundColor.setText(settingsFile.getBackgroundColorString());
                            backgroundColor.setEnabled(false);
                        }

                        // XML image paths go into the global kImage keys, which the OK listener
                        // then copies to the per-instance keys.
                        if (null != settingsFile.getImagePath1()) {
                            editor.putString("kImage1", settingsFile.getImagePath1());
                            chooseImageButton1.setEnabled(false);
                        }

                        if (null != settingsFile.getImagePath2()) {
                            editor.putString("kImage2", settingsFile.getImagePath2());
                            chooseImageButton2.setEnabled(false);
                        }

                        editor.commit();
                    }
                }
            } else {

                if (2 == resultCode) {
                    // Clearing removes the key. For the XML file it unlocks all four controls, but
                    // the fields keep the text the file had put in.
                    editor.remove(key);
                    editor.commit();

                    if (key.equalsIgnoreCase("kXMLSettingsPath")) {
                        nextImageMinutes.setEnabled(true);
                        backgroundColor.setEnabled(true);
                        chooseImageButton1.setEnabled(true);
                        chooseImageButton2.setEnabled(true);
                    }
                }
            }
        } else {

            if (requestCode == REQUEST_CHOOSE_ACCOUNT && resultCode == RESULT_OK) {

                // The new account name and its MD5 replace the values from setupForLicensing, and
                // the button label is rebuilt from a literal, not from the string resource.
                GOOGLE_ID = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (null != GOOGLE_ID) {

                    GOOGLE_ID_MD5 = MD5Hash.md5(GOOGLE_ID);
                }

                String buttonText = "Activate License (" + GOOGLE_ID + ")";
                activatelicenseButton.setText(buttonText);

            }
        }
    }


    /**
     * Fills the device id and the account name. When no account is found, it uses the placeholder
     * text and sets the MD5 to null.
     */
    private void setupForLicensing() {

        ANDROID_ID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        GOOGLE_ID = License.findGoogleAccount(this);

        if (null != GOOGLE_ID) {

            GOOGLE_ID_MD5 = MD5Hash.md5(GOOGLE_ID);
        } else {

            GOOGLE_ID = getString(R.string.please_add_your_account);
            GOOGLE_ID_MD5 = null;
        }
    }

    /**
     * Returns null when the file cannot be opened or parsing throws. Once the stream is open, it
     * is closed in finally in both cases.
     */
    public static XMLSettings parseXMLSettingsFile(File file) {

        XMLSettings settings = null;
        InputStream istream = null;

        try {

            istream = new FileInputStream(file);
        } catch (IOException e) {
        }

        if (null != istream) {

            try {

                settings = new XMLSettingsPullParserHandler().parse(istream);
            } catch (Exception e) {
            } finally {

                try {

                    istream.close();
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
        }

        return (settings);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code and grant results are not used; the GET_ACCOUNTS permission is checked
        // directly, and the picker opens only when no real account name is known.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {

            if (null == GOOGLE_ID || GOOGLE_ID.length() < 1 || GOOGLE_ID.equalsIgnoreCase(getString(R.string.please_add_your_account))) {
                startChooseAccountIntent();
            }
        }

    }

}
