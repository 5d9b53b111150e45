/*
 * Checks License.GetLicenseState against preferences written by hand under "VIDEOKIOSKIMAGE", and
 * checks MD5Hash.md5 against a known digest. state() always asks with the same package, device and
 * account hash, so each step changes only the stored preferences.
 */
package com.galmelin.btslicense;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private static final String PACKAGE = "com.galmelin.videokioskimagewidget";
    private static final String DEVICE = "device42";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("VIDEOKIOSKIMAGE", 0);

    private int state() {
        return License.GetLicenseState(context, PACKAGE, DEVICE, MD5Hash.md5("user@example.com"), "VIDEOKIOSKIMAGE");
    }

    @Test
    public void refusesMissingTamperedOrForeignState() {
        // Empty preferences give -1.
        assertEquals(-1, state());

        // Edited by hand: plain text where obfuscated values belong.
        prefs.edit().putString("kTS", "1000").putString("kUT", DEVICE + "1000").putInt("kLS", 1).commit();
        assertEquals(-1, state());

        // Obfuscated for this device, but the values belong to another device.
        com.google.android.vending.licensing.AESObfuscator obfuscator = BTSObfuscator.getObfuscator(PACKAGE, DEVICE);
        // Each value is encoded with its own preference name as the key argument.
        prefs.edit().putString("kTS", obfuscator.obfuscate("1000", "kTS"))
            .putString("kUT", obfuscator.obfuscate("otherdevice1000", "kUT")).commit();
        assertEquals(-1, state());

        // A stored state other than licensed is returned as it is.
        prefs.edit().putInt("kLS", -2).commit();
        // The kTS and kUT values still name another device, yet the stored -2 comes back, so a
        // non-licensed state is returned without the device check.
        assertEquals(-2, state());
    }

    @Test
    public void md5GivesZeroPaddedLowercaseHex() {
        // A 16-byte digest gives 32 lowercase hex digits, with leading zeros kept.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Hash.md5("abc"));
    }
}
