/*
 * String keys naming the app's preferences file and the current-camera entry.
 */
package com.bravaren.manycammobile;

public class Settings {
	public static final String APP_SETTINGS_NAME = "ManyCamSettings";
	public static final String APP_CURRENT_CAMERA = "ManyCamCurrentCamera";
}
