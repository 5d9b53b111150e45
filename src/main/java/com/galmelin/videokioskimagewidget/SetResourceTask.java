/*
 * Does the same job as SetImageTask for a drawable resource ID instead of a file path.
 * doInBackground decodes the resource and shrinks it until it fits a byte budget. onPostExecute
 * sets the result on the widget's ImageView, using the colour as tint and alpha, before updating
 * the widget. A null ID or a failed decode yields a 256x256 fill of the colour.
 */
package com.galmelin.videokioskimagewidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;

@SuppressWarnings("WeakerAccess")
public class SetResourceTask extends AsyncTask<Integer, Void, Bitmap> {

    private int mWidgetID;
    private int mColor;
    private AppWidgetManager mAppWidgetManager;
    private RemoteViews mViews;
    private Resources mResources;

    SetResourceTask(final Context context, final int widgetID, final int color, final RemoteViews views) {
        mWidgetID = widgetID;
        mColor = color;
        mViews =  views;
        mAppWidgetManager = AppWidgetManager.getInstance(context);
        mResources = context.getResources();
    }

    @Override
    protected Bitmap doInBackground(Integer... id) {
        Bitmap bitmap = null;
        Integer resID = id[0];

        final BitmapFactory.Options options = new BitmapFactory.Options();

        if (resID == null)
            return getRoundedCornerBitmap(getBackground(mColor));

        try {
            // Decode with a growing sample size until the bitmap fits in 512K
            int increment = 1;
            // Tries sample sizes 1, 2 and 4 only; if 4 is still too large, increment becomes 8 and
            // that last decode is kept. Assuming no density scaling, a 1024x1024 ARGB_8888 image
            // takes 4 MiB at 1, 1 MiB at 2 and 256 KiB at 4, which stops the loop.
            while (increment < 8) {
                options.inSampleSize = increment;
                bitmap = BitmapFactory.decodeResource(mResources, resID, options);
                // getAllocationByteCount exists only from KitKat on, so older releases keep the
                // first full-size decode.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    break;
                if (bitmap.getAllocationByteCount() > 512 * 1024) {    // 512K
                    increment *= 2;
                    continue;
                }
                break;
            }
        }
        catch (Exception ignored) {
            // A null decode also lands here, since the size check then throws.
            return getRoundedCornerBitmap(getBackground(mColor));

        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            mViews.setImageViewBitmap(R.id.wid_iv, result);
            mViews.setInt(R.id.wid_iv, "setColorFilter", (mColor & 0x00FFFFFF));
            mViews.setInt(R.id.wid_iv, "setAlpha", (mColor >> 24));
        }
        // Pushes the views even when result is null, leaving the image as it was.
        mAppWidgetManager.updateAppWidget(mWidgetID, mViews);
    }

    /**
     * Returns null if the bitmap cannot be created.
     */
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

}
