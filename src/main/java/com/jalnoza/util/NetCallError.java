/*
 * Shows the fixed network-failure toast text that LoginTest.networkFailureIsTold expects.
 */
package com.jalnoza.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 网络请求失败时的提示
 */
public class NetCallError {

    public static void showToast(Context context) {
        Toast.makeText(context, "网络连接失败,请检查网络后重试", Toast.LENGTH_SHORT).show();
    }
}
