/*
 * Implements both the document-manager and member-manager protocols while doing no work itself:
 * every method returns null, false or 0, or returns without effect, and the class keeps no fields.
 * All behaviour therefore comes from overriding methods. Any method left as is hands callers a
 * null result, so code holding a DvmDocumentManagerResult, list or map from this type must
 * null-check before calling succeeded() or iterating. The cloud-service queries from cloudService
 * to isCloudServiceSyncNeeded are declared here and not in IDvmDocumentManagerProtocol, so a
 * reference typed as that interface cannot reach them.
 */
package com.zenvitec.dvm.fw;

import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.dvm.fw.result.DvmDMResultWithDocId;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.dvm.fw.result.DvmDMResultWithOfflineFlag;
import com.zenvitec.nt.NtNoteTemplateSettings;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdRequestCanceller;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

//フレームワークで定義される文書マネージャ
//
//アプリケーションでは、このクラスをサブクラス化して文書マネージャとする


public class DvmDocumentManager implements IDvmDocumentManagerProtocol, IDvmMemberManagerProtocol {




    /**
     * Returns null rather than a result object, so calling succeeded() on the value from an
     * un-overridden manager throws NullPointerException.
     */
    public DvmDocumentManagerResult migration() {
        return null;
    }

    /**
     * Gives null on every call, so no fresh ID exists unless an override supplies one.
     */
    public String generateDocumentId() {
        return null;
    }

    public List<Object> getTagNameListForDocument(String inDocumentID){
        return null;
    }

    // タグに含まれている絶対パス(タグが付加されているフォルダ）をてにいれる
    public List<Object> getAbsPathMatchTags(List<Object> inTagNamesOfPath){
        return null;
    }

    /**
     * Two-argument form; it does not delegate to the four-argument paging overload, so each must
     * be overridden on its own, and both return null here.
     */
    public List<String> getDocumentIDs(List<Object> inFolderNamesOfPath, DvmDocumentSearchConditions inSearchConditions){
        return null;
    }

    /**
     * Returns 0 while the matching getDocumentIDs returns null, so a zero count here does not
     * promise an empty non-null list.
     */
    public long getDocumentCount(List<Object> inTagsOfPath,
                                 DvmDocumentSearchConditions inConditions){
        return 0;
    }

    public List<String> getDocumentIDs(List<Object> inTagsOfPath,
                                       DvmDocumentSearchConditions inSearchConditions, long inOffset, long inLimit){

        return null;
    }


    /**
     * The count takes a List<String> of MIME type IDs but getDocumentIDsInFolder takes one String,
     * so the same filter value cannot be passed to both.
     */
    public long getDocumentCountInFolder(List<Object> taggedFolderPath, List<String> mimeTypeIDs){
        return 0;
    }

    public List<String> getDocumentIDsInFolder(List<Object> taggedFolderPath, String mimeTypeIDs){
        return null;
    }

    public String getDocumentSearchData(String inDocumentID){
        return null;
    }


    /**
     * getDocumentInfo and getDocumentsInfo are independent here; the list form does not call the
     * single form per ID.
     */
    public DvmDocumentMetaDataBean getDocumentInfo(String inDocumentID){
        return null;
    }

    public String getDocumentIdFromEntityId(String entityId){
        return null;
    }

    public List<DvmDocumentMetaDataBean> getDocumentsInfo(List<String> inDocumentID){

        return null;
    }

    public String getDocumentIconImageFile(String inDocumentID){
        return null;
    }

    /**
     * Returns false without touching exportfilepath, so no file is written by this default.
     */
    public boolean exportDocumentBinaryFromStorage(String inDocumentID,String exportfilepath ){

        return false;
    }

    public DvmDMResultWithDocId importDocumentBinaryToStorage(String importfileX, String newTitle,
                                          List<Object> tagNamesOfPath, boolean fromRemote){
        return null;
    }

    /**
     * The overload with opt does not forward to the four-argument form, nor the reverse, so
     * overriding one leaves the other returning null.
     */
    public DvmDMResultWithDocId importDocumentBinaryToStorage(String importfileX, String newTitle,
            List<Object> tagNamesOfPath, boolean fromRemote, Map<String, Object> opt){
        return null;
    }

    public DvmDocumentManagerResult updateDocumentTitle(String documentIDX,
                                                        String inNewTitle){
        return null;
    }

    public DvmDocumentManagerResult setTagToDocument(String inDocumentID,
                                                     List<Object> inTagNamesOfPath){
        return null;
    }

    // ドキュメントリストに表示優先度を付加する
    public DvmDocumentManagerResult setDisplayPriorityToDocuments(
      List<String> inIDs,
      boolean isPriority){
        return null;
    }

    /**
     * Like the other mutating methods, it returns a null DvmDocumentManagerResult, not one
     * carrying an SdError whose succeeded() is false.
     */
    public DvmDocumentManagerResult deleteDocument(String inDocugmentIDX){
        return null;
    }

    public DvmDocumentManagerResult createFolder(DvmFolderBean newFolder){
        return null;
    }

    // fileItemをsubFolderItemsのそれぞれのフォルダに登録する。
    public DvmDocumentManagerResult copyDocument(List<String> inDocumentIDX,
                                                 List<Object> fromFolderTagNames,
                                                 List<Object> toFolderTagNames){
        return null;
    }

    // fileItemをsubFolderItemsのそれぞれのフォルダに登録する。
    public DvmDocumentManagerResult moveDocument(List<String> inDocumentIDX,
                                                 List<Object> fromFolderTagNames,
                                                 List<Object> toFolderTagNames){
        // copyDocument and moveDocument take the same three lists and both return null here;
        // neither is built on the other.
        return null;
    }

    // folderのpathのみを受け取って削除しフォルダとドキュメントの関連を(全て）一括削除する
    public DvmDocumentManagerResult deleteFolder(String absPath){

        return null;
    }

    // 子フォルダを指定の順序で並び替える
    public DvmDocumentManagerResult reorderFolderIn(List<Object> subFolderItems,
                                                    List<Object> withoutParentFolderItems){
        return null;
    }

    // folderItemsにsubFolderItemsのフォルダ群をコピーする
    public DvmDocumentManagerResult copyFolderFrom(List<Object> fromSubFolderItems,
                                                   List<Object> toWithoutParentFolderItems,
                                                   List<Object> toAllWithParent,
                                                   boolean withDocuments){
        return null;
    }
    // folderItemsにsubFolderItemsのフォルダ群を移動する
    public DvmDocumentManagerResult moveFolderFrom(List<Object> fromSubFolderItems,
                                                   List<Object> toWithoutParentFolderItems,
                                                   List<Object> toAllWithParent,
                                                   boolean withDocuments){
        return null;
    }

    public DvmDocumentManagerResult renameFolder(List<Object> folderItems,
                                                 String newTitle){
                                             return null;
    }

    public List<DvmFolderBean> getSubFolderList(String parentItemsPath){
        return null;
    }

    /**
     * Returns null for every absPath; the other tag lookups in this class share this default.
     */
    public List<DvmTagBean> getTagsInFolder(String absPath){;

        return null;
    }

    // 全タグリスト取得

    public List<DvmTagBean> getTagList(){

        return null;
    }

    // 指定のタグを返す
    public DvmTagBean getTag(String tagName){

        return null;
    }

    // タグを作成する
    public DvmDocumentManagerResult createTag(DvmTagBean newTag){
        return null;
    }

    // タグを指定の順序で並び替える
    public DvmDocumentManagerResult reorderTag(List<Object> namesOfPath){

        return null;
    }


    public DvmDocumentManagerResult renameTag(String sourceTag,
                                              String newTag,
                                              Integer withColor){

        return null;

    }

    // 絶対パス(フォルダの場合はフォルダタグと同じ情報）を元にタグを削除する
    public DvmDocumentManagerResult deleteTags(List<Object> namesOfPath){

        return null;
    }

    /**
     * The interface calls the second parameter contentsRevision; binding is by position, so itemID
     * here and that name mean the same argument.
     */
    public String thumbnailPathWithDocId(String docID,
                                         String itemID,
                                         Date itemLastModifiedDate){
        return null;
    }

    public String contentsPathWithDocId(String docID){
        return null;
    }





    // このドキュメントが[[多重配置]]されているのかどうかを判定する
    public boolean isDisplayedMultiFolders(String inDocumentID){
        return false;
    }

    // タグ取得
    public List<DvmTagBean> getTagsForRenameAtFolder(String absPath){

        return null;
    }


    // 文書ロック
    public boolean lockDocument(String inDocumentID){
        // Returns false, and unlockDocument below returns at once, so with this default no lock is
        // ever recorded.
        return false;
    }

    // 文書ロック解除
    public void unlockDocument(String inDocumentID){

        return;
    }

    /// 文書が最新の（サーバ上にある）ものと同じかどうかを判定する
    public boolean isLatestRevision(String documentIDX,
                                    SdRequestCanceller canceller){
        return false;
    }

    // 文書の内容を返す
    public DvmDMResultWithOfflineFlag getDocumentContents(String documentIDX,
                                              SdRequestCanceller canceller){
        // The canceller is accepted and ignored here, as in isLatestRevision.
        return null;
    }



    /// 新規に文書を作成してドキュメントエディタを返す
    /// @result DvmDMResultWithEditor newEditor
    public DvmDMResultWithEditor copyDocumentAsNew(String docId, ArrayList<Object> iniTags){

        // Tags must be an ArrayList, not any List, so a list from Arrays.asList has to be copied
        // into an ArrayList before this call.
        return null;

    }

    /// 既存のテンプレートを使って新規に文書を作成する
    public DvmDMResultWithEditor copyDocumentAsNew(String basedOnTemplate,
                                                   ArrayList<Object> tagNamesOfPath,
                                                   IDvmDocumentManagerProtocol toDocumentManager){

        // The third argument is another IDvmDocumentManagerProtocol; this default uses none of its
        // arguments.
        return null;
    }


    public boolean isInTrash(String docId) {
        return false;
    }

    public DvmDocumentManagerResult restoreDocumentFromTrash(String documentID){
        return null;
    }

    public DvmDocumentManagerResult deleteDocumentInTrash(String documentID){

        return null;
    }

    /**
     * Does not loop over restoreDocumentFromTrash, so overriding only the single-document form
     * leaves this list form returning null; moveDocumentsToTrash behaves likewise.
     */
    public DvmDocumentManagerResult restoreDocumentsFromTrash(List<String> docIdList){

        return null;
    }

    public DvmDocumentManagerResult moveDocumentToTrash(String documentID){

        return null;
    }

    public DvmDocumentManagerResult moveDocumentsToTrash(List<String> docIdList){

        return null;
    }

    /// ゴミ箱があるかどうか
    public boolean hasTrash(){
        return false;
    }




    public DvmDMResultWithEditor openEditorForQuickEdit(String documentID){
        return null;
    }

    // documentID : 開くドキュメントのドキュメントID
    // readOnly : 読み取り専用で開く場合はtrue
    public DvmDMResultWithEditor editDocument(String documentID,
                                              boolean readOnly){

        return null;
    }

    public DvmDMResultWithEditor editCopiedDocument(String basedOnDocumentIDNeedToOverwrite){
        return null;
    }

    // 既存のテンプレートを使って新規に文書を作成する
    public DvmDMResultWithEditor copyDocumentAsNew(String basedOnTemplate, boolean makeLinkOnly){
        return null;
    }

    // シートテンプレートから新規に文書を作成する
    public DvmDMResultWithEditor copyDocumentFromSheetTemplate(String sheetTemplateDocumentID,ArrayList<Object> atFolderOfPath){

        return null;
    }

    public boolean hasChangedContents(boolean withoutSending){

        return false;

    }


    /// 変更フラグがオンになっているかどうかを判定する
    public boolean needSyncFlag(boolean forUpdate) {
        return false;
    }

    /// 変更フラグをすべてのドキュメントでオフにする
    public void clearNeedSyncFlag(){
        // There is no state to clear here, and needSyncFlag above reports false regardless.
        return;
    }

    public boolean checkUpdate(){
        return false;
    }



  /// CloudService 系のメソッド
  public SdCloudService cloudService() {
      // Returns null while hasCloudService returns false, so the pair agrees by default and
      // checking hasCloudService first avoids using a null service.
      return null;
  }

  public boolean hasCloudService(){
      return false;
  }

  public  String getDriveId(){
      return null;
  }


  public boolean isCloudServiceUnderMaintenance(){
        return false;
  }
  public boolean  isCloudServiceSyncNeeded(){
        return false;
  }

  /**
   * Null, not an empty JSON text, so a parser must check for null first.
   */
  public String  getChangedShareNoteInfoListInJsonString(){
      return null;
  }


    public boolean isThumbnailMissingForDocument(String docID, String itemID){
      return false;
  }

    /**
     * Returns false and stores nothing; saveDocumentBinaryFileToStorage below is void, so unlike
     * this method it gives callers no success signal.
     */
    public boolean saveDocumentThumbnailWithData(byte[] thumbnailData,
                                                 String docID,
                                                 String itemID,
                                                 Date itemLastModifiedDate){
        return false;
    }

    public void saveDocumentBinaryFileToStorage(File imageFile, String docID) {

    }

    public boolean isNewOpenDocument(String docID){
      return false;
  }

    /**
     * Returns null for every docID and force value; turnOffEditFlag below does nothing.
     */
    public String turnOnEditFlag( String docID, boolean force){
      return null;
  }

  public void turnOffEditFlag(String docID){

  }


    public DvmDMResultWithDocId newNoteTemplateBasedOnNoteWithDocId(
            String basedOnDocumentID, NtNoteTemplateSettings newNoteTemplateSettings) {
        return null;
    }

    public DvmDocumentManagerResult updateTag(DvmTagBean tag) {
        return null;
    }

    /**
     * Cross-manager copy returning DvmDMResultWithDocId; it ignores other, toFolderTagNames and fg
     * here.
     */
    public DvmDMResultWithDocId copyDocument(String inDocumentID,
            IDvmDocumentManagerProtocol other,
            List<Object> toFolderTagNames,
            boolean fg) {
        return null;
    }

    /**
     * Returns null, not the input title, so a caller building a copy's name must handle null.
     */
    public String makeDuplicatedTitleFrom(String beforeDuplicatedTitle) {
        return null;
    }

    /**
     * Does not call editor.closeInMode(mode) in this default.
     */
    public DvmDocumentManagerResult closeDocument(IDvmDocumentEditor editor, DmDocumentManagerCloseMode mode) {
        return null;
    }

    /**
     * Member methods: clearMembers does nothing, and the accessors and the two update methods all
     * return null rather than a rebuilt map.
     */
    public void clearMembers() {
    }

    public Map<String,Object> memberMap() {
        return null;
    }

    public List<Map<String,Object>> memberList() {
        return null;
    }

    public Map<String,Object> normalizedMemberNameMapCache() { return null;};

    public Map<String,Object> nonMemberNameMapCache() { return null;};

    public Map<String,Object> updateNonMemberNameMapCache(List<String> nameArray) {return null;};

    public Map<String,Object> updateNormalizedMemberNameMapCache() {return null;};

    /**
     * Makes no setMetaData call on doc, so metadata stays as the editor had it.
     */
    public void doInitMetaData(IDvmDocumentEditor doc) {

    }

    public String getRoomId(String docId) {
        return null;
    }

    /**
     * Null for any roomID and companyId; getRoomId above is null for any docId, so the room
     * lookups yield nothing by default.
     */
    public List<String> getDocumentIDsFromRoom(String roomID, String companyId) {return null;}

}
