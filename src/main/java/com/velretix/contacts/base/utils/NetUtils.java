/*
 * Returns the device's IPv4 address as text, as NetworkUtils reports it.
 */
package com.velretix.contacts.base.utils;

import android.content.Context;

import com.blankj.utilcode.util.NetworkUtils;

public class NetUtils {

    public static String getIpAddress(Context context) {
        return NetworkUtils.getIPAddress(true);
    }
}
