/*
 * Reads an image XML file named by the item's external reference into the item's model. convert
 * loads the document and looks for a root "image" element, first in the 1.0 image namespace and
 * then in the 2.0 one. It keeps the matching namespace in _rootURI. parseImageElement then copies
 * the unit id, geometric props, image-data attributes and any additionals into the model. Last, it
 * asks UnImageUnit to update the model version.
 */
package com.zenvitec.cv.xml.image;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.XmlUtils.Incoming;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.image.UnImageUnit;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvImageIncomingSubconverter implements ICvSubconverter
{
    /**
     * Holds the namespace URI of the root found by the last convert call. The parse methods read
     * it, so they only work after convert has set it.
     */
    private String _rootURI;

    /**
     * Takes only items whose context is a CvDirectoryConvertContext, and lets that context fill in
     * the item before returning true.
     */
    public boolean accept(CvConvertItem item)
    {
        if (CmUtils.as(item.context, CvDirectoryConvertContext.class) == null) return false;
        CvDirectoryConvertContext ctx = (CvDirectoryConvertContext)item.context;
        ctx.fillIncomingItem(item, "$image");
        return true;
    }

    public void convert(CvConvertItem item)
    {
        Element root = null;
        // Cleared first so that a namespace left over from an earlier item never carries into this
        // one.
        _rootURI = null;
        CvDirectoryConvertContext ctx = (CvDirectoryConvertContext)item.context;

        // load input xml data.
        File sourceFile = ctx.makeExternalFilePath(
            item.externalRef, false);
        Document doc = XmlUtils.loadXMLFile(sourceFile);

        // get root (image) element and find namespace uri.
        String[]  _IMAGE_ELEM_NS_URI_STRING = new String[] {
                "http://xmlns.zenvitec.com/noteanytime/image/1.0", 
                "http://xmlns.zenvitec.com/noteanytime/image/2.0", 
            };
        // The first namespace with a matching root wins, and every later sub-element lookup uses
        // that namespace.
        for (int i=0;i<_IMAGE_ELEM_NS_URI_STRING.length;++i) {
            String uri = _IMAGE_ELEM_NS_URI_STRING[i];
            root = XmlUtils.Incoming.getChildElementByName(doc, "image", uri);
            if (root!=null) {
                _rootURI = uri;
                break;
            }
        }
        // The file is rejected when neither namespace matches, before any model property is
        // touched.
        if (root==null) throw new CmException("CV0029", "not a image data file.");

        // parse element data to model object.
        parseImageElement(root, item.model, ctx);
    }

    //-----------------------------------------------------------------------------------

    void parseImageElement(Element elem, IModel unitModel, CvDirectoryConvertContext ctx)
    {
        // set attributes & other base properties.
        this.parseImageElementBaseContent(elem, unitModel, ctx, _rootURI);

        // parse additionals element.
        Element additionalsElem = CvConverterUtils.childAdditionalsElement(elem);
        // Additionals are optional; without the element, the model's additionals property is left
        // as it was.
        if (additionalsElem!=null) {
            Map<String, String> additionals = CvConverterUtils.parseAdditionalsElement(additionalsElem);
            CvConverterUtils.saveAdditionalsProperty(additionals, unitModel);
        }

        // update model version (if need)
        UnImageUnit.updateModelVersion(unitModel);
    }

    /**
     * Sub-elements are looked up in the namespace passed in, so geometric props and image-data are
     * found only if they share the root's namespace.
     */
    protected void parseImageElementBaseContent(Element elem,
        IModel unitModel, CvDirectoryConvertContext ctx, String namespace_uri)
    {
        // attributes.
        Incoming.getAttributeAsString(elem, unitModel, "unitId", "unit-id");

        // geometric-props.
        CvConverterUtils.parseGeometricPropsElementFromParent(elem, unitModel, namespace_uri);

        // image-data.
        Element subElem = XmlUtils.Incoming.getChildElementByName(elem, "image-data", namespace_uri);
        // Without an image-data element, no ticket, mask, opacity or shadow property is set.
        if (subElem!=null) {
            Incoming.getAttributeAsString(subElem, unitModel, "imageTicket", "attachment-ticket");
            Incoming.getAttributeAsDouble(subElem, unitModel, "maskOffsetX", "maskOffsetX");
            Incoming.getAttributeAsDouble(subElem, unitModel, "maskOffsetY", "maskOffsetY");
            Incoming.getAttributeAsDouble(subElem, unitModel, "maskWidth", "maskWidth");
            Incoming.getAttributeAsDouble(subElem, unitModel, "maskHeight", "maskHeight");
            Incoming.getAttributeAsPointArray(subElem, unitModel, "maskQCurvePath", "maskQCurvePath");
            Incoming.getAttributeAsDouble(subElem, unitModel, "opacity", "opacity");
            String str = subElem.getAttribute("shadow");
            // Only the exact strings "true" and "false" set hasShadow; any other value, such as
            // "TRUE" or "1", leaves the property unset.
            if (!XmlUtils.isEmpty(str)) {
                if ("true".equals(str)) {
                    unitModel.setProperty("hasShadow", true);
                } else if ("false".equals(str)) {
                    unitModel.setProperty("hasShadow", false);
                }
            }
        }
    }

    public String getKey() { return "image"; }
}
