/*
 * Holds language codes and in-app product IDs for the purchase code. Each product ID is the bundle
 * ID from AddonStoreUtil plus a fixed suffix, computed once at class initialization, so
 * getBundleID must already work when this class first loads. FUNCTION_MAZEC2_PRODUCT_IDS gathers
 * the recognition add-on IDs; it is initialized after those fields in textual order, so it holds
 * their computed values, and because it stores the references it then has, later reassigning a
 * non-final ID field would not change the array. The file also keeps several string constants
 * assembled from literal pieces.
 */
package com.zenvitec.mazec.purchase;

import com.zenvitec.mazec.purchase.util.AddonStoreUtil;

/**
 * プラットフォーム別定数クラス
 *
 */
public class LbInAppPurchaseConstants {
	/**
	 * These are compile-time constants, so javac copies their values into any class that reads
	 * them, and a changed value needs those classes recompiled.
	 */
	public static final String LANG_US = "EN";
	public static final String LANG_CN = "CN";
	public static final String LANG_FR = "FR";
	public static final String LANG_DE = "DE";
	public static final String LANG_JP = "JP";
	public static final String LANG_KR = "KR";
	public static final String LANG_IT = "IT";
	public static final String LANG_TW = "TW";
	public static final String LANG_ES = "ES";
	public static final String LANG_RU = "RU";
	public static final String LANG_BR = "PT";
	public static final String LANG_NL = "NL";
	public static final String LANG_PL = "PL";
	/**
	 * 機能別ID 日本語
	 */
	public static String PRODUCTID_MAZEC_ADDON_JA = AddonStoreUtil.getBundleID() + ".mazecrecognition.ja";

	/**
	 * 機能別ID 英語
	 */
	public static String PRODUCTID_MAZEC_ADDON_EN = AddonStoreUtil.getBundleID() + ".mazecrecognition.en";
	
	/**
	 * 機能別ID フランス語
	 */
	public static String PRODUCTID_MAZEC_ADDON_FR = AddonStoreUtil.getBundleID() + ".mazecrecognition.fr";

	/**
	 * 機能別ID ドイツ語
	 */
	public static String PRODUCTID_MAZEC_ADDON_DE = AddonStoreUtil.getBundleID() + ".mazecrecognition.de";

	/**
	 * 機能別ID イタリア語
	 */
	public static String PRODUCTID_MAZEC_ADDON_IT = AddonStoreUtil.getBundleID() + ".mazecrecognition.it";

	/**
	 * 機能別ID 中国語
	 */
	public static String PRODUCTID_MAZEC_ADDON_ZH = AddonStoreUtil.getBundleID() + ".mazecrecognition.zh";

	/**
	 * 機能別ID 韓国語
	 */
	public static String PRODUCTID_MAZEC_ADDON_KO = AddonStoreUtil.getBundleID() + ".mazecrecognition.ko";
	
	/**
	 * 機能別ID スペイン語
	 */
	public static String PRODUCTID_MAZEC_ADDON_ES = AddonStoreUtil.getBundleID() + ".mazecrecognition.es";

	/**
	 * 機能別ID ロシア語
	 */
	public static String PRODUCTID_MAZEC_ADDON_RU = AddonStoreUtil.getBundleID() + ".mazecrecognition.ru";

	/**
	 * 機能別ID ポルトガル語
	 */
	public static String PRODUCTID_MAZEC_ADDON_PT = AddonStoreUtil.getBundleID() + ".mazecrecognition.pt";

	/**
	 * 機能別ID オランダ語
	 */
	public static String PRODUCTID_MAZEC_ADDON_NL = AddonStoreUtil.getBundleID() + ".mazecrecognition.nl";

	/**
	 * 機能別ID ポーランド語
	 */
	public static String PRODUCTID_MAZEC_ADDON_PL = AddonStoreUtil.getBundleID() + ".mazecrecognition.pl";
	
	/**
	 * 機能別ID すべて
	 */
	public static String PRODUCTID_MAZEC_ADDON_ALL = AddonStoreUtil.getBundleID() + ".mazecrecognition.all";

	/**
	 * 機能別ID 45度回転
	 */
	public static String PRODUCTID_45DEGREE_ROTATION = AddonStoreUtil.getBundleID() + ".function.rotation45";

	/**
	 * ペン別ID カリグラフィEX
	 */
	public static String PRODUCTID_PEN_KARIGURAFI_EX = AddonStoreUtil.getBundleID() + ".pen.karigurafi_ex";

	/**
	 * 機能別ID配列
	 */
	public static final String[] FUNCTION_MAZEC2_PRODUCT_IDS = new String[] {	PRODUCTID_MAZEC_ADDON_JA,
																				PRODUCTID_MAZEC_ADDON_EN,
																				PRODUCTID_MAZEC_ADDON_ES,
																				PRODUCTID_MAZEC_ADDON_FR,
																				PRODUCTID_MAZEC_ADDON_DE,
																				PRODUCTID_MAZEC_ADDON_IT,
																				PRODUCTID_MAZEC_ADDON_NL,
																				PRODUCTID_MAZEC_ADDON_PT,
																				PRODUCTID_MAZEC_ADDON_PL,
																				PRODUCTID_MAZEC_ADDON_RU,
																				PRODUCTID_MAZEC_ADDON_ZH,
																				PRODUCTID_MAZEC_ADDON_ZH,
																				PRODUCTID_MAZEC_ADDON_KO,
																				PRODUCTID_MAZEC_ADDON_ALL
	};
	

	/**
	 * The + joins of literals are folded at compile time into one constant string, inlined
	 * wherever it is read.
	 */
	public static final String STR1	= "NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBiW" +
																	"R8PhH{BMn4VV,z2wjSr4X4Yl1R6Uhy7RD0d" +
																	"ZZj3j1iQsCuRzYcngKy7mNeVV8bkyrxyLYsu" +
																	"dyHe[t8XV,I6h4z2Eodj";
	public static final String STR2	= "64rWkT5LoQFpNOn;d{pItsYZMX8nks\uffe5{QnK:e6y1I9t:" +
																	"Jl-Tpl{MtgJ3eFYyleszUu9uyg7Ytzt8kykW" +
																	"yqHOE2ki-8VtY6FISmwGylmvhcn\uffe5joKjRzTUx" +
																	"9qo1rxz1HwD[ThEQLz3:";
	public static final String STR3	= "9yfppyihH{7Q:TN96jSn\uffe5khDqLkpjlt<M7Qh2KDd;[.J" +
																	"3eeUiIyjnVD.z]VQmp2hIRe3}TRLEjVNx8y" +
																	"szx.X<[eHUMkmJfXtDpwD7.jL.dxrWREzLGDTDE";
	public static final String STR4	= "NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBvX" +
																	"lYyjcF{IvHr1I0l22OW2lFHDx2UJZI{50F1lC" +
																	"Uj5BQvFMnrngSEjFeuSFGXZYpDCBz:iM64,NP" +
																	"WCtJBBNJr85spnQFgccdlFU";
	public static final String STR5	= ":2ynJV|HU{nWhg34eqt|c7Ce;yish:Q:qDn" +
																	"697WHeqj;9oH{W|oJtn;gU:S-;oxrx|87" +
																	"QoJg2:PEo1JmTxNhsp2Ig4[qTcU9[gqfDgWD6MoHPx" +
																	"YieyX" +
																	"pT1" +
																	"ix1yeYxG8fS9oW4XjoOwSkRYj";
	public static final String STR6	= "KS|YW]ivW}iYvmU.Us2Ryr4edhofnS;|sH3xjxvsx]Z" +
																	"Eq8L:[Lk<|<\uffe5zMTOrgkIQf.KI:8Hs:nLy;pMy:J" +
																	"ZQFm\uffe5k[MXdMo3<QK}zLGDTDE";

}
