package com.zenvitec.cv.xml.docmanifest;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.docsettings.CvDocSettingsOutgoingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvFreeNoteOutgoingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.sqldb.SqlModel;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This class is subconverter for outgoing convert of documentmanifest file.
 */
public class CvDocManifestOutgoingSubconverter implements ICvSubconverter {

	/**
	 * Per-conversion state set by convert() and reset in its finally block, so one instance must
	 * not run two conversions at once.
	 */
	protected String m_namespaceURI = null;
	protected boolean m_isForCollabo = false;
	/**
	 * Accept to convert a freenote model.
	 * @return true if accepted
	 */
	@Override
	public boolean accept(CvConvertItem ci) {
		CvHayabusadocConvertContext cc = CmUtils.as(ci.context, CvHayabusadocConvertContext.class);
		if(cc == null) {
			return false;
		}
		// The manifest is written once per conversion context; later items offered to this
		// subconverter are declined once convert() has set the flag.
		if(cc.isManifestTreated) {
			return false;
		}
		cc.fillOutgoingItem(ci, "manifest", "xml");
		return true;
	}

	/**
	 * Convert a freenote model to a document manifest file.
	 */
	@Override
	public void convert(CvConvertItem ci) {
		// initialize
		CvHayabusadocConvertContext cc = (CvHayabusadocConvertContext)ci.context;
		
		// Set before any output is generated, so the manifest is not attempted again even if this
		// conversion throws.
		cc.isManifestTreated = true;
		
		// Share (collabo) contexts get a different root namespace and also change which children
		// are written: no template element, and share settings are kept.
		if(cc instanceof CvAtCollaboConvertContext) {
			m_namespaceURI = "http://xmlns.zenvitec.com/noteanytime/sharemanifest/1.0";			
			m_isForCollabo = true;
		} else {
			m_namespaceURI = "http://xmlns.zenvitec.com/noteanytime/docmanifest/1.0";
			m_isForCollabo = false;
		}
	    try {
		    // prepare
		    Document doc = XmlUtils.newDocument();
		    
		    // make xml
		    generateManifestElement(doc, ci.model, cc);
		    
		    // save
		    XmlUtils.saveXMLFile(doc, cc.makeExternalFilePath(ci.externalRef, true));
	    }
	    finally {
	    	// Clearing in finally keeps a failed conversion from leaking its namespace or collabo
	    	// flag into the next call.
	    	m_namespaceURI = null;
	    	m_isForCollabo = false;
	    }
	}
	
	/**
	 * Generate manifest element to an output document
	 * @param doc Output document
	 * @param freenoteModel Model object of 'freenote model'
	 */
	void generateManifestElement(Document doc, IModel freenoteModel, CvHayabusadocConvertContext cc) {
		// prepare
		Element manifest = doc.createElementNS(m_namespaceURI, "manifest");
		
		// doc/title
		IModel docMetaModel = freenoteModel.getPropertyAsModel("docMetaData");
		
		// generator, document settings
		Map<String, Object> options = cc.options;
		// The generator entry is optional; with no options map or no entry, no generator element
		// is written.
		Map<?, ?> generator = (options != null) ? ((Map<?, ?>)options.get("generator")) : null;
		if(generator != null) {
			generateGeneratorElementWithGenerator(manifest, generator);			
		}		
		// Without docMetaData, title, dates and template are all omitted rather than written
		// empty.
		if(docMetaModel != null) {
			generateTitleElement(manifest, docMetaModel);
			generateCreateDateElement(manifest, docMetaModel);
			generateUpdateDateElement(manifest, docMetaModel, cc);	
			if(!this.m_isForCollabo){
				generateTemplateElement(manifest, docMetaModel);
			}
		}
		
		// thumbnail
		generateThumbnailElement(manifest, freenoteModel, cc);
		
		// settings
		IModel settingsModel = freenoteModel.getPropertyAsModel("settings");
		// A settings property of any other model type is rejected instead of being written as
		// settings.
		if(settingsModel != null
		&& !"settings".equals(settingsModel.getModelType())) {
			throw new CmException("CV0013", "unsupported type of settings model");
		}
		generateSettingsElement(manifest, settingsModel, cc);
		
		// attachments
		IModel attachmentsModel = freenoteModel.getPropertyAsModel("attachments");
		if(attachmentsModel != null
		&& !"attachments".equals(attachmentsModel.getModelType())) {
			throw new CmException("CV0015", "unsupported type of attachments model");
		}
		generateAttachmentsElement(manifest, attachmentsModel, cc);
		
		// sqldbs
		IModel sqldbsModel = freenoteModel.getPropertyAsModel("CT_SQLDB");
		// The sqldbs model must be a SqlModel and must also carry the "$sqldb" system type; either
		// mismatch aborts the manifest.
		if(sqldbsModel != null
		&& !(sqldbsModel instanceof SqlModel)) {
			throw new CmException("CV0016", "sqldbs model not found");
		}
		if(sqldbsModel != null
		&& !"$sqldb".equals(sqldbsModel.getPropertyAsString("!type"))) {
			throw new CmException("CV0017", "unsupported type of sqldbs model");
		}
		generateSqldbsElement(manifest, sqldbsModel, cc);
		
		// sheet
		generateSheetElement(manifest, freenoteModel, cc);
		
		// recordings
		IModel recordingsModel = freenoteModel.getPropertyAsModel("recordings");
		if(recordingsModel != null
		&& !"recordings".equals(recordingsModel.getModelType())) {
			// This reuses the same error code as the attachments type check.
			throw new CmException("CV0015", "unsupported type of recordings model");
		}
		
		// Child elements are appended in this fixed order: generator, title, dates, template,
		// thumbnail, settings, attachments, sqldbs, sheet, recordings.
		generateRecordingsElement(manifest, recordingsModel, cc);

		// append
		doc.appendChild(manifest);
	}
	
	/**
	 * Generate a generator element to parent element.
	 * @param parent Parent element
	 * @param generator Generator information
	 */
	void generateGeneratorElementWithGenerator(Element parent, Map<?, ?> generator) {
		// prepare
		Document doc = parent.getOwnerDocument();
		Element elem = doc.createElementNS(m_namespaceURI, "generator");
		
		// add product attribute
		String product = (String)generator.get("product");
		// Empty or missing product, version and name values are dropped rather than written as
		// empty attributes or text.
		if(!XmlUtils.isEmpty(product)) {
			elem.setAttribute("product", product);
		}
		
		// add version attribute
		String version = (String)generator.get("version");
		if(!XmlUtils.isEmpty(version)) {
			elem.setAttribute("version", version);
		}
		
		// add name element
		String name = (String)generator.get("name");
		if(!XmlUtils.isEmpty(name)) {
			Text txt = doc.createTextNode(name);
			elem.appendChild(txt);
		}
		
		// append
		parent.appendChild(elem);
	}

	/**
	 * Generate a title element to parent element.
	 * @param parent Parent element
	 * @param docMetaModel Model object of 'docMetaModel'
	 */
	void generateTitleElement(Element parent, IModel docMetaModel) {
		// prepare
		Document doc = parent.getOwnerDocument();
		Element titleElem = doc.createElementNS(m_namespaceURI, "title");
		
		// text
		XmlUtils.Outgoing.addTextNode(titleElem, docMetaModel, "title");
		
		// append
		parent.appendChild(titleElem);
	}

	/**
	 * Generate a create-date element to parent element.
	 * @param parent Parent element
	 * @param docMetaModel Model object of 'docMetaModel'
	 */
	void generateCreateDateElement(Element parent, IModel docMetaModel) {
		// prepare
		Document doc = parent.getOwnerDocument();
		Element createDateElem = doc.createElementNS(m_namespaceURI, "create-date");
		
		// text
		//   note: model property is 'create', document manifest file element is 'create-date'
		XmlUtils.Outgoing.addTextNode(createDateElem, docMetaModel, "create", new XmlUtils.Outgoing.IStringConverter() {
				@Override
			public String convert(Object value) {
				// A create value that cannot be read as a number gives null here, which leaves the
				// create-date element without text.
				Double val = CmUtils.toDouble(value);
				if(val != null) {
					return TimeUtils.unixTimestampToISOString(val);
				} else {
					return null;
				}
			}
		});
		
		// append
		parent.appendChild(createDateElem);
	}

	/**
	 * Generate a update-date element to parent element.
	 * @param parent Parent element
	 * @param docMetaModel Model object of 'docMetaModel'
	 */
	void generateUpdateDateElement(Element parent, IModel docMetaModel, CvHayabusadocConvertContext cc) {
		// prepare
		Document doc = parent.getOwnerDocument();
		Element updateDateElem = doc.createElementNS(m_namespaceURI, "update-date");
		
		// text
		double updateDate;
		Map<String,Object> ctx = cc.options;
		Object isForShare;
		// An "overwriteUpdateDate" option takes priority over the model's update time; a value
		// that is not numeric becomes 0.
		if(ctx != null && (isForShare = ctx.get("overwriteUpdateDate")) != null) {
			updateDate = CmUtils.toDouble(isForShare, 0);
		} else {
			// A missing update property becomes 0, so update-date is always written, at worst as
			// the timestamp for 0.
			updateDate = docMetaModel.getPropertyAsDouble("update", 0);
		}
		Text txt = doc.createTextNode(TimeUtils.unixTimestampToISOString(updateDate));
		updateDateElem.appendChild(txt);
		
		// append
		parent.appendChild(updateDateElem);
	}

	/**
	 * Generate a template element to parent element.
	 * @param parent Parent element
	 * @param docMetaModel Model object of 'docMetaModel'.
	 */
	void generateTemplateElement(Element parent, IModel docMetaModel) {
		// model has template property ?
		if(docMetaModel.hasProperty("template") == false) {
			// A template element is written only when the property exists; an existing but
			// non-boolean value is written as "false".
			return;
		}
		
		// prepare
		Document doc = parent.getOwnerDocument();
		Element templateElem = doc.createElementNS(m_namespaceURI, "template");
		
		// value attribute
		{
			// prepare
			boolean isForTemplate = docMetaModel.getPropertyAsBool("template", false);
			
			// set attribute
			templateElem.setAttribute("value", isForTemplate ? "true" : "false");
		}
		
		// append
		parent.appendChild(templateElem);
	}
	
	/**
	 * Generate a thumbnail element to parent element.
	 * @param parent Parent element
	 * @param model Model object of 'freenote'
	 */
	void generateThumbnailElement(Element parent, IModel model, CvHayabusadocConvertContext cc) {
		// prepare
		Document doc = parent.getOwnerDocument();
		boolean isDocThumbnail;
		Blob thumbnailBlob;

		// Use the document settings thumbnail if there is one, otherwise the first page thumbnail.

			// Settings
			IModel settingsModel = model.getPropertyAsModel("settings");
			// The document-settings thumbnail is preferred; the first page's thumbnail is the
			// fallback.
			if(settingsModel != null) {
				// doc settings

				IModel documentSettingsModel = settingsModel.getPropertyAsModel("MMJNtDocumentSettings");
				if(documentSettingsModel != null) {
					// thumbnail blob
					thumbnailBlob = CvDocSettingsOutgoingSubconverter.documentThumbnailFromDocumentSettingsModel(documentSettingsModel);
					// Only a thumbnail taken from document settings is marked as a doc thumbnail,
					// which selects the "docthumbnail" file kind and which context field receives
					// the name.
					isDocThumbnail  = (thumbnailBlob != null);
				} else {
					isDocThumbnail = false;
					thumbnailBlob = null;
				}
			} else {
				isDocThumbnail = false;
				thumbnailBlob = null;
			}
			
			// first page thumbnail
			if(thumbnailBlob == null) {
				// With no document-settings thumbnail and no pages, no thumbnail element is
				// written.
				IModel pageModel = model.getFirstChild();
				if(pageModel != null) {
					thumbnailBlob = CvFreeNoteOutgoingSubconverter.pageThumbnailFromPageModel(pageModel);
				}
			}
		 
		
		if(thumbnailBlob != null) {
			// prepare
			String imagekind = isDocThumbnail ? "docthumbnail" : "thumbnail";
			String thumbnailFileExtension = CvConverterUtils.imageExtensionFromMimeType(thumbnailBlob.getMimeType());
		
			CvConvertItem ci = new CvConvertItem();
			// A fresh item is used only to get a file name of this kind and extension from the
			// context; it is not converted itself.
			cc.fillOutgoingItem(ci, imagekind, thumbnailFileExtension);			
			
			// save thumbnail to file
			File thumbnailFile = cc.makeExternalFilePath(ci.externalRef, true);
			CmUtils.saveBufferToFile(thumbnailFile, thumbnailBlob.getData());

			// prepare
			String thumbnailFileName = thumbnailFile.getName();
		
			// set thumbnail file name
			if(isDocThumbnail) {
				// The written file name is recorded on the context so other steps of the same
				// conversion can refer to it.
				cc.docThumbnailFileName = thumbnailFileName;
			} else {
				cc.firstPageThumbnailFileName = thumbnailFileName;
			}
		
			// make thumbnail element
			Element thumbnailElem = doc.createElementNS(m_namespaceURI, "thumbnail");
		
			// ref attribute
			thumbnailElem.setAttribute("ref", thumbnailFileName);
		
			// append
			parent.appendChild(thumbnailElem);
		}
	}

	/**
	 * Generate a settings element to parent element.
	 * @param parent Parent element
	 * @param settingsModel Model object of 'settings'
	 */
	void generateSettingsElement(Element parent, IModel settingsModel, CvHayabusadocConvertContext cc) {
		// prepare
		Document doc = parent.getOwnerDocument();
		Element settingsElem = doc.createElementNS(m_namespaceURI, "settings");
		
		if(settingsModel != null) {
			// for each child
			for(String propName : settingsModel.getAllPropertyNames()) {
				// Names starting with '!' are system properties and are never exported; an empty
				// property name would throw here.
				if(propName.charAt(0) == '!') {
					// skip properties that's for system use
					continue;
				}
				// Share settings are written only to share manifests.
				if(!m_isForCollabo && "MMJNsShareSettings".equals(propName)) {
					// skip sharesettings
					continue;
				}
				IModel settingModel = settingsModel.getPropertyAsModel(propName);
				// Non-model properties are skipped, so each setting element always has a model to
				// reference.
				if(settingModel == null) {
					continue;
				}
				
				generateSettingElement(settingsElem, settingModel, propName, cc);
			}
		}
		
		// append
		parent.appendChild(settingsElem);
	}
	
	/**
	 * Generate a setting element to parent element.
	 * @param parent Parent element
	 * @param settingModel Model object of 'setting'
	 */
	void generateSettingElement(Element parent, IModel settingModel, String settingName, CvHayabusadocConvertContext cc) {
		// prepare
		Document doc = parent.getOwnerDocument();
		Element settingElem = doc.createElementNS(m_namespaceURI, "setting");
		
		// name attribute
		settingElem.setAttribute("name", settingName);
		
		// ref attribute
		XmlUtils.Outgoing.addRefAttribute(settingElem, settingModel, cc, "ref");
		
		// append
		parent.appendChild(settingElem);
	}

	/**
	 * Generate a attachments element to parent element.
	 * @param parent Parent element
	 * @param attachmentsModel Model object of 'attachments'.
	 */
	void generateAttachmentsElement(Element parent, IModel attachmentsModel, CvHayabusadocConvertContext cc) {
		// prepare
		Document doc = parent.getOwnerDocument();
		Element attachmentsElem = doc.createElementNS(m_namespaceURI, "attachments");
		
		// ref attribute
		if(attachmentsModel != null) {
			// The attachments element is always written, but has a ref only when a model exists.
			XmlUtils.Outgoing.addRefAttribute(attachmentsElem, attachmentsModel, cc, "ref");
		}
		
		// append
		parent.appendChild(attachmentsElem);
	}

	/**
	 * Generate a sheet element to parent element.
	 * @param parent Parent element
	 * @param freenoteModel Model object of 'freenote'.
	 */
	void generateSheetElement(Element parent, IModel freenoteModel, CvHayabusadocConvertContext cc) {
		// prepare
		Document doc = parent.getOwnerDocument();
		Element sheetElem = doc.createElementNS(m_namespaceURI, "sheet");
		
		// ref attribute
		XmlUtils.Outgoing.addRefAttribute(sheetElem, freenoteModel, cc, "ref");
		
		// append
		parent.appendChild(sheetElem);
	}
	
	/**
	 * Generate a sqldbs element to parent element.
	 * @param parent Parent element
	 * @param sqldbsModel Model object of 'sqldbs'.
	 */
	void generateSqldbsElement(Element parent, IModel sqldbsModel, CvHayabusadocConvertContext cc) {
		// null check
		if(sqldbsModel == null) {
			// Unlike settings and attachments, no sqldbs element is written when there is no
			// model.
			return;
		}
		
		// prepare
		Document doc = parent.getOwnerDocument();
		Element sqldbsElem = doc.createElementNS(m_namespaceURI, "sqldbs");
		
		// ref attribute
		XmlUtils.Outgoing.addRefAttribute(sqldbsElem, sqldbsModel, cc, "ref");
		
		// version attribute
		XmlUtils.Outgoing.addAttribute(sqldbsElem, sqldbsModel, "!version", "version");
		
		// datakind attribute
		XmlUtils.Outgoing.addAttribute(sqldbsElem, sqldbsModel, "datakind", "datakind");
		
		// append
		parent.appendChild(sqldbsElem);
	}

	void generateRecordingsElement(Element parent, IModel recordingsModel, CvHayabusadocConvertContext cc)
	{
		// null check
		if(recordingsModel == null) {
			return;
		}
		
		//prepare
		Document doc = parent.getOwnerDocument();
		Element recordingsElem = doc.createElementNS(m_namespaceURI, "recordings");
		
		// Recordings are exported as separate files and the manifest stores their path relative to
		// the output location.
		Object recordingFile = cc.converter.exportModels(recordingsModel, cc);
		
		recordingsElem.setAttribute("ref", cc.makeExternalFilePathRelative(recordingFile));
		
		// append
		parent.appendChild(recordingsElem);
	}
	
	/**
	 * get key of this subconverter.
	 */
	@Override
	public String getKey() {
		// The manifest is produced for the freenote model type.
		return "$freenote";
	}
}
