/*
 * Holds one document's metadata, copied once from an SdMODocument or filled through setters, and
 * answers questions about it by testing bits. Contents attribute bits mark protected, template,
 * voice, shared and offline-layer states, and option bits mark trash, display priority and copied
 * share. Four update flags together decide whether the document still waits to sync. Static
 * helpers apply the same option tests to a raw map holding an "options" number, so a caller can
 * check a document without building a bean.
 */
package com.zenvitec.dvm.fw.bean;

import com.zenvitec.sd.entities.SdMODocument;

import java.util.Date;
import java.util.Map;

public class DvmDocumentMetaDataBean extends DvmBean
{
	/**
	 * Single-bit masks over m_contentsAttribute, tested with AND, so several can be set at once;
	 * for example 0x0A means template plus shared.
	 */
	private static final int SD_CONTENTS_ATTRIBUTE_PROTECTED = (1 << 0);
	private static final int SD_CONTENTS_ATTRIBUTE_TEMPLATE = (1 << 1);
	private static final int SD_CONTENTS_ATTRIBUTE_VOICE = (1 << 2);
	private static final int SD_CONTENTS_ATTRIBUTE_SHARED = (1 << 3);
	private static final int SD_CONTENTS_ATTRIBUTE_OFFLINE_LAYER = (1 << 11);
	
	/**
	 * Single-bit masks over m_options; a value of 5 has the trash and copied-share bits set but
	 * not display priority.
	 */
	private static final int SD_OPTIONS_TRASH = (1 << 0);
	private static final int SD_OPTIONS_DISPLAY_PRIORITY = (1 << 1);
	private static final int SD_OPTIONS_COPIED_SHARE = (1 << 2);
	
	private String m_docId;
	private String m_title;
	private String m_contentsMimeType;
	private Date m_contentsCreate;
	private Date m_contentsUpdate;
	private String m_contentsRevision;
	private boolean m_titleUpdateFlag;
	private boolean m_tagsUpdateFlag;
	private boolean m_contentsUpdateFlag;
	private int m_contentsAttribute;
	private boolean m_optionsUpdateFlag;
	private int m_options;
	private String m_contentsCreateUserId;
	private String m_contentsUpdateUserId;
	
	public DvmDocumentMetaDataBean() {
	}
	
	/**
	 * Copies every field from the entity; the contents attribute, options and options update flag
	 * are unboxed only when non-null, so a missing value leaves 0 or false instead of throwing.
	 */
	public DvmDocumentMetaDataBean(SdMODocument moDocument) {
		super();
		m_docId = moDocument.getId();
		m_title = moDocument.getTitle();
		m_contentsMimeType = moDocument.getContentsMimeType();
		m_contentsCreate = moDocument.getContentsCreate();
		m_contentsUpdate = moDocument.getContentsUpdate();
		m_contentsRevision = moDocument.getContentsRevision();
		m_titleUpdateFlag = moDocument.getTitleUpdateFlag();
		m_tagsUpdateFlag = moDocument.getTagsUpdateFlag();
		m_contentsUpdateFlag = moDocument.getContentsUpdateFlag();
		if(moDocument.getContentsAttribute() !=null){
			m_contentsAttribute = moDocument.getContentsAttribute();
		}
		if(moDocument.getOptionsUpdateFlag() != null){
			m_optionsUpdateFlag = moDocument.getOptionsUpdateFlag();
		}
		
		if(moDocument.getOptions()!=null){
			m_options = moDocument.getOptions();
		}
		m_contentsCreateUserId = moDocument.getContentsCreateUserId();
		m_contentsUpdateUserId = moDocument.getContentsUpdateUserId();
	}
	
	public String getDocId(){
		return m_docId;
	}
	public void setDocId(String value){
		m_docId=value;
	}
	public String getTitle(){
		return m_title;
	}
	public void setTitle(String value){
		m_title=value;
	}
	public String getContentsMimeType(){
		return m_contentsMimeType;
	}
	public void setContentsMimeType(String value){
		m_contentsMimeType=value;
	}
	public Date getContentsCreate(){
		return m_contentsCreate;
	}
	public void setContentsCreate(Date value){
		m_contentsCreate = value;
	}
	public Date getContentsUpdate(){
		return m_contentsUpdate;
	}
	public void setContentsUpdate(Date value){
		m_contentsUpdate = value;
	}
	public String getContentsRevision(){
		return m_contentsRevision;
	}
	public void setContentsRevision(String value){
		m_contentsRevision = value;
	}
	public boolean getTitleUpdateFlag(){
		return m_titleUpdateFlag;
	}
	public void setTitleUpdateFlag(boolean value){
		m_titleUpdateFlag = value;
	}
	public boolean getTagsUpdateFlag(){
		return m_tagsUpdateFlag;
	}
	public void setTagsUpdateFlag(boolean value){
		m_tagsUpdateFlag = value;
	}
	public boolean getContentsUpdateFlag(){
		return m_contentsUpdateFlag;
	}
	public void setContentsUpdateFlag(boolean value){
		m_contentsUpdateFlag = value;
	}
	public int getContentsAttribute(){
		return m_contentsAttribute;
	}
	public void setContentsAttribute(int value){
		m_contentsAttribute = value;
	}
	public boolean getOptionsUpdateFlag(){
		return m_optionsUpdateFlag;
	}
	public void setOptionsUpdateFlag(boolean value){
		m_optionsUpdateFlag = value;
	}
	public int getOptions(){
		return m_options;
	}
	public void setOptions(int value){
		m_options = value;
	}

	public String getContentsCreateUserId() {
		return m_contentsCreateUserId;
	}

	public void setContentsCreateUserId(String contentsCreateUserId) {
		this.m_contentsCreateUserId = contentsCreateUserId;
	}

	public String getContentsUpdateUserId() {
		return m_contentsUpdateUserId;
	}

	public void setContentsUpdateUserId(String contentsUpdateUserId) {
		this.m_contentsUpdateUserId = contentsUpdateUserId;
	}

	/**
	 * True when any of the four update flags is set; all four false means nothing is pending.
	 */
	public boolean isWaitingSync(){
		return m_titleUpdateFlag || m_tagsUpdateFlag || m_contentsUpdateFlag || m_optionsUpdateFlag;
	}

	public boolean isProtected(){
		// A nonzero AND result means the bit is set, and the greater-than-zero test holds because
		// every mask stays below the sign bit.
		return (m_contentsAttribute&SD_CONTENTS_ATTRIBUTE_PROTECTED)>0;
	}
	public boolean isTemplate(){
		return (m_contentsAttribute&SD_CONTENTS_ATTRIBUTE_TEMPLATE)>0;
	}
	public boolean isTrashed(){
		return (m_options&SD_OPTIONS_TRASH)>0;
	}
	/**
	 * A missing or null "options" entry counts as 0 and gives false, while a non-Number value
	 * throws ClassCastException; for example options 3 gives true.
	 */
	public static boolean isTrashed(final Map<String,Object> dic){
		int options = (dic.get("options")!=null) ? ((Number)dic.get("options")).intValue():0;
		return (options&SD_OPTIONS_TRASH)>0;
	}
	public boolean isCopiedShare(){
		return (m_options&SD_OPTIONS_COPIED_SHARE)>0;
	}
	public static boolean isCopiedShare(final Map<String,Object> dic){
		int options = (dic.get("options")!=null) ? ((Number)dic.get("options")).intValue():0;
		return (options&SD_OPTIONS_COPIED_SHARE)>0;
	}
	public static String getTitle(final Map<String,Object> dic){
		return (String)dic.get("title");
	}
	/**
	 * Needs both bits: attribute 0x0A gives true, while 0x02 alone gives false.
	 */
	public boolean isShareTemplate(){
		return (m_contentsAttribute&SD_CONTENTS_ATTRIBUTE_TEMPLATE)>0
				&& (m_contentsAttribute&SD_CONTENTS_ATTRIBUTE_SHARED)>0;
	}
	public boolean hasVoice(){
		return (m_contentsAttribute&SD_CONTENTS_ATTRIBUTE_VOICE)>0;
	}

	/**
	 * Tests bit 11, the value 2048.
	 */
	public boolean hasOfflineLayer() {
		return (m_contentsAttribute&SD_CONTENTS_ATTRIBUTE_OFFLINE_LAYER)>0;
	}

	/**
	 * Returns "-1" while m_contentsRevision is null, whatever the stored creator id is; otherwise
	 * returns the creator id, which may itself be null.
	 */
	public String normalizedContentsCreateUserId(){
		return m_contentsRevision == null? "-1" : m_contentsCreateUserId;
	}
	/**
	 * Returns "-1" whenever m_contentsUpdateFlag is set, ignoring the stored updater id.
	 */
	public String normalizedContentsUpdateUserId(){
		return m_contentsUpdateFlag? "-1" : m_contentsUpdateUserId;
	}

	public boolean isDisplayPriority(){
		return (m_options&SD_OPTIONS_DISPLAY_PRIORITY)>0;
	}

	/**
	 * Same test as isProtected, applied to a raw attribute value without a bean; for example 1 or
	 * 3 gives true and 2 gives false.
	 */
	static public boolean isProtectedOf(int contentsAttribute){
		return (contentsAttribute&SD_CONTENTS_ATTRIBUTE_PROTECTED)>0;
	}
}
