package com.galmelin.btslicense;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ValidationException;

import java.util.ArrayList;
import java.util.Calendar;

public class License {
    private static final String kLS = "kLS";
    private static final String kTS = "kTS";
    private static final String kUT = "kUT";

    private static final boolean OMNIAVIDEO = false;

    private static final int LICENSED = 1;
    private static final int NOT_LICENSED = -1;


    public static int GetLicenseState(Context context, String packageName, String deviceId, String googleAccount, String facebookAccount) {
        ArrayList banned = Banned.getBanned();

        AESObfuscator obfuscator = BTSObfuscator.getObfuscator(packageName, deviceId);

        if (obfuscator == null) {
            return LICENSED;
        }

        SharedPreferences prefs = context.getSharedPreferences(facebookAccount, 0);
        SharedPreferences.Editor edit = prefs.edit();

        // A banned device id or account wipes every value in the file, so the stored license is
        // removed, not just skipped.
        if (banned.contains(deviceId) || banned.contains(googleAccount)) {
            edit.clear();
            edit.commit();
            return NOT_LICENSED;
        }

        if (prefs.contains(kLS)) {
            // A missing status counts as LICENSED, and any other stored value is returned as the
            // result.
            int licenseStatus = prefs.getInt(kLS, LICENSED);

            if (licenseStatus != LICENSED) {
                return licenseStatus;
            }
        }

        String sTS = prefs.getString(kTS, null);
        if (sTS != null) {
            try {
                sTS = obfuscator.unobfuscate(sTS, kTS);
            } catch (ValidationException e) {
                // Stored value could not be decrypted
                sTS = null;
            }
        }

        String sUT = prefs.getString(kUT, null);
        if (sUT != null) {
            try {
                sUT = obfuscator.unobfuscate(sUT, kUT);
            } catch (ValidationException e) {
                // Stored value could not be decrypted
                sUT = null;
            }
        }

        // With device id "abc" and stored time "12345", the combined value must be "abc12345"; a
        // missing value or any mismatch returns NOT_LICENSED.
        if (sUT == null || sTS == null || !sUT.startsWith(deviceId) || !sUT.endsWith(sTS)) {
            return NOT_LICENSED;
        }

        return LICENSED;
    }


    public static void licenseThisDevice(Context context, String packageName, String deviceId, String googleAccount) {
        SharedPreferences prefs = context.getSharedPreferences(googleAccount, 0);
        SharedPreferences.Editor edit = prefs.edit();

        AESObfuscator obfuscator = BTSObfuscator.getObfuscator(packageName, deviceId);

        // Current time in milliseconds as a decimal string, which later also forms the end of the
        // combined value.
        String sTS = Long.toString(Calendar.getInstance().getTimeInMillis());

        String obs = obfuscator.obfuscate(sTS, kTS);
        edit.putString(kTS, obs);

        String sUT = deviceId + sTS;
        obs = obfuscator.obfuscate(sUT, kUT);
        edit.putString(kUT, obs);

        edit.putInt(kLS, LICENSED);
        // commit writes synchronously, so a GetLicenseState call right after sees the new values.
        edit.commit();
    }

    public static String findGoogleAccount(Context context) {
        // Find the account name to use for this app
        // Lower-cases the name from the device for uniqueness checking
        // If there are no known accounts, just use the first account found
        String googleAccount = null;
        AccountManager accountManager = AccountManager.get(context);
        Account[] googleAccounts = accountManager.getAccountsByType("com.google");
        // Takes the first account of type "com.google", lower-cased, and otherwise uses the first
        // account of any type.
        if (googleAccounts.length > 0) {
            googleAccount = googleAccounts[0].name.toLowerCase();
        }

        if (googleAccount == null) {
            googleAccount =  findFirstAccount(context);
        }

        return googleAccount;
    }

    private static String findFirstAccount(Context context) {
        // Find the account name to use for this app
        // Lower-cases the name from the device for uniqueness checking
        String facebookAccount = null;
        AccountManager accountManager = AccountManager.get(context);
        // A null type asks AccountManager for accounts of every type.
        Account[] anyAccounts = accountManager.getAccountsByType(null);
        if (anyAccounts.length > 0) {
            facebookAccount = anyAccounts[0].name.toLowerCase();
        }

        return facebookAccount;
    }

}
