/*
 * Names preference keys per widget: each public constant is a base key, and the getKey overloads
 * append an underscore and the widget ID so several widget instances can keep separate values.
 */
package com.galmelin.utils;

@SuppressWarnings("WeakerAccess")
public class VKInstanceKey {

    public static final String kBackgroundColor  = "kBackgroundColor";
    public static final String kBuildTimestamp   = "kBuildTimestamp";
    public static final String kImage1           = "kImage1";
    public static final String kImage2           = "kImage2";
    public static final String kImageCurrent     = "kImageCurrent";
    public static final String kIsConfigured     = "kIsConfigured";
    public static final String kNextImageMinutes = "kNextImageMinutes";
    public static final String kXMLSettingsModified = "kXMLSettingsModified";
    public static final String kXMLSettingsPath     = "kXMLSettingsPath";

    public static String getKey(final String key, final int widgetID) {
        return key + "_" + widgetID;
    }

    public static String getKey(final String key, final int widgetID, final int pos) {
        // The position follows the ID directly, so kImage1, 12, 3 gives "kImage1_123".
        return key + "_" + widgetID + pos;
    }

}
