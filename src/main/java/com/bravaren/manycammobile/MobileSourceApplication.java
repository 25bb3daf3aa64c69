/*
 * Stores the application context in a static field when the process starts, so code without a
 * Context can reach it through getContext. It also logs the app version and screen density.
 */
package com.bravaren.manycammobile;

import android.app.Application;
import android.content.Context;

import com.bravaren.manycammobile.helpers.DeviceHelper;
import com.bravaren.manycammobile.helpers.LogHelper;

public class MobileSourceApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
        _context = getApplicationContext();

        LogHelper.info("Application version : " + DeviceHelper.getAppVersion());
        LogHelper.info("Density dpi : " + getResources().getDisplayMetrics().densityDpi);
    }

    private static Context _context;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return _context;
    }
}
