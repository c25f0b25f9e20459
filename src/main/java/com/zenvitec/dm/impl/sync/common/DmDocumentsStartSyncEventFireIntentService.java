/*
 * Builds the list of document entity ids that a sync must handle and broadcasts it as the
 * notesSyncStart event. processOne() gathers the New, Update and Delete ids from
 * DmDocumentSyncDataManager. Unless the serverdownload extra is false, it also adds server ids
 * whose server revision differs from the client's. beforeProcess() and afterProcess() only return
 * Success.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.sync.documents.DmSyncClientDocumentsProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the ids of the document entities to be synchronized (new, updated and deleted
 * on the client, and, unless disabled, those whose revision on the server differs from
 * the client) and broadcasts them as the start event of a sync.
 * 
 * {@link DmIntentService}
 *
 */
public class DmDocumentsStartSyncEventFireIntentService extends DmDigitalCabinetSyncIntentService {
	
	@Override
	public StatusCode beforeProcess()
	{
		return StatusCode.Success;
	}

	@Override
	public StatusCode processOne()
	{
		// Defaults to true when the extra is absent; the controller's
		// initIntentServicesWithoutDownload sets it to false.
		boolean serverdownlod = getBooleanExtra("serverdownload",true);

		DmDocumentSyncDataManager syncData = DmDocumentSyncDataManager.getInstance();

		ArrayList<String> entityIdNewList = syncData.getEntityIdListWithSyncType(DmEntitySyncType.New);
		ArrayList<String> entityIdUpdateList = syncData.getEntityIdListWithSyncType(DmEntitySyncType.Update);
		ArrayList<String> entityIdDeleteList = syncData.getEntityIdListWithSyncType(DmEntitySyncType.Delete);

		// The list order is New, then Update, then Delete, followed by any ids added from the
		// server comparison.
		ArrayList<String> entityIdList = new ArrayList<String>(entityIdNewList);
		entityIdList.addAll(entityIdUpdateList);
		entityIdList.addAll(entityIdDeleteList);

		if (serverdownlod) {
			//get serverPropFilesDictionary from server
			DmDigitalCabinetAccessUtils accessUtils = getAccessUtils();
			String notesRoot = accessUtils.getUserHomeUrl();
			Map<String, Map<String,String>> serverDeadPropsDict = accessUtils.getServerResourceDeadProperties(notesRoot);
			
			//get clientPropFilesDictionary from db
			DmSyncClientDocumentsProxy clientProxy = new DmSyncClientDocumentsProxy();
			// Client dead properties are keyed by server id so they can be matched against the
			// serverId property of each server resource.
			Map<String, Map<String, Object>> clientPropFilesDictionary = clientProxy.getAllClientDeadPropertiesDictWityServerIdKey();
			for (String serverResourceId : serverDeadPropsDict.keySet()) {
				
				if (serverResourceId.endsWith("/"))
					continue;		//skip resource folder
			
				if(accessUtils.isTemporaryServerId(serverResourceId)){
					// Temporary ids are never compared. Those that also pass the second check are
					// deleted using their last path segment appended to the user home URL (for
					// example, a/b/t1 becomes home URL plus t1); the rest are only logged.
					if(accessUtils.isTemporaryServerId(serverResourceId, true)){
						CmLog.warn("%s is temporary Id delete.", serverResourceId);
						int lstSep = serverResourceId.lastIndexOf("/");
						if (lstSep >= 0) {
							serverResourceId = serverResourceId.substring(lstSep + 1);
						}
						accessUtils.deleteFromServer(accessUtils.getUserHomeUrl() + serverResourceId);
					}else{
						CmLog.warn("%s is temporary Id skipped.", serverResourceId);
					}
					continue;
				}

				Map<String, String> serverDeadProps = serverDeadPropsDict.get(serverResourceId);


				// get serverId 
				String serverId = serverDeadProps.get("serverId");

				Map<String, Object> clientProps = null;
				if (clientPropFilesDictionary.containsKey(serverId)) {
					clientProps = clientPropFilesDictionary.get(serverId);
				}
				
				//compare client and server revisions
				boolean needUpdate = false;
				
				if (clientProps == null){					//not exists client Props
					needUpdate = true;
				}else{		
					String clientRevisionNumber = (String)clientProps.get("lastSyncedRevision");
					String serverRevisionNumber = serverDeadProps.get("lastSyncedRevision");
					// An update is needed when the client has no entry, has no revision, or has a
					// different one; for example, client revision 2 against server revision 3 adds
					// the server id.
					if(clientRevisionNumber == null || !clientRevisionNumber.equals(serverRevisionNumber)){
						needUpdate = true;
					}
				}
				
				if(needUpdate){
					// The id added here is the server id, not a local entity id.
					entityIdList.add(serverId);
				}
				
			}
		}
		
		HashMap<String,Serializable> extParams = new HashMap<String, Serializable>();
		// The count is taken after the server additions, so it always equals the size of
		// entityIds.
		extParams.put("count",entityIdList.size());
		extParams.put("entityIds", entityIdList);
		
		sendBroadcast("ProcessOne", "notesSyncStart", null, extParams);

		return StatusCode.Success;
	}

	@Override
	public StatusCode afterProcess()
	{
		return StatusCode.Success;
	}
	
	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy()
	{
		return null;
	};
}
