// Stand-in for the push SDK (not served): the push service's calls that the app makes.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {

    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);

    void removeAlias(String alias, CommonCallback callback);
}
