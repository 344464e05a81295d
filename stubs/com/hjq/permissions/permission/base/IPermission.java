// Stand-in for XXPermissions (not served by any registry here): one runtime permission, named as Android names it.
package com.hjq.permissions.permission.base;

import android.content.Context;
import android.os.Parcelable;

import com.hjq.permissions.XXPermissions;

public interface IPermission extends Parcelable {
    String getPermissionName();

    default boolean isGrantedPermission(Context context) {
        return XXPermissions.isGrantedPermission(context, this);
    }
}
