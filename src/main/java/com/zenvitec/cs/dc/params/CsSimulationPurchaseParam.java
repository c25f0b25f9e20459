/*
 * Holds a name-value pair list for a simulated purchase, set by the constructor and exposed
 * through getParamDic. getBeanToMap returns null rather than a map.
 */
package com.zenvitec.cs.dc.params;

import com.zenvitec.cs.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 購入操作に伴うリクエストパラメータ
 */
public class CsSimulationPurchaseParam extends CsParamBaseAbstract {
	
	/** パラメータ */
	private ArrayList<NameValuePair> m_paramDic;
	
	public ArrayList<NameValuePair> getParamDic() {
		return m_paramDic;
	}
	
	public CsSimulationPurchaseParam( ArrayList<NameValuePair> paramDic ){
		m_paramDic = paramDic;
	}
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		return null;
	}

}
