/*
 * Maps each paint type to a fixed 16-bit code, 0 to 2, and back again through valueOf(short),
 * which scans all three constants in order.
 */
package com.zenvitec.mazecclient.stroke;

/** 筆文字エンジンペイントタイプ
 */
public enum CalligraphyPaintType {
	DEFAULT((short)0),
	GRADATION((short)1),
	CUBIC((short)2);
	
	// 各 enum に対応する値
	private short value;
	
	private CalligraphyPaintType(short value) { this.value = value; };
	
	// メンバ変数の値を取得するアクセサ
	public short 	getInt16Value(){ return this.value; };
	
	// 値から enum の型インスタンスを取得するアクセサ。該当がなければ null。
	public static CalligraphyPaintType	valueOf(short value){
		for( CalligraphyPaintType type : CalligraphyPaintType.values() ){
			if( type.getInt16Value() == value ){
				return type;
			}
		}
		return null;
	}
}
