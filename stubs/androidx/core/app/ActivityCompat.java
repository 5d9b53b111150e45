/*
 * Stand-in for androidx.core.app.ActivityCompat (called member only): androidx is served only as
 * AARs, which Maven puts on no compile class path. It hands on to the platform.
 */
package androidx.core.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
