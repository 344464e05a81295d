// Stand-in for XXPermissions (not served by any registry here): one runtime permission, named as Android names it.
package com.hjq.permissions.permission.base;

public interface IPermission {
    String getPermissionName();
}
