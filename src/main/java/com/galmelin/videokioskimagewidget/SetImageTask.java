/*
 * Loads an image file into a widget's ImageView off the main thread. doInBackground decodes the
 * file at a reduced sample size, or falls back to a 256x256 block of the widget colour when the
 * path is null or decoding throws. onPostExecute hands the bitmap to the RemoteViews and pushes
 * them to the widget through AppWidgetManager. The colour supplies both the fallback fill and the
 * tint and alpha applied to the image.
 */
package com.galmelin.videokioskimagewidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import java.io.FileInputStream;
import java.io.InputStream;

public class SetImageTask extends AsyncTask<String, Void, Bitmap> {

    private int mWidgetID;
    private int mColor;
    private AppWidgetManager mAppWidgetManager;
    private RemoteViews mViews;

    SetImageTask(final Context context, final int widgetID, final int color, final RemoteViews views) {
        mWidgetID = widgetID;
        mColor = color;
        mViews =  views;
        mAppWidgetManager = AppWidgetManager.getInstance(context);
    }

    protected Bitmap doInBackground(String... paths) {
        InputStream inputStream1 = null;
        InputStream inputStream2 = null;
        Bitmap bitmap = null;
        String path = paths[0];
        int reqWidth = 256;
        int reqHeight = 256;

        if (path == null) {
            return getRoundedCornerBitmap(getBackground(mColor));
        }

        // Decodes twice. The first pass sets inJustDecodeBounds so that only outWidth and
        // outHeight are read, which calculateInSampleSize needs. The file is then reopened because
        // that pass has used up the first stream.
        try {
            inputStream1 = new FileInputStream(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream1, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            inputStream1.close();
            inputStream2 = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(inputStream2, null, options);
            inputStream2.close();
        } catch (Exception ignored) {
            bitmap = getRoundedCornerBitmap(getBackground(mColor));
        }

        // Closes both streams again so that one left open by an exception in the block above is
        // still released.
        try {
            if (inputStream1 != null)
                inputStream1.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (inputStream2 != null)
                inputStream2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        // With a null result the views are still pushed, unchanged.
        if (result != null) {
            mViews.setImageViewBitmap(R.id.wid_iv, result);
            mViews.setInt(R.id.wid_iv, "setColorFilter", (mColor & 0x00FFFFFF));
            mViews.setInt(R.id.wid_iv, "setAlpha", (mColor >> 24));
        }
        mAppWidgetManager.updateAppWidget(mWidgetID, mViews);
    }

    private static Bitmap getBackground(final int color) {
        Bitmap bitmap;
        Canvas canvas;
        try {
            bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(color);
            return bitmap;
        } catch (final Exception ignored) { }
        return null;
    }

    /**
     * Draws an opaque white rectangle, then draws the source with SRC_IN, so source pixels are
     * kept only where that mask was drawn; with corner radii of 0 the mask covers the whole
     * bitmap.
     */
    private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(rectF, 0, 0, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Picks the sample size from the shorter side: a 1024x768 image gives round(768 / 256) = 3. A
     * 300x100 image gives round(100 / 256) = 0, which BitmapFactory treats like 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / reqHeight);
            } else {
                inSampleSize = Math.round((float) width / reqWidth);
            }
        }
        return inSampleSize;
    }

}
