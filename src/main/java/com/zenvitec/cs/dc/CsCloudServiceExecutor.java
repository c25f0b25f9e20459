/*
 * Runs one CsCloudService static method, chosen by name, with a parameter object, and keeps its
 * response. The method is found by reflection and cached. A stored failure blocks further calls,
 * and the sub-executor callbacks take over the sub-executor's response and then clear that
 * executor.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * CloudServiceコールを行うExectorです<br>
 * 各CloudServiceコールのParamsを渡すことで実行可能です。
 */
public class CsCloudServiceExecutor implements ICsExecutor{
	//Workerで実行される関数
	protected Method executeMethod;
	//executeMethodに渡されるParams
	protected CsParamBaseAbstract params;
	//実行結果
	protected CsResponseBaseAbstract response;
	
	/**
	 * メソッド名ごとの CsCloudService メソッドのキャッシュ
	 */
	private static Map<String, SoftReference<Method>> methodCache = 
		Collections.synchronizedMap(new WeakHashMap<String, SoftReference<Method>>());
	
	/**
	 * The cache key is the name alone, so a later call with the same name gets the method found
	 * for the first params class. Soft references let the Method be dropped under memory pressure
	 * and looked up again later.
	 */
	public static synchronized Method getCloudServiceMethod(String origName, CsParamBaseAbstract params) {
		Method ret = null;
		
		SoftReference<Method> ref = methodCache.get(origName);
		if(ref != null)
			ret = ref.get();
		
		if(ret == null) {
			try {
				// getMethod needs an exact public match on the runtime class of params; if there
				// is none, the error is logged and null is returned.
				ret = CsCloudService.class.getMethod(origName, new Class[]{params.getClass()});
				methodCache.put(origName, new SoftReference<Method>(ret));
			} catch (NoSuchMethodException e) {
				CmLog.error(e);
			}
		}
		return ret;
	}
	

	/**
	 * 実行するメソッドを取得します<br>
	 * CsCloudService.xxxの xxxだけを渡すことが出来ます。
	 * 
	 * @param call 実行する CloudServiceメソッド
	 * @param param クラウドサーバに渡すパラーメータ
	 */
	public CsCloudServiceExecutor(String call, CsParamBaseAbstract param) {
		executeMethod = getCloudServiceMethod(call, param);
		this.params = param;
	}

	/**
	 * Any stored nonzero errorCode, including one taken from a sub-executor, skips the call until
	 * clear; a NO_ERROR response lets the call run again.
	 */
	@Override
	public void executeSync() throws Exception {
		// 前回エラーが出ている場合は何もしない
		if (response != null && response.errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER){
			return;
		} else if (response != null) {
			if (response.errorCode != CsCloudServiceErrorCode.NO_ERROR){
				return;
			}
		}
		
		// The method is static, so the target is null; exceptions thrown by the service arrive
		// wrapped in InvocationTargetException.
		response = (CsResponseBaseAbstract) executeMethod.invoke(null, params);
		
	}

	@Override
	public void clear() {
		params = null;
		response = null;
		executeMethod = null;
	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return response;
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor executor) {
		response = executor.getResponseState();
		executor.clear();
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor executor) {
		response = executor.getResponseState();
		executor.clear();
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor executor) {
		response = executor.getResponseState();
		executor.clear();
	}

}
