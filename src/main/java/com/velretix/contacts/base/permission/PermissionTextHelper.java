/*
 * Maps a permission string to a short label for messages. Both storage permissions share one
 * label, and any other permission comes back as its raw string.
 */
package com.velretix.contacts.base.permission;

import android.Manifest;
import android.content.Context;

/**
 * The name that the user reads for an Android permission.
 */
public class PermissionTextHelper {

    public static String getPermissionText(Context context, String permission) {
        // A switch on a String throws NullPointerException when permission is null.
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                return "读取通讯录";
            case Manifest.permission.WRITE_CONTACTS:
                return "写入通讯录";
            case Manifest.permission.CAMERA:
                return "相机";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "存储";
            default:
                return permission;
        }
    }
}
