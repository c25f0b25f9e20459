/*
 * Runs one sync step for digital cabinet contents. beforeProcess(Intent) stores the intent and
 * initializes the access utils from the user info bean inside it. processOne(Intent) then runs the
 * subclass hooks beforeProcess(), processOne() and afterProcess() in that order, and
 * afterProcess(Intent) clears the access utils. The hooks use the protected helpers below, which
 * pair server calls made through the access utils with local writes made through the proxy from
 * getContentsProxy(). Helper failures come back as FailSkipNext, which processOne(Intent) treats
 * like Success when deciding whether to go on to the next hook.
 */
package com.zenvitec.dm.impl.sync.common;

import android.content.Intent;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Base intent service that synchronizes client contents with a digital cabinet server.
 * Subclasses implement beforeProcess(), processOne() and afterProcess();
 * the intent based steps run them in order and map failures to {@link DmIntentService.StatusCode}.
 *
 * @see DmDigitalCabinetAccessUtils
 * @see DmIntentService
 */
public abstract class DmDigitalCabinetSyncIntentService extends DmIntentService
{
	/**
	 * Static, so one recovery flag is shared by every instance and every subclass; in this class
	 * only the two static accessors read or write it.
	 */
	protected static boolean _isRecovery = false;
	
	/**
	 * Set by beforeProcess(Intent); the extra getters and getIntent() dereference it, so they can
	 * only be used after that call.
	 */
	private Intent _intent;
	/**
	 * One instance per service object: beforeProcess(Intent) initializes it and
	 * afterProcess(Intent) clears it, and every helper below reaches it through getAccessUtils().
	 */
	private DmDigitalCabinetAccessUtils _accessUtils = new DmDigitalCabinetAccessUtils();
	
	public static boolean isRecovery() {
		return _isRecovery;
	}

	public static void setRecovery(boolean isRecovery) {
		DmDigitalCabinetSyncIntentService._isRecovery = isRecovery;
	}

	protected DmDigitalCabinetSyncIntentService()
	{
		super();
	}
	
	protected Serializable getSerializableExtra(String key)
	{
		return _intent.getSerializableExtra(key);
	}

	protected String getStringExtra(String key)
	{
		return _intent.getStringExtra(key);
	}
	
	protected boolean getBooleanExtra(String key, boolean defaultValue) {
		return _intent.getBooleanExtra(key, defaultValue);		
	}

	protected int getIntExtra(String key, int defaultValue) {
		return _intent.getIntExtra(key, defaultValue);		
	}

	protected double getDoubleExtra(String key, double defaultValue) {
		return _intent.getDoubleExtra(key, defaultValue);		
	}
	
	protected HashMap<?, ?> getHashMapExtra(String key)
	{
		// Unchecked cast: a missing extra gives null, but an extra of another Serializable type
		// throws ClassCastException.
		return (HashMap<?, ?>)_intent.getSerializableExtra(key);
	}
	
	protected DmSyncUserInfoBean getDmSyncUserInfoBean(String dmSyncUserInfoBeanKey)
	{
		DmSyncUserInfoBean ui = null;
		Object value = _intent.getSerializableExtra(dmSyncUserInfoBeanKey);
		if (value instanceof DmSyncUserInfoBean) {
			ui = (DmSyncUserInfoBean)_intent.getSerializableExtra(dmSyncUserInfoBeanKey);
		}
		// Falls back to a new default bean when the extra is missing or is not a
		// DmSyncUserInfoBean, so callers never receive null.
		return ui != null ? ui : new DmSyncUserInfoBean();
	}
	
	/**
	 * First subclass hook: Success or FailSkipNext lets processOne(Intent) continue, while any
	 * other code, or null, ends the run with that code.
	 */
	abstract public StatusCode beforeProcess();
	
	abstract public StatusCode processOne();
	
	/**
	 * Last hook; processOne(Intent) returns its result, turning null into FatalStopError.
	 */
	abstract public StatusCode afterProcess();

	/**
	 * Supplies the client-side proxy that the storage helpers below use for reads, writes and
	 * executeTrans.
	 */
	protected abstract IDmSyncClientContentsCproxy getContentsProxy();
	
	protected DmDigitalCabinetAccessUtils getAccessUtils() {
		return _accessUtils;
	}
	
	protected Intent getIntent() {
		return _intent;
	}
	
	//keeps the intent and initializes the access utils with the user info passed in it
	final public StatusCode beforeProcess(Intent intent)
	{
		_intent = intent;
		// The key must match the one the controller puts into the extras; if the extra is absent,
		// the access utils are initialized with a default bean.
		_accessUtils.init(getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean"));

		return StatusCode.Success;
	}

	/**
	 * Each hook is guarded on its own: null becomes FatalStopError, a thrown Throwable is logged
	 * and becomes FatalStopError, and only Success or FailSkipNext lets control reach the next
	 * hook. For example, beforeProcess() returning FailSkipNext still runs processOne(), but any
	 * other code is returned at once and afterProcess() is skipped.
	 */
	final public StatusCode processOne(Intent intent)	
	{
		try{
			StatusCode res = beforeProcess();
			if(res == null){
				res = StatusCode.FatalStopError;
			}
			switch (res) {
			case Success:
			case FailSkipNext:
				break;
			default:
				return res;
			}
		}catch (Throwable t) {
			CmLog.error(t);
			return  StatusCode.FatalStopError;
		}

		try{
			StatusCode res = processOne();
			if(res == null){
				res = StatusCode.FatalStopError;
			}
			switch (res) {
			case Success:
			case FailSkipNext:
				break;
			default:
				return res;
			}
		}catch (Throwable t) {
			CmLog.error(t);
			return StatusCode.FatalStopError;
		}

		try{
			StatusCode res = afterProcess();
			if(res == null){
				res = StatusCode.FatalStopError;
			}
			// No hook follows, so every non-null status from afterProcess(), FailSkipNext
			// included, becomes the overall result.
			return res;
		}catch (Throwable t) {
			CmLog.error(t);
			return StatusCode.FatalStopError;
		}
	}

	/**
	 * Clears the access utils after the hooks have run, so beforeProcess(Intent) must run again
	 * before the helpers can use them.
	 */
	final public StatusCode afterProcess(Intent intent)
	{
		_accessUtils.clear();
		return StatusCode.Success;
	}

	/**
	 * Generates the resource id used on the server for a client entity.
	 * @param localResourceId
	 * @return
	 */
	protected String generateResourceIdOnServer(String localResourceId)
	{
		return getAccessUtils().generateResourceIdOnServer();
	}
	
	/**
	 * Assigns a server id and an initial last synced revision to the entity in one transaction.
	 * @param entityId
	 * @return
	 */
	protected StatusCode reserveServerIdAndDefaultLastSyncedRevision(final String entityId)
	{
		final IDmSyncClientContentsCproxy contentsProxy = getContentsProxy();

		DmDigitalCabinetAccessUtils accessUtils = getAccessUtils();

		// The server id comes from a freshly generated resource id, and the default revision is
		// derived from both the entity id and that server id, all before anything is written
		// locally.
		String resourceId = generateResourceIdOnServer(entityId);
		String serverId = accessUtils.getServerIdForResourceId(resourceId);

		final String setLastRev = accessUtils.generateLastSyncedRevision(entityId, serverId);
		final String setServerId = serverId;
		Callable<Void> reserveServerIdTransaction = new Callable<Void>() {
			
			@Override
			public Void call() throws Exception {
				// The revision is written before the server id; a false result from either setter
				// throws CmException, so the callable fails instead of returning normally.
				if (contentsProxy.setLastSyncedRevision(entityId, setLastRev) == false)
					throw new CmException();
				if (contentsProxy.setServerId(setServerId, entityId) == false)
					throw new CmException();
				return null;
			}
		};

		try {
			contentsProxy.executeTrans(reserveServerIdTransaction);
		} catch (Exception e) {
			// Any exception from executeTrans, including one raised inside the callable, is
			// reported as FailSkipNext.
			return StatusCode.FailSkipNext;
		}

		return StatusCode.Success;
	}
	
	/**
	 * Stores the last synced revision of the entity in one transaction.
	 * 
	 * @param entityId
	 * @param lastSyncedRevisionValue
	 * @return
	 */
	protected StatusCode reserveLastSyncedRevision(final String entityId, final String lastSyncedRevisionValue)
	{
		final IDmSyncClientContentsCproxy contentsProxy = getContentsProxy();

		Callable<Void> reserveLastRevTransaction = new Callable<Void>() {
			
			@Override
			public Void call() throws Exception {
				if (contentsProxy.setLastSyncedRevision(entityId, lastSyncedRevisionValue) == false)
					throw new CmException();
				return null;
			}
		};

		try {
			contentsProxy.executeTrans(reserveLastRevTransaction);
		} catch (Exception e) {
			return StatusCode.FailSkipNext;
		}

		return StatusCode.Success;
	}
	
	/**
	 * Returns the server resource id mapped to the server id of the client entity,
	 * or null when the entity has no server id.
	 * @param clientId
	 * @return
	 */
	protected String getResourceIdFromClientId(String clientId)
	{
		String resourceId = null;
		
		IDmSyncClientContentsCproxy contentsProxy = getContentsProxy();
		String serverId = contentsProxy.getServerId(clientId);
		// An entity without a server id has no server resource, so null is returned without
		// consulting the access utils.
		if(serverId == null){
			return null;
		}
		resourceId = getAccessUtils().getResourceIdFromServerId(serverId);
		return resourceId;
	}
	
	
	/**
	 * Downloads a server resource that is new to the client, then stores its
	 * contents, sync metadata and server id in the client storage.
	 * 
	 * @param localEntityId
	 * @param resourceId
	 * @return
	 */
	protected StatusCode downloadNew(final String localEntityId, final String resourceId)
	{
		final IDmSyncClientContentsCproxy contentsProxy = getContentsProxy();
		final DmDigitalCabinetAccessUtils accessUtils = getAccessUtils();
		final DmDigitalCabinetAccessUtils.ContentsBean downloaded = accessUtils.downloadFromServer(resourceId, true);
		// A null result, a null file or a file absent on disk all give FailSkipNext before local
		// storage is touched.
		if (downloaded == null || downloaded.contentsFile == null || !downloaded.contentsFile.exists())
			return StatusCode.FailSkipNext;
		
		try {
			// The contents are staged to a temporary location first; a null or missing staged file
			// stops here with FailSkipNext.
			final File contentsFile = contentsProxy.writeContentsFilePathToTemporary(localEntityId, downloaded.contentsFile);
			if (contentsFile == null || !contentsFile.exists())
				return StatusCode.FailSkipNext;
			contentsProxy.executeTrans(new Callable<Void>() {
				
				@Override
				public Void call() throws Exception {
					if (contentsProxy.putSyncInfoMetaData(localEntityId, downloaded.deadProps) == false)
						throw new CmException();
					String serverId = accessUtils.getServerIdForResourceId(resourceId);
					if (contentsProxy.setServerId(serverId, localEntityId) == false)
						throw new CmException();
					// The temporary contents move into storage only after the metadata and server
					// id writes in this same callable have succeeded.
					contentsProxy.saveTemporaryToStorage(localEntityId);
					return null;
				} 
			});
		} catch (Exception e) {
			return StatusCode.FailSkipNext;
		}
		return StatusCode.Success;
	}
	
	
	
	/**
	 * Follows the same steps as downloadNew: download, stage to a temporary file, then write
	 * metadata, server id and stored contents in one transaction, with any failure giving
	 * FailSkipNext.
	 */
	protected StatusCode downloadUpdate(final String localEntityId, final String resourceId)
	{
		final IDmSyncClientContentsCproxy contentsProxy = getContentsProxy();
		final DmDigitalCabinetAccessUtils accessUtils = getAccessUtils();
		final DmDigitalCabinetAccessUtils.ContentsBean downloaded = accessUtils.downloadFromServer(resourceId, true);
		if (downloaded == null || downloaded.contentsFile == null || !downloaded.contentsFile.exists())
			return StatusCode.FailSkipNext;
		
		try{
			File contentsFile = contentsProxy.writeContentsFilePathToTemporary(localEntityId, downloaded.contentsFile);
			if(contentsFile == null || !contentsFile.exists())	return StatusCode.FailSkipNext;
			
			contentsProxy.executeTrans(new Callable<Void>() {
				
				@Override
				public Void call() throws Exception {
					if (contentsProxy.putSyncInfoMetaData(localEntityId, downloaded.deadProps) == false)
						throw new CmException();
					
					String serverId = accessUtils.getServerIdForResourceId(resourceId);
					if (contentsProxy.setServerId(serverId, localEntityId) == false)
						throw new CmException();
					
					contentsProxy.saveTemporaryToStorage(localEntityId);
					return null;
				} 
			});
		}catch(Exception e){
			return StatusCode.FailSkipNext;
		}
		return StatusCode.Success;
	}


	/**
	 * Uploads the local contents under a temporary server id, moves that resource to resourceId,
	 * and only then records the server id and revision locally, so local state changes only after
	 * the server holds the final resource.
	 */
	protected StatusCode uploadNew(final String localEntityId, final String resourceId, final String modifiedLastRev)
	{
		final IDmSyncClientContentsCproxy contentsProxy = getContentsProxy();
		DmDigitalCabinetAccessUtils accessUtils = getAccessUtils();

		// A null target resource id gives FailSkipNext before anything is uploaded.
		if(resourceId == null)	return StatusCode.FailSkipNext;

		final String serverId;
		try{
			final File contentsFile = contentsProxy.getContentsFilePathFromStorage(localEntityId);
			if(contentsFile == null ||!contentsFile.exists())	return StatusCode.FailSkipNext;
			serverId = accessUtils.getServerIdForResourceId(resourceId);
			
			// The uploaded metadata carries the new revision and the server id, the same values
			// the closing transaction stores locally.
			HashMap<String, String> syncInfoMetaData = contentsProxy.getSyncInfoMetaData(localEntityId);
			syncInfoMetaData.put("lastSyncedRevision", modifiedLastRev);
			syncInfoMetaData.put("serverId", serverId);

			
			DmDigitalCabinetAccessUtils.ContentsBean contentsBeanToCreate = new DmDigitalCabinetAccessUtils.ContentsBean();
			contentsBeanToCreate.deadProps = syncInfoMetaData;
			contentsBeanToCreate.contentsFile = contentsFile;
			
			//temporary recourceId generate 
			String serverIdTemporary = accessUtils.uploadToServer(contentsBeanToCreate);
			// A null temporary id is turned into an exception so the catch below maps it to
			// FailSkipNext.
			if (serverIdTemporary == null) {
				CmLog.error("temporary recourceId generate failed.");
				throw new CmException();
			}
			//server commit temporaryID to result ID
			
			if (accessUtils.moveServerResource(serverIdTemporary, resourceId) == false) {
				CmLog.error("server commit failed.from:%s to: %s", serverIdTemporary, resourceId);
				// When the move fails, this tries to delete the temporary upload before reporting
				// FailSkipNext.
				accessUtils.deleteFromServer(serverIdTemporary);
				return StatusCode.FailSkipNext;
			}
				

			contentsProxy.executeTrans(new Callable<Void>() {
				
				@Override
				public Void call() throws Exception {		
					if (contentsProxy.setServerId(serverId, localEntityId) == false)
						throw new CmException();			
					if (contentsProxy.setLastSyncedRevision(localEntityId, modifiedLastRev) == false)
						throw new CmException();
					
					return null;
				} 
			});
		}catch(Exception e){
			return StatusCode.FailSkipNext;
		}
		
		return StatusCode.Success;
	}
	
	/**
	 * Uses the same upload-then-move sequence as uploadNew, but the metadata gets only the new
	 * revision, and the local transaction stores only the revision, not the server id.
	 */
	protected StatusCode uploadUpdate(final String localEntityId, final String resourceId, final String modifiedLastRev)
	{
		final IDmSyncClientContentsCproxy contentsProxy = getContentsProxy();
		DmDigitalCabinetAccessUtils accessUtils = getAccessUtils();

		if(resourceId == null)	return StatusCode.FailSkipNext;

		try{
			
			final File contentsFile = contentsProxy.getContentsFilePathFromStorage(localEntityId);
			if(contentsFile == null ||!contentsFile.exists())	return StatusCode.FailSkipNext;
			
			HashMap<String, String> syncInfoMetaData = contentsProxy.getSyncInfoMetaData(localEntityId);
			syncInfoMetaData.put("lastSyncedRevision", modifiedLastRev);

			DmDigitalCabinetAccessUtils.ContentsBean contentsBeanToUpdate = new DmDigitalCabinetAccessUtils.ContentsBean();
			contentsBeanToUpdate.deadProps = syncInfoMetaData;
			contentsBeanToUpdate.contentsFile = contentsFile;

			//temporary recourceId generate 
			String serverIdTemporary = accessUtils.uploadToServer(contentsBeanToUpdate);
			if (serverIdTemporary == null) {
				CmLog.error("temporary recourceId generate failed.");
				throw new CmException();
			}

			//server commit temporaryID to result ID
			if (accessUtils.moveServerResource(serverIdTemporary, resourceId) == false) {
				CmLog.error("server commit failed.from:%s to: %s", serverIdTemporary, resourceId);
				accessUtils.deleteFromServer(serverIdTemporary);
				return StatusCode.FailSkipNext;
			}

			contentsProxy.executeTrans(new Callable<Void>() {
				
				@Override
				public Void call() throws Exception {
					if (contentsProxy.setLastSyncedRevision(localEntityId, modifiedLastRev) == false)
						throw new CmException();
					
					return null;
				} 
			});
		}catch(Exception e){
			return StatusCode.FailSkipNext;
		}
		return StatusCode.Success;
	}
	
	/**
	 * Deletes the server resource directly; a null resource id or a false delete result gives
	 * FailSkipNext, and no local data is changed.
	 */
	protected StatusCode uploadDelete(String localEntityId, String resourceId)
	{
		getContentsProxy();
		DmDigitalCabinetAccessUtils accessUtils = getAccessUtils();

		if(resourceId == null)	return StatusCode.FailSkipNext;

		if(accessUtils.deleteFromServer(resourceId) == false)	return StatusCode.FailSkipNext;
		
		return StatusCode.Success;
	}

	protected String getEntityId()
	{
		// The entity id is the service key that DmIntentService provides.
		return getServiceKey();
	}
	
	protected boolean lockClientId(final String clientId)
	{
		// Returns the manager's result, so callers can tell whether the lock was taken before
		// pairing it with unlockClientId.
		return CmLocalIdManager.getInstance().lockId(clientId);
	}
	
	protected void unlockClientId(final String clientId)
	{
		CmLocalIdManager.getInstance().unlockId(clientId);
	}

	
}
