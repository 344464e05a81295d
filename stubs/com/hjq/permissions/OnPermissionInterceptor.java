// Stand-in for XXPermissions (not served by any registry here): told of the permissions that a request left denied.
package com.hjq.permissions;

import android.app.Activity;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

public interface OnPermissionInterceptor {
    default void onDenied(Activity activity, List<IPermission> deniedList) {
    }
}
