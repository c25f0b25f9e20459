/*
 * Edit engine for collaboration documents, built on the Freenote engine. It adds metadata keys
 * read from the document's share settings and widens the protected check. The share settings come
 * from the inherited settings manager under "MMJNsShareSettings" and are cast to
 * NsCollaboSettings; when that lookup yields null, the getters return null. New documents cannot
 * be created, and makeNewDocument always throws.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.ns.NsCollaboSettings;

//
// NtDocumentEditEngineForCollabo
//
public class NtDocumentEditEngineForCollabo extends NtDocumentEditEngineForFreenote {

    // ----------------------------------------------------------------------
    // initializer / finalizer methods
    // ----------------------------------------------------------------------
    public NtDocumentEditEngineForCollabo(IModelManager modelManager, String mimeType) {
        super(modelManager, mimeType);
    }
    
    // ----------------------------------------------------------------------
    // overrides
    // ----------------------------------------------------------------------
    // 
    // NtDocumentEditEngine abstract methods
    // 
    // override
    public void makeNewDocument() {
    	// collabo ではサポートしない
    	throw new CmException("AP0071", "cannot create new collabo document.");
    }

    // override
    public Object metaDataForKey(String key) {
        // The four collaboration keys are answered here. Every other key, including "protected",
        // goes to the Freenote engine, whose call to getMetaProtected dispatches back to this
        // class's override.
        if ("collaboCompanyId".equals(key)) {
            return getMetaCompanyId();
        }
        if ("collaboRoomId".equals(key)) {
            return getMetaRoomId();
        }
        if ("collaboLastSequence".equals(key)) {
            return getMetaLastSequence();
        }
        if ("offlineLayer".equals(key)) {
            return getMetaHasOfflineLayer();
        }

        // 上記以外の場合は super のメソッドを呼ぶ
        return super.metaDataForKey(key);
    }

    public String getMetaCompanyId() {
        NsCollaboSettings collaboSettings = collaboSettings();
        if(collaboSettings == null){
            return null;
        }

        return collaboSettings.getCompanyId();
    }

    public String getMetaRoomId() {
        NsCollaboSettings collaboSettings = collaboSettings();
        if(collaboSettings == null){
            return null;
        }

        return collaboSettings.getRoomId();
    }

    public Long getMetaLastSequence() {
        NsCollaboSettings collaboSettings = collaboSettings();
        if(collaboSettings == null){
            return null;
        }

        // The Long return type lets missing settings map to null rather than to a number.
        return collaboSettings.lastReceivedSequenceNo();
    }

    // override

    public boolean getMetaProtected() {
        // password が設定されていれば protected
        boolean result = super.getMetaProtected();
        // Checks run in order: the inherited password check, then the secure-room flag, then a
        // share type equal to "forSchoolWithDeadline"; the first match returns true. For example,
        // no password, not a secure room and that share type gives true.
        if(result){
            return result;  // fast return
        }

        NsCollaboSettings collaboSettings = collaboSettings();
        if(collaboSettings == null){
            // null の場合は no 
            return result;
        }

        // secureRoom であれば protected
        result = collaboSettings.getSecureRoom();
        if(result){
            return result;
        }

        // 締め切り付きの共有も protected 扱い
        String shareType = collaboSettings.getShareType();
        // A null share type leaves result false.
        if(shareType != null){
            boolean hasDeadLine = shareType.equals("forSchoolWithDeadline");
            if(hasDeadLine){
                result = true;
            }
        }
        
        return result;
    }

    public boolean getMetaHasOfflineLayer(){
        // Without a manager or root model this reports no offline layer rather than failing.
        if(modelManager == null){
            return false;
        }

        IModel rootM = modelManager.getRootModel();
        if(rootM == null){
            return false;
        }

        return ScOfflineEditManager.hasOfflineEditLayerForRootModel(rootM);
    }

    // -----------------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------------
    public NsCollaboSettings collaboSettings(){
        // getDocSettingsManager builds its manager on first use, so this call may initialise the
        // settings from the root model.
        SettingsManager setting = getDocSettingsManager();
        if(setting == null){
            return null;
        }
    
		return (NsCollaboSettings)setting.getSettings("MMJNsShareSettings");
    }
    

}
