/*
 * Intent service step that deletes the Dm cache directory and reports whether it is gone. The
 * hooks that run before and after it do nothing and return Success.
 */
package com.zenvitec.dm.impl.sync.common;

import android.content.Intent;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.sync.DmIntentService;

import java.io.File;

public class DmSyncDeleteTempFolderIntentService extends DmIntentService {
	
	@Override
	public StatusCode beforeProcess(Intent intent) {
		return DmIntentService.StatusCode.Success;
	}
	
	
	@Override
	public DmIntentService.StatusCode processOne(Intent intent) {

		// Delete temp folder
		File deletePath = DmUtils.getDmCacheDir();
		// The result of the delete call is not used; success is judged by checking the path
		// afterwards.
		CmUtils.deleteDirOrFile(deletePath);
		
		// A null cache directory also counts as success; a directory that still exists gives
		// FailSkipNext.
		if(deletePath == null || !deletePath.exists()){
			CmLog.debug("DmSyncDeleteTempFolderIntentService : Success : deletePath = %s", deletePath);
		}else{
			CmLog.error("DmSyncDeleteTempFolderIntentService : Error : deletePath = %s", deletePath);
			return DmIntentService.StatusCode.FailSkipNext;
		}
		return DmIntentService.StatusCode.Success;
	}
	

	@Override
	public StatusCode afterProcess(Intent intent) {
		return DmIntentService.StatusCode.Success;
	}
}
