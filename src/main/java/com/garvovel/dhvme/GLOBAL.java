/*
 * Collects fixed names shared across the app: a .nomedia marker, file-name prefixes, two image
 * extensions, the list XML file, background and icon image file names, three icon resource names,
 * and two alpha levels.
 */
package com.garvovel.dhvme;

public class GLOBAL
{
	public static final String nameNoMedia = ".nomedia";
	public static final String namePxLesson = "lesson";
	public static final String namePxApp = "app";
	public static final String namePxStep = "step_";
	public static final String imgExt = ".png";
	public static final String imgExt2 = ".jpg";
	public static final String xmlListFile = "listdata.xml";
	public static final String imgBackgroundFile = "bg.png";
	public static final String imgIconFile = "icon.png";
	public static final String imgIconMoreAppsFile = "icon_moreapps.png";
	public static final String resIconBuy = "ico_buy";
	public static final String resIconLock = "ico_rate";
	public static final String resIconPoll = "ico_poll";

	public static final int alfaOn = 100;
	public static final int alfaOff = 255;
}
