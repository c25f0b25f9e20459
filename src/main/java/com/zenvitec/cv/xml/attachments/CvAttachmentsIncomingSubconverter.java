/*
 * Reads an attachments XML file from a directory conversion into an attachments model. accept
 * binds the item to the directory context and fills its incoming reference. convert then loads the
 * XML, finds the root element and passes it to the parsing methods. An attachment element becomes
 * a child attachment model only when its ticket and a relative data reference are present. That
 * model holds the referenced file's bytes as a blob and is registered on the parent under its
 * ticket. After each attachment is added, the model manager saves to state data and the parent's
 * memory is purged before the next element is read.
 */
package com.zenvitec.cv.xml.attachments;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CvDirectoryConverter用のIncomingサブコンバータ。
 */
public class CvAttachmentsIncomingSubconverter implements ICvSubconverter {

	@Override
	public String getKey() {
		return "attachments";
	}

	@Override
	public boolean accept(CvConvertItem item) {
		// Items whose context is not a CvDirectoryConvertContext are declined. convert casts the
		// context without checking, so it relies on accept having returned true first.
		CvDirectoryConvertContext context =
			CmUtils.as(item.context, CvDirectoryConvertContext.class);

		if (context == null) {
			return false;
		}

		context.fillIncomingItem(item, "attachments");

		return true;
	}

	@Override
	public void convert(CvConvertItem item) {

		CvDirectoryConvertContext context =
			(CvDirectoryConvertContext)item.context;

		// external refからDOMを構築
		Document document = XmlUtils.loadXMLFile(context.makeExternalFilePath(item.externalRef, false));
		Element rootElement = XmlUtils.Incoming.
				getChildElementByName(document, "attachments", "http://xmlns.vendor.example/noteanytime/attachments/1.0");
		// A document without an attachments root in the expected namespace is rejected with error
		// code CV0001 rather than producing an empty model.
		if (rootElement != null) {
			parseAttachmentsElement(rootElement, item.model, context);
		} else {
			throw new CmException("CV0001",
                    String.format("invalid file. root element is null for %s", "attachments"));
		}
	}

	void parseAttachmentsElement(Element attachmentsElem, IModel attachmentsModel, CvDirectoryConvertContext context)
	{
		// ExternalVersionは無いのでmodelVersionを使う
		attachmentsModel.setVersion(1);

		// Only direct children named attachment are parsed, in document order, and any node in the
		// list that is not an Element is skipped.
		NodeList attachList = XmlUtils.Incoming.listChildElementsByName(attachmentsElem,
				"attachment", "http://xmlns.vendor.example/noteanytime/attachments/1.0");
		if (attachList != null) {
			for (int i = 0; i < attachList.getLength(); ++i) {
				Node node = attachList.item(i);
				if (node != null && node instanceof Element) {
					parseAttachmentElement((Element) node, attachmentsModel, context);
				}
			}
		}
	}

	void parseAttachmentElement(Element attachmentElem, IModel attachmentsModel,
									CvDirectoryConvertContext context)
	{
		// ExternalVersionは無いのでmodelVersionを使う
		attachmentsModel.setVersion(1);

		String ticket = attachmentElem.getAttribute("ticket");
		// Without a ticket there is no property name to store the attachment under, so the element
		// is dropped without an error.
		if (XmlUtils.isEmpty(ticket)) {
			return;
		}

		// attachmentの実体ファイルのリファレンスを取得
		String dataRef = attachmentElem.getAttribute("ref");
		// The ref is resolved against the external directory, so only relative paths without ".."
		// segments are accepted. For example, "data/a.png" passes, while "/tmp/a.png" or
		// "data/../x" cause the whole element to be skipped.
		if (XmlUtils.isEmpty(dataRef) || !isRelativeRef(dataRef)) {
			return;
		}

		// attachmentの実体ファイルを取得
		File dataFile = context.makeExternalFilePath(dataRef, false);

		// Blobの生成
		Blob blob = new Blob(
				CmUtils.loadFileInBuffer(dataFile),
				CmUtils.getMimeType(dataFile));

		// orginalMimeTypeの取得
		String originalMimeType = attachmentElem.getAttribute("mime-type");

		// XMLにorginalMimeTypeがoverrideされている
		if (!XmlUtils.isEmpty(originalMimeType)) {
			blob.setMimeType(originalMimeType);
		}

		// blobのMIMETypeが拡張子から取得できずにいる場合は、application/octet-streamを使う。
		if (XmlUtils.isEmpty(blob.getMimeType())) {
			blob.setMimeType("application/octet-stream");
		}

		// filenameの取得
		String filename = attachmentElem.getAttribute("filename");

		// AttachmentModelの生成
		IModel attachModel = attachmentsModel.getModelManager().newModel("attachment");

		// AttachemntsModelに登録
		attachmentsModel.setProperty(ticket, attachModel);

		// modelVersionの設定
		attachModel.setVersion(1);

		// $blob
        attachModel.setProperty("$blob", blob);

        // $mimetype
        if (!XmlUtils.isEmpty(originalMimeType)) {
	        // $mimetype is stored only when the XML supplied one; a type taken from the file or
	        // the octet-stream fallback is kept only on the blob.
	        attachModel.setProperty("$mimetype", originalMimeType);
        }

        // $filename
        if (!XmlUtils.isEmpty(filename)) {
	        attachModel.setProperty("$filename", filename);
        }

        IModelManager manager = attachmentsModel.getModelManager();

        // アタッチのmodelを先にステートデータへ保存
        ModelManagerSaveContext mmSaveContext = new ModelManagerSaveContext();
		mmSaveContext.setCramped(true);
		// The save runs after the new model has been registered on the parent, so it is included
		// in the state data before purgeMemory releases the in-memory models.
		manager.ensureSavedToStateData(mmSaveContext);

		// そのあと、アタッチのModelをメモリから消す
		attachmentsModel.purgeMemory(true);

	}

	private static boolean isRelativeRef(String ref) {
		// Rejects absolute paths and leading slashes or backslashes, then splits on both
		// separators. For example, "a\..\b" yields the segment ".." and returns false, while
		// "img/x.png" returns true.
		if (new File(ref).isAbsolute() || ref.startsWith("/") || ref.startsWith("\\")) {
			return false;
		}
		for (String segment : ref.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
}
