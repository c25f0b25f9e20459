/*
 * Reads a background-image XML file into a unit model. accept binds the item to the directory
 * context, and convert loads the file and requires a bgimage root. parseBGImageElement then copies
 * the unit id, image attachment ticket, background style, color, two opacity values and any
 * additionals element into model properties. Every child element is optional, and a missing one
 * leaves its property unset.
 */
package com.zenvitec.cv.xml.bgimage;

import com.zenvitec.cm.CmException;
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
 * CvDirectoryConverter用のIncomingサブコンバータ。
 */
public class CvBGImageIncomingSubconverter implements ICvSubconverter {

	@Override
	public String getKey() {
		return "bgimage";
	}

	@Override
	public boolean accept(CvConvertItem item) {
		// convert casts the context without checking, so it relies on accept having returned true.
		CvDirectoryConvertContext context =
			CmUtils.as(item.context, CvDirectoryConvertContext.class);

		if (context == null) {
			return false;
		}

		// The incoming reference is filled under "$bgimage" while getKey returns "bgimage"; the
		// outgoing converter uses the two names the other way round.
		context.fillIncomingItem(item, "$bgimage");

		return true;
	}

	@Override
	public void convert(CvConvertItem item) {

		CvDirectoryConvertContext context =
			(CvDirectoryConvertContext)item.context;

		// external refからDOMを構築
		Document document = XmlUtils.loadXMLFile(context.makeExternalFilePath(item.externalRef, false));
		Element rootElement = XmlUtils.Incoming.
				getChildElementByName(document, "bgimage", "http://xmlns.vendor.example/noteanytime/bgimage/1.0");
        if (rootElement != null) {
            parseBGImageElement(rootElement, item.model, context);
        } else {
        	// A file with no bgimage root in the expected namespace fails with error code CV0003.
        	throw new CmException("CV0003", "not a bgImage data file. (no root element)");
        }
    }

    void parseBGImageElement(Element bgImageElem, IModel unitModel,
            CvDirectoryConvertContext context) {
        // ExternalVersionは無いのでmodelVersionを使う
        unitModel.setVersion(1);

        // "unitId"属性を取得
        XmlUtils.Incoming.getAttributeAsString(bgImageElem, unitModel, "unitId", "unit-id");

        // ImageDataElementを取得
        Element imgDataElem = XmlUtils.Incoming.getChildElementByName(bgImageElem,
                "image-data", "http://xmlns.vendor.example/noteanytime/bgimage/1.0");
        if (imgDataElem != null) {
            // "attachment-ticket"属性を取得
            XmlUtils.Incoming.getAttributeAsString(imgDataElem, unitModel, "imageTicket",
                    "attachment-ticket");
        }

        // BgstyleElementを取得
        Element bgStyleElem = XmlUtils.Incoming.getChildElementByName(bgImageElem,
                "bgstyle", "http://xmlns.vendor.example/noteanytime/bgimage/1.0");
        if (bgStyleElem != null) {
            // "style"属性を取得
            String styleStr = bgStyleElem.getAttribute("style");
            // DOM getAttribute returns an empty string, never null, for a missing attribute, so
            // the comparisons below cannot fail. A missing or unknown value stays NONE and no
            // bgStyle is written; for example, "tiled" stores TILED's int value, while "stretch"
            // stores nothing. These strings must match the ones the outgoing converter writes.
            Style bgStyle = Style.NONE;
            if (styleStr.equals("center")) {
                bgStyle = Style.CENTER;
            } else if (styleStr.equals("fit-to-paper")) {
                bgStyle = Style.FIT_TO_PAPER;
            } else if (styleStr.equals("tiled")) {
                bgStyle = Style.TILED;
            } else if (styleStr.equals("fit-to-whole-paper")) {
                bgStyle = Style.FIT_TO_WHOLE_PAPER;
            }
            if (bgStyle != Style.NONE) {
                unitModel.setProperty("bgStyle", bgStyle
                        .intValue());
            }
        }

        // BgcolorElementを取得
        Element bgcolorElem = XmlUtils.Incoming.getChildElementByName(bgImageElem,
                "bgcolor", "http://xmlns.vendor.example/noteanytime/bgimage/1.0");
        if (bgcolorElem != null) {
            // "color"属性を取得
            XmlUtils.Incoming.getAttributeAsString(bgcolorElem, unitModel, "bgColor", "color");
        }

        // OpacityElementを取得
        Element opacityElem = XmlUtils.Incoming.getChildElementByName(bgImageElem,
                "opacity", "http://xmlns.vendor.example/noteanytime/bgimage/1.0");
        // Both opacity and color-opacity carry their number in an attribute named value, read as a
        // double into opacity and colorOpacity respectively.
        if (opacityElem != null) {
            // "value"属性を取得
            XmlUtils.Incoming.getAttributeAsDouble(opacityElem, unitModel, "opacity", "value");
        }

        // ColorOpacityElementを取得
        Element colorOpacityElem = XmlUtils.Incoming.getChildElementByName(bgImageElem,
                "color-opacity", "http://xmlns.vendor.example/noteanytime/bgimage/1.0");
        if (colorOpacityElem != null) {
            // "value"属性を取得
            XmlUtils.Incoming.getAttributeAsDouble(colorOpacityElem, unitModel, "colorOpacity", "value");
        }
        
        // Extra properties from an optional additionals child are parsed into a map and saved onto
        // the model after the fixed properties.
        Element additionalsElem = CvConverterUtils.childAdditionalsElement(bgImageElem);
        if (additionalsElem != null) {
            Map<String, String> additionalsProperty = CvConverterUtils.parseAdditionalsElement(additionalsElem);
            CvConverterUtils.saveAdditionalsProperty(additionalsProperty, unitModel);
        }
    }
}
