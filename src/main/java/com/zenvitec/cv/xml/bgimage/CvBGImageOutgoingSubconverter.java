/*
 * Writes a unit model's background-image properties to an XML file. accept fills the outgoing
 * reference under "bgimage" with an xml extension, and convert builds a DOM with
 * generateBGImageElement and saves it. The element names, attribute names and style strings mirror
 * those read by CvBGImageIncomingSubconverter, so a change on one side needs the same change on
 * the other.
 */
package com.zenvitec.cv.xml.bgimage;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.bgimage.UnBGImageUnit.Style;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * IModelConverter用のOutgoingサブコンバータ。
 */
public class CvBGImageOutgoingSubconverter extends Object implements ICvSubconverter {

    @Override
    public String getKey() {
        return "$bgimage";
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

        context.fillOutgoingItem(item, "bgimage", "xml");

        return true;
    }

    
    @Override
    public void convert(CvConvertItem item) {
        CvDirectoryConvertContext context =
            (CvDirectoryConvertContext)item.context;
        Document document = XmlUtils.newDocument();
        generateBGImageElement(document, item.model);
        XmlUtils.saveXMLFile(document, context.makeExternalFilePath(item.externalRef, true));
    }

    void generateBGImageElement(Document document,IModel unitModel){
        Element rootElement = document.createElementNS("http://xmlns.vendor.example/noteanytime/bgimage/1.0", "bgimage");

        // unitId属性をセット
        XmlUtils.Outgoing.addAttribute(rootElement, unitModel, "unitId", "unit-id");

        // imagDataElementを生成
        XmlUtils.Outgoing.addElementWithAttribute(rootElement, unitModel, "imageTicket",
                "image-data", "http://xmlns.vendor.example/noteanytime/bgimage/1.0", "attachment-ticket");

        // bgstyle属性をセット
        int styleInt = unitModel.getPropertyAsInt("bgStyle", Style.NONE.intValue());
        String styleStr = null;
        // A missing bgStyle defaults to NONE's int value. NONE, or any style not listed, leaves
        // styleStr null and no bgstyle element is written; for example, TILED yields a bgstyle
        // element with style "tiled".
        switch (Style.valueOf(styleInt)) {
        case FIT_TO_PAPER:
            styleStr = "fit-to-paper";
            break;
        case CENTER:
            styleStr = "center";
            break;
        case TILED:
            styleStr = "tiled";
            break;
        case FIT_TO_WHOLE_PAPER:
            styleStr = "fit-to-whole-paper";
            break;
        default:
            break;
        }
        if (styleStr != null)
        	XmlUtils.Outgoing.addElementWithAttribute(rootElement, styleStr, "bgstyle",
                    "http://xmlns.vendor.example/noteanytime/bgimage/1.0", "style");

        // bgcolor属性をセット
        String bgColorStr = unitModel.getPropertyAsString("bgColor");
        // A bgcolor element appears only when bgColor is set. Opacity and colorOpacity go through
        // a helper that reads the named model property itself.
        if (bgColorStr != null)
        	XmlUtils.Outgoing.addElementWithAttribute(rootElement, bgColorStr, "bgcolor",
                "http://xmlns.vendor.example/noteanytime/bgimage/1.0", "color");

        // opacity属性をセット
        XmlUtils.Outgoing.addElementWithDoubleAttribute(rootElement, unitModel, "opacity",
                "opacity", "http://xmlns.vendor.example/noteanytime/bgimage/1.0", "value");

        // colorOpacity属性をセット
        XmlUtils.Outgoing.addElementWithDoubleAttribute(rootElement, unitModel, "colorOpacity",
                "color-opacity", "http://xmlns.vendor.example/noteanytime/bgimage/1.0", "value");
        
        
        // The additionals element is appended after the fixed children, and only when the model
        // yields a map.
        Map<String, String> additionalsProperty = CvConverterUtils.loadAdditionalsPropertyFromModel(unitModel);
        if (additionalsProperty != null) {
            Element additionalsElem = CvConverterUtils.generateAdditionalsElement(document, additionalsProperty);
            rootElement.appendChild(additionalsElem);
        }
        
        // The root is attached only after all of its children have been added.
        document.appendChild(rootElement);
    }
}
