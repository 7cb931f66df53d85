/*
 * Helpers for a WeChat share: fetch a thumbnail image, turn it into PNG bytes and make a
 * transaction id.
 */
package com.jalnoza.util.wechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeChatUtil {

    /**
     * 下载网络图片,失败时返回null
     */
    public static Bitmap netPicToBmp(String imgUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(imgUrl).openConnection();
            // Connecting and reading each give up after 5000 ms.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Any failure, such as an unreachable host, yields null; decodeStream also returns
            // null for bytes that are not an image.
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // After recycling, the caller must not use bmp again.
            bmp.recycle();
        }
        return output.toByteArray();
    }

    public static String buildTransaction(String type) {
        // For example, "webpage" gives "webpage" followed by the current millisecond count;
        // ShareTest checks that prefix.
        return type + System.currentTimeMillis();
    }
}
