/*
 * Holds app-wide string settings: the display name, a video name and Chartboost credentials.
 */
package com.dorvaro.util;

public class Config {
	public static String APP_NAME = "Talking Harry Hen";
	public static String VIDEO_NAME = "talkingharryhen";
	public static String CHARTBOOST_APPID = "YOUR_CHARTBOOST_APP_ID";
	public static String CHARTBOOST_APPSIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";
}
