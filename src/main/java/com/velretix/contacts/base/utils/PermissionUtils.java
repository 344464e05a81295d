/*
 * Maps Android permission strings to Chinese display names and purpose texts, used to explain
 * permission requests to the user. Two parallel switches cover the same twelve permissions, and
 * each has a default for any other string. buildPermissionInfos runs both lookups for each
 * permission and pairs the results into PermissionInfo objects, while getPermissionName2 and
 * getPermissionPurpose2 expose single lookups. Both lookups switch on the string, so a null
 * permission throws NullPointerException.
 */
package com.velretix.contacts.base.utils;

import android.Manifest;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * 权限信息类
     */
    public static class PermissionInfo {
        /**
         * Set only in the constructor, with no setters, so a PermissionInfo does not change after
         * it is built.
         */
        private String permissionName;
        private String permissionPurpose;

        public PermissionInfo(String permissionName, String permissionPurpose) {
            this.permissionName = permissionName;
            this.permissionPurpose = permissionPurpose;
        }

        public String getPermissionName() {
            return permissionName;
        }

        public String getPermissionPurpose() {
            return permissionPurpose;

        }
    }

    /**
     * 获取指定权限的权限名称
     *
     * @param permission 权限
     * @return 权限名称
     */
    public static String getPermissionName2(String permission) {
        // Delegates to the private lookup, so this method and buildPermissionInfo share one name
        // table.
        return lookupPermissionName(permission);
    }

    /**
     * 获取指定权限列表的权限信息列表（权限名和用途）
     *
     * @param permissions 权限列表
     * @return 权限信息列表
     */
    public static List<PermissionInfo> buildPermissionInfos(String... permissions) {
        // Adds one entry per argument in argument order; no arguments give an empty list, and a
        // repeated permission gives a repeated entry because nothing is deduplicated.
        List<PermissionInfo> permissionInfos = new ArrayList<>();
        for (String permission : permissions) {
            PermissionInfo permissionInfo = buildPermissionInfo(permission);
            permissionInfos.add(permissionInfo);
        }
        return permissionInfos;
    }

    /**
     * 根据权限查询权限名称
     *
     * @return 权限名称
     */
    private static String lookupPermissionName(String permission) {
        // These cases must stay in step with getPermissionPurpose2; a permission added here but
        // not there would get a real name paired with the generic purpose text.
        switch (permission) {
            case Manifest.permission.CALL_PHONE:
                return "拨打电话权限";
            case Manifest.permission.CAMERA:
                return "相机权限";
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return "获取精确位置权限";
            case Manifest.permission.GET_ACCOUNTS:
                return "访问手机账户权限";
            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                return "文件管理权限";
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "写入存储空间权限";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return "读取存储空间权限";
            case Manifest.permission.READ_CONTACTS:
                return "读取联系人权限";
            case Manifest.permission.WRITE_CONTACTS:
                return "修改联系人权限";
            case Manifest.permission.READ_PHONE_STATE:
                return "通话状态权限";
            case Manifest.permission.READ_CALL_LOG:
                return "读取通话记录权限";
            case Manifest.permission.WRITE_CALL_LOG:
                return "修改通话记录权限";
            default:
                // Any permission not listed, for example Manifest.permission.RECORD_AUDIO, falls
                // through to this generic name, so the result is never null for a non-null input.
                return "未知权限";
        }
    }

    /**
     * 根据权限查询权限用途
     *
     * @return 权限用途
     */
    public static String getPermissionPurpose2(String permission) {
        switch (permission) {
            case Manifest.permission.CALL_PHONE:
                return "此应用需要电话权限以进行电话通话。";
            case Manifest.permission.CAMERA:
                return "此应用需要相机权限以拍照或录制视频。";
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return "此应用需要精准定位权限以获取精确的位置信息。";
            case Manifest.permission.GET_ACCOUNTS:
                return "此应用需要访问手机账户权限以读取通讯录";
            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                return "此应用需要文件管理权限以在外部存储空间中读写数据。";
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "此应用需要写入存储权限以在外部存储空间中写入数据。";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return "此应用需要读取存储权限以访问外部存储空间。";
            case Manifest.permission.READ_CONTACTS:
                return "此应用需要读取联系人权限以查看联系人信息。";
            case Manifest.permission.WRITE_CONTACTS:
                return "此应用需要修改联系人权限以编辑联系人信息。";
            case Manifest.permission.READ_PHONE_STATE:
                return "此应用需要读取通话状态。";
            case Manifest.permission.READ_CALL_LOG:
                return "此应用需要读取通话记录权限以查看通话历史。";
            case Manifest.permission.WRITE_CALL_LOG:
                return "此应用需要编辑通话记录权限以修改通话历史。";
            default:
                // Fallback for unlisted permissions, matching the generic name returned by
                // lookupPermissionName, so callers always receive some purpose text.
                return "此应用需要特定权限以进行其功能。";
        }
    }


    /**
     * 根据权限构建对象
     *
     * @param permission 权限
     * @return 权限信息类
     */
    private static PermissionInfo buildPermissionInfo(String permission) {

        // Both lookups use the same permission string, so the name and purpose in one
        // PermissionInfo always describe the same key.
        String permissionName = lookupPermissionName(permission);//查出相应的权限名称和用途
        String permissionPurpose = getPermissionPurpose2(permission);
        return new PermissionInfo(permissionName, permissionPurpose);
    }


}
