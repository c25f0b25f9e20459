/*
 * Reads a recordings XML file from a converted document directory and builds a recordings model
 * from it, with one recording sub-model stored under each recording's ticket. accept binds the
 * item to a directory convert context and prepares it as an incoming "recordings" item. convert
 * then loads the file at the item's external path, checks the root element, and hands each
 * recording child to the per-recording parser. A recording is kept only if it has a ticket and
 * either a ref to an existing media file inside the document directory or a file-id; a referenced
 * file is copied into the voice cache. Known attributes become "$"-prefixed properties, the rest
 * are kept under $unknownProperties, and nested index elements become a dictionary under $indexes.
 */
package com.zenvitec.cv.xml.voice;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.VcUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CvRecordingsIncomingSubconverter implements ICvSubconverter {
    /**
     * Builds a fresh map on every call from each recording attribute name to the model property it
     * corresponds to; "ref" is not among the entries.
     */
    public static Map<String, Object> knownRecordingAttributeAndPropertyDictionary() {
        return new HashMap<String, Object>() {{
           put("ticket",       "$ticket");
           put("mime-type",    "$mimeType");
           put("server-type",  "$serverType");
           put("url",          "$url");
           put("title",        "$title");
           put("file-id",      "$fileId");
           put("room-id",      "$roomId");
           put("user-id",      "$userId");
           put("page-id",      "$pageId");
           put("nickname",     "$nickname");
           put("start-date",   "$startDate");
           put("duration",     "$duration");
        }};
    }
    /**
     * Same kind of mapping for index elements; note that "index-id" corresponds to "$id", not
     * "$indexId".
     */
    public static Map<String, Object> knownRecordingIndexAttributeAndPropertyDictionary() {
        return new HashMap<String, Object>() {{
           put("index-id",     "$id");
           put("title",        "$title");
           put("start-time",   "$startTime");
           put("end-time",     "$endTime");
           put("page-id",      "$pageId");
        }};
    }

    public boolean accept(CvConvertItem item) {
        // Items whose context is not a directory convert context are refused, leaving them to
        // other subconverters; fillIncomingItem prepares the item under the "recordings" key
        // before true is returned.
        final CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (context == null) {
            return false;
        }

        context.fillIncomingItem(item, "recordings");

        return true;
    }

    public void convert(CvConvertItem item) {
        // The unchecked cast depends on accept having returned true for this same item; any other
        // context type would throw ClassCastException here.
        final CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;

        // recordings ファイルをロードする
        final Document recordingsDoc = XmlUtils.loadXMLFile(context.makeExternalFilePath(item.externalRef,false));
        final Element recordingsElem  = recordingsDoc.getDocumentElement();

        // Both the local name and the namespace must match, so a recordings root in another
        // namespace is rejected with CV0002 before the model is touched.
        if (!"recordings".equals(recordingsElem.getLocalName()) || !"http://xmlns.zenvitec.com/noteanytime/recordings/1.0".equals(recordingsElem.getNamespaceURI())) {
            throw new CmException("CV0002", "invalid file. root element is " + recordingsElem.getLocalName() + " (" + recordingsElem.getNamespaceURI() + "); expected: recordings");
        }

        parseRecordingsElement(recordingsElem, item.model, context);
    }

    private void parseRecordingsElement(Element recordingsElem, IModel recordingsModel, CvDirectoryConvertContext context) {
        // The version is set before any recording is read, so even a file with no recording
        // children yields a model at version 1.
        recordingsModel.setVersion(1);

        // recording 要素ごとに recordingsModel へ追加してゆく

        final NodeList recordingList = XmlUtils.Incoming.listChildElementsByName(recordingsElem, "recording", "http://xmlns.zenvitec.com/noteanytime/recordings/1.0");
        // A null list adds nothing, and non-element entries are skipped by the null check on the
        // cast.
        if (recordingList != null) {
            int len = recordingList.getLength();
            for (int i = 0; i < len; ++i) {
                final Element recordingElem = CmUtils.as(recordingList.item(i), Element.class);
                if (recordingElem != null) {
                    parseRecordingElement(recordingElem, recordingsModel, context);
                }
            }
        }
    }

    /**
     * Parses one recording element into a new recording model under recordingsModel. It returns
     * without creating any model if the ticket is empty, the ref points outside the directory or
     * at a missing file, or neither ref nor file-id is given.
     */
    private void parseRecordingElement(Element recordingElem, IModel recordingsModel, CvDirectoryConvertContext context) {
        // $unknownProperties の生成のために既知の属性名を記録しておく

        final List<String> knownAttrList = new ArrayList();
        knownAttrList.add("ticket");
        final String ticketStr = recordingElem.getAttribute("ticket");
        if (XmlUtils.isEmpty(ticketStr)) {
            // ticket の無い recording は格納できない
            return;
        }

        // 実ファイルへのパスがあって、まだそのファイルが存在していることを確認する
        knownAttrList.add("ref");
        File sourceMediaFile     = null;
        String fileIdStr         = null;
        final String refPathStr  = recordingElem.getAttribute("ref");
        if (!XmlUtils.isEmpty(refPathStr)) {
            sourceMediaFile = new File(context.directory, refPathStr);
            // Canonical paths resolve ".." segments and links, so a ref such as "../other/a.m4a"
            // that escapes the directory is refused before any file access.
            if (!isInsideDirectory(sourceMediaFile, new File(context.directory, "."))) {
                CmLog.warn("[WARN] recording data is outside of the document directory - %s", refPathStr);
                return;
            }
            if (!sourceMediaFile.exists()) {
                CmLog.warn("[WARN] recording data is not found - %s", refPathStr);
                return;
            }
        } else {
            knownAttrList.add("file-id");
            fileIdStr = recordingElem.getAttribute("file-id");
            if (XmlUtils.isEmpty(fileIdStr)) {
                // ref も file-id もない録音は読み込まない
                return;
            }
        }

        final Element indexesElem              = childIndexesElement(recordingElem);
        // The indexes are parsed before the model exists; a missing indexes child leaves indexDict
        // null and no $indexes property is set.
        final Map<String, Object> indexDict    = (indexesElem != null) ? parseIndexesElement(indexesElem) : null;

        final IModel recordingModel            = recordingsModel.getModelManager().newModel("recording");
        recordingModel.setVersion(1);
        // The ticket becomes the property name inside the recordings model rather than an
        // attribute of the recording, which is how the outgoing side recovers it.
        recordingsModel.setProperty(ticketStr, recordingModel);

        // 以下、recordingElem と recordingModel の間で属性情報を複写

        knownAttrList.add("url");
        XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$url",         "url");

        knownAttrList.add("title");
        XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$title",       "title");

        knownAttrList.add("mime-type");
        XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$mimeType",    "mime-type");

        knownAttrList.add("server-type");
        if (sourceMediaFile != null) {
            // 同梱されたファイルの場合、キャッシュディレクトリにコピー
            final String cacheFilenameStr = MediaUtil.createCacheFileName(ticketStr, ".m4a");
            // The cache name is derived from the ticket with an .m4a suffix, and the copy lives in
            // the voice cache directory so the model refers to it only through $cacheFilename.
            CmUtils.copyFile(sourceMediaFile, new File(VcUtil.getCacheDir(), cacheFilenameStr));

            recordingModel.setProperty("$cacheFilename", cacheFilenameStr);
            // $ticketType is 0 for a recording whose media was copied from ref and 1 for one
            // described only by file-id.
            recordingModel.setProperty("$ticketType",    0);
        } else {
            // recordings 内に記述された file-id に対して
            if (fileIdStr != null) {
                recordingModel.setProperty("$fileId", fileIdStr);
                recordingModel.setProperty("$ticketType", 1);
            }
            // server-type is read only on this branch, so it is stored only for recordings without
            // a bundled file.
            XmlUtils.Incoming.getAttributeAsInt(recordingElem, recordingModel, "$serverType", "server-type");
        }

        knownAttrList.add("room-id");
        XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$roomId",      "room-id");

        knownAttrList.add("user-id");
        XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$userId",      "user-id");

        knownAttrList.add("page-id");
        XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$pageId",      "page-id");

        knownAttrList.add("nickname");
        XmlUtils.Incoming.getAttributeAsString(recordingElem, recordingModel, "$nickname",    "nickname");

        knownAttrList.add("start-date");
        // 0.0 is passed as the fallback for start-date and duration.
        XmlUtils.Incoming.getAttributeAsDouble(recordingElem, recordingModel, "$startDate",   "start-date", 0.0);

        knownAttrList.add("duration");
        XmlUtils.Incoming.getAttributeAsDouble(recordingElem, recordingModel, "$duration",    "duration",   0.0);

        // 上記以外は $unknownProperties に格納
        final Map<String, String> othersDict = new HashMap();
        // Names are compared by their qualified node name, so a prefixed attribute never matches a
        // known name and is always kept as unknown.
        NamedNodeMap attributes = recordingElem.getAttributes();
        int len = attributes.getLength();
        for (int i = 0; i < len; ++i) {
            final Node       attr     = attributes.item(i);
            final String nodeName = attr.getNodeName();
            CmLog.debug("nodeName = %s", nodeName);
            if (!knownAttrList.contains(nodeName)) {
                final String value = attr.getNodeValue();
                CmLog.debug("value = %s", value);
                othersDict.put(nodeName, value);
            }
        }
        // $unknownProperties is set only when at least one attribute was left over, so its absence
        // means there were none.
        if (othersDict.size() > 0) {
            recordingModel.setProperty("$unknownProperties", othersDict);
        }

        if (indexDict != null) {
            recordingModel.setProperty("$indexes", indexDict);
        }
    }

    /**
     * Checks that file resolves to a path strictly below baseDir. Adding the separator stops a
     * sibling such as "/doc-old/a.m4a" from matching base "/doc", and baseDir itself never counts
     * as inside. An IOException while canonicalising yields false, so the recording is skipped.
     */
    private static boolean isInsideDirectory(File file, File baseDir) {
        try {
            final String basePath = baseDir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            final String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(basePrefix);
        } catch (IOException e) {
            return false;
        }
    }

    private Element childIndexesElement(Element parentElem) {
        return XmlUtils.Incoming.getChildElementByName(parentElem, "indexes", "http://xmlns.zenvitec.com/noteanytime/recordings/1.0");
    }

    /**
     * Returns a map from index-id to a property dictionary for each index element, or null when no
     * index list is found. HashMap put semantics apply, so an index with no index-id is stored
     * under the null key and indexes sharing an id keep only the last one.
     */
    private Map<String, Object> parseIndexesElement(Element indexesElem) {
        final NodeList indexList = XmlUtils.Incoming.listChildElementsByName(indexesElem, "index", "http://xmlns.zenvitec.com/noteanytime/recordings/1.0");
        if (indexList == null) {
            return null;
        }

        final int len = indexList.getLength();
        final Map<String, Object> indexDict = new HashMap(len);
        for (int i = 0; i < len; ++i) {
            final Element indexElem = CmUtils.as(indexList.item(i), Element.class);
            if (indexElem != null) {
                final List<String>        knownAttrList = new ArrayList();
                final Map<String, Object> propertyDict  = new HashMap();

                // index の既知属性を取り出す
                knownAttrList.add("index-id");
                // getAttributeNode tells an absent attribute from an empty one: an empty index-id,
                // title or page-id is stored as "", while an absent one is left out of the
                // dictionary.
                final Attr    indexIdAttr      = indexElem.getAttributeNode("index-id");
                final String  indexId          = (indexIdAttr  != null) ? indexIdAttr.getValue() : null;

                knownAttrList.add("title");
                final Attr    titleAttr        = indexElem.getAttributeNode("title");
                final String  title            = (titleAttr    != null) ? titleAttr.getValue()   : null;

                knownAttrList.add("start-time");
                final double  startTime        = CmUtils.toDouble(indexElem.getAttribute("start-time"), 0.0);

                knownAttrList.add("end-time");
                final double  endTime          = CmUtils.toDouble(indexElem.getAttribute("end-time"),   0.0);

                knownAttrList.add("page-id");
                final Attr    pageIdAttr       = indexElem.getAttributeNode("page-id");
                final String  pageId           = (pageIdAttr != null) ? pageIdAttr.getValue()   : null;

                if (indexId != null) {
                    propertyDict.put("$id",        indexId);
                }
                if (title   != null) {
                    propertyDict.put("$title",     title);
                }
                propertyDict.put("$startTime",     startTime);
                propertyDict.put("$endTime",       endTime);
                if (pageId  != null) {
                    propertyDict.put("$pageId",    pageId);
                }

                // 上記以外は $unknownProperties に格納
                final Map<String, String> othersDict = new HashMap();
                NamedNodeMap attributes = indexElem.getAttributes();
                int len2 = attributes.getLength();
                for (int j = 0; j < len2; ++j) {
                    final Node       attr     = attributes.item(j);
                    final String nodeName = attr.getNodeName();
                    CmLog.debug("nodeName = %s", nodeName);
                    if (!knownAttrList.contains(nodeName)) {
                        final String value = attr.getNodeValue();
                        CmLog.debug("value = %s", value);
                        othersDict.put(nodeName, value);
                    }
                }
                if (othersDict.size() > 0) {
                    propertyDict.put("$unknownProperties", othersDict);
                }

                indexDict.put(indexId, propertyDict);
            }
        }

        return indexDict;
    }

    /**
     * The same key is used by the outgoing converter, pairing the two directions.
     */
    public String getKey() { return "recordings"; }

};

// EOF
