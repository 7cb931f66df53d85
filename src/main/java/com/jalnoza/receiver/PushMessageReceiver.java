/*
 * Hands the notification's target page to the app through YFCaterApp's static fields, which are
 * set before the login screen starts.
 */
package com.jalnoza.receiver;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.jalnoza.YFCaterApp;
import com.jalnoza.activity.LoginActivity;

import anet.channel.util.StringUtils;

/**
 * 推送通知被打开时,取出通知附带的页面路径mobileUrl,经登录页跳转到该页面
 */
public class PushMessageReceiver extends MessageReceiver {

    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        // A null extraMap or a map without mobileUrl leaves url null, which isNotBlank rejects, so
        // nothing opens.
        String url = extraMap == null ? null : JSON.parseObject(extraMap).getString("mobileUrl");
        if (StringUtils.isNotBlank(url)) {
            YFCaterApp.mobileUrl = url;
            YFCaterApp.toUrlFlag = true;
            Intent intent = new Intent(context, LoginActivity.class);
            // Needed because the receiver's Context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
