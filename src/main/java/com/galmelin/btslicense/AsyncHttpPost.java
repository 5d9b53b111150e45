/*
 * Posts a map of form fields to a URL on a background thread and hands the result to a callback on
 * the UI thread. doInBackground takes the URL as the first execute argument, and performPostCall
 * sends a URL-encoded body built by getPostDataString. If the response is a 3xx redirect, it posts
 * the same body once more to the Location header and stores the final status in mStatusCode.
 * onPostExecute then reports that status, the type given at construction and the body, which is
 * filled only for a 200 response and is empty otherwise or after an exception.
 */
package com.galmelin.btslicense;

import android.os.AsyncTask;
import android.os.Build;

import com.galmelin.common.TLSSocketFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AsyncHttpPost extends AsyncTask<String, String, String> {

    /**
     * Receives the type tag, final status code and response body once the post ends.
     */
    private OnAsyncHttpPostTaskCompleted   mCallback;
    private HashMap<String, String>        mData;
    /**
     * Caller-chosen tag passed back unchanged, so one callback can tell several requests apart.
     */
    private int                            mType;
    private int                            mStatusCode;

    public AsyncHttpPost(int type, HashMap<String, String> postData, OnAsyncHttpPostTaskCompleted cb) {
        super();
        // If an exception occurs before any response code is read, such as a bad URL, the callback
        // sees 400 instead of 0.
        mStatusCode = 400;

        mType = type;
        mData = postData;
        mCallback = cb;

    }

    @Override
    protected String doInBackground(String ... params) {
        // Only params[0] is read, so execute must be given at least one string and any further
        // strings are ignored.
        return performPostCall(params[0], mData);
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the UI thread after doInBackground and reads mStatusCode as the background work
        // left it.
        mCallback.onAsyncHttpPostTaskCompleted(mType, mStatusCode, response);
    }

    private String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
        if (!requestURL.toLowerCase().matches("^\\w+://.*")) {
            requestURL = "http://" + requestURL;
        }

        String postDataString = "";
        URL url;

        StringBuilder response = new StringBuilder();
        try {
            url = new URL(requestURL);

            URLConnection urlConnection = url.openConnection();

            // On API level 19 and below, HTTPS connections use the TLSSocketFactory socket factory
            // in place of the default one.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if(url.getProtocol().equalsIgnoreCase("https")) {
                    TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(tlsSocketFactory);
                }
            }

            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            ((HttpURLConnection)urlConnection).setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            ((HttpURLConnection)urlConnection).setInstanceFollowRedirects(false);
            postDataString = getPostDataString(postDataParams);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postDataString);
            writer.flush();
            writer.close();
            os.close();
            // Reading the response code sends the request and blocks until the status line
            // arrives, within the 15-second timeouts.
            mStatusCode = ((HttpURLConnection) urlConnection).getResponseCode();

            // Only codes 300 through 305 are followed, and only once; a 307, or a second redirect,
            // falls to the non-200 branch and yields an empty body.
            if(mStatusCode >= 300 && mStatusCode <= 305) {
                // Redirect: repeat the post once at the new location
                String redirect = urlConnection.getHeaderField("Location");
                // A missing or relative Location header makes this constructor throw, and the
                // catch below returns an empty body with the 3xx status kept.
                url = new URL(redirect);
                urlConnection = url.openConnection();

                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    if(url.getProtocol().equalsIgnoreCase("https")) {
                        TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
                        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(tlsSocketFactory);
                    }
                }

                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                ((HttpURLConnection)urlConnection).setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                ((HttpURLConnection)urlConnection).setInstanceFollowRedirects(false);

                os = urlConnection.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataString);
                writer.flush();
                writer.close();
                os.close();
                mStatusCode = ((HttpURLConnection) urlConnection).getResponseCode();

            }

            if (mStatusCode == HttpsURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            }
            else {
                String line;
                // The error body is read to the end and then replaced by an empty builder, so for
                // non-200 responses the callback gets only the status code.
                BufferedReader br = new BufferedReader(new InputStreamReader(((HttpURLConnection)urlConnection).getErrorStream()));
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                response = new StringBuilder();
            }
        }
        catch(Exception ex) {
            // Any failure yields an empty body; mStatusCode keeps whatever value it last held.
            response = new StringBuilder();
            ex.printStackTrace();
        }

        return response.toString();
    }

    /**
     * Joins entries as key=value pairs separated by "&", each part URL-encoded as UTF-8, in
     * HashMap iteration order; {"a b":"1&2"} gives "a+b=1%262", and an empty map gives "".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
