/*
 * Decides whether a stored collaboration settings model can be read. A model holding either room
 * ID key is rejected as CantRead, with isInvalidCompanyId set, unless its company ID is non-empty
 * and equals the current user's company ID. Every other model goes to the base range check for
 * versions 1 through the latest.
 */
package com.zenvitec.ns;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityRangeChecker;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.model.IModel;

import java.util.Set;

/**
 * コラボ設定モデルの互換性チェック。
 * ルームIDを持つ設定は、会社IDが現在のユーザのものと一致しなければ読み込めない。
 */
public class NsCollaboSettingsCompatibilityHandler extends ModelCompatibilityRangeChecker {
	public NsCollaboSettingsCompatibilityHandler() {
		// The accepted version range runs from 1 to VERSION_LATEST, which is 2.
		super(NsCollaboSettings.MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_1, NsCollaboSettings.MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_LATEST);
	}

	@Override
	public ModelCompatibilityResultWrapper checkCompatibilityOfModel(IModel model) {
		// The company check applies only to models that carry the consumer key "roomId" or the
		// business key "roomIdForBiz".
		if (model.hasProperty(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID_CONSUMER)
			|| model.hasProperty(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID_BIZ)) {
			
			String companyId = model.getPropertyAsString(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_COMPANY_ID);
			CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
			// A null or empty company ID fails just like a mismatched one. For example, "" is
			// rejected even before it is compared with the user's company ID.
			if (companyId == null || companyId.length() == 0 || !companyId.equals(userInfo.companyId)) {
				ModelCompatibilityResultWrapper wrapper = new ModelCompatibilityResultWrapper(ModelCompatibility.Result.CantRead);
				wrapper.isInvalidCompanyId = true;
				return wrapper;
			}
		}
		return super.checkCompatibilityOfModel(model);
	}

	@Override
	public boolean preCheckCompatibilityOfType(String typeName, Set<Integer> sourceVersionSet) {
		// Returns false for every type name and version set, whatever is passed in.
		return false;
	}
}
