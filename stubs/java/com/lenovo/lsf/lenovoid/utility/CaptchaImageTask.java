/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import java.security.SecureRandom;

/**
 * Loads a captcha picture for ImageCaptchaDialog. The local sign-in service makes it itself: four
 * random digits drawn on a bitmap; the token is the code, which the service compares with the input.
 */
public class CaptchaImageTask extends AsyncTask<Void, Void, Bitmap> {
    private final ImageCaptchaDialog dialog;
    private String code;

    public CaptchaImageTask(ImageCaptchaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        code = String.format("%04d", new SecureRandom().nextInt(10000));
        Bitmap bitmap = Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(230, 236, 245));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(30, 40, 90));
        paint.setTextSize(32);
        canvas.drawText(code, 18, 36, paint);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        dialog.captchaToken = code;
        if (dialog.captchaImage != null) {
            dialog.captchaImage.setImageBitmap(bitmap);
        }
        dialog.captchaTask = null;
    }
}
