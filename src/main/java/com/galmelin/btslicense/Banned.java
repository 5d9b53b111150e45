/*
 * Lazily creates one shared, initially empty list that License checks device ids and accounts
 * against.
 */
package com.galmelin.btslicense;

import java.util.ArrayList;

public class Banned {
    private static ArrayList mBanned;

    static ArrayList getBanned() {
        if (mBanned == null) {
            mBanned = new ArrayList();
        }

        return mBanned;
    }
}
