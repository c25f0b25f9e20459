/*
 * Reads an mfcompat XML file into a flat model that maps each entry's ticket attribute to its
 * server ID string. convert loads the file behind the item's external reference, requires the
 * mfcompat root in the namespace, and parseHauntedElement then sets one property per entry. accept
 * fills the item using the MfKarma model type, while getKey reports the mfcompat prefix.
 */
package com.zenvitec.cv.xml.MediaFiles;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CvMfHauntedIncommingSubconverter  implements ICvSubconverter {
	@Override
	public boolean accept(CvConvertItem item) {
		//	コンテキストチェック
		CvDirectoryConvertContext curContext = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if(curContext == null)
			return false;

		//	変換対象の情報を設定
		curContext.fillIncomingItem(item, CvMfHauntedDef.MODELTYPE);
		return true;
	}

	@Override
	public void convert(final CvConvertItem item) {
		// This cast is unchecked, so it relies on accept having found a directory context.
		final CvDirectoryConvertContext curContext = (CvDirectoryConvertContext)item.context;

		//	ファイルを読み込む
		File filePath = curContext.makeExternalFilePath(item.externalRef, false);
		Document doc = XmlUtils.loadXMLFile(filePath);

		//	ドキュメントの構造に文句がある場合は例外を投げる
		Element rootElem = XmlUtils.Incoming.getChildElementByName(doc, CvMfHauntedDef.ELEMENT_ROOT, CvMfHauntedDef.NAMESPACE_URI);
		// A missing or misnamed root fails with CV0001 and does not produce an empty model.
		if(rootElem == null){
			String errString = String.format("invalid file. root element is null for %s", CvMfHauntedDef.FILE_PREFIX);
			throw new CmException("CV0001", errString);
		}

		//	パース、モデルの構築
		parseHauntedElement(rootElem, item.model, curContext);
	}

		//	以下、サブルーチン---------------------------------------------------------
		//
		private void parseHauntedElement(Element rootElem, IModel hauntedModel, final CvDirectoryConvertContext curContext){

			//	ModelVersionは画一的に1
			hauntedModel.setVersion(1);

			//	要素を読み込む
			final NodeList entryElem = XmlUtils.Incoming.listChildElementsByName(rootElem, CvMfHauntedDef.ELEMENT_ENTRY, CvMfHauntedDef.NAMESPACE_URI);
			// With no entry list, the model keeps only its version.
			if (entryElem == null)
				return;

			//	各エントリに対し値のセットを実行
			int entryLength = entryElem.getLength();
			for (int i = 0; i < entryLength; i++) {

				//	エントリ読み込み
				Node nde = entryElem.item(i);
				// Non-element nodes are skipped, so only the remaining nodes are cast.
				if (nde == null || nde instanceof Element==false)
					continue;
				Element entry = (Element)nde;

				//	登録
				String ticket = entry.getAttribute(CvMfHauntedDef.ATTR_TICKET);
				String serverID = entry.getAttribute(CvMfHauntedDef.ATTR_SERVER_ID);
				// Values are set in document order with no check, so a repeated ticket is set
				// again with the later server ID.
				hauntedModel.setProperty(ticket, serverID);
			}
		}

	@Override
	public String getKey() {
		return CvMfHauntedDef.FILE_PREFIX;
	}
}
