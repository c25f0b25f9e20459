/*
 * Writes a video model as a video XML file, the reverse of the incoming video subconverter.
 * convert builds a new document with a video root in the video namespace and fills it from the
 * model in a fixed order: unit-id attribute, geometric props, video-data, unit-props, markers and
 * $additionals. It then saves the document to the item's external path. Keyed by model type, while
 * the incoming side is keyed by file prefix.
 */
package com.zenvitec.cv.xml.video;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CvVideoOutgoingSubconverter
implements ICvSubconverter
{
// Implements ICvSubconverter
    @Override
    public boolean accept(CvConvertItem item)
    {
        CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (context == null) {
            return false;
        }
        // The output file name comes from the video prefix and the xml extension.
        context.fillOutgoingItem(item, CvVideoDef.FILE_PREFIX, CvVideoDef.FILE_EXTENSION);
        return true;
    }

    @Override
    public void convert(CvConvertItem item)
    {
        CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
        Document document = XmlUtils.newDocument();
        generateVideoElement(document, item.model, context);

        XmlUtils.saveXMLFile(document, context.makeExternalFilePath(item.externalRef, true));
    }

    @Override
    public String getKey()
    {
        return CvVideoDef.MODEL_VIDEO;
    }

// Utils
    private void generateVideoElement(Document doc, IModel model , CvDirectoryConvertContext context)
    {
        // The root is built detached and attached to the document only after all its children are
        // in place.
        Element videoElem = doc.createElementNS(CvVideoDef.NAMESPACE_URI, CvVideoDef.ELEMENT_VIDEO);

        // add unitid attribute
        XmlUtils.Outgoing.addAttribute(videoElem, model, CvVideoDef.PROPERTY_UNIT_ID, CvVideoDef.ATTR_UNIT_ID);

        // add geometricProps element
        CvConverterUtils.generateGeometricPropsElementFromModel(videoElem, model, CvVideoDef.NAMESPACE_URI);

        // add video-data element
        XmlUtils.Outgoing.addElementWithAttribute(videoElem, model, "dataTicket",
                CvVideoDef.ELEMENT_VIDEO_DATA, CvVideoDef.NAMESPACE_URI, CvVideoDef.ATTR_DATA_TICKET);

        // add unit-props element
        Element unitPropsElem = XmlUtils.Outgoing.addElement(videoElem, CvVideoDef.ELEMENT_UNIT_PROPS, CvVideoDef.NAMESPACE_URI);
        if (unitPropsElem != null) {
            String propString = model.getPropertyAsString("thumbnailTicket");
            if (propString != null) {
                unitPropsElem.setAttribute(CvVideoDef.ATTR_THUMBNAIL_TICKET, propString);
            }

            Object propObject = model.getPropertyAsObject("thumbnailTime");
            if (propObject != null) {
                unitPropsElem.setAttribute(CvVideoDef.ATTR_THUMBNAIL_TIME, CmUtils.toString(CmUtils.toDouble(propObject)));
            }

            // is-muted is always written, as "false" when the property is missing; the reader acts
            // only on "true".
            unitPropsElem.setAttribute(CvVideoDef.ATTR_IS_MUTED, model.getPropertyAsBool("isMuted", false) ? CvVideoDef.VALUE_TRUE : CvVideoDef.VALUE_FALSE);

            // start-from is written whenever still mode is on, defaulting to 0.0. play-to is
            // written only when strictly greater, so startFrom 2.0 with playTo 1.5 omits play-to,
            // and an unset playTo (0.0) is omitted too.
            if (model.getPropertyAsBool("stillMode", false)) {
                unitPropsElem.setAttribute(CvVideoDef.ATTR_STILL_MODE, CvVideoDef.VALUE_TRUE);

                double zero = 0.0;
                double startFrom = model.getPropertyAsDouble("startFrom", zero);
                unitPropsElem.setAttribute(CvVideoDef.ATTR_START_FROM, CmUtils.toString(Double.valueOf(startFrom)));

                double playTo = model.getPropertyAsDouble("playTo", zero);
                if (playTo > startFrom) {
                    unitPropsElem.setAttribute(CvVideoDef.ATTR_PLAY_TO, CmUtils.toString(Double.valueOf(playTo)));
                }
            }
        }

        // add markers element
        IModel markerModel = model.getPropertyAsModel("markers");
        if (markerModel != null) {
            List<String> keys = markerModel.getAllPropertyNames();
            final Document markersDoc = videoElem.getOwnerDocument();
            // The markers element stays detached until at least one marker has been added to it.
            final Element markersElem = markersDoc.createElementNS(CvVideoDef.NAMESPACE_URI, CvVideoDef.ELEMENT_MARKERS);
            if (keys != null) {
                for (final String id : keys) {
                    // skip internal keys.
                    char firstChar = id.charAt(0);
                    // Ids starting with '!' are kept out of the file, matching the value-list
                    // writer.
                    if (firstChar == '!') {
                        continue;
                    }

                    double time = markerModel.getPropertyAsDouble(id, -1.0);
                    // The -1.0 default makes unreadable times negative. Negative, infinite and NaN
                    // times are skipped, so a time of 12.5 is written but one of -3 is not.
                    if ((time < 0) || (Double.isInfinite(time)) || (Double.isNaN(time))) {
                        continue;
                    }

                    Element markerElem = XmlUtils.Outgoing.addElement(markersElem, CvVideoDef.ELEMENT_MARKER, CvVideoDef.NAMESPACE_URI);
                    markerElem.setAttribute(CvVideoDef.ATTR_MARKER_ID, id);
                    markerElem.setAttribute(CvVideoDef.ATTR_MARKER_TIME, CmUtils.toString(Double.valueOf(time)));
                }
                NodeList markerNodeList = markersElem.getChildNodes();
                // If every marker was skipped, no empty markers element is written.
                if ((markerNodeList != null) && (markerNodeList.getLength() > 0)) {
                    videoElem.appendChild(markersElem);
                }
            }
        }

        // add $additionals element
        Map<String, String> additionals = CvConverterUtils.loadAdditionalsPropertyFromModel(model);
        if (additionals != null) {
            // The $additionals element is written only when the model yields a map of additional
            // properties.
            Element additionalsElem = CvConverterUtils.generateAdditionalsElement(doc, additionals);
            videoElem.appendChild(additionalsElem);
        }

        doc.appendChild(videoElem);
    }

}
