/*
 * Holds the intent extra keys shared by the activities, with the integer values each key may take.
 * Values repeat across keys (CHECK_TOKEN and CHECK_FAIL_TOKEN are both 1), so a value has meaning
 * only under its own key.
 */
package com.bravaren.manycammobile.activities;

public class ExtraTypes {
	public static String CHECK_TYPE = "DATA_CHECK_TYPE";
	public static int CHECK_TOKEN = 1;
	public static int CHECK_GUID = 2;
	
	public static String CONNECTION_INFO_DATA = "DATA_CONNECTION_INFO";
	public static String CHECK_FAIL_FLAG = "DATA_CHECK_FAIL";
	public static int CHECK_FAIL_TOKEN = 1;
	public static int CHECK_FAIL_GUID = 2;
	public static int CHECK_FAIL_GUID_LINK_DELETED = 3;
	public static int CHECK_FAIL_DELETE_LINK = 4;
	
	public static String SUCCESS_FLAG = "DATA_SUCCESS_FLAG";
	public static int SUCCESS_PAIR_DEVICE = 1;
	public static int SUCCESS_DELETE_LINK = 2;
}
