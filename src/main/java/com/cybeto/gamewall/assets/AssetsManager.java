/*
 * Serves image bytes per URL, downloading on the first request and reading a file in the app's
 * cache directory afterwards. It also decodes bytes into bitmaps scaled from a source density to
 * the screen's. One shared instance is created lazily.
 */
package com.cybeto.gamewall.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the wall's images and keeps their bytes in the app's cache folder after the first read.
 */
public class AssetsManager {
    private static AssetsManager sInstance;

    /**
     * Synchronized so two threads calling first get the same instance.
     */
    public static synchronized AssetsManager getInstance() {
        if (sInstance == null) {
            sInstance = new AssetsManager();
        }
        return sInstance;
    }

    /**
     * @return the image's bytes, or null when it can't be read
     */
    public byte[] getCachedBitmap(Context context, URL url) {
        if (url == null) {
            return null;
        }
        // The name is the URL string's hashCode in unsigned hex, so a hash of -1 gives
        // "gamewall-ffffffff".
        File cached = new File(context.getCacheDir(), "gamewall-" + Integer.toHexString(url.toString().hashCode()));
        try {
            if (cached.exists()) {
                return read(new FileInputStream(cached));
            }
            // The whole body is read before the cache file is opened, so a failed download writes
            // no file. A failure while writing also ends in null.
            byte[] bytes = read(url.openStream());
            FileOutputStream out = new FileOutputStream(cached);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and always closes the stream, even when
     * reading fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Decodes the image as made for sourceDensity, scaled to the screen's density; null without
     * data.
     */
    public Bitmap makeBitmap(byte[] data, Context context, int sourceDensity) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With a source of 320 and a 240 dpi screen, the decoder scales by 240/320, so a 120-pixel
        // icon comes out 90 pixels wide. Bytes that can't be decoded give null.
        options.inDensity = sourceDensity;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
