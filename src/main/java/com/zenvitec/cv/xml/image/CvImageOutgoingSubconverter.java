/*
 * Writes an image unit model to an image XML file at the item's external reference. convert picks
 * the namespace from the model's properties and stores it in _rootURI. generateImageElement then
 * builds the root "image" element with the unit id, geometric props, an image-data child and any
 * additionals. The root goes into a fresh document, which is saved to the target file.
 */
package com.zenvitec.cv.xml.image;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.XmlUtils.Outgoing;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 画像のOutgoingサブコンバータ実装
 */
public class CvImageOutgoingSubconverter implements ICvSubconverter
{
    /**
     * Holds the namespace chosen by the last convert call; generateImageElement reads it, so it
     * must be set before that call.
     */
    private String _rootURI;

    /**
     * Takes only items with a CvDirectoryConvertContext; the context fills in the item, given
     * "image" and "xml".
     */
    public boolean accept(CvConvertItem item)
    {
        if (CmUtils.as(item.context, CvDirectoryConvertContext.class) == null) return false;
        CvDirectoryConvertContext ctx = (CvDirectoryConvertContext)item.context;
        ctx.fillOutgoingItem(item, "image", "xml");
        return true;
    }

    public void convert(CvConvertItem item)
    {
        _rootURI = null;
        CvDirectoryConvertContext ctx = (CvDirectoryConvertContext)item.context;

        // generate document.
        Document doc = XmlUtils.newDocument();

        // generate elements
        IModel unitModel = item.model;

        // v1と互換性を持たないデータであるmaskQCurvePathが格納されている状態でのみ
        // v2形式XMLを生成するようにします。
        if (unitModel.hasProperty("maskQCurvePath")) {
            // A model with maskQCurvePath gets the 2.0 namespace. One without it gets 1.0, even if
            // it has the other mask properties.
            _rootURI = "http://xmlns.zenvitec.com/noteanytime/image/2.0";
        } else {
            _rootURI = "http://xmlns.zenvitec.com/noteanytime/image/1.0";
        }

        this.generateImageElement(doc, unitModel, ctx);

        // XML出力
        File targetFile = ctx.makeExternalFilePath(
            item.externalRef, true);
        XmlUtils.saveXMLFile(doc, targetFile);
    }

    //--------------------------------------------------------------------------------

    void generateImageElement(Document doc, IModel unitModel, CvDirectoryConvertContext ctx)
    {
        Element elem = doc.createElementNS(_rootURI, "image");

        // set attrs and sub elements.
        this.generateImageElementBaseContent(elem, unitModel, ctx, _rootURI);

        // set additionals.
        Map<String, String> additionals = CvConverterUtils.loadAdditionalsPropertyFromModel(unitModel);
        if (additionals!=null) {
            Element subElem = CvConverterUtils.generateAdditionalsElement(doc, additionals);
            elem.appendChild(subElem);
        }

        // The root is attached only after all its children are built, so the saved document holds
        // one finished root element.
        doc.appendChild(elem);
    }

    protected void generateImageElementBaseContent(Element elem,
        IModel unitModel, CvDirectoryConvertContext ctx, String namespace_uri)
    {
        // attributes.
        Outgoing.addAttribute(elem, unitModel, "unitId", "unit-id");

        // geometric-props.
        CvConverterUtils.generateGeometricPropsElementFromModel(elem, unitModel, namespace_uri);

        // image-ticket
        Element subElem = Outgoing.addElementWithAttribute(
            elem, unitModel, "imageTicket", "image-data", namespace_uri, "attachment-ticket");
        // When addElementWithAttribute returns null, none of the mask, opacity or shadow
        // attributes are written.
        if (subElem!=null) {
            Outgoing.addAttribute(subElem, unitModel, "maskOffsetX", "maskOffsetX");
            Outgoing.addAttribute(subElem, unitModel, "maskOffsetY", "maskOffsetY");
            Outgoing.addAttribute(subElem, unitModel, "maskWidth", "maskWidth");
            Outgoing.addAttribute(subElem, unitModel, "maskHeight", "maskHeight");
            Outgoing.addAttribute(subElem, unitModel, "maskQCurvePath", "maskQCurvePath");
            Outgoing.addAttribute(subElem, unitModel, "opacity", "opacity");
            // A missing hasShadow property counts as true, so the shadow attribute is written
            // whenever image-data exists.
            boolean has_shadow = unitModel.getPropertyAsBool(
                "hasShadow", true);
            subElem.setAttribute("shadow", (has_shadow?"true":"false"));
        }
    }

    public String getKey() { return "$image"; }
}
