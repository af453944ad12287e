/*
 * Supplies fixed SDK version, SDK type and platform strings through static getters, so callers
 * need no instance.
 */
package com.wellato.cms.client;

public class KonyCMSVersion {

	/**
	 * getSdkVersion returns this literal unchanged.
	 */
	private static final String KONY_SDK_VERSION = "9.5.31";
	private static final String KONY_SDK_TYPE = "android-native";
	private static final String KONY_PLATFORM_TYPE = "android";

	public static String getSdkVersion() {
		return KONY_SDK_VERSION;
	}
	
	public static String getSdkType() {
		return KONY_SDK_TYPE;
	}
	
	public static String getPlatformType() {
		return KONY_PLATFORM_TYPE;
	}
}
