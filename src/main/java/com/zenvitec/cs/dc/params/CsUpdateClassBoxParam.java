/*
 * Builds a class box update. driveId is always sent and name only when non-null. joinEnabled is
 * sent only when it is not NO_VALUE, which the constructor sets as the default.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

public class CsUpdateClassBoxParam extends CsParamBaseAbstract{
	// DC API仕様で指定される値を設定
	public enum ClassBoxJoinStatus {
		ENABLED,	// クラスドライブ：加入許可
		DISABLED,	// クラスドライブ：加入非許可
		NO_VALUE	// 指定されていない
	}

	public String driveId;									// N 	必須
	public ClassBoxJoinStatus joinEnabled;		// Y	クラスの加入許可、非許可状態。
	public String name;							// Y	ドライブ名を指定する
	
	// .joinEnabledを指定しない場合はNO_VALUEを設定すること。
	public CsUpdateClassBoxParam() {
		joinEnabled = ClassBoxJoinStatus.NO_VALUE;
	}
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		
		map.put("driveId", driveId);
		if(ClassBoxJoinStatus.NO_VALUE != joinEnabled){
			// Turns the three-state enum into a boolean: ENABLED gives true, and DISABLED or a
			// null status gives false.
			map.put("joinEnabled", ClassBoxJoinStatus.ENABLED == joinEnabled);
		}
		if(name != null){
			map.put("name", name);
		}
		return map;
	}

}
