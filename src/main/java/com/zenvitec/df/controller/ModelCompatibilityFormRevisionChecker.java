/*
 * Range checker whose detail check also reads the model's integer "formRev" property.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

public class ModelCompatibilityFormRevisionChecker extends ModelCompatibilityRangeChecker {


	public ModelCompatibilityFormRevisionChecker(int versionOldest, int versionNewest) {
		super(versionOldest, versionNewest);
	}


	/**
	 * A missing formRev counts as 0. Values 0 and 1 are Compatible and anything higher, such as 2,
	 * is CantRead, whatever the version range.
	 */
	@Override
	public ModelCompatibilityResultWrapper checkDetailCompatibilityOfModel(IModel model) {
        int formRev = model.getPropertyAsInt("formRev", 0);
        ModelCompatibility.Result result = ModelCompatibility.Result.Compatible;
        if(1 < formRev) {
        	result = ModelCompatibility.Result.CantRead;
        }
        return new ModelCompatibilityResultWrapper(result);
	}

}
