/*
 * Answer to BaseActivity.requestRuntimePermission: everything granted, or the permissions still
 * denied.
 */
package com.jalnoza.common.interfaces;

import java.util.List;

public interface PermissionListener {

    void onGranted();

    void onDenied(List<String> deniedPermissions);
}
