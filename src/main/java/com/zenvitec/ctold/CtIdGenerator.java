/*
 * Extends the inherited id generator so that its counter survives in model properties and in XML
 * element attributes. The constructor checks the stored version and restores the counter.
 * generateOID writes the counter back after every id, and close writes it one last time and
 * detaches the model. The static methods move the same two properties between a DOM element and a
 * model, where a later constructor picks them up.
 */
package com.zenvitec.ctold;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * ユニークIDジェネレータ。
 * <code>close()</code>を呼び出すか、後片付けをした時点で
 * カウンタ値がModelに保存される。
 */
public class CtIdGenerator extends DrUtIdGenerator {
    private static final int MMDOID_DATA_VERSION = 1;
    private static final String MODEL_PROPERTY_ID_VERSION = "ver";
    private static final String MODEL_PROPERTY_ID_COUNT = "cnt";
    private String nameVer;
    private String nameCnt;
    private IModel ownerModel;      //属性値保存用Model。これがnull以外の時は有効
        
    /**
     * コンストラクタ。
     * プロパティ保存/復帰対象のModelは呼び出し元の好きなところでよい。
     * ただし、このクラスでカウント値の管理をするためのプロパティが2つ増える。
     * @param ownerModel 属性値保存用Model
     * @param name 属性名のベース。これに特定の文字列をくっつけて ownerModel 上の属性名とする
     */
    public CtIdGenerator(IModel ownerModel, String name) {
        this.ownerModel = ownerModel;
        // With base name "tag", the two properties are "tagver" and "tagcnt".
        this.nameVer = String.format(Locale.US, "%s%s",name, MODEL_PROPERTY_ID_VERSION);
        this.nameCnt = String.format(Locale.US, "%s%s", name, MODEL_PROPERTY_ID_COUNT);

        // ownerModel からバージョンを復元
        int ver = this.ownerModel.getPropertyAsInt(this.nameVer, MMDOID_DATA_VERSION);
        if (ver != MMDOID_DATA_VERSION) {
            throw new CmException("OID0001", String.format(Locale.US, "Unknown version: %d", ver));
        }

        this.ownerModel.setProperty(this.nameVer, MMDOID_DATA_VERSION);
        
        // ownerModel からカウント数を復元
        String countAsString;
        countAsString = this.ownerModel.getPropertyAsString(this.nameCnt);
        long cnt;
        if (countAsString != null) {
            // The counter is held as a string and converted with the inherited numberFromString; a
            // missing value starts the count at zero.
            cnt = numberFromString(countAsString);
        } else {
        		cnt = 0;
        }
        setCount(cnt);
    }
    
    @Override
    protected void finalize() throws Throwable {
      close();
      super.finalize();
    }

    /**
     * 後片付け
     */
    public void close() {
        if (this.ownerModel != null) {
            try {
                storeToModel();
            }
            finally {
                // Cleared in finally, so a second close, including the one from finalize, does
                // nothing even if the first store threw.
                this.ownerModel = null;
            }
        }
    }

    /**
     * カウント値をModelに保存する
     */
    void storeToModel() {
        // A zero count writes nothing, leaving any earlier model values as they were.
        if (count() == 0) {
            return;
        }

        this.ownerModel.setProperty(this.nameVer, MMDOID_DATA_VERSION);

        
        // Model にカウント値を保存
        String cntStr = stringFromNumber(count());
        this.ownerModel.setProperty(this.nameCnt, cntStr);

    }

    /**
     * OIDを生成する
     * @return 生成済みOID
     */
    public CtOID generateOID() {
    		DrUtId generatedId = super.generateId();
    		// Storing after each id keeps the model's counter current without waiting for close.
    		storeToModel();
        return new CtOIDImpl(generatedId);
    }


    /*
     * CtOIDのstatic methods
     */
    
    /**
     * 文字列表現のIDからCtOIDを生成
     * @param str 文字列表現
     * @return 指定された文字列表現のものになるCtOID
     */
    public static CtOID OIDFromString(String str) {
    		DrUtId genId = DrUtIdGenerator.idFromString(str);
        return new CtOIDImpl(genId);
    }

    /**
     * CtOIDから文字列表現を生成
     * @param cpOid CtOID
     * @return cpOidのString表現
     */
    public static String stringFromOID(CtOID cpOid) {
    		return DrUtIdGenerator.stringFromId(((CtOIDImpl) cpOid).getId());
    }
    
    public static void restoreFromElement(Element elm, IModel ownerModel, String name) 
    {
    		String nameVer = String.format(Locale.US, "%s%s", name, MODEL_PROPERTY_ID_VERSION);
    		String str;
    		int ver;

    		// 要素からバージョンを復元
    		str = elm.getAttribute(nameVer);
    		// DOM getAttribute returns an empty string for an absent attribute, so an element
    		// without a version leaves the model untouched.
    		if (str.isEmpty()) {
    			return;
    		}

    		try {
    			ver = Integer.parseInt(str);
    		} catch (Throwable e) {
    			throw new CmException("OID0002", String.format(Locale.US, "Invalid version: %s", str), e);
    		}

    		if (ver != MMDOID_DATA_VERSION) {
    			throw new CmException("OID0002", String.format(Locale.US, "Unknown version: %d", ver));
    		}

        ownerModel.setProperty(nameVer, ver);

    		// 要素からカウント数を復元
    		String nameCnt = String.format(Locale.US, "%s%s", name, MODEL_PROPERTY_ID_COUNT);
    		str = elm.getAttribute(nameCnt);
    		if (str.isEmpty()) {
    			return;
    		}
    		// The count is copied as text without parsing; the constructor converts it later.
    		ownerModel.setProperty(nameCnt, str);
    }

    public static void storeToElement(Element elm, IModel ownerModel, String name)
    {
    		String nameVer = String.format(Locale.US, "%s%s", name, MODEL_PROPERTY_ID_VERSION);
    		String str = String.format(Locale.US, "%d", MMDOID_DATA_VERSION);
    		elm.setAttribute(nameVer, str);

    		// 要素にカウント値を保存
    		String nameCnt = String.format(Locale.US, "%s%s", name, MODEL_PROPERTY_ID_COUNT);
    		str = ownerModel.getPropertyAsString(nameCnt);
    		// The version is always written, but the count only when the model holds one, matching
    		// the empty-attribute return in restoreFromElement.
    		if (str != null) {
    			elm.setAttribute(nameCnt, str);
    		}
    }

}
