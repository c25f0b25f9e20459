/*
 * Holds the filters for a document search: creation and update date ranges, title, MIME types,
 * tags, sort order, several flags, and the search domain. It is a mutable bean with no checks.
 * Setters store the given values and lists as they are, and getters return those same references.
 * In a new instance, the object fields are null, the boolean flags are false, and the domain is
 * Folders.
 */
package com.zenvitec.dvm;

import com.zenvitec.sd.SdSortCondition;

import java.util.Date;
import java.util.List;

/**
 * ドキュメント検索条件
 */
public class DvmDocumentSearchConditions {

    private Date m_createFrom; // 作成日FROM
    private Date m_createTo;   // 作成日TO
    private Date m_updateFrom; // 更新日FROM
    private Date m_updateTo;   // 更新日TO
    private String m_title;          // タイトル
    /**
     * The list stays null until setMimeType is called.
     */
    private List<String> m_mimeType; // MimeTypeリスト
    
    private boolean m_onlyFolderTag; // フォルダのみ
    
    /**
     * This is false unless set, so a new instance leaves system files out.
     */
    private boolean m_includeSystemFile; // システムファイルを含む

    private List<String> m_tags; // タグリスト
    
    /**
     * Sort conditions are kept in the order given.
     */
    private List<SdSortCondition> m_sort; // ソート条件
       
    private boolean m_hasVoice;     // 音声付きノート
    
    private boolean m_hasOfflineLayer; //多色インクを含むノート
    
    /**
     * The default is Folders, so a search covers normal folders unless another domain is chosen.
     */
    private SearchDomainMask m_searchDomainMask=SearchDomainMask.Folders;// 検索範囲

	public Date getCreateFrom() {
        return m_createFrom;
    }

	public void setCreateFrom(Date value) {
        m_createFrom = value;
    }

    public Date getCreateTo() {
        return m_createTo;
    }

    public void setCreateTo(Date value) {
        m_createTo = value;
    }

    public Date getUpdateFrom() {
        return m_updateFrom;
    }

    public void setUpdateFrom(Date value) {
        m_updateFrom = value;
    }

    public Date getUpdateTo() {
        return m_updateTo;
    }

    public void setUpdateTo(Date value) {
        m_updateTo = value;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String value) {
        m_title = value;
    }

	public List<String> getMimeType() {
	    return m_mimeType;
	}

	/**
	 * The list is stored by reference, so later changes the caller makes to it show up here.
	 */
	public void setMimeType(List<String> value) {
	    m_mimeType = value;
	}

    public boolean getOnlyFolderTag() {
        return m_onlyFolderTag;
    }

    public void setOnlyFolderTag(boolean value) {
        m_onlyFolderTag = value;
    }


    /**
     * オプションパラメータ：システムファイルを対象に入れる
     * @return
     */
    public boolean getIncludeSystemFile() {
        return m_includeSystemFile;
    }

    public void setIncludeSystemFile(boolean value) {
        m_includeSystemFile = value;
    }

    
    public List<String> getTags() {
        return m_tags;
    }

    public void setTags(List<String> value) {
        m_tags = value;
    }

    public List<SdSortCondition> getSort() {
        return m_sort;
    }

    /**
     * The list is stored by reference, like the MIME type and tag lists.
     */
    public void setSort(List<SdSortCondition> value) {
        m_sort = value;
    }

    
    /**
     *  音声付き
     * @return
     */
    public boolean getHasVoice(){
        return m_hasVoice;
    }
    public void setHasVoice(boolean hasVoice){
        m_hasVoice=hasVoice;
    }
    /**
     *多色ノート
     * @return
     */
    public boolean getHasOfflineLayer(){
        return m_hasOfflineLayer;
    }
    public void setHasOfflineLayer(boolean hasOfflineLayer){
        m_hasOfflineLayer=hasOfflineLayer;
    }

    /**
     * 　共有ノート対応検索範囲
     */
    public enum SearchDomainMask {
        /**通常のフォルダー
        */Folders,  
        /**ゴミ箱フォルダー
        */Trash,  
        /**テンプレートフォルダー
        */Templates,
        /**ゴミ箱フォルダーとテンプレートフォルダーも含めてすべての通常フォルダの中
        */All,
        /**「共有ノート」内
        */CopiedShareNote,
        /**テンプレートフォルダーと共有ノート以外のすべてのフォルダー
        */WithoutShareTemplates,

    }
    
    /**
     *  検索範囲
     * @return
     */
    public SearchDomainMask getSearchDomainMask(){
        // This returns Folders when the setter has never been called.
        return m_searchDomainMask;
    }
    public void setSearchDomainMask(SearchDomainMask searchDomainMask){
        m_searchDomainMask=searchDomainMask;
    }
}
