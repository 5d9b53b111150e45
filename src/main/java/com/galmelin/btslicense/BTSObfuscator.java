package com.galmelin.btslicense;

import com.google.android.vending.licensing.AESObfuscator;

class BTSObfuscator {
    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static AESObfuscator mObfuscator;

    static AESObfuscator getObfuscator(String packageName, String deviceId) {
        // Only the first call's arguments are used; later calls return the same instance whatever
        // they pass.
        if (mObfuscator == null) {
            mObfuscator = new AESObfuscator(SALT, packageName, deviceId);
        }

        return mObfuscator;
    }
}
