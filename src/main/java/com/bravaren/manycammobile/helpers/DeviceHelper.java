package com.bravaren.manycammobile.helpers;

import android.content.Context;
import android.os.Build;

import com.bravaren.manycammobile.MobileSourceApplication;

public class DeviceHelper {

    /**
     * The name the phone is shown under: its manufacturer and model, or the model alone when it
     * already starts with the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }

        return manufacturer + " " + model;
    }

    /**
     * The versionName from the manifest, or an empty string when the package cannot be read.
     */
    public static String getAppVersion() {
        try {
            Context context = MobileSourceApplication.getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
