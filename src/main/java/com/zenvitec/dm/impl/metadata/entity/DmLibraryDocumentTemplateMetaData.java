/*
 * Stores the metadata of one document template through ORMLite: type, name, several dates,
 * bookmark, product and creator details, free and trial flags and a resource ID, each in its own
 * column. Two map conversions sit on top of the fields. dictionary and setValues extend the base
 * class's map with plain keys. dictionaryForSync and setValuesForSync use "cd"-prefixed keys, pass
 * dates through DmMetaDataEntityUtils as doubles, encode booleans as 1/0 integers and carry only
 * the entity ID from the base class. sortKeyItemOfObject turns a SORT_KEY_* code into the matching
 * column name.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

/**
 * The table takes the class's own name, and each annotated field below becomes one of its columns.
 */
@DatabaseTable(tableName="DmLibraryDocumentTemplateMetaData")
public class DmLibraryDocumentTemplateMetaData  extends DmManagedObjectBase {
    //---- ソートキー用の定数定義 ---
    public static final int SORT_KEY_ENTITY_ID      =   0;  //ID
    /**
     * Together with SORT_KEY_ENTITY_ID above, these codes run from 0 to 14 with no gaps.
     * sortKeyItemOfObject has one case per code, so a new code needs a matching case, or it maps
     * to null.
     */
    public static final int SORT_KEY_TYPE           =   1;  //文書テンプレートの種類
    public static final int SORT_KEY_NAME           =   2;  //文書テンプレート名
    public static final int SORT_KEY_CREATE         =   3;  //作成日付
    public static final int SORT_KEY_UPDATE         =   4;  //更新日付
    public static final int SORT_KEY_LASTACCESS     =   5;  //最終アクセス日付
    public static final int SORT_KEY_USE_DATE       =   6;  //利用日付
    public static final int SORT_KEY_BOOKMARKED     =   7;  //ブックマークの有無
    public static final int SORT_KEY_DOWNLOAD       =   8;  //DL日
    public static final int SORT_KEY_PRODUCT_ID     =   9;  //ProductID
    public static final int SORT_KEY_PRODUCT_NAME   =   10; //商品名
    public static final int SORT_KEY_CREATOR_ID     =   11; //作成者ID
    public static final int SORT_KEY_CREATOR_NAME   =   12; //作成者名
    public static final int SORT_KEY_IS_FREE        =   13; //無償/有償の区別
    public static final int SORT_KEY_IS_TRIAL       =   14; //製品/トライアルの区別  トライアル版の場合true、製品版の場合、false

    /**
     * The column names given here are the strings sortKeyItemOfObject returns, so renaming a
     * column means changing the matching case there too.
     */
    @DatabaseField(columnName = "create")
    private Date	_create; //作成日時
	@DatabaseField(columnName = "lastAccess") // 最終利用日
	private Date	_lastAccess; //最終アクセス日付
	@DatabaseField(columnName = "type") //種別
	private DmLibraryDocumentTemplateType	_type; //文書テンプレート種別
	/**
	 * As a primitive, the bookmark flag starts false and can never be null, unlike the Date and
	 * String fields.
	 */
	@DatabaseField(columnName = "bookmarked") //ブックマーク
	private boolean	_bookmarked;
	@DatabaseField(columnName = "name") //名前
	private String	_name;
	@DatabaseField(columnName = "update") //保存日
	private Date	_update; //更新日
    @DatabaseField(columnName = "useDate") //利用日
    private Date	_useDate;
    @DatabaseField(columnName = "download") //ダウンロード日
    private Date	_download;
    @DatabaseField(columnName = "productId") //プロダクトID
    private String _productId;
    @DatabaseField(columnName = "productName") //プロダクト名
    private String _productName;
    @DatabaseField(columnName = "creatorId") //作成者ID
    private String _creatorId;
    @DatabaseField(columnName = "creatorName") //作成者名
    private String _creatorName;
    /**
     * Both flags are primitives that default to false. Each is written out as a Boolean by
     * dictionary and as 1 or 0 by dictionaryForSync.
     */
    @DatabaseField(columnName = "isFree") //無償/有償の区別
    private boolean _isFree;
    @DatabaseField(columnName = "isTrial") //製品/トライアルの区別
    private boolean _isTrial;
    /**
     * No SORT_KEY code maps to this column. It still travels through both dictionary pairs, under
     * "resourceId" and "cdResourceId".
     */
    @DatabaseField(columnName = "resourceId") //リソースID
    private String _resourceId;




    

    /**
     * 作成日付を取得します。
     *
     * @return          作成日付
     */
    public Date getCreate() {
        return _create;
    }

    /**
     * 作成日付を変更します。
     *
     * @param created   作成日付
     */
    public void setCreate(Date created) {
        _create = created;
    }

    /**
     * 最終アクセス日付を取得します。
     *
     * @return          最終アクセス日付
     */
    public Date getLastAccess() {
        return _lastAccess;
    }

    /**
     * 最終アクセス日付を変更します。
     *
     * @param lastAccess 最終アクセス日付
     */
    public void setLastAccess(Date lastAccess) {
        _lastAccess = lastAccess;
    }

    /**
     * 文書テンプレートタイプを取得します。
     * -------------------------------------------------------
     *  取りうる値
     * -------------------------------------------------------
     *      (1)System        システムから提供されたもの
     *      (2)Downloaded    ダウンロードされたもの
     *      (3)UserNotDCSync DropBoxまたは外部フォルダから取り込んだもの
     *      (4)UserDCSynced  DocumentCloudからダウンロードしたもの
     *
     * @return          文書テンプレートタイプ
     */
    public DmLibraryDocumentTemplateType getType() {
        return _type;
    }

    /**
     * 文書テンプレートタイプを変更します。
     * -------------------------------------------------------
     *  取りうる値
     * -------------------------------------------------------
     *      (1)System        システムから提供されたもの
     *      (2)Downloaded    ダウンロードされたもの
     *      (3)UserNotDCSync DropBoxまたは外部フォルダから取り込んだもの
     *      (4)UserDCSynced  DocumentCloudからダウンロードしたもの
     *
     * @param type      文書テンプレートタイプ
     */
    public void setType(DmLibraryDocumentTemplateType type) {
        _type = type;
    }

    /**
     * ブックマークステータスを取得します。
     *
     * @return          ブックマークステータス
     */
    public boolean isBookmarked() {
        return _bookmarked;
    }

    /**
     * ブックマークステータスを変更します。
     *
     * @param bookmarked    ブックマークステータス
     */
    public void setBookmarked(boolean bookmarked) {
        _bookmarked = bookmarked;
    }

    /**
     * 文書テンプレート名を取得します。
     *
     * @return          文書テンプレート名
     */
    public String getName() {
        return _name;
    }

    /**
     * 文書テンプレート名を変更します。
     *
     * @param name  文書テンプレート名
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * 更新時刻を取得します。
     *
     * @return          更新時刻
     */
    public Date getUpdate() {
        return _update;
    }

    /**
     * 更新時刻を変更します。
     *
     * @param update    更新時刻
     */
    public void setUpdate(Date update) {
        _update = update;
    }

    /**
     * 利用日付を取得します。
     *
     * @return          利用日付
     */
    public Date getUseDate() {
        return _useDate;
    }

    /**
     * 利用日付を変更します。
     *
     * @param useDate   利用日付
     */
    public void setUseDate(Date useDate) {
        _useDate = useDate;
    }
    /**
     * ダウンロード日付を取得します。
     *
     * @return          ダウンロード日付
     */
    public Date getDownload() {
        return _download;
    }
    /**
     * ダウンロード日付を変更します。
     *
     * @param downloadDate  ダウンロード日付
     */
    public void setDownload(Date downloadDate) {
        _download = downloadDate;
    }
    /**
     * 商品IDを取得します。
     *
     * @return          商品ID
     */
    public String getProductId() {
        return _productId;
    }
    /**
     * 商品IDを変更します。
     *
     * @param productId    商品ID
     */
    public void setProductId(String productId) {
        _productId = productId;
    }
    /**
     * 商品名を取得します。
     *
     * @return          商品名
     */
    public String getProductName() {
        return _productName;
    }
    /**
     * 商品名を変更します。
     *
     * @param productName  商品名
     */
    public void setProductName(String productName) {
        _productName = productName;
    }
    /**
     * 作成者IDを取得します。
     *
     * @return          作成者ID
     */
    public String getCreatorId() {
        return _creatorId;
    }
    /**
     * 作成者IDを変更します。
     *
     * @param creatorId      作成者ID
     */
    public void setCreatorId(String creatorId) {
        _creatorId = creatorId;
    }
    /**
     * 作成者名を取得します。
     *
     * @return          作成者名
     */
    public String getCreatorName() {
        return _creatorName;
    }
    /**
     * 作成者名を変更します。
     *
     * @param creatorName      作成者名
     */
    public void setCreatorName(String creatorName) {
        _creatorName = creatorName;
    }
    /**
     * 無償/有償を取得します。
     *
     * @return          無償/有償
     */
    public boolean isFree() {
        return _isFree;
    }
    /**
     * 無償/有償を変更します。
     *
     * @param isFree     無償/有償
     */
    public void setIsFree(boolean isFree) {
        _isFree = isFree;
    }
    /**
     * 製品/トライアルを取得します。
     *
     * @return          製品/トライアル
     */
    public boolean isTrial() {
        return _isTrial;
    }
    /**
     * 製品/トライアルを変更します。
     *
     * @param isTrial     製品/トライアル
     */
    public void setIsTrial(boolean isTrial) {
        _isTrial = isTrial;
    }
    /**
     * リソースIDを取得します。
     *
     * @return          リソースID
     */
    public String getResourceId() {
        return _resourceId;
    }
    /**
     * リソースIDを変更します。
     *
     * @param resourceId     リソースID
     */
    public void setResourceId(String resourceId) {
        _resourceId = resourceId;
    }

    /**
     * データ書き出し
     * @return エンティティキー値の辞書
     */
    @Override
    public HashMap<String, Object> dictionary() {
        // Keys equal the column names except for the last-access date. Primitive booleans are
        // autoboxed to Boolean, which setValues later unboxes.
        HashMap<String, Object> dic = super.dictionary();

        dic.put("create", _create);
        // This key is the lowercase "lastaccess", while the column and the sort key are
        // "lastAccess". setValues reads the same lowercase key, so the two methods must change
        // together.
        dic.put("lastaccess", _lastAccess);
        dic.put("type",_type);
        dic.put("bookmarked", _bookmarked);
        dic.put("name", _name);
        dic.put("update", _update);
        dic.put("useDate", _useDate);
        dic.put("download", _download);
        dic.put("productId", _productId);
        dic.put("productName", _productName);
        dic.put("creatorId", _creatorId);
        dic.put("creatorName", _creatorName);
        dic.put("isFree", _isFree);
        dic.put("isTrial", _isTrial);
        dic.put("resourceId", _resourceId);

        return dic;
    }

    /**
     * データ設定
     * @param dic エンティティキー値の辞書
     */
    @Override
    public void setValues(HashMap<String, Object> dic) {
        // The base class reads its own keys first. Reference fields become null when their key is
        // absent, but the three flags are unboxed from Boolean, so the map must hold Boolean
        // values under "bookmarked", "isFree" and "isTrial". Otherwise a missing key throws
        // NullPointerException, and a value of another type throws ClassCastException.
        super.setValues(dic);

        _create = (Date)dic.get("create");
        // The key is lowercase "lastaccess", matching what dictionary writes.
        _lastAccess = (Date)dic.get("lastaccess");
        _type = (DmLibraryDocumentTemplateType) dic.get("type");
        _bookmarked = (Boolean) dic.get("bookmarked");
        _name = (String) dic.get("name");
        _update = (Date) dic.get("update");
        _useDate = (Date) dic.get("useDate");
        _download = (Date) dic.get("download");
        _productId = (String) dic.get("productId");
        _productName = (String) dic.get("productName");
        _creatorId = (String) dic.get("creatorId");
        _creatorName = (String) dic.get("creatorName");
        _isFree = (Boolean) dic.get("isFree");
        _isTrial = (Boolean) dic.get("isTrial");
        _resourceId = (String) dic.get("resourceId");
    }

    /**
     * データ設定(同期データから)
     * @param dic 辞書
     */
    public void setValuesForSync(HashMap<String, Object> dic) {
        // ・エンティティＩＤ     cdEntityId
        // ・文書テンプレート種別 cdType
        // ・文書テンプレート名   cdName
        // ・作成日付             cdCreate
        // ・更新日付             cdUpdate
        // ・最終アクセス日付     cdLastaccess
        // ・利用日付             cdUseDate
        // ・ダウンロード日       cdDownload
        // ・プロダクトID         cdProductId
        // ・プロダクト名         cdProductName
        // ・作成者ID             cdCreatorId
        // ・作成者名             cdCreatorName
        // ・無償/有償の区別      cdIsFree
        // ・製品/トライアルの区別 cdIsTrial
        setEntityId((String) dic.get("cdEntityId"));
        // super.setValues is not called, so only the entity ID reaches the base class from this
        // map. The type code only has to print as a decimal integer: Integer 2 or String "2" both
        // give Downloaded. A number with no constant, such as 9, leaves _type null. A missing key
        // throws NullPointerException, and text that is not a number throws NumberFormatException.
        _type = DmLibraryDocumentTemplateType.valueOf(new Integer(dic.get("cdType").toString()).intValue());
        _name = (String) dic.get("cdName");
        // Each timestamp is read from its cd key as a Double by one helper, then turned into a
        // Date by a second helper. Absent keys and null values are handled inside those helpers.
        Double create = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdCreate");
        Double update = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdUpdate");
        Double lastaccess = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdLastaccess");
        Double useDate = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdUseDate");
        Double download = DmMetaDataEntityUtils.getDoubleFromDictionary(dic, "cdDownload");
        Date  createDate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(create);
        Date  updateDate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(update);
        Date  lastaccessDate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(lastaccess);
        Date  useDateDate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(useDate);
        Date  downloadDate = DmMetaDataEntityUtils.getDateFromDoubleIfNullAsNull(download);
        // Every date is converted before any date field is assigned, so a failing conversion
        // leaves all five date fields unchanged. The type and name assigned above keep their new
        // values.
        _create = createDate;
        _update = updateDate;
        _lastAccess = lastaccessDate;
        _useDate = useDateDate;
        // cdBookmarked must be an Integer: 0 gives false, and any other value, such as 1 or -1,
        // gives true. A missing key throws NullPointerException, and a Long or Boolean throws
        // ClassCastException, after the fields above are already set.
        _bookmarked = (((Integer) dic.get("cdBookmarked")).intValue() != 0);
        _download = downloadDate;
        _productId = (String) dic.get("cdProductId");
        _productName = (String) dic.get("cdProductName");
        _creatorId = (String) dic.get("cdCreatorId");
        _creatorName = (String) dic.get("cdCreatorName");
        // Both flags use the same Integer rule as the bookmark, which matches the 1 and 0 that
        // dictionaryForSync writes.
        _isFree = (((Integer) dic.get("cdIsFree")).intValue() != 0);
        _isTrial = (((Integer) dic.get("cdIsTrial")).intValue() != 0);
        // A missing cdResourceId leaves the resource ID null, with no exception.
        _resourceId = (String) dic.get("cdResourceId");
    }

    /**
     * 同期データ用辞書生成
     * @return 辞書
     */
    public HashMap<String, Object> dictionaryForSync() {
        // A fresh map is built instead of super.dictionary(), so only the entity ID comes from the
        // base class. Every key carries the cd prefix that setValuesForSync reads.
        HashMap<String, Object> dic = new HashMap<String, Object>();

        dic.put("cdEntityId", getEntityId());
        // _type must be set here, or getIntValue throws NullPointerException. The int is boxed to
        // an Integer, which setValuesForSync reads back through toString and the enum's
        // valueOf(int).
        dic.put("cdType", _type.getIntValue());
        dic.put("cdName", _name);
        // The second helper argument is false for the create and update dates and true for
        // lastAccess, useDate and download; whatever that flag changes happens inside the helper.
        dic.put("cdCreate",DmMetaDataEntityUtils.getDoubleFromDate(_create,false));
        dic.put("cdUpdate",DmMetaDataEntityUtils.getDoubleFromDate(_update,false));
        dic.put("cdLastaccess",DmMetaDataEntityUtils.getDoubleFromDate(_lastAccess,true));
        dic.put("cdUseDate",DmMetaDataEntityUtils.getDoubleFromDate(_useDate,true));
        // Booleans go out as Integer 1 or 0, matching the != 0 test in setValuesForSync.
        dic.put("cdBookmarked", (_bookmarked) ? 1 : 0);
        dic.put("cdDownload",DmMetaDataEntityUtils.getDoubleFromDate(_download,true));
        dic.put("cdProductId", _productId);
        dic.put("cdProductName", _productName);
        dic.put("cdCreatorId", _creatorId);
        dic.put("cdCreatorName", _creatorName);
        dic.put("cdIsFree", (_isFree) ? 1 : 0);
        dic.put("cdIsTrial", (_isTrial) ? 1 : 0);
        dic.put("cdResourceId", _resourceId);

        return dic;
    }

    /**
     * オブジェクトソートキーの名前を返します。
     * @param keyType   ソートキータイプ
     *      DmLibraryDocumentTemplateMetaData.SORT_KEY_*
     * @return ソートキーの名前
     */
    public static String sortKeyItemOfObject(int keyType) {
        // key starts as null and stays null for any code outside 0 to 14, such as -1 or 15, so
        // callers receive null for an unknown code.
        String key = null;
        switch (keyType) {
        case SORT_KEY_ENTITY_ID:
            key = "entityId";
            break;
        case SORT_KEY_TYPE:
            key = "type";
            break;
        case SORT_KEY_NAME:
            key = "name";
            break;
        case SORT_KEY_CREATE:
            key = "create";
            break;
        case SORT_KEY_UPDATE:
            key = "update";
            break;
        case SORT_KEY_LASTACCESS:
            // This returns the camel-case column name "lastAccess", not the lowercase "lastaccess"
            // key used by dictionary.
            key = "lastAccess";
            break;
        case SORT_KEY_USE_DATE:
            key = "useDate";
            break;
        case SORT_KEY_BOOKMARKED:
            key = "bookmarked";
            break;
        case SORT_KEY_DOWNLOAD:
            key = "download";
            break;
        case SORT_KEY_PRODUCT_ID:
            key = "productId";
            break;
        case SORT_KEY_PRODUCT_NAME:
            key = "productName";
            break;
        case SORT_KEY_CREATOR_ID:
            key = "creatorId";
            break;
        case SORT_KEY_CREATOR_NAME:
            key = "creatorName";
            break;
        case SORT_KEY_IS_FREE:
            key = "isFree";
            break;
        case SORT_KEY_IS_TRIAL:
            key = "isTrial";
            break;
        default:
            break;
        }
        // For example, keyType 6 reaches the SORT_KEY_USE_DATE case and returns "useDate".
        return key;
    }
}
