/*
 * Writes a recordings model back out as recordings XML, mirroring the attribute mapping used on
 * the incoming side. accept prepares the item as an outgoing "recordings" item with the xml
 * extension. convert builds a new DOM document, fills it from the model, and saves it to the
 * item's external path. Context options decide whether recordings are written at all, whether
 * cached audio is copied next to the XML and referenced by ref, and which tickets are included.
 */
package com.zenvitec.cv.xml.voice;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsDef;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvRecordingsOutgoingSubconverter implements ICvSubconverter {
    public boolean accept(CvConvertItem item) {
        final CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (context == null) {
            return false;
        }

        context.fillOutgoingItem(item, "recordings", "xml");

        return true;
    }

    public void convert(CvConvertItem item) {
        final CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;

        // recordings.xml の生成から始める

        final Document recordingsDoc = XmlUtils.newDocument();
        generateRecordingsElement(recordingsDoc, item.model, context);
        // The file is saved even when the REMOVED option made the generator return early; the root
        // element is appended before that check, so the result is an empty recordings element.
        XmlUtils.saveXMLFile(recordingsDoc, context.makeExternalFilePath(item.externalRef, true));
    }

    private void generateRecordingsElement(Document doc, IModel recordingsModel, CvDirectoryConvertContext context) {
        final Element recordingsElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/recordings/1.0", "recordings");
        doc.appendChild(recordingsElem);

        // When options are present but hold no "included-recordings" entry, includedOption becomes
        // null, which is neither REMOVED nor INCLUDED and so behaves like SHARED.
        VcRecordingsDef.VcConvOption includedOption = VcRecordingsDef.VcConvOption.SHARED;

        // options が無い場合は SHARED として扱う
        Map<String, Object> options = context.options;
        if (options != null) {
            includedOption = (VcRecordingsDef.VcConvOption)options.get("included-recordings");
            if (includedOption == VcRecordingsDef.VcConvOption.REMOVED) {
                return;
            }
        }
        // Only INCLUDED copies cached audio; every other option value writes file-id and
        // server-type instead.
        final boolean includedRecordings = (includedOption == VcRecordingsDef.VcConvOption.INCLUDED);

        List<String> recordingTicketList = null;
        if (options != null) {
            final Object recordingTicketListObj = options.get("recording-tickets");
            // A value that is not a List is ignored, leaving the filter null so every recording is
            // written.
            if (recordingTicketListObj instanceof List) {
                recordingTicketList = (List<String>)recordingTicketListObj;
            }
        }

        // ticket の指定があれば、それに含まれる recording だけを出力する
        for (String key: recordingsModel.getAllPropertyNames()) {
            if (recordingTicketList != null) {
                if (!recordingTicketList.contains(key)) {
                    continue;
                }
            }

            final IModel matchingRecordingModel = recordingsModel.getPropertyAsModel(key);

            // Properties that are null or are not recording models are skipped, so other entries
            // in the recordings model never produce elements.
            if (matchingRecordingModel != null && "recording".equals(matchingRecordingModel.getModelType())) {
                generateRecordingElement(recordingsElem, matchingRecordingModel, key, context, includedRecordings);
            }
        }
    }

    private void generateRecordingElement(Element recordingsElem, IModel recordingModel, String ticket, CvDirectoryConvertContext context, boolean includedRecording) {
        // The ticket is the property key under which the recording was found, restoring what the
        // incoming side used as the key.
        final Element recordingElem = XmlUtils.Outgoing.addElement(recordingsElem, "recording", "http://xmlns.zenvitec.com/noteanytime/recordings/1.0");

        recordingElem.setAttribute("ticket", ticket);

        // The indexes are read here but written last, after every attribute, as the recording's
        // only child element.
        final Map<String, Object> indexal = recordingModel.getPropertyAsDictionary("$indexes");

        XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$url",         "url");
        XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$title",       "title");
        XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$mimeType",    "mime-type");

        // 実体があれば実ファイルであることを示す ref、実体がなければ単に場所を示す file-id や server-type をエクスポートすることになる
        boolean decidedAndExported = false;
        // Each copied recording gets its own outgoing item of kind "recording" with the m4a
        // extension, and ref is written relative to the document so the incoming side can resolve
        // it against the directory.
        if (includedRecording) {
            final String cacheFilename = recordingModel.getPropertyAsString("$cacheFilename");
            if (!XmlUtils.isEmpty(cacheFilename)) {
                final File cacheFile = new File(VcUtil.getCacheDir(), cacheFilename);
                if (cacheFile.exists()) {
                    final CvConvertItem item = new CvConvertItem();
                    context.fillOutgoingItem(item, "recording", "m4a");
                    CmUtils.copyFile(cacheFile, context.makeExternalFilePath(item.externalRef, true));
                    recordingElem.setAttribute("ref", context.makeExternalFilePathRelative(item.externalRef));
                    decidedAndExported = true;
                }
            }
        }

        // If the cache file name is empty or the file no longer exists, this falls back to file-id
        // and server-type, just as when recordings are not included.
        if (!decidedAndExported) {
            XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$fileId", "file-id");
            XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$serverType", "server-type");
        }

        XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$roomId",      "room-id");
        XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$userId",      "user-id");
        XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$pageId",      "page-id");
        XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$nickname",    "nickname");
        XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$startDate",   "start-date");
        XmlUtils.Outgoing.addAttribute(recordingElem, recordingModel, "$duration",    "duration");

        // Unknown attributes are written after the known ones, so one whose name collides with a
        // known attribute overwrites it; for example a file-id that was kept as unknown is written
        // back as file-id even when ref is present.
        final Map<String, Object> others = recordingModel.getPropertyAsDictionary("$unknownProperties");
        if (others != null) {
            for (String nodeName: others.keySet()) {
                CmLog.debug("nodeName = %s", nodeName);
                // The cast to String relies on the dictionary holding strings, as the incoming
                // side stores them.
                final String value = (String)others.get(nodeName);
                CmLog.debug("value = %s", value);
                recordingElem.setAttribute(nodeName, value);
            }
        }
        if (indexal != null) {
            generateIndexesElement(recordingElem, indexal);
        }
    }

    /**
     * The dictionary keys are not written; each index element takes its id only from the "$id"
     * entry of its own dictionary.
     */
    private void generateIndexesElement(Element recordingElem, Map<String, Object> indexDict) {
        final Element indexesElem = XmlUtils.Outgoing.addElement(recordingElem, "indexes", "http://xmlns.zenvitec.com/noteanytime/recordings/1.0");
        for (String key: indexDict.keySet()) {
            final Map<String, Object> obj      = (Map<String, Object>)indexDict.get(key);
            final Element indexElem = XmlUtils.Outgoing.addElement(indexesElem, "index", "http://xmlns.zenvitec.com/noteanytime/recordings/1.0");
            addAttributeFromIndex(indexElem, obj, "$id",        "index-id");
            addAttributeFromIndex(indexElem, obj, "$title",     "title");
            addAttributeFromIndex(indexElem, obj, "$startTime", "start-time");
            addAttributeFromIndex(indexElem, obj, "$endTime",   "end-time");
            addAttributeFromIndex(indexElem, obj, "$pageId",    "page-id");

            final Map<String, String> others = (Map<String, String>)obj.get("$unknownProperties");
            if (others != null) {
                for (String nodeName: others.keySet()) {
                    CmLog.debug("nodeName = %s", nodeName);
                    final String value = others.get(nodeName);
                    CmLog.debug("value = %s", value);
                    indexElem.setAttribute(nodeName, value);
                }
            }
        }
    }

    /**
     * Values are written with toString, so a start time of 1.5 becomes "1.5" and 0.0 becomes
     * "0.0"; a missing entry writes no attribute.
     */
    private void addAttributeFromIndex(Element elem, Map<String, Object> index, String propertyName, String attrName    ) {
        final Object obj = index.get(propertyName);
        if (obj == null) {
            return;
        }
        final String value = obj.toString();
        elem.setAttribute(attrName, value);
    }

    /**
     * Shares the "recordings" key with the incoming converter.
     */
    public String getKey() { return "recordings"; }
}

// EOF
