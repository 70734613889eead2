/*
 * Builds a one-line description of the device from the Build constants and the current display
 * metrics of the given activity's resources.
 */
package com.valrenix.sgtest;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceTools {

    /**
     * One line naming the device, its Android release and its display size in pixels.
     */
    public static String getDesc(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width comes before height, so a 720 by 1280 pixel display ends the string with ",
        // 720x1280".
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + dm.widthPixels + "x" + dm.heightPixels;
    }
}
