/*
 * Stand-in for androidx.core.content.ContextCompat (called member only): androidx is served only
 * as AARs, which Maven puts on no compile class path. It hands on to the platform.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
