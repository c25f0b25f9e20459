package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;

import java.util.HashMap;

/**
 * Downloads server contents to the device.
 *
 */
public abstract class DmServerContentsDownloadIntentService extends
        DmDigitalCabinetSyncIntentService {

    //========================
    // API
    //========================

    /**
     * Sends a "download start" message for the server client document.
     * @param clientId client ID
     */
    abstract protected void sendServerContentDownloadStartMessage(String clientId);

    /**
     * Sends a "download end" message for the server client.
     * @param clientId クライアント ID
     */
    abstract protected void sendServerContentDownloadEndMessage(String clientId);

    /**
     * Sends a "download skipped" message for the server document.
     * @param clientId クライアント ID
     */
    abstract protected void sendServerContentDownloadSkippedMessage(String clientId);

    /**
     * Generates client ID.
     * @param resourceId resource ID
     * @return Client ID
     */
    protected String generateClientId(String resourceId){
        return this.getContentsProxy().generateClientId();
    }

    /**
     * Obtains Client ID from server ID.
     * @param serverId server ID
     * @return Client ID
     */
    protected String getClientIdFromServerId(String serverId){
        return this.getContentsProxy().getClientIdFromServerId(serverId);
    }

    /**
     * Prepares  application environment/resources to process next ID.
     * @return StatusCode
     */
    @Override
    public StatusCode beforeProcess() {
        return StatusCode.Success;
    }

    /**
     * Process single ID.
     * @return StatusCode
     */
    @Override
    public StatusCode processOne() {
        final String resourceId = this.getEntityId();
        DmDigitalCabinetAccessUtils dcAccess = this.getAccessUtils();
        // Dead properties come in as an intent extra under this key; the server revision is read
        // from them, not fetched again.
        HashMap<String,String> deadProperties = (HashMap<String, String>) this.getHashMapExtra("mmjdm.sync.fw.extparam.key.deadProperties");
        String serverId = dcAccess.getServerIdForResourceId(resourceId);
        if( dcAccess.isTemporaryServerId(serverId) ) {
            // Only temporary IDs that match the stricter check are deleted from the server; all
            // temporary IDs are skipped either way.
            if( dcAccess.isTemporaryServerId(serverId,true) ) {
                // 一時IDリソースは削除する。
                dcAccess.deleteFromServer(resourceId);
            }
            // 削除に失敗したとしても、一時IDリソースは無視、以降のIDも無視
            CmLog.warn("%s is temporary Id skipped.",serverId);

            //skipした時は、過剰なログを残さない
            sendServerContentDownloadSkippedMessage("");
            // Success is returned so that a temporary resource does not count as a failure.
            return StatusCode.Success;
        }

        IDmSyncClientContentsCproxy cproxy = this.getContentsProxy();
        String serverLastSyncedRevision = cproxy.getLastSyncedRevisionFromServerDeadProperties(deadProperties);
        // 一旦、成功にしておく... 失敗が起きれば後段でStopとかSkipとかしちゃう
        StatusCode statusCode = StatusCode.Success;
        // クライアントIDを取得して、デバイスに存在したかを確認する
        String clientId = this.getClientIdFromServerId(serverId);
        // Checked before locking, and with a possibly null client ID, so the skip message may
        // carry null.
        if (serverLastSyncedRevision == null) {
            CmLog.error("Not downloaded because server resource's update-time is not available");
            sendServerContentDownloadSkippedMessage(clientId);
            return StatusCode.FailSkipNext;
        }

        // A known client ID with no local data falls through to the download-as-new branch instead
        // of an update.
        if (clientId != null && cproxy.hasContentsData(clientId) ) {
            //非同期対象の場合、スキップする
            if(this.isSyncTargetClient(clientId) == false){
                CmLog.warn("client id:%s is not target. skip next...", clientId);
                return StatusCode.FailSkipNext;
            }

            // Lock the client ID.
            boolean locked = lockClientId(clientId);
            if (!locked) {
                CmLog.warn("Unable to lock client ID");
                sendServerContentDownloadSkippedMessage(clientId);
                return StatusCode.FailSkipNext;
            }
            // The sync state is read again after locking because another task may have changed it
            // before the lock was taken.
            try {
                // 再度、同期状態を取得する。途中で状態が変わったかもしれないので
                if ( isUpdatedClientDocument(clientId) /*同期前に変わった場合*/
                        || cproxy.containsDeleteSyncInfo(clientId)) { /*ローカルファイルが消えた場合*/
                    // Nothing to download.
                    statusCode = StatusCode.Success;
                } else {
                    String clientLastSyncedRevision = cproxy.getLastSyncedRevisionFromClient(clientId);
                    // Equal revisions mean the device already holds this version, so nothing is
                    // downloaded.
                    if( serverLastSyncedRevision.equals(clientLastSyncedRevision) ) {
                        statusCode = StatusCode.Success;
                    }
                    else {
                        // Update by download
                        sendServerContentDownloadStartMessage(clientId);
                        statusCode = downloadUpdate(clientId, resourceId);
                        if (statusCode == StatusCode.Success) {
                            try {
                                // Clear the sync status.
                                cproxy.setEndToServerDownloadStatus(clientId);
                            } catch (Exception e) {
                                sendServerContentDownloadSkippedMessage(clientId);
                                // A download that succeeded but whose status could not be cleared
                                // stops the whole run with a fatal error instead of skipping.
                                return StatusCode.FatalStopError;
                            }

                            // Write the end message to the log.
                            sendServerContentDownloadEndMessage(clientId);
                        }
                        else {
                            // Write the skip message to the log
                            sendServerContentDownloadSkippedMessage(clientId);
                            return StatusCode.FailSkipNext;
                        }
                    }
                }
            }
            finally {
                this.unlockClientId(clientId);
            }
        }
        else {
            // 既に削除通知を受けとっていて、クライアントIDがある場合はDownloadしない
            if( cproxy.isDeleteSyncServerId(serverId) ) {
                clientId = cproxy.getDeleteSyncClientIdFromServerId(serverId);
                // When the deleted client ID is still present, nothing is downloaded and Success
                // is returned without any message.
                if( clientId == null ) {
                    // 自分でクライアントを作る
                    clientId = this.generateClientId(resourceId);
                    sendServerContentDownloadStartMessage(clientId);
                    // Download New binary
                    statusCode = downloadNew(clientId,resourceId);
                    if (statusCode == StatusCode.Success) {
                        try {
                            // Clear the sync status.
                            cproxy.setEndToServerDownloadStatus(clientId);
                        } catch (Exception e) {
                            sendServerContentDownloadSkippedMessage(clientId);
                            return StatusCode.FatalStopError;
                        }
                        // Write the end message to the log.
                        sendServerContentDownloadEndMessage(clientId);
                    }
                    else {
                        // Write the skip message to the log
                        sendServerContentDownloadSkippedMessage(clientId);
                    }
                }
            } else {
                //---------------------
                // 未同期のリソース。新しいクライアントIDでダウンロードする
                //---------------------
                String allocClientId = this.generateClientId(resourceId);
                // This path is not locked, because the newly generated client ID cannot be in use
                // by another task.
                sendServerContentDownloadStartMessage(allocClientId);
                // Download New binary
                statusCode = downloadNew(allocClientId,resourceId);
                if (statusCode == StatusCode.Success) {
                    try {
                        // Clear the sync status.
                        cproxy.setEndToServerDownloadStatus(allocClientId);
                    } catch (Exception e) {
                        sendServerContentDownloadSkippedMessage(allocClientId);
                        return StatusCode.FatalStopError;
                    }
                    // Write the end message to the log.
                    sendServerContentDownloadEndMessage(allocClientId);
                }
                else {
                    // Write the skip message to the log
                    sendServerContentDownloadSkippedMessage(allocClientId);
                }
            }
        }
        // A failed new download in the else branches sends a skip message but still returns its
        // own status, not FailSkipNext.
        return statusCode;
    }

    /**
     * Processes when process is complete for all IDs.
     * @return StatusCode
     */
    @Override
    public StatusCode afterProcess() {
        return StatusCode.Success;
    }

    //========================
    // protected / private
    //========================

    /**
     * 更新されたClientの文章かチェックする
     * @param clientId client ID
     * @return 更新されている場合はtrue, それ以外の場合はfalse
     */
    protected boolean isUpdatedClientDocument(String clientId){
        IDmSyncClientContentsCproxy cproxy = this.getContentsProxy();
        // True while a local new or update sync is pending, so a download here would overwrite
        // unsent edits.
        return cproxy.containsNewSyncInfo(clientId)
                || cproxy.containsUpdateSyncInfo(clientId);
    }

    /**
     * 同期対象のClient IDかどうか確認する。
     * @param clientId クライアントID
     * @return 対象かどうかのBoolean
     */
    protected boolean isSyncTargetClient(String clientId) {
        return true;
    }
}
