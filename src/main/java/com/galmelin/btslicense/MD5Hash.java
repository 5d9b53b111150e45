/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex digits, or null if MD5 is
 * unavailable.
 */
package com.galmelin.btslicense;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash {

    public static String md5 (String in) {
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // across charsets.
            digest.update(in.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            md5 = byteArrayToHexString(messageDigest);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    private static String byteArrayToHexString(byte[] b) {
        StringBuilder result = new StringBuilder();
        for (byte aB : b) {
            // Masking maps the signed byte to 0–255, and values below 16 get a leading zero, so
            // 0x0a becomes "0a".
            int first = aB & 0xff;
            if (first < 16)
                result.append("0");

            result.append(Integer.toHexString(first));

        }
        return result.toString();
    }

}
