/*
 * Keeps a static list of live Activities in the order they opened, which BaseActivity fills and
 * empties, so one call can finish all but the newest.
 */
package com.jalnoza.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理所有打开的Activity
 */
public class ActivityCollector {

    public static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 只保留当前(最后打开的)Activity,关闭其它的
     */
    public static void onlyRetainCurrentActivityActivity() {
        // Stops before the last index; an empty or one-item list finishes nothing, and finished
        // Activities stay listed until onDestroy removes them.
        for (int i = 0; i < activities.size() - 1; i++) {
            if (!activities.get(i).isFinishing()) {
                activities.get(i).finish();
            }
        }
    }
}
