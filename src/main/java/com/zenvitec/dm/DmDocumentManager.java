/*
 * Provides an eagerly created single instance through getInstance, a public shared lock object,
 * and a nested exception that carries an SdError together with its message.
 */
package com.zenvitec.dm;

import com.zenvitec.cm.CmException;
import com.zenvitec.sd.SdError;

/**
 * ドキュメントマネージャ。
 *
 */
public class DmDocumentManager
{
	
	private DmDocumentManager () 
	{
	}
	
	private static DmDocumentManager _instance = new DmDocumentManager();
	public static DmDocumentManager getInstance () {
		return _instance;
	}
	
	/**
	 * Public and static, so any code can synchronize on this one object.
	 */
	public static final Object _lockObject = new Object();
	
	/**
	 * SdErrorを保持する例外クラス。
	 *
	 */
	public static class DmSdException extends CmException
	{
		private SdError mSdError;
		public DmSdException (SdError sderror, String msg) {
			super(msg);
			mSdError = sderror;
		}
		public SdError sdError () {
			return mSdError;
		}
	}

}
