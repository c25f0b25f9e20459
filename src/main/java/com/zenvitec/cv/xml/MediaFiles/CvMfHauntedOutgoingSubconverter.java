/*
 * Writes a flat model back out as an mfcompat XML file, the reverse of the incoming mfcompat
 * converter. convert builds a new document, adds the XML declaration as a processing instruction,
 * appends the root built by generateHauntedElement, and saves the result to the item's external
 * path. Each property whose name does not start with '!' becomes one entry element, with the
 * property name as ticket and its string value as serverid.
 */
package com.zenvitec.cv.xml.MediaFiles;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvMfHauntedOutgoingSubconverter implements ICvSubconverter {

	@Override
	public String getKey() {
		return CvMfHauntedDef.MODELTYPE;
	}

	@Override
	public boolean accept(CvConvertItem item) {
		//	コンテキストチェック
		CvDirectoryConvertContext curContext = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if(curContext == null)
			return false;

		//	変換対象の情報を設定
		curContext.fillOutgoingItem(item, CvMfHauntedDef.FILE_PREFIX, CvMfHauntedDef.FILE_EXTENSION);
		return true;
	}

	@Override
	public void convert(CvConvertItem item) {
		CvDirectoryConvertContext curContext = (CvDirectoryConvertContext)item.context;

		//文書作成
		Document doc = XmlUtils.newDocument();
		// The declaration is appended before the root so that it comes first in the saved
		// document.
		doc.appendChild(doc.createProcessingInstruction(CvMfHauntedDef.XML_TYPE, CvMfHauntedDef.XML_PROCINSTRUCTION));

		//文書完成
		Element rootElem = generateHauntedElement(doc, item.model, curContext);
		doc.appendChild(rootElem);

		//保存
		File filePath = curContext.makeExternalFilePath(item.externalRef, true);
		XmlUtils.saveXMLFile(doc, filePath);
	}

	//	以下、サブルーチン（主にforの独立化）
	//
	private Element generateHauntedElement(Document doc, IModel media, CvDirectoryConvertContext curContext) {

		Element root = doc.createElementNS(CvMfHauntedDef.NAMESPACE_URI, CvMfHauntedDef.ELEMENT_ROOT);

		//	モデルの key/value にアクセス
		for(String ticket : media.getAllPropertyNames()){

			//	!始まりの予約フィールドを無視する
			if(ticket.charAt(0) == '!')
				continue;
			//	値取得
			String serverID = media.getPropertyAsString(ticket);
			// Example: a property T1 with value S1 yields an entry element with ticket T1 and
			// serverid S1.
			Element entry = doc.createElementNS(CvMfHauntedDef.NAMESPACE_URI, CvMfHauntedDef.ELEMENT_ENTRY);
			entry.setAttribute(CvMfHauntedDef.ATTR_TICKET, ticket);
			entry.setAttribute(CvMfHauntedDef.ATTR_SERVER_ID, serverID);
			root.appendChild(entry);
		}
		return root;
	}
}
