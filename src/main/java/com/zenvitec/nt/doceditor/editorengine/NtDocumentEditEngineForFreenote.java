/*
 * Edit engine for the default note format. It answers thumbnail, per-page thumbnail, password and
 * recording metadata by reading the root model, whose children are the pages, and lazily builds a
 * SettingsManager over the root model for the document settings. metaDataForKey routes these keys
 * to the getMeta methods and sends the rest to the base docMetaData lookup. finalizeEditingData
 * prunes attachments by the tickets still referenced in the model, and makeNewDocument fills the
 * manager through NtDocumentTemplate.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtFactoryMaps;

import java.util.ArrayList;
import java.util.HashSet;

//
// NtDocumentEditEngineForFreenote
//
public class NtDocumentEditEngineForFreenote extends NtDocumentEditEngine {

    // ----------------------------------------------------------------------
    // initializer / finalizer methods
    // ----------------------------------------------------------------------
    public NtDocumentEditEngineForFreenote(IModelManager modelManager, String mimeType) {
        super(modelManager, mimeType);
        
        // The settings manager stays null until getDocSettingsManager first needs it.
        _docSettingsManager = null;
    }
    
    // ----------------------------------------------------------------------
    // overrides
    // ----------------------------------------------------------------------
    // 
    // NtDocumentEditEngine abstract methods
    // 
    // override
    public void makeNewDocument() {
        NtDocumentTemplate.newDocument(modelManager);
    }

    // -----------------------------------------------------------------------
    // Setting Accesors
    // -----------------------------------------------------------------------

    public SettingsManager getDocSettingsManager() {
        // Built once from the root model current at that moment and then cached; modelManager must
        // be non-null the first time this runs.
        if(_docSettingsManager == null){
            IModel rootModel = modelManager.getRootModel();
            _docSettingsManager = new SettingsManager();
            _docSettingsManager.init(rootModel, NtFactoryMaps.createDocumentSettingsFactory());
        }
        return _docSettingsManager;
    }

    // override
    public Object metaDataForKey(String key) {
        
        // この辺は override で対応するのでなく、
        // SettingManager 経由で情報を引くようにすべきかも知れない。
        // どっちがいいのかはどっかで検討が必要。
        
        if (key.equals("thumbnail")) {
            // Keys are compared by calling equals on key, so key must be non-null here, while the
            // base class compares from the literal side.
            return getMetaThumbnail();
        }
        if (key.equals("pageThumbnails")) {
            return getMetaPageThumbnails();
        }
        if (key.equals("protected")) {
            return getMetaProtected();
        }
        if (key.equals("hashedPassword")) {
            return getMetaHashedPassword();
        }
        if (key.equals("hasRecordings")) {
            return getMetaHasRecordings();
        }

        // 上記以外の場合は super のメソッドを呼ぶ
        return super.metaDataForKey(key);
    }

    public NtDocumentSettings getDocumentSettings(){
        // Fetches the settings stored under "MMJNtDocumentSettings" and converts them with
        // CmUtils.as; getMetaThumbnail checks the result for null before using it.
        return CmUtils.as( getDocSettingsManager().getSettings( "MMJNtDocumentSettings" ), NtDocumentSettings.class );
    }
    
    // ----------------------------------------------------------------------
    // original methods
    // ----------------------------------------------------------------------
    // thumbnail
    public Blob getMetaThumbnail() {
        if (modelManager == null) {
            return null;
        }

        IModel rootModel = modelManager.getRootModel();
        if(rootModel == null){
            return null;
        }

        // 参照するのは documentSettings
        // settings が thumbnail:user 指定であれば settings から返す
        NtDocumentSettings docSettings = getDocumentSettings();
        // A thumbnail chosen by the user in the document settings wins. Otherwise the "v" blob of
        // the first page's thumbModel is used, and a document with no pages, or a first page
        // without a thumbModel, yields null.
        if(docSettings != null){
            if(docSettings.getThumbnailType() == NtDocumentSettings.DocThumbnailType.User){
                return docSettings.getThumbnail();  // fast return
            }
        }
        
        // それ以外は先頭ページのサムネイルを返す
        IModel firstChild = rootModel.getFirstChild();
        if (firstChild == null) {
            return null;
        }
        
        IModel thumbModel = firstChild.getPropertyAsModel("thumbModel");
        if(thumbModel == null){
            return null;
        }

        Blob result = thumbModel.getPropertyAsBlob("v");    // 決め打ちだけど thumb のヒミツ定数は持ってない..

        return result;
    }
    
    public ArrayList<Blob> getMetaPageThumbnails() {
        // Unlike getMetaThumbnail, this returns an empty list rather than null when there is no
        // manager or root model.
        ArrayList<Blob> result = new ArrayList<Blob>();

        if(modelManager == null){
            return result;  // fast return
        }

        IModel rootModel = modelManager.getRootModel();
        if(rootModel == null){
            return result;  // fast return
        }
            
        // 先頭のページ
        IModel aPage = rootModel.getFirstChild();
        
        // Walks the root's children from first to last via getNextSibling and adds exactly one
        // entry per page; a page without a thumbModel adds null, so index i matches page i. For
        // three pages where only the second lacks a thumbnail, the list is [blob, null, blob].
        while(true){
            if(aPage == null){
                // 最後のページまで処理した
                break;
            }

            // 当該ページのサムネイル取得
            Blob thumb = null;
            IModel thumbModel = aPage.getPropertyAsModel("thumbModel");
            if(thumbModel != null){
                // 決め打ちだけど thumb のヒミツ定数は持ってない..
                thumb = thumbModel.getPropertyAsBlob("v");
            }
            
            // 仮に null が取得されても格納する
            result.add(thumb);

            // 次のページに進む
            aPage = aPage.getNextSibling();
        }

        return result;
    }

    public boolean getMetaProtected() {
        // パスワードが設定されているかを返す
        if (modelManager == null) {
            return false;
        }
        IModel rootModel = modelManager.getRootModel();
        if (rootModel == null) {
            return false;
        }
        // Protection here means only that a "password" property exists; its value is not looked
        // at.
        Object pwd = rootModel.getPropertyAsObject("password");
        return (pwd != null);
    }

    public String getMetaHashedPassword() {
        // ハッシュ化されたパスワードを返す
        if (modelManager == null) {
            return null;
        }
        IModel rootModel = modelManager.getRootModel();
        if (rootModel == null) {
            return null;
        }
        // Reads the same "password" property that getMetaProtected tests, here as a string.
        return rootModel.getPropertyAsString("password");
    }

    public boolean getMetaHasRecordings() {
        // recordings の状態を返す。
        if (modelManager == null) {
            return false;
        }
        IModel rootModel = modelManager.getRootModel();
        if (rootModel == null) {
            return false;
        }
        return VcRecordingsManager.hasRecordings(rootModel);
    }

    public void finalizeEditingData() {
        // 使われていない attachments を消す
    	IModel rootModel = modelManager.getRootModel();
        HashSet<String> availableTickets = AttachmentsManager.collectTicket(rootModel,
                NtFactoryMaps.createAttachmentsModelTraverser(), NtFactoryMaps.createAttachmentsModelVisitor(), null);
        AttachmentsManager attachmentsManager = new AttachmentsManager(rootModel);
        attachmentsManager.removeUnusedAttachments(availableTickets);
    }
    
    // ----------------------------------------------------------------------
    // private fields
    // ----------------------------------------------------------------------

    private SettingsManager _docSettingsManager;
}
