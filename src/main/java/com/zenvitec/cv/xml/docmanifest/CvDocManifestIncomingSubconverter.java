/*
 * Reads a note's manifest XML and builds the top-level note model from it. accept picks the model
 * type: $sharenote for a collabo context or when the generateCollaboNote option is true, otherwise
 * $freenote. It then fills the item and keeps the model on the context as freenoteModel. convert
 * sets the namespace and collabo-flag fields, loads the manifest file and hands its root element
 * to parseManifestElement. That method reads the document metadata itself and passes the settings,
 * attachments, sqldbs, sheet and recordings elements to context.converter.importModels through
 * their ref attributes. The two fields are shared by all parse methods during one convert call and
 * are reset in a finally block.
 */
package com.zenvitec.cv.xml.docmanifest;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Documentマニフェストから変換するためのカスタムコンバータです.
 */
public class CvDocManifestIncomingSubconverter 
	implements ICvSubconverter {

	////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 変換中のマニフェストの名前空間URI
	 */
	protected String m_namespaceURI = null;
	/**
	 * チーム用の変換中かどうか
	 */
	protected boolean m_isForCollabo = false;

	////////////////////////////////////////////////////////////////////////////////////////
	// implement
	// ICvSubconverter

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean accept(CvConvertItem item) {

		// コンテキストがNULL
		CvHayabusadocConvertContext context = CmUtils.as( item.context, CvHayabusadocConvertContext.class );
		// Any CvHayabusadocConvertContext is accepted; accept is not a pure check, because it also
		// fills the item and writes to the context before returning true.
		if( context == null ) {
			return false;
		}

		String modelType = null;
		
		// チーム
		if( context instanceof CvAtCollaboConvertContext ) {
			modelType = "$sharenote";
		}
		else  {

			// The flag defaults to false when options is null or has no generateCollaboNote entry;
			// otherwise CmUtils.toBool converts the stored object.
			boolean generateCollaboNote = false;
			if(context.options != null) {
				Object generateObj = context.options.get("generateCollaboNote");
				if(generateObj != null) {
					generateCollaboNote = CmUtils.toBool(generateObj);
				}
			}

			// チームノートとして生成します。
			if( generateCollaboNote == true ) {
				modelType = "$sharenote";
			}

			// Free
			else{
				modelType = "$freenote";
			}
		}

		context.fillIncomingItem(item, modelType);
		// The model is stored as freenoteModel even when its type is $sharenote.
		context.freenoteModel = item.model;
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void convert(CvConvertItem item) {

		// This unchecked cast relies on accept having returned true for the same item.
		CvHayabusadocConvertContext context = (CvHayabusadocConvertContext)item.context;

		if( context instanceof CvAtCollaboConvertContext ) {
			// Every child lookup below uses this namespace, so a share manifest read in a
			// non-collabo context, or the reverse, fails at the root lookup with CV0005.
			m_namespaceURI = "http://xmlns.zenvitec.com/noteanytime/sharemanifest/1.0";
			m_isForCollabo = true;
		}
		else {
			m_namespaceURI = "http://xmlns.zenvitec.com/noteanytime/docmanifest/1.0";
			m_isForCollabo = false;
		}

		try {
			// マニフェストXMLファイルをロード
			File manifestFilename = context.makeExternalFilePath(item.externalRef, false);
			Document manifestSheet = XmlUtils.loadXMLFile(manifestFilename);
			Element manifestElem = XmlUtils.Incoming.getChildElementByName(manifestSheet, "manifest", m_namespaceURI);
			if( manifestElem == null ) {
				String message = "not a manifest sheet file.";
				message += " (no root element)";
				// A missing root element, or one in the wrong namespace, aborts the conversion
				// with CV0005.
				throw new CmException("CV0005", message);
			}
			parseManifestElement( manifestElem, item.model, context );
		}
		finally {
			// The fields are reset even when parsing throws, so the next call starts from the
			// defaults.
			m_namespaceURI = null;
			m_isForCollabo = false;
		}
	}

	/**
	 * manifestをパースします.
	 * 
	 * @param manifestElem manifestのDOMエレメントです
	 * @param freenoteModel 構築するfreenoteモデルです
	 * @param context コンバートコンテキストです
	 */
	void parseManifestElement(Element manifestElem, IModel freenoteModel, CvHayabusadocConvertContext context) {
		// Child elements are handled in a fixed order: title, create-date, update-date, template,
		// settings, attachments, sqldbs, sheet, recordings. The order in the XML does not change
		// the order of the imports.
		IModelManager modelManager = freenoteModel.getModelManager();

		freenoteModel.setVersion(1);

		// docMetaDataをセット
		IModel docMetaModel = modelManager.newModel("docmeta");
		// docMetaModel is attached to the note first and then filled by the title, date and
		// template parsers.
		freenoteModel.setProperty("docMetaData", docMetaModel);

		// titleエレメントを処理
		Element titleElem = XmlUtils.Incoming.getChildElementByName(manifestElem, "title", m_namespaceURI);
		if( titleElem != null ) {
			parseTitleElement(titleElem, docMetaModel, context);
		}
		// create-dateエレメントを処理
		Element createElem = XmlUtils.Incoming.getChildElementByName(manifestElem, "create-date", m_namespaceURI);
		if( createElem != null ) {
			parseCreateDateElement(createElem, docMetaModel, context);
		}
		// update-dateエレメントを処理
		Element updateElem = XmlUtils.Incoming.getChildElementByName(manifestElem, "update-date", m_namespaceURI);
		if( updateElem != null ) {
			parseUpdateDateElement(updateElem, docMetaModel, context);
		}
		// templateエレメントを処理
		Element templateElem = XmlUtils.Incoming.getChildElementByName(manifestElem, "template", m_namespaceURI);
		if( templateElem != null ) {
			parseTemplateElement(templateElem, docMetaModel, context);
		}
		// settingsエレメントを処理
		Element settingsElem = XmlUtils.Incoming.getChildElementByName(manifestElem, "settings", m_namespaceURI);
		if( settingsElem != null ) {
			parseSettingsElement(settingsElem, freenoteModel, context);
		}
		// attachmentsエレメントを処理
		Element attchElem = XmlUtils.Incoming.getChildElementByName(manifestElem, "attachments", m_namespaceURI);
		// a note without attachments is written with an attachments element that has no ref
		if( attchElem != null && attchElem.hasAttribute("ref") ) {
			parseAttachmentsElement(attchElem, freenoteModel, context);
		}
		// sqldbsエレメントを処理
		Element sqldbsElem = XmlUtils.Incoming.getChildElementByName(manifestElem, "sqldbs", m_namespaceURI);
		if( sqldbsElem != null ) {
			parseSqldbsElement(sqldbsElem, freenoteModel, context);
		}
		// sheetエレメントを処理
		Element sheetElem = XmlUtils.Incoming.getChildElementByName(manifestElem, "sheet", m_namespaceURI);
		if( sheetElem != null ) {
			parseSheetElement(sheetElem, context);
		}
		// sheetはチーム以外では必須です。
		else {
			// A missing sheet is an error (CV0007) only outside collabo; a share manifest may omit
			// it.
			if( !m_isForCollabo ) {
				throw new CmException("CV0007", "sheet element is not found.");
			}
		}
		// recordingsエレメントを処理
		Element recordingElem = XmlUtils.Incoming.getChildElementByName(manifestElem, "recordings", m_namespaceURI);
		if( recordingElem != null ) {
			parseRecordingsElement(recordingElem, freenoteModel, context);
		}
	}

	/**
	 * titleをパースします.
	 * @param titleElem docMetaDataのtitleをもつDOMエレメントです
	 * @param docMetaModel 構築するdocMetaDataモデルです
	 * @param context コンバートコンテキストです
	 */
	void parseTitleElement(Element titleElem, IModel docMetaModel, CvHayabusadocConvertContext context) {
		String titleStr = titleElem.getTextContent();
		// An empty title leaves the title property unset rather than storing an empty string.
		if(!XmlUtils.isEmpty(titleStr)) {
			docMetaModel.setProperty("title",titleStr);
		}
	}

	/**
	 * createをパースします.
	 * @param createElem createDateのDOMエレメントです
	 * @param docMetaModel 構築するdocMetaDataモデルです
	 * @param context コンバートコンテキストです
	 */
	void parseCreateDateElement(Element createElem, IModel docMetaModel, CvHayabusadocConvertContext context) {
		String createDate = createElem.getTextContent();
		if(!XmlUtils.isEmpty(createDate)) {
			try{
				// On success, create holds the Unix timestamp converted from the ISO text. On a
				// parse failure the error is logged, the property stays unset and the import
				// continues.
				docMetaModel.setProperty("create", TimeUtils.isoStringToUnixTimestamp(createDate));
			}
			catch(Exception e){
				CmLog.error(e, "time String error. ");
			}
		}
	}

	/**
	 * updateをパースします.
	 * @param updateElem updateDateのDOMエレメントです
	 * @param docMetaModel 構築するdocMetaDataモデルです
	 * @param context コンバートコンテキストです
	 */
	void parseUpdateDateElement(Element updateElem, IModel docMetaModel, CvHayabusadocConvertContext context) {
		String updateDate = updateElem.getTextContent();
		if(!XmlUtils.isEmpty(updateDate)) {
			try{
				// Same handling as create-date, except that a failure is logged as a warning and
				// not as an error.
				docMetaModel.setProperty("update",  TimeUtils.isoStringToUnixTimestamp(updateDate));
			}
			catch(Exception e){
				CmLog.warn("time String error. " + e.toString());
			}
		}
	}

	/**
	 * templateをパースします.
	 * @param templateElem templateのDOMエレメントです
	 * @param docMetaModel 構築するdocMetaDataモデルです
	 * @param context コンバートコンテキストです
	 */
	void parseTemplateElement(Element templateElem, IModel docMetaModel, CvHayabusadocConvertContext context) {
		String templateValue = templateElem.getAttribute( "value" );
		if( !XmlUtils.isEmpty(templateValue) ) {
			// Only the exact strings "true" and "false" set template; any other text leaves it
			// unset.
			if( "true".equals(templateValue) ) {
				docMetaModel.setProperty("template", true);
			}
			else if( "false".equals(templateValue) ) {
				docMetaModel.setProperty("template", false);
			}
		}
	}

	/**
	 * settingsをパースします.
	 * @param settingsElem settingsのDOMエレメントです
	 * @param freenoteModel 構築するfreenoteモデルです
	 * @param context コンバートコンテキストです
	 */
	void parseSettingsElement(Element settingsElem, IModel freenoteModel, CvHayabusadocConvertContext context) {
		IModelManager modelManager = freenoteModel.getModelManager();

		IModel settingModel = modelManager.newModel("settings");
		// The settings container is versioned 1 and attached to the note before any setting
		// entries are added.
		settingModel.setVersion(1);
		freenoteModel.setProperty("settings", settingModel);

		// 全ての setting の子要素を取得
		NodeList childList = XmlUtils.Incoming.listChildElementsByName(settingsElem, "setting", m_namespaceURI);

		if(childList != null) {
			for(int i=0; i<childList.getLength(); ++i) {
				Node node = childList.item(i);
				if( (node != null) && (node instanceof Element) ) {
					parseSettingElement((Element)node, settingModel, context);
				}
			}
		}
	}

	/**
	 * settingをパースします. 
	 * @param settingElem settingのエレメントです
	 * @param settingsModel 構築するsettingModelです
	 * @param context コンバートコンテキストです
	 */
	void parseSettingElement(Element settingElem, IModel settingsModel, CvHayabusadocConvertContext context) {

		// インポート種別を決定します。
		// チーム以外では「MMJNsShareSettings」をインポート対象にしません
		String nameValue = settingElem.getAttribute("name");
		if( XmlUtils.isEmpty(nameValue) ) {
			// A setting without a name aborts the whole manifest with CV0008.
			throw new CmException("CV0008", "name attribute is not found in setting element.");
		}		
		// Outside collabo, a share-settings entry returns before the ref check, so such an entry
		// without a ref does not throw CV0009.
		if( !m_isForCollabo && nameValue.equals("MMJNsShareSettings") ) {
			return;
		}
        
		// インポート対象のモデルを取得します。
		String refValue = settingElem.getAttribute("ref");
		if( XmlUtils.isEmpty(refValue) ) {
			throw new CmException("CV0009", "ref attribute is not found in setting element.");
		}
		// Each ref is imported as its own model tree and stored on the settings model under the
		// setting's name.
		IModel model = context.converter.importModels(refValue, context);
		settingsModel.setProperty(nameValue, model);
	}

	/**
	 * attachmentsをパースします. 
	 * @param attchElem attachmentsのDOMエレメントです
	 * @param freenoteModel 構築するfreenoteモデルです
	 * @param context コンバートコンテキストです
	 */
	void parseAttachmentsElement(Element attchElem, IModel freenoteModel, CvHayabusadocConvertContext context) {
		// インポート対象のモデルを取得します。
		String refValue = attchElem.getAttribute("ref");
		if( XmlUtils.isEmpty(refValue) ) {
			throw new CmException("CV0010", "ref attribute is not found in attachments element.");
		}
		// The attachments element reaches this method only when it has a ref attribute, so the
		// empty-ref throw is reached only for a ref attribute with empty text.
		IModel attchModel = context.converter.importModels(refValue, context);
		freenoteModel.setProperty("attachments", attchModel);
	}

	/**
	 * sheetsをパースします.
	 * @param sheetElem sheetのDOMエレメントです
	 * @param context コンバートコンテキストです
	 */
	void parseSheetElement(Element sheetElem, CvHayabusadocConvertContext context) {

		// インポート対象のモデルを取得します。
		String refValue = sheetElem.getAttribute("ref");
		if( XmlUtils.isEmpty(refValue) ) {
			throw new CmException("CV0011", "ref attribute is not found in sheet element.");
		}
		// sheetは独立したモデルとしてインポートするのでインポートしたモデルへの参照を返しません。
		context.converter.importModels(refValue, context);
	}

	/**
	 * sqldbsをパースします.
	 * @param sqldbsElem sqldbsのDOMエレメントです
	 * @param freenoteModel 構築するfreenoteモデルです
	 * @param context コンバートコンテキストです
	 */
	void parseSqldbsElement(Element sqldbsElem, IModel freenoteModel, CvHayabusadocConvertContext context) {

		// インポート対象のモデルを取得します。
		String refValue = sqldbsElem.getAttribute("ref");
		if( XmlUtils.isEmpty(refValue) ) {
			throw new CmException("CV0012", "ref attribute is not found in sqldbs element.");
		}
		// The import runs before version and datakind are validated, so a missing attribute throws
		// CV0013 or CV0014 after importModels has already run.
		IModel sqldbModel = context.converter.importModels(refValue, context);

		String versionValue = sqldbsElem.getAttribute("version");
		if( XmlUtils.isEmpty(versionValue) ) {
			throw new CmException("CV0013", "version attribute is not found in sqldbs element.");
		}
		// A non-numeric version such as "2a" makes Integer.parseInt throw NumberFormatException,
		// not CmException.
		int version = Integer.parseInt(versionValue);
		sqldbModel.setVersion(version);
		
		String datakindValue = sqldbsElem.getAttribute("datakind");
		if( XmlUtils.isEmpty(datakindValue) ) {
			throw new CmException("CV0014", "datakind attribute is not found in sqldbs element.");
		}
		sqldbModel.setProperty( "datakind", datakindValue );
		// The imported database model is stored on the note under CT_SQLDB, carrying the version
		// and datakind taken from the manifest.
		freenoteModel.setProperty("CT_SQLDB", sqldbModel);
	}

	/**
	 * recordingsをパースします.
	 * @param recordingsElem recordings のDOMエレメントです
	 * @param freenoteModel 構築するfreenoteモデルです
	 * @param context コンバートコンテキストです
	 */
	void parseRecordingsElement(Element recordingsElem, IModel freenoteModel, CvHayabusadocConvertContext context) {
		// インポート対象のモデルを取得します。
		String refValue = recordingsElem.getAttribute("ref");
		if( XmlUtils.isEmpty(refValue) ) {
			throw new CmException("CV0010", "ref attribute is not found in recordings element.");
		}
		IModel recordingsModel = context.converter.importModels(refValue, context);
		// The imported recordings model is stored on the note under "recordings".
		freenoteModel.setProperty("recordings", recordingsModel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKey() {
		// "manifest" is the key under which this subconverter is identified.
		return "manifest";
	}
}
