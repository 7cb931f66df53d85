/*
 * Sets up process-wide state when the app starts and keeps it in static fields that other classes
 * read and write. onCreate stores the application context, builds the shared Retrofit client and
 * registers with the cloud push service, whose callback fills deviceId later. On API level O and
 * above it also creates the notification channel. PushMessageReceiver writes mobileUrl and
 * toUrlFlag, and LoginTest reads the saved login through the SharedPreferences names declared
 * here.
 */
package com.jalnoza;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class YFCaterApp extends Application {

    public static Context context;
    /**
     * Built in onCreate with the base URL from the yfcater.api system property, FastJSON body
     * conversion and RxJava2 call adapting, so the ApiUrl interfaces can return Observable; the
     * tests set that property before the app starts.
     */
    public static Retrofit retrofit;
    /**
     * Null until push registration succeeds, since only the onSuccess callback assigns it.
     */
    public static String deviceId;//推送设备id
    public static int gcValue;
    public static boolean toUrlFlag;//推送通知打开时跳转到mobileUrl的标识
    public static String mobileUrl;

    //登录信息的SharedPreferences名称和键
    public static final String spLogin = "spLogin";
    /**
     * Key of the saved token; spLogin itself is both the file name and, as LoginTest reads it, the
     * key of the saved raw login response JSON.
     */
    public static final String spToken = "spToken";
    public static final String account = "account";
    public static final String firstTips = "firstTips";

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Logger.addLogAdapter(new AndroidLogAdapter());
        //接口地址,可由系统属性yfcater.api设置
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("yfcater.api", "http://app.example/"))
                .addConverterFactory(new Retrofit2ConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        initCloudChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("666", "YFCater", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * 初始化推送通道并取得设备id
     */
    private void initCloudChannel() {
        PushServiceFactory.init(this);
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.register(this, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                deviceId = pushService.getDeviceId();
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Logger.e("推送初始化失败", errorCode + errorMessage);
            }
        });
    }
}
