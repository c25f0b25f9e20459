/*
 * Imports the team share-settings value list, and does so only when the conversion runs in a
 * CvAtCollaboConvertContext. It reuses the parent value-list parsing for every property except
 * two. A "received" map-value becomes a "map" model filled by parseChildValues. A "sending"
 * array-value becomes a "node" model whose children parseSendingValue builds from external data
 * files; each file path is resolved against the context directory and checked with
 * isInsideDirectory before it is read. After the parent conversion finishes, an optional delegate
 * found in the context options receives the resulting model.
 */
package com.zenvitec.cv.xml.collabosettings;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.ICvProcessCollaboSettings;
import com.zenvitec.cv.xml.valuelist.CvValueListIncomingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

 /**
 * チーム設定をインポートするためのサブコンバータです。 
 */
public class CvCollaboSettingsIncomingSubconverter 
	extends CvValueListIncomingSubconverter {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void convert(CvConvertItem item)  {
		
		// コンバートコンテキストをチェック
		if(item.context instanceof CvAtCollaboConvertContext) {
			// The parent conversion runs first, so the delegate below sees item.model only after
			// the parent conversion has processed it.
			super.convert(item);
			// 処理デリゲートがあれば、処理を実行
			if (item.context.options != null) {
				Object delegate = item.context.options.get("ProcessCollaboSettingsDelegate");
				if (delegate != null) {
					// The option value is cast without a type check, so anything stored under this
					// key must implement ICvProcessCollaboSettings or a ClassCastException is
					// thrown.
					ICvProcessCollaboSettings processCollaboSettingsDelegate = (ICvProcessCollaboSettings)delegate;
					processCollaboSettingsDelegate.processCollaboSettings(item.model);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void parseValueElement(Element valueElem, IModel parentModel,
			CvDirectoryConvertContext context) {
		
		String propName = valueElem.getAttribute("key");
		if(propName != null) {
			// 「received」プロパティを処理
			if("received".equals(propName)) {
				// A "received" key on any other element name is not intercepted and falls through
				// to the parent parser at the end.
				if("map-value".equals(valueElem.getLocalName())) {
					IModel mapModel = parentModel.getModelManager().newModel("map");
					parseChildValues(valueElem, mapModel, context);
					parentModel.setProperty(propName, mapModel);
					return;
				}				
			}
			// 「sending」プロパティを処理
			else if("sending".equals(propName)) {
				if("array-value".equals(valueElem.getLocalName())) {
					// The "node" model acts as a container; parseSendingValue adds one child per
					// usable sending-data element, in document order, before the container is set
					// as the property.
					IModel nodeModel = parentModel.getModelManager().newModel("node");
					parseSendingValue(valueElem, nodeModel, context);
					parentModel.setProperty(propName, nodeModel);
					return;
				}
			}
		}

		// 親クラスの実装
		super.parseValueElement(valueElem, parentModel, context);
	}

	/**
	 * sendingをパースします. 
	 * @param valueElem
	 * @param nodeModel
	 * @param context
	 */
	private void parseSendingValue(Element valueElem, IModel nodeModel,
			CvDirectoryConvertContext context) {
        IModelManager modelManager = nodeModel.getModelManager();

        NodeList childs = valueElem.getChildNodes();
		int length = childs.getLength();
		// Only element children whose local name is sending-data are used; text, comments and
		// other elements are skipped.
		for(int i = 0; i < length; i++) {
			Node node = childs.item(i);
			if(node == null || node instanceof Element == false) {
				continue;
			}
			Element childElem = (Element)node;
			String elemName = childElem.getLocalName();
			if("sending-data".equals(elemName) == false) {
				continue;
			}

            String fileRelativePath = childElem.getAttribute("ref");
            if(fileRelativePath != null)    {
                // ファイル読み込み
                File fileAbsPath = new File(context.directory, fileRelativePath);
                // A ref that resolves outside the context directory is skipped with a debug
                // message. For example, with directory /d, the ref ../x canonicalizes to /x, which
                // fails the prefix test, so no child model is made for it.
                if (!isInsideDirectory(new File(context.directory, ""), fileAbsPath)) {
                	CmLog.debug("[WARN] sending data is not found - {0}", fileRelativePath);
                    continue;
                }
                Blob fileBlob = new Blob(CmUtils.loadFileInBuffer(fileAbsPath), CmUtils.getMimeType(fileAbsPath));
                // データ評価
                if (fileBlob.getData().length == 0) {
                	CmLog.debug("[WARN] sending data is not found - {0}", fileRelativePath);
                    continue;
                }
                // MimeTypeは固定値とする
                fileBlob.setMimeType("application/octet-stream");

                IModel sendingDataModel = modelManager.newModel("shareSendingData");
                // 項目の読み取り
                sendingDataModel.setProperty("data", fileBlob);

                String send_back = childElem.getAttribute("send-back");
                if(send_back != null ) {
                        // sendBack is true only for the exact text "true"; "TRUE", "1" or an empty
                        // value all store false.
                        sendingDataModel.setProperty("sendBack","true".equals(send_back)) ;
                }
                String rip_off_size = childElem.getAttribute("rip-off-size");
                if (rip_off_size != null ) {
                        // rip-off-size is stored as the raw string without numeric parsing.
                        sendingDataModel.setProperty("ripOffSize",rip_off_size);
                }
                String booth_id = childElem.getAttribute("booth");
                if (booth_id != null ) {
                        sendingDataModel.setProperty("boothID",booth_id);
                }
                // モデル追加
                nodeModel.add(sendingDataModel);
            }
		}
	}

	/**
	 * ファイルがディレクトリ配下にあるかどうかを判定します.
	 * @param base ディレクトリ
	 * @param file ファイル
	 * @return 配下にあればtrue
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			// Canonical paths resolve "." and ".." segments and symbolic links, so a ref such as
			// sub/../../x is judged by where it really points, not by its spelling.
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator is appended so that a sibling directory does not pass a plain prefix
			// test: with base /data, the path /data2/f does not start with "/data/" and is
			// rejected.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			// If either path cannot be canonicalized, the file is treated as outside the directory
			// and its entry is skipped.
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String namespaceURI( ) {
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
	public int targetModelVersion( ) {
		// The model version produced by this import is 2.
		return 2;
	}
}
