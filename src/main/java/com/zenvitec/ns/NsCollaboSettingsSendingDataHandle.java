/*
 * Wraps one pending-send model and reads each field from a model property keyed by an
 * NsCollaboSettings constant. Nothing is cached, so every getter returns the model's current
 * value.
 */
package com.zenvitec.ns;

import com.zenvitec.cm.Blob;
import com.zenvitec.df.model.IModel;

/**
 * コラボ NsCollaboSettings の送信待ちデータ（shareSendingData モデル）一件を指すハンドル．
 ******************************************************************/
public class NsCollaboSettingsSendingDataHandle {
	/** 送信待ちデータのモデル */
	final IModel dataModel;

	public NsCollaboSettingsSendingDataHandle(IModel dataModel) {
		this.dataModel = dataModel;
	}

	/** 送信するデータ本体 */
	public byte[] getData() {
		Blob blob = dataModel.getPropertyAsBlob(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_DATA);
		// A missing data property yields null, not an empty array.
		return (blob != null) ? blob.getData() : null;
	}

	/** データが帰属するブースの ID */
	public String getBoothID() {
		return dataModel.getPropertyAsString(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_BOOTHID);
	}

	/** 自分にも送り返してもらう場合 true */
	public boolean isSendBack() {
		// Returns false when the property is absent.
		return dataModel.getPropertyAsBool(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_SENDBACK, false);
	}

	/** データに付ける指定サイズ（無ければ null） */
	public String getRipOffSize() {
		return dataModel.getPropertyAsString(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_RIP_OFF_SIZE);
	}
}
