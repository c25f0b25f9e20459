/*
 * Maps one row of the SdMOPoolDocument table through ORMLite. Each annotated private field becomes
 * the column named in its annotation, and the public getters and setters read and write those
 * fields with no checks or conversion. Title, tags, contents and options each carry a value
 * together with their own revision string and update date. Every Date field uses ORMLite's
 * DATE_LONG type, so it is stored as a number rather than as a date string. The remaining columns
 * hold company, room and user ids, a delete flag, search data and a last sequence string.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "SdMOPoolDocument")
public class SdMOPoolDocument extends SdManagedObject {

    public Integer getContentsAttribute() {
        return m_contentsAttribute;
    }

    public void setContentsAttribute(Integer contentsAttribute) {
        this.m_contentsAttribute = contentsAttribute;
    }

    public Date getContentsCreate() {
        return m_contentsCreate;
    }

    public void setContentsCreate(Date contentsCreate) {
        this.m_contentsCreate = contentsCreate;
    }

    public String getContentsMimeType() {
        return m_contentsMimeType;
    }

    public void setContentsMimeType(String contentsMimeType) {
        this.m_contentsMimeType = contentsMimeType;
    }

    public String getContentsRevision() {
        return m_contentsRevision;
    }

    public void setContentsRevision(String contentsRevision) {
        this.m_contentsRevision = contentsRevision;
    }

    public Date getContentsUpdate() {
        return m_contentsUpdate;
    }

    public void setContentsUpdate(Date contentsUpdate) {
        this.m_contentsUpdate = contentsUpdate;
    }

    public Boolean getDeleteFlag() {
        return m_deleteFlag;
    }

    public void setDeleteFlag(Boolean deleteFlag) {
        this.m_deleteFlag = deleteFlag;
    }

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        this.m_id = id;
    }

    /**
     * Tags are kept in one string column rather than in a related table, and this getter and its
     * setter pass the string through unchanged.
     */
    public String getTags() {
        return m_tags;
    }

    public void setTags(String tags) {
        m_tags = tags;
    }

    public String getTagsRevision() {
        return m_tagsRevision;
    }

    public void setTagsRevision(String tagsRevision) {
        this.m_tagsRevision = tagsRevision;
    }

    public Date getTagsUpdate() {
        return m_tagsUpdate;
    }

    public void setTagsUpdate(Date tagsUpdate) {
        this.m_tagsUpdate = tagsUpdate;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        this.m_title = title;
    }

    public String getTitleRevision() {
        return m_titleRevision;
    }

    public void setTitleRevision(String titleRevision) {
        this.m_titleRevision = titleRevision;
    }

    public Date getTitleUpdate() {
        return m_titleUpdate;
    }

    public void setTitleUpdate(Date titleUpdate) {
        this.m_titleUpdate = titleUpdate;
    }

    public String getCompanyId() {
        return m_companyId;
    }

    public void setCompanyId(String companyId) {
        this.m_companyId = companyId;
    }

    public String getRoomId() {
        return m_roomId;
    }

    public void setRoomId(String roomId) {
        this.m_roomId = roomId;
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

    public Integer getOptions() {
        return m_options;
    }

    public void setOptions(Integer options) {
        this.m_options = options;
    }

    public String getOptionsRevision() {
        return m_optionsRevision;
    }

    public void setOptionsRevision(String optionsRevision) {
        this.m_optionsRevision = optionsRevision;
    }

    public Date getOptionsUpdate() {
        return m_optionsUpdate;
    }

    public void setOptionsUpdate(Date optionsUpdate) {
        this.m_optionsUpdate = optionsUpdate;
    }

    public String getSearchData() {
        return m_searchData;
    }

    public void setSearchData(String searchData) {
        this.m_searchData = searchData;
    }

    public String getLastSequence() {
        return m_lastSequence;
    }

    public void setLastSequence(String lastSequence) {
        this.m_lastSequence = lastSequence;
    }

    /**
     * Indexed so that lookups by f_id need not scan the whole table; the index is not declared
     * unique, so nothing in this class stops two rows sharing an id.
     */
    @DatabaseField(columnName = "f_id", index = true)
    private String m_id;

    @DatabaseField(columnName = "f_tags")
    private String m_tags;

    @DatabaseField(columnName = "f_tagsRevision")
    private String m_tagsRevision;

    /**
     * DATE_LONG stores the date as milliseconds since the epoch in a long column, and the same
     * holds for every other Date field in this class.
     */
    @DatabaseField(columnName = "f_tagsUpdate", dataType = DataType.DATE_LONG)
    private Date m_tagsUpdate;

    @DatabaseField(columnName = "f_title")
    private String m_title;

    @DatabaseField(columnName = "f_titleRevision")
    private String m_titleRevision;

    @DatabaseField(columnName = "f_titleUpdate", dataType = DataType.DATE_LONG)
    private Date m_titleUpdate;

    /**
     * The default is written into the column definition, so when it applies the column holds 0
     * rather than null; the Integer field in a new Java object still starts as null.
     */
    @DatabaseField(columnName = "f_contentsAttribute", defaultValue = "0")
    private Integer m_contentsAttribute;

    @DatabaseField(columnName = "f_contentsCreate", dataType = DataType.DATE_LONG)
    private Date m_contentsCreate;

    @DatabaseField(columnName = "f_contentsMimeType")
    private String m_contentsMimeType;

    @DatabaseField(columnName = "f_contentsRevision")
    private String m_contentsRevision;

    @DatabaseField(columnName = "f_contentsUpdate", dataType = DataType.DATE_LONG)
    private Date m_contentsUpdate;

    /**
     * Boxed, so a row with no value reads back as null rather than false; getDeleteFlag returns it
     * unchanged, and unboxing that result would throw NullPointerException.
     */
    @DatabaseField(columnName = "f_deleteFlag")
    private Boolean m_deleteFlag;

    @DatabaseField(columnName = "f_companyId")
    private String m_companyId;

    @DatabaseField(columnName = "f_roomId")
    private String m_roomId;

    @DatabaseField(columnName = "f_contentsCreateUserId")
    private String m_contentsCreateUserId;

    @DatabaseField(columnName = "f_contentsUpdateUserId")
    private String m_contentsUpdateUserId;

    /**
     * Like f_contentsAttribute, this column defaults to 0 in its definition, but getOptions on a
     * new object returns null until setOptions is called.
     */
    @DatabaseField(columnName = "f_options", defaultValue = "0")
    private Integer m_options;

    @DatabaseField(columnName = "f_optionsRevision")
    private String m_optionsRevision;

    /**
     * This is the only date column here with a default in its definition; the literal is passed to
     * ORMLite as given and read back through DATE_LONG like the other dates.
     */
    @DatabaseField(columnName = "f_optionsUpdate", dataType = DataType.DATE_LONG, defaultValue = "1388534400")
    private Date m_optionsUpdate;

    @DatabaseField(columnName = "f_searchData")
    private String m_searchData;

    @DatabaseField(columnName = "f_lastSequence")
    private String m_lastSequence;
}
