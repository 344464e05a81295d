/*
 * Builds one short toast from a denied-permission list, taking each readable name from
 * PermissionTextHelper and joining them with an ideographic comma.
 */
package com.velretix.contacts.base.permission;

import android.app.Activity;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionInterceptor;
import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

/**
 * Tells the user which permissions a request left denied.
 */
public class PermissionInterceptor implements OnPermissionInterceptor {

    @Override
    public void onDenied(Activity activity, List<IPermission> deniedList) {
        StringBuilder names = new StringBuilder();
        for (IPermission p : deniedList) {
            // The separator goes before every name except the first, so two denials read "A、B". An
            // empty list shows the toast with no names in it.
            names.append(names.length() == 0 ? "" : "、").append(PermissionTextHelper.getPermissionText(activity, p.getPermissionName()));
        }
        Toast.makeText(activity, "未授予" + names + "权限，相关功能无法使用", Toast.LENGTH_SHORT).show();
    }
}
