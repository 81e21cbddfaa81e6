/*
 * Stand-in for the Weibo open SDK (com.sina.weibo.sdk): the served one (io.github.sinaweibosdk:core)
 * cannot run here, as its registerApp loads native libraries built for Android on Arm only. Only
 * the members CISWeibo calls. A share or an authorization goes to the Weibo app (com.sina.weibo) by
 * an intent started for result; the app's answer comes back in the result intent.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** An image to share: its bytes (a JPEG) or the path of its file. */
public class ImageObject {
    public byte[] imageData;
    public String imagePath;

    public void setImageData(Bitmap bitmap) {
        if (bitmap == null) {
            imageData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        imageData = out.toByteArray();
    }

    public void setImagePath(String path) {
        imagePath = path;
    }

    /** True when there is an image to share: some bytes, or a file that exists. */
    public boolean checkArgs() {
        if (imageData != null) {
            return imageData.length > 0;
        }
        return imagePath != null && new File(imagePath).isFile();
    }
}
