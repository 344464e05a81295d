package com.velretix.contacts.base.utils;

import android.os.Build;

public class DeviceInfoUtils {

    /**
     * Maker and model, e.g. "Google Pixel 8"; sent as deviceName at login and matched in the device list.
     */
    public static String getDeviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        return model.toLowerCase().startsWith(maker.toLowerCase()) ? model : (maker + " " + model).trim();
    }
}
