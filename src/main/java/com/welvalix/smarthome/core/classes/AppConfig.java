/*
 * Derives a box's default display name from its dashed MAC: the last three pairs without dashes,
 * or a model label for customer 1005 when the box type is 1 or 2.
 */
package com.welvalix.smarthome.core.classes;

public class AppConfig {
    public static String getBoxDefaultName(String mac) {
        // For "00-11-22-3A-44-55", substring(9) is "3A-44-55", which gives "3A4455".
        String ret = mac.substring(9).replace("-","");
        if (MyApplication.mCustomerId == 1005) {
            switch (Common.getBoxType(mac)) {
                case 1:
                    ret = "RSL";
                    break;
                case 2:
                    ret = "RS2W";
                    break;
            }
        }
        return ret;
    }
}
