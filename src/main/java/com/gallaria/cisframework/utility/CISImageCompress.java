package com.gallaria.cisframework.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallaria.cisframework.CISApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CISImageCompress {
    private static final String TAG = "CISImageCompress";

    /**
     * Writes src to dst as a JPEG of at most maxBytes: the quality drops first, then the size
     * halves.
     *
     * @return false when src is not an image, it can't fit, or dst can't be written
     */
    public static boolean compressImage(String src, String dst, long maxBytes, Context context) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) {
            CISApplication.LogE(TAG, "not an image: " + src);
            return false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxBytes) {
            if (quality > 10) {
                quality -= 10;
            } else if (bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            } else {
                return false;
            }
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        try (FileOutputStream file = new FileOutputStream(dst)) {
            out.writeTo(file);
        } catch (IOException e) {
            CISApplication.LogE(TAG, e);
            return false;
        }
        return true;
    }
}
