/*
 * Reads a video XML file into a model. convert loads the file and requires a video element in the
 * video namespace, failing with CV0040 otherwise. parseVideoElement then copies in order the unit
 * id, the geometric props, the video-data ticket and its media-file entry, the unit-props
 * attributes, a table of marker ids to times, and any $additionals section into the model. Each
 * optional child element that is absent is simply skipped.
 */
package com.zenvitec.cv.xml.video;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.MediaFiles.CvMediaFilesIncomingSubconverter;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.video.UnVideoUnit;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CvVideoIncomingSubconverter
implements ICvSubconverter
{
// Implements ICvSubconverter
    @Override
    public boolean accept(CvConvertItem item) {

        CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (context == null) {
            return false;
        }
        // Incoming items are filled for the video model type.
        context.fillIncomingItem(item, CvVideoDef.MODEL_VIDEO);
        return true;
    }

    @Override
    public void convert(CvConvertItem item) {

        CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;

        // The false flag marks the path as one being read, matching the other incoming
        // subconverters.
        Element videoElem = XmlUtils.Incoming.getChildElementByName(
                XmlUtils.loadXMLFile(context.makeExternalFilePath(item.externalRef, false)),
                CvVideoDef.ELEMENT_VIDEO, CvVideoDef.NAMESPACE_URI);
        if (videoElem == null) {
            throw new CmException("CV0040", "not a video data file.");
        }

        parseVideoElement(videoElem, item.model, context);
    }

    @Override
    public String getKey() {
        return CvVideoDef.FILE_PREFIX;
    }

// Utils
    private void parseVideoElement(Element videoElement, final IModel model, CvDirectoryConvertContext context)
    {
        // set unitId
        XmlUtils.Incoming.getAttributeAsString(videoElement, model, CvVideoDef.PROPERTY_UNIT_ID, CvVideoDef.ATTR_UNIT_ID);

        // Geometric properties are read by the shared helper, looked up in the video namespace.
        CvConverterUtils.parseGeometricPropsElementFromParent(videoElement, model, CvVideoDef.NAMESPACE_URI);

        // parse video-data
        Element videoDataElem = XmlUtils.Incoming.getChildElementByName(videoElement, CvVideoDef.ELEMENT_VIDEO_DATA, CvVideoDef.NAMESPACE_URI);
        if (videoDataElem != null) {
            // The ticket is stored first and then read back from the model, so the media-file
            // parse uses the value as stored; with no ticket, media files are not parsed.
            XmlUtils.Incoming.getAttributeAsString(videoDataElem, model, "dataTicket", CvVideoDef.ATTR_DATA_TICKET);
            // parse MediaFile
            final String ticket = model.getPropertyAsString("dataTicket");
            if (ticket != null) {
                CvMediaFilesIncomingSubconverter.parseMediaFileElementForVideoUnit(videoDataElem, model, context, ticket);
            }
        }

        // parse unit-props
        final Element unitPropsElem = XmlUtils.Incoming.getChildElementByName(videoElement, CvVideoDef.ELEMENT_UNIT_PROPS, CvVideoDef.NAMESPACE_URI);
        if (unitPropsElem != null) {
            XmlUtils.Incoming.getAttributeAsString(unitPropsElem, model, "thumbnailTicket", CvVideoDef.ATTR_THUMBNAIL_TICKET);
            XmlUtils.Incoming.getAttributeAsDouble(unitPropsElem, model, "thumbnailTime", CvVideoDef.ATTR_THUMBNAIL_TIME);

            // The checker always returns null and sets isMuted to true itself only when the
            // attribute is exactly "true"; any other text, including "TRUE", sets nothing in this
            // callback.
            XmlUtils.Incoming.getAttributeAsString(unitPropsElem, model, "isMuted", CvVideoDef.ATTR_IS_MUTED, new XmlUtils.Incoming.IChecker<String>() {
                @Override
                public String check(String inputValue)
                {
                    if (Objects.equals(inputValue, CvVideoDef.VALUE_TRUE)) {
                        model.setProperty("isMuted", true);
                    }
                    return null;
                }
            });
            // When still-mode is exactly "true", this callback sets isMuted to true and only then
            // reads start-from and play-to as doubles; in any other case those two attributes are
            // not read.
            XmlUtils.Incoming.getAttributeAsString(unitPropsElem, model, "stillMode", CvVideoDef.ATTR_STILL_MODE, new XmlUtils.Incoming.IChecker<String>() {
                @Override
                public String check(String inputValue)
                {
                    if (Objects.equals(inputValue, CvVideoDef.VALUE_TRUE)) {
                        model.setProperty("isMuted", true);

                        XmlUtils.Incoming.getAttributeAsDouble(unitPropsElem, model, "startFrom", CvVideoDef.ATTR_START_FROM);
                        XmlUtils.Incoming.getAttributeAsDouble(unitPropsElem, model, "playTo", CvVideoDef.ATTR_PLAY_TO);

                    }
                    return null;
                }
            });
        }

        // parse markers
        Element markersElem = XmlUtils.Incoming.getChildElementByName(videoElement, CvVideoDef.ELEMENT_MARKERS, CvVideoDef.NAMESPACE_URI);
        if (markersElem != null) {
            // Only marker elements in the video namespace are collected, and an empty list skips
            // building the table.
            NodeList markerElemList = XmlUtils.Incoming.listChildElementsByName(markersElem, CvVideoDef.ELEMENT_MARKER, CvVideoDef.NAMESPACE_URI);
            if ((markerElemList != null) && (markerElemList.getLength() > 0)) {
                // Markers are first gathered into a map so the marker model is created only when
                // at least one marker was found.
                Map<String, Double> markers = new HashMap<String, Double>(markerElemList.getLength());

                int length = markerElemList.getLength();
                for (int i = 0; i < length; i++) {
                    Element markerElem = (Element) markerElemList.item(i);
                    String id = markerElem.getAttribute(CvVideoDef.ATTR_MARKER_ID);
                    String time = markerElem.getAttribute(CvVideoDef.ATTR_MARKER_TIME);
                    if ((id != null) && (time != null)) {
                        // A repeated id keeps the later time, because put overwrites the earlier
                        // entry.
                        markers.put(id, CmUtils.toDouble(time));
                    }
                }
                if (markers.size() > 0) {
                    // Properties are set in the HashMap's iteration order, not in document order.
                    IModel markerModel = UnVideoUnit.createMarkerModel(model);
                    for (String key : markers.keySet()) {
                        Number time = markers.get(key);
                        markerModel.setProperty(key, time);
                    }
                }
            }
        }

        // parse $additionals
        Element additionalsElem = CvConverterUtils.childAdditionalsElement(videoElement);
        if (additionalsElem != null) {
            CvConverterUtils.saveAdditionalsProperty(CvConverterUtils.parseAdditionalsElement(additionalsElem), model);
        }
    }


}
