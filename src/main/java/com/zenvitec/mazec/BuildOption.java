/*
 * Holds compile-time constants and enums describing the target device type, device, vendor, market
 * and product tier; being static final, the chosen values are fixed per build and cannot change at
 * run time.
 */
package com.zenvitec.mazec;

/** 機種固有のコンパイルオプションを管理するためのクラス
 *
 */
public class BuildOption {

	public static final boolean KEYBOARD_CONVERSION_MODE = false;

	public static enum DeviceType {
		SMARTPHONE,
		TABLET
	};

	public static final DeviceType DEVICE_TYPE = DeviceType.SMARTPHONE;

	public static enum DeviceName {
		NONE,
		KINDLEFIRE		// kindle Fire HD に搭載されている端末
	};

	public static enum DeviceVendor {
		NONE,
		ONKYO,	// ONKYO
		AMAZON,	// Amazon
		SAMSUNG,	// Samsung
		LG	// LG
	};

	public static enum MarketType {
		NONE,
		AU,
		AU_SMARTPASS
	};

	public static enum ProductType {
		PREMIUM,
		TRIAL,
		FREE,
	};

	public static final MarketType MARKET_TYPE = MarketType.NONE ;

	public static final boolean FOR_ENTERPRISE = false;

}
