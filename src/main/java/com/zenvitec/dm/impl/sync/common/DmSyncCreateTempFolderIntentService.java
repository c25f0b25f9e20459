package com.zenvitec.dm.impl.sync.common;

import android.content.Intent;

import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.sync.DmIntentService;

import java.io.File;

/**
 * Creates the sync work folder.
 *
 */
public class DmSyncCreateTempFolderIntentService extends DmIntentService {

    //========================
    // API
    //========================
    /**
     * Prepares application environment/resources to process next ID.
     * @param intent Intent
     * @return StatusCode
     */
    @Override
    public StatusCode beforeProcess(Intent intent) {
        return StatusCode.Success;
    }

    /**
     * Creates the sync work folder in the cache directory.
     * @param intent Intent
     * @return StatusCode
     */
    @Override
    public StatusCode processOne(Intent intent) {
        // The work folder is created under the cache directory, and an existing folder is reused.
        File tempDir = DmUtils.createDirectoryOpenIfExists(DmUtils.getDmCacheDir(),"dmsyncwork");
        // A null result or a folder that still does not exist stops the whole sync, because later
        // steps need this folder.
        if( tempDir==null || !tempDir.exists() ) {
            return StatusCode.FatalStopError;
        }
        return StatusCode.Success;
    }

    /**
     * Processes when process is complete for all IDs.
     * @param intent Intent
     * @return StatusCode
     */
    @Override
    public StatusCode afterProcess(Intent intent) {
        return StatusCode.Success;
    }

}
