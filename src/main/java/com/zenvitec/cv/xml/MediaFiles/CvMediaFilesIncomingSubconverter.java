/*
 * Reads a media files XML file into a model. convert loads the file named by the item, requires a
 * mediafiles root in the namespace, and passes that root to parseMediaFilesElement, which adds one
 * child model per record, keyed by the record's ticket. A record with a local ID also has its
 * local-collection fields copied into the model held by the MfLocalConverter singleton, so a
 * conversion changes state outside the item. convert casts the context without the check that
 * accept makes, so it should only follow a true accept. parseMediaFileElementForVideoUnit builds
 * the same kind of ticket entry from a mediafiles element nested inside a unit element.
 */
package com.zenvitec.cv.xml.MediaFiles;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.video.compat.MfLocalConverter;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * メディアファイルのCV変換部xml => model
 */
public class CvMediaFilesIncomingSubconverter implements ICvSubconverter {

	/*
	 * @see com.zenvitec.cv.ICvSubconverter#getKey()
	 */
	@Override
	public String getKey() {
		return CvMediaFilesDef.FILE_PREFIX;
	}

	/*
	 * @see com.zenvitec.cv.ICvSubconverter#accept(com.zenvitec.cv.CvConvertItem)
	 */
	@Override
	public boolean accept(CvConvertItem item) {
		//	コンテキストチェック
		CvDirectoryConvertContext curContext = CmUtils.as(item.context, CvDirectoryConvertContext.class);
		if(curContext == null)
			return false;

		//	変換対象の情報を設定
		curContext.fillIncomingItem(item, CvMediaFilesDef.FILE_PREFIX);
		return true;
	}

	/*
	 * @see com.zenvitec.cv.ICvSubconverter#convert(com.zenvitec.cv.CvConvertItem)
	 */
	@Override
	public void convert(CvConvertItem item) {
		// This cast is unchecked, so a context that accept would reject throws ClassCastException
		// here.
		CvDirectoryConvertContext curContext = (CvDirectoryConvertContext)item.context;

		//	ファイルを読み込む
		File filePath = curContext.makeExternalFilePath(item.externalRef, false);
		Document doc = XmlUtils.loadXMLFile(filePath);

		//	ドキュメントの構造に文句がある場合は例外を投げる
		Element rootElem = XmlUtils.Incoming.getChildElementByName(doc, CvMediaFilesDef.ELEMENT_MEDIAFILES, CvMediaFilesDef.NAMESPACE_URI);
		// A file without the mediafiles root in this namespace fails with CV0001 and does not
		// yield an empty model.
		if(rootElem == null){
			String errString = String.format("invalid file. root element is null for %s", CvMediaFilesDef.FILE_PREFIX);
			throw new CmException("CV0001", errString);
		}

		//	パース、モデルの構築
		parseMediaFilesElement(rootElem, item.model, curContext);
	}

		//	以下、サブルーチン---------------------------------------------------------
		//
		void parseMediaFilesElement(Element rootElem, IModel mediafilesModel, CvDirectoryConvertContext curContext){

			//	モデルバージョンはこの時点の物にしておく
			mediafilesModel.setVersion(1);

			//	要素を読む
			final NodeList mfElem = XmlUtils.Incoming.listChildElementsByName(rootElem, CvMediaFilesDef.ELEMENT_MEDIAFILE, CvMediaFilesDef.NAMESPACE_URI);
			// With no records, the model keeps only its version. Records are handled in document
			// order, so a later record with the same ticket is set after the earlier one.
			if (mfElem != null) {
				for (int i = 0; i < mfElem.getLength(); i++) {
					Node nde = mfElem.item(i);
					if (nde != null) {
						parseMediaFileElement((Element) nde, mediafilesModel, curContext);
					}
				}
			}
		}

		/**
		 * Example: a record with ticket T1 and local_id L1 becomes property T1 of the outer model,
		 * holding a mediafiles model with localID L1. server_id and server_name are absent, so
		 * getAttribute returns empty strings for them and they stay unset.
		 */
		void parseMediaFileElement(Element mfElem, IModel mediafilesModel, CvDirectoryConvertContext curContext){


			//	エントリ追加
			String ticketVal = mfElem.getAttribute(CvMediaFilesDef.TICKET);
			if( XmlUtils.isEmpty(ticketVal) )
				return;	//	ticketが無いものはサルベージする必要なし
			String localIDVal = mfElem.getAttribute(CvMediaFilesDef.ATTR_LOCALID);
			String serverIDVal = mfElem.getAttribute(CvMediaFilesDef.ATTR_SERVERID);
			String serverNameVal = mfElem.getAttribute(CvMediaFilesDef.ATTR_SERVERNAME);

			// The child uses the same model type as the outer model and is attached before its
			// fields are set, so it stays attached even if local-collection handling returns
			// early.
			IModel mediafileModel = mediafilesModel.getModelManager().newModel("mediafiles");
			mediafileModel.setVersion(1);
			mediafilesModel.setProperty(ticketVal, mediafileModel);

			// The local-collection copy runs only when a local ID exists, because that ID names
			// the property in the local collections model.
			if(XmlUtils.isEmpty(localIDVal)==false) {
				mediafileModel.setProperty("localID", localIDVal);

				//	ローカルDB用
				parseMfLocalCollectionElement(mfElem, localIDVal);
			}
			if(XmlUtils.isEmpty(serverIDVal)==false)
				mediafileModel.setProperty("serverID", serverIDVal);
			if(XmlUtils.isEmpty(serverNameVal)==false)
				mediafileModel.setProperty("serverName", serverNameVal);
		}

		/**
		 * Stores the gathered values as the local file record of localIDVal in the system settings
		 * (MMJMfLocalCollections); a record whose file name or data size is empty is not stored.
		 */
		void parseMfLocalCollectionElement(Element mfElem, String localIDVal){

			//	エントリ選択(ElementはNULL文字列の場合もある)
			NodeList entryNodeList = mfElem.getElementsByTagName(CvMediaFilesDef.ELEMENT_MEDIAFILE_LID);
			// The first local-collection descendant is checked only for its presence. The field
			// values are then searched from the record element itself.
			if(entryNodeList == null || entryNodeList.getLength()==0)
				return;
			Element entryElem = (Element)entryNodeList.item(0);
			if(entryElem == null)
				return;

			//	必要なデータだけ取得

			//	1.カラムを、dictionaryのkey/valueテーブルに変換
			final Map<String, String> catFieldNameTable = new HashMap<String, String>() {{
				put(CvMediaFilesDef.ATTR_UUID, "uuid");
				put(CvMediaFilesDef.ATTR_FILENAME, "fileName");
				put(CvMediaFilesDef.ATTR_IDENTIFIER, "identifier");
				put(CvMediaFilesDef.ATTR_DATASIZE, "dataSize");
				put(CvMediaFilesDef.ATTR_CREATION, "creationDate");
				put(CvMediaFilesDef.ATTR_MODIFICATION, "modificationDate");
				put(CvMediaFilesDef.ATTR_SERVER_ID_ACTIVE, "serverIDActive");
				put(CvMediaFilesDef.ATTR_STATUS, "status");
			}};

			//	2.各フィールドの初期値は空文字列
			final Map<String, String> nullEntries = new HashMap<String, String>() {{
				put("uuid", "");
				put("fileName", "");
				put("identifier", "");
				put("dataSize", "");
				put("creationDate", "");
				put("modificationDate", "");
				put("serverIDActive", "");
				put("status", "");
			}};

			//	3.順に見て行って、値がある場合はそれを取得する。
			Iterator<Entry<String, String>> iterator = catFieldNameTable.entrySet().iterator();
			while(iterator.hasNext()){

				Entry<String, String> mapEntry = iterator.next();
				// getElementsByTagName searches all descendants, not only direct children, and
				// only the first match for each tag is used.
				NodeList nodeList = mfElem.getElementsByTagName(mapEntry.getKey());
				if(nodeList == null || nodeList.getLength()==0)
					continue;
				Element elem = (Element)nodeList.item(0);
				if(elem == null)
					continue;
				String val = elem.getTextContent();
				// An empty optional field keeps its empty default.
				if( XmlUtils.isEmpty(val) ){
					// Identity comparison matches here because the map keys are these same
					// constant references. Example: an empty file_name element ends the method
					// with nothing stored, while a missing file_name element only leaves fileName
					// empty.
					if(mapEntry.getKey() == CvMediaFilesDef.ATTR_FILENAME || mapEntry.getKey() == CvMediaFilesDef.ATTR_DATASIZE)	//	ファイル名とファイルサイズは必須
						return;
					continue;
				}
				// Iteration order of a HashMap is not fixed, but an empty file name or data size
				// returns before anything is stored, whatever that order.
				nullEntries.put(mapEntry.getValue(), val);
			}

			//	4.ローカルファイルの記録(MMJMfLocalCollections)に登録する
			MfLocalConverter localCollections = MfLocalConverter.Companion.getInstance();
			if(localCollections == null)
				return;
			IModel localModel = localCollections.getModel().getModelManager().newModel("mediafiles");
			localModel.setVersion(1);
			for(Entry<String, String> entry : nullEntries.entrySet())
				localModel.setProperty(entry.getKey(), entry.getValue());
			// The record is keyed by MfLocalConverter.getPropName(localIDVal), so a second record
			// with the same local ID is set under the same key.
			localCollections.getModel().setProperty(MfLocalConverter.getPropName(localIDVal), localModel);
		}


		/**
		 * The first mediafiles descendant of the unit supplies the IDs as attributes, and a new
		 * mediafiles model is set as the unit's mediafiles property with a single entry under
		 * ticketVal. Unlike parseMediaFileElement, the ticket comes from the caller and no
		 * local-collection record is written.
		 */
		public static void parseMediaFileElementForVideoUnit(Element unitElem, final IModel unitModel, final CvDirectoryConvertContext curContext, String ticketVal){
			//	エントリ選択(ElementはNULL文字列の場合もある)
			NodeList entryNodeList = unitElem.getElementsByTagName(CvMediaFilesDef.ELEMENT_MEDIAFILES);
			if(entryNodeList == null || entryNodeList.getLength()==0)
				return;
			Element entryElem = (Element)entryNodeList.item(0);
			if(entryElem == null)
				return;

			String localIDVal = entryElem.getAttribute(CvMediaFilesDef.ATTR_LOCALID);
			String serverIDVal = entryElem.getAttribute(CvMediaFilesDef.ATTR_SERVERID);
			String serverNameVal = entryElem.getAttribute(CvMediaFilesDef.ATTR_SERVERNAME);

			IModel mediafilesModel = unitModel.getModelManager().newModel("mediafiles");
			// A null model from the manager ends the method. If only the second creation fails,
			// the unit keeps an empty mediafiles model, since that model is attached before the
			// second one is created.
			if(mediafilesModel == null)
				return;
			mediafilesModel.setVersion(1);
			unitModel.setProperty("mediafiles", mediafilesModel);

			IModel mediafileModel = unitModel.getModelManager().newModel("mediafiles");
			if(mediafileModel == null)
				return;
			mediafilesModel.setProperty(ticketVal, mediafileModel);

			if(XmlUtils.isEmpty(localIDVal)==false)
				mediafileModel.setProperty("localID", localIDVal);
			if(XmlUtils.isEmpty(serverIDVal)==false)
				mediafileModel.setProperty("serverID", serverIDVal);
			if(XmlUtils.isEmpty(serverNameVal)==false)
				mediafileModel.setProperty("serverName", serverNameVal);
		}
}
