/*
 * Base Activity that registers every instance with ActivityCollector for its lifetime and wraps
 * Android runtime permission requests in a PermissionListener callback. requestRuntimePermission
 * asks only for the permissions not yet granted and keeps the listener. onRequestPermissionsResult
 * then reports either success or the denied subset to that listener.
 */
package com.jalnoza.common.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.jalnoza.common.interfaces.PermissionListener;
import com.jalnoza.util.ActivityCollector;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {

    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Listener of the latest request; each call replaces it, so only one request at a time is
     * tracked.
     */
    private PermissionListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the collector drops the instance as it is destroyed.
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }

    /**
     * 申请运行时权限,全部已授权时直接回调onGranted
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        permissionListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // Example: asking for CAMERA and storage with only CAMERA already granted requests just
        // storage; with both granted, onGranted runs at once and no system dialog appears.
        if (permissionList.isEmpty()) {
            listener.onGranted();
        } else {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results carrying another request code, or arriving with no listener set, are ignored.
        if (requestCode == PERMISSION_REQUEST_CODE && permissionListener != null) {
            List<String> deniedPermissions = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            if (deniedPermissions.isEmpty()) {
                permissionListener.onGranted();
            } else {
                permissionListener.onDenied(deniedPermissions);
            }
        }
    }
}
