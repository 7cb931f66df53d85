// Stand-in for the push SDK (not served): no push server here. It keeps a device id for this
// install, the bound account and the aliases; opened notifications arrive as broadcasts (MessageReceiver).
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushServiceFactory {

    private static final PushService service = new PushService();

    public static void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        service.deviceId = sp.getString("deviceId", null);
        if (service.deviceId == null) {
            service.deviceId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("deviceId", service.deviceId).apply();
        }
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }

    private static class PushService implements CloudPushService {
        String deviceId;
        String account;
        final Set<String> aliases = new HashSet<>();

        /**
         * Answers at once on the caller's thread and fails only when init has not run, whereas the
         * SDK registers the device with its push server and reports back through the callback
         * later.
         */
        @Override
        public void register(Context context, CommonCallback callback) {
            if (deviceId == null) {
                callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init was not called");
            } else {
                callback.onSuccess("success");
            }
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            this.account = account;
            callback.onSuccess("success");
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            account = null;
            callback.onSuccess("success");
        }

        @Override
        public void removeAlias(String alias, CommonCallback callback) {
            if (alias == null) {
                aliases.clear();
            } else {
                aliases.remove(alias);
            }
            callback.onSuccess("success");
        }
    }
}
