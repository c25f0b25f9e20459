/*
 * Writes an attachments model out as an XML file plus one data file per attachment blob. accept
 * fills the outgoing reference for the attachments XML, and convert builds a DOM and saves it.
 * generateAttachmentsElement walks the model's properties, and generateAttachmentElement writes
 * each blob to its own data file, recording its relative path in a ref attribute. The attachment's
 * filename, or failing that its MIME type, picks the data file extension. An optional ticket set
 * in the context options limits which attachments are written.
 */
package com.zenvitec.cv.xml.attachments;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.model.IModel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * IModelConverter用のOutgoingサブコンバータ。
 */
public class CvAttachmentsOutgoingSubconverter extends Object implements ICvSubconverter {

	@Override
	public String getKey() {
		return "attachments";
	}

	@Override
	public boolean accept(CvConvertItem item) {

		// Items without a CvDirectoryConvertContext are declined; convert casts the context
		// unchecked and depends on this having returned true.
		CvDirectoryConvertContext context =
				CmUtils.as(item.context, CvDirectoryConvertContext.class);

		if (context == null) {
			return false;
		}

		// externalRefを生成します。
		context.fillOutgoingItem(item, "attachments", "xml");

		return true;
	}

	@Override
	public void convert(CvConvertItem item) {
		CvDirectoryConvertContext context =
			(CvDirectoryConvertContext)item.context;
		Document document = XmlUtils.newDocument();
		generateAttachmentsElement(document, item.model, context);
		XmlUtils.saveXMLFile(document, context.makeExternalFilePath(item.externalRef, true));
	}


	@SuppressWarnings("unchecked")
	void generateAttachmentsElement(Document document, IModel attachmentsModel, CvDirectoryConvertContext context)
	{
		Element rootElement = document.createElementNS("http://xmlns.vendor.example/noteanytime/attachments/1.0", "attachments");
        // The attachmentTickets option, when present, must be a Set of property names. A null
        // options map or missing entry leaves filterSet null, so every attachment is written,
        // while an empty set writes none.
        Set<String> filterSet = null;
        Map<String, Object> options = context.options;
        if (options != null) {
            Object value = options.get("attachmentTickets");
            if (value != null) {
                filterSet = (Set<String>) value;
            }
        }

		// 子要素の生成
		List<String> propertyNames = attachmentsModel.getAllPropertyNames();
		Iterator<String> itr = propertyNames.iterator();
		while (itr.hasNext()) {

			String propertyName = itr.next();

			// 添付ファイルのフィルタリング
			// optionsで指定がない場合は全てコンバートする。
			if (filterSet != null) {
				if (!filterSet.contains(propertyName)) {
					continue;
				}
			}

			Object prop = attachmentsModel.getPropertyAsObject(propertyName);
			// Properties that are not models, or models whose type is not "attachment", produce no
			// element.
			if (prop == null || !(prop instanceof IModel)) {
				continue;
			}

			// 型のチェック
			IModel attachmentModel = (IModel)prop;
            if (!attachmentModel.getModelType().equals("attachment")) {
            	continue;
            }

			generateAttachmentElement(rootElement, attachmentModel, propertyName, context);
		}

		// The root is attached to the document only after all children have been built on it while
		// detached.
		document.appendChild(rootElement);
	}

    /**
     * Maps five MIME types case-insensitively to an extension without a dot; for example,
     * "IMAGE/PNG" gives "png", and any other type gives null. mimeType must not be null, which the
     * caller checks before calling.
     */
    String makeExtensionFromMimeType(String mimeType) {
        String extension;
        if (mimeType.compareToIgnoreCase("image/jpeg") == 0) {
            extension = "jpg";
        } else if (mimeType.compareToIgnoreCase("application/pdf") == 0) {
            extension = "pdf";
        } else if (mimeType.compareToIgnoreCase("image/png") == 0) {
            extension = "png";
        } else if (mimeType.compareToIgnoreCase("text/xml") == 0) {
            extension = "xml";
        } else if (mimeType.compareToIgnoreCase("text/plain") == 0) {
            extension = "txt";
        } else {
            extension = null;
        }

        return extension;
    }

	void generateAttachmentElement(Element parentElement,
			IModel attachmentModel, String ticket, CvDirectoryConvertContext context) {
		Document ownerDocumentObj = parentElement.getOwnerDocument();
		Element element = ownerDocumentObj.createElementNS("http://xmlns.vendor.example/noteanytime/attachments/1.0", "attachment");
		String filename = null;
		String mimeType = null;
		Blob blob = null;

		// "ticket"(propertyName)を設定
		element.setAttribute("ticket", ticket);

		filename = attachmentModel.getPropertyAsString("$filename");
		// The type from AttachmentsManager takes priority; the blob's own type is used only when
		// that is null.
		mimeType = AttachmentsManager.getMimeTypeFromModel(attachmentModel);

		// refを生成
		blob = attachmentModel.getPropertyAsBlob("$blob");
		if (blob != null) {
			if (mimeType == null) {
				mimeType = blob.getMimeType();
			}
			final byte[] data;
			if ((data = blob.getData()) != null) {
				String extension = null;
				String localExtension = null;

				// The extension comes from the filename with its leading dot stripped, so
				// "report.pdf" gives "pdf". With no filename or no extension and type
				// "image/jpeg", it falls back to "jpg", and with neither it becomes "dat".
				if (filename != null) {
    			  	localExtension = CmUtils.getExtension(filename);
    			  	// 先頭の"."を取り除く
    			  	if (!localExtension.isEmpty()) {
    			  		localExtension = localExtension.substring(1);
    			  	}
    			  	extension = localExtension;
    			} else {
    			    extension = null;
    			}

                // extensionが取得できない場合はmime-typeを使う。
                if (XmlUtils.isEmpty(extension) && mimeType != null) {
                	extension = makeExtensionFromMimeType(mimeType);
                }

                // 拡張子が取得できずにいる場合は、"dat"を使う。
                if (XmlUtils.isEmpty(extension)) {
                	extension = "dat";
                }

                CvConvertItem item = new CvConvertItem();
                // Each blob gets a fresh item filled for "data" with the chosen extension, so the
                // context names a separate data file for every attachment.
                context.fillOutgoingItem(item, "data", extension);

                // 実データを保存
                CmUtils.saveBufferToFile(context.makeExternalFilePath(item.externalRef, true), data);

                String relativePath = context.makeExternalFilePathRelative(item.externalRef);
                // ref is stored relative to the external directory, matching the incoming
                // converter, which rejects absolute paths and ".." segments.
                element.setAttribute("ref", relativePath);
			}
		}

		// "mime-type"を設定
		if (mimeType != null) {
			element.setAttribute("mime-type", mimeType);
		}

		// "filename"を設定
		if (filename != null) {
			element.setAttribute("filename", filename);
		}

		parentElement.appendChild(element);
	}

}
