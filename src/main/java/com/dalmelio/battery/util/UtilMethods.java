package com.dalmelio.battery.util;

import android.os.BatteryManager;

public class UtilMethods {

    /**
     * Returns a label for BatteryManager.EXTRA_PLUGGED: "None" for 0 (unplugged), "Unknown"
     * for any other code, including -1 when the extra is missing.
     */
    public static String getPlugTypeString(int plugged) {
        String plugType = "Unknown";

        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                plugType = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                plugType = "USB";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                plugType = "Wireless";
                break;
            case 0:
                plugType = "None";
                break;
            default:
                break;
        }
        return plugType;
    }
}
