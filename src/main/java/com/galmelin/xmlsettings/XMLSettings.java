/*
 * Holds the values read from a widget settings file; the package-private setters let the parser in
 * this package fill it, and the public getters let the widget provider copy the values into
 * per-widget preferences.
 */
package com.galmelin.xmlsettings;

import android.graphics.Color;

public class XMLSettings {
        /**
         * -1 means the file gave no interval; the provider then leaves the stored minutes
         * unchanged.
         */
        private long mNextUpdateTime = -1;
        private int mBackgroundColor = Color.WHITE;
        private String mPath1 = null;
        private String mPath2 = null;
        private boolean mHasTextColor = false;
        /**
         * Set only by setBackgroundColor, so the default white is not mistaken for a colour read
         * from the file.
         */
        private boolean mHasBackgroundColor = false;

        public XMLSettings(){   }

        public long getNextUpdateTime() { return mNextUpdateTime; }
        void setNextUpdateTime(long pNextUpdateTime) { mNextUpdateTime = pNextUpdateTime; }

        public String getImagePath2() { return mPath2; }
        void setImagePath2(String pPath) { mPath2 = pPath; }

        public String getImagePath1() { return mPath1; }
        void setImagePath1(String pPath) { mPath1 = pPath; }

        public int getBackgroundColor() { return mBackgroundColor; }
        /**
         * Example: Color.WHITE, the int -1, formats as #FFFFFFFF, an #AARRGGBB string that
         * Color.parseColor reads back.
         */
        public String getBackgroundColorString() {   return String.format("#%08X", mBackgroundColor);    }
        void setBackgroundColor(int pBackgroundColor) {
            mBackgroundColor = pBackgroundColor;
            mHasBackgroundColor = true;
        }
        public boolean hasBackgroundColor() { return mHasBackgroundColor; }

        @Override
        public String toString() {
            return "[" + getBackgroundColorString()
                       + " , "
                       + getNextUpdateTime() + " , "
                       + getImagePath1() + " , " + getImagePath2() + "]";
        }
    }
