/*
 * Accepts a model when its version lies within an inclusive range, counting version 0 as 1.
 * Convert gives the same verdict as the check, and no path returns NeedConvert.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;

import java.util.Set;

public class ModelCompatibilityRangeChecker implements
		IModelCompatibilityChecker {

	private int _versionOldest;
	private int _versionNewest;
	
	
	public ModelCompatibilityRangeChecker(int versionOldest, int versionNewest) {
		this._versionOldest = versionOldest;
		this._versionNewest = versionNewest;
	}
	


	/**
	 * Fails as soon as any version in the set is out of range, and an empty set passes. With range
	 * 1..3, the set {0, 2} passes because 0 counts as 1, while {2, 4} fails.
	 */
	@Override
	public boolean preCheckCompatibilityOfType(String modelType, Set<Integer> versionSet) {
		boolean result = true;
        for(int version : versionSet) {
        	if(version == 0) {
        		version = 1;
        	}
        	if( version < _versionOldest || version > _versionNewest ) {
        		result = false;
        		break;
        	}
        }

        return result;
	}
	

	/**
	 * With range 1..3, version 0 becomes 1 and is Compatible, 3 is Compatible and 4 is CantRead.
	 */
	@Override
	public ModelCompatibilityResultWrapper checkCompatibilityOfModel(IModel model) {
        int version = model.getVersion();
        if(version == 0) {
        	version = 1;
        }

        if(version >= _versionOldest && version <= _versionNewest) {
        	return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible);
        } else {
        	CmLog.debug("checkCompatibility ... CANTREAD : " + model.getModelType());
            return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.CantRead);
        }
	}
	
	/**
	 * There is no detail rule at this level, so the result is always Compatible.
	 */
	@Override
	public ModelCompatibilityResultWrapper checkDetailCompatibilityOfModel(IModel model) {
		return new ModelCompatibilityResultWrapper(ModelCompatibility.Result.Compatible);
	}
	

	/**
	 * Changes nothing in the model; it only repeats the range verdict.
	 */
	@Override
	public ModelCompatibilityResultWrapper convertModel(IModel model) {
        return checkCompatibilityOfModel(model);
	}

}
