/*
 * Exports team share settings, and does so only for a CvAtCollaboConvertContext, producing the
 * layout that the incoming share-settings converter reads. generateValueElement writes a
 * "received" map model as a map-value element and a "sending" node model as an array-value
 * element; everything else goes to the parent value-list converter. generateSendingValueElement
 * writes each child's data blob to its own external file and records the file's relative path in a
 * ref attribute, along with send-back, rip-off-size and booth attributes.
 */
package com.zenvitec.cv.xml.collabosettings;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.valuelist.CvValueListOutgoingSubconverter;
import com.zenvitec.df.model.IModel;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

 /**
 * チーム設定をエクスポートするためのサブコンバータです。
 */
public class CvCollaboSettingsOutgoingSubconverter 
	extends CvValueListOutgoingSubconverter {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void convert(CvConvertItem item)  {
		
		// コンバートコンテキストをチェック
		if(item.context instanceof CvAtCollaboConvertContext) {
			super.convert(item);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Element generateValueElement(Document doc, Object propValue, String propName, CvDirectoryConvertContext context) {

		// 「received」プロパティを処理
		if( "received".equals(propName) && (propValue instanceof IModel)) {
			IModel recievedModel = (IModel)propValue;
			// A received value that is not a "map" model skips this branch and is written by the
			// parent implementation instead.
			if( "map".equals( recievedModel.getModelType() ) ) {
				Element valueElem = doc.createElementNS(namespaceURI(), "map-value");
	
				// 子要素の追加
				addChildValues(valueElem, (IModel)propValue, context);
	
				// key属性の設定
				valueElem.setAttribute("key", propName);
	
				return valueElem;
			}			
		}
		// 「sending」プロパティを処理
		else if("sending".equals(propName) && (propValue instanceof IModel)) {
			IModel sendingModel = (IModel)propValue;		
			// Only a "node" model gets the sending layout; any other model type under this key
			// falls back to the parent implementation.
			if( "node".equals( sendingModel.getModelType() ) ) {
				return generateSendingValueElement(doc, sendingModel, propName, context);
			}
		}
		
		// 親クラスの実装
		return super.generateValueElement(doc, propValue, propName, context);
	}

	/**
	 * Emits one sending-data element per child, in sibling order, under an array-value element
	 * carrying the key. A child with a missing or empty blob still yields an element, just without
	 * a ref attribute.
	 */
	Element generateSendingValueElement(Document doc, IModel element, String key, CvDirectoryConvertContext context) {
		Element rootElem = doc.createElementNS(namespaceURI(), "array-value");
		rootElem.setAttribute("key", key);
		
		for(IModel child=element.getFirstChild(); child!=null; child=child.getNextSibling()) {
			Element sendingDataElem = doc.createElementNS(namespaceURI(), "sending-data");

			// ファイルを確保しURLをエレメントに設定
			Blob fileBlob = child.getPropertyAsBlob("data");
			if(fileBlob != null && fileBlob.getData().length > 0) {
				CvConvertItem sendingDataItem = new CvConvertItem();
				// Each non-empty blob gets a fresh external item from the context, with prefix
				// "sending" and extension "dat", so every blob is written to its own file.
				context.fillOutgoingItem(sendingDataItem, "sending", "dat");
	
				File externalFilePath = context.makeExternalFilePath(sendingDataItem.externalRef, true);
				// The file is saved before the ref is set, so a failed save leaves no ref
				// attribute pointing at a missing file.
				CmUtils.saveBufferToFile(externalFilePath, fileBlob.getData());
				sendingDataElem.setAttribute("ref", context.makeExternalFilePathRelative(sendingDataItem.externalRef));
			}
			
			boolean sendBack = child.getPropertyAsBool("sendBack", false);
			// send-back is always written, with false as the default, so the exact "true" check on
			// import restores the flag.
			sendingDataElem.setAttribute("send-back", sendBack ? "true" : "false");
			String ripOffSize = child.getPropertyAsString("ripOffSize");
			// rip-off-size and booth are written only when the child has those properties, so
			// absent values stay absent after a round trip.
			if(ripOffSize != null) {
				sendingDataElem.setAttribute("rip-off-size", ripOffSize);
			}			
			String boothID = child.getPropertyAsString("boothID");
			if(boothID != null) {
				sendingDataElem.setAttribute("booth", boothID);
			}
			
			rootElem.appendChild(sendingDataElem);			
		}
		return rootElem;		
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String namespaceURI( ) {
		// Must match the namespace used by the incoming share-settings converter, or the two sides
		// will not recognize each other's elements.
		return "http://xmlns.zenvitec.com/noteanytime/sharesettings/1.0";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String targetModelType( ) {
		return "MMJNsShareSettings";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String targetFilePrefix( ) {
		return "sharesettings";
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String targetExtension( ) {
		return "xml";
	}
}
