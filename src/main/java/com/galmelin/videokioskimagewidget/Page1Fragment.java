/*
 * Activates a device license from within the widget configuration activity. HandleActivate sends
 * an HTTP POST to a registration server, and the asynchronous reply arrives in
 * onAsyncHttpPostTaskCompleted, which checks it and reports success or failure back to the
 * activity. setConfigureActivity must be called first, since it supplies the activity and the
 * preferences that the callback uses.
 */
package com.galmelin.videokioskimagewidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galmelin.btslicense.AsyncHttpPost;
import com.galmelin.btslicense.License;
import com.galmelin.btslicense.MD5Hash;
import com.galmelin.btslicense.OnAsyncHttpPostTaskCompleted;

import java.util.HashMap;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class Page1Fragment extends Fragment implements OnAsyncHttpPostTaskCompleted {

    // Request code sent as "rc" and passed to AsyncHttpPost; the callback does not check it.
    private final static int HTTP_POST_ACTIVATE = 5;
    private final static String WID = "IMA";
    public static final String kVersion = "kVersion";
    private WidgetConfigure mConfigureActivity;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    public Page1Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void setConfigureActivity (WidgetConfigure configureActivity) {
        mConfigureActivity = configureActivity;
        mSharedPreferences = configureActivity.getSharedPreferences("VIDEOKIOSKIMAGE", Context.MODE_PRIVATE);
    }

    // Disables the pressed view before posting so it cannot start a second request.
    public void HandleActivate(View v) {
        v.setEnabled(false);
        postToRegistrationServer(HTTP_POST_ACTIVATE, new HashMap<String, String>());
    }

    void postToRegistrationServer (final int rc, final HashMap<String, String> _params) {
        _params.put("wid", WID);
        _params.put("rc", "" + rc);
        _params.put(kVersion, BuildConfig.VERSION_NAME);
        // Device and account IDs are sent only when known, and gid and gid5 are both sent only
        // when GOOGLE_ID_MD5 is set.
        if (WidgetConfigure.ANDROID_ID != null)
            _params.put("mid", WidgetConfigure.ANDROID_ID);
        if (WidgetConfigure.GOOGLE_ID_MD5 != null) {
            _params.put("gid", WidgetConfigure.GOOGLE_ID);
            _params.put("gid5", WidgetConfigure.GOOGLE_ID_MD5);
        }
        new AsyncHttpPost(rc, _params, this).execute("https://registration.example/videokiosk/widget.php");
    }

    @Override
    public void onAsyncHttpPostTaskCompleted (int requestcode, int responsecode, String responsetext) {
        String p1;
        mEditor = mSharedPreferences.edit();

        boolean licenseStatus = false;

        // Only a non-null reply with exactly one comma-separated field can pass. That field must
        // equal, ignoring case, the MD5Hash.md5 value of WID, a fixed text and ANDROID_ID, with
        // GOOGLE_ID_MD5 appended when it is set. Any other reply, including null, ends in
        // deviceLicenseFail.
        if (responsetext != null) {
            String[] lines = responsetext.split(",");
            if (lines.length == 1) {
                if (WidgetConfigure.GOOGLE_ID_MD5 == null)
                    p1 = MD5Hash.md5(WID + "_IU BAA " + WidgetConfigure.ANDROID_ID);
                else
                    p1 = MD5Hash.md5(WID + "_IU BAA " + WidgetConfigure.ANDROID_ID + WidgetConfigure.GOOGLE_ID_MD5);
                if (p1.equalsIgnoreCase(lines[0])) {
                    License.licenseThisDevice(mConfigureActivity.getApplicationContext(),
                            WidgetConfigure.PACKAGE_NAME,
                            WidgetConfigure.ANDROID_ID,
                            "VIDEOKIOSKIMAGE");
                    licenseStatus = true;
                    mEditor.commit();
                }
            }
        }

        if (!licenseStatus)
            mConfigureActivity.deviceLicenseFail();
        else
            mConfigureActivity.deviceLicenseSuccess();
    }
}
