/*
 * Supplies the request code and the runtime permissions that are asked for together.
 */
package com.galmelin.common;

import android.Manifest;

public class Helper {

    public static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * The runtime permissions the manifest asks for.
     */
    public static String[] getAllPermissionsArray() {
        // Builds a new array on each call.
        return new String[] {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_EXTERNAL_STORAGE
        };
    }
}
