/*
 * Callback for AsyncHttpPost results: the type tag, the HTTP status, and the body, which is empty
 * unless the status is 200.
 */
package com.galmelin.btslicense;

public interface OnAsyncHttpPostTaskCompleted {
    void onAsyncHttpPostTaskCompleted(int type, int statusCode, String response);
}
