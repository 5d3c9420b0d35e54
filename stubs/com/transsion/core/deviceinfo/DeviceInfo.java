/*
 * Stand-in for the maker's device-info SDK, which can't be had here: the SIM operator from the
 * application's TelephonyManager.
 */
package com.transsion.core.deviceinfo;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    /**
     * MCC then MNC, or "" when there is no SIM.
     */
    public static String getSimOperator() {
        TelephonyManager tm = (TelephonyManager) ActivityThread.currentApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }
}
