/*
 * Reads a part manifest XML file into a part model. convert requires a root "manifest" element in
 * the part-manifest namespace. parseManifestElement then sets the version and attaches a new
 * "partmeta" model holding the title and creation time. It imports the attachments and the part
 * content through the context's converter, and, for metadata conversions only, loads the thumbnail
 * file as a Blob. A missing root, part element or ref attribute raises a CmException, while a
 * badly formatted date is only logged.
 */
package com.zenvitec.cv.xml.partmanifest;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvPartConvertContext;
import com.zenvitec.cv.xml.CvPartMetaConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.XmlUtils.Incoming;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * パーツマニフェストのIncomingサブコンバータ実装
 */
public class CvPartManifestIncomingSubconverter implements ICvSubconverter
{
    /**
     * Accepts items whose context is a CvPartConvertContext, and lets that context fill in the
     * item with "part".
     */
    public boolean accept(CvConvertItem item)
    {
        if (CmUtils.as(item.context, CvPartConvertContext.class) == null) return false;
        CvPartConvertContext ctx = (CvPartConvertContext)item.context;
        ctx.fillIncomingItem(item, "part");
        return true;
    }

    public void convert(CvConvertItem item)
    {
        CvPartConvertContext ctx = (CvPartConvertContext)item.context;

        // load input xml data.
        File sourceFile = ctx.makeExternalFilePath(
            item.externalRef, false);
        Document doc = XmlUtils.loadXMLFile(sourceFile);

        final String _URI_MANIFEST = "http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0";
        Element root = XmlUtils.Incoming.getChildElementByName(doc, "manifest", _URI_MANIFEST);
        if (root!=null) {
            this.parseManifestElement(root, item.model, ctx);
        } else {
            throw new CmException("CV0031", "not a part manifest file.");
        }
    }

    //-----------------------------------------------------------------------------------

    void parseManifestElement(Element elem, IModel partModel, CvPartConvertContext ctx)
    {
        IModelManager modelManager = partModel.getModelManager();

        final String _URI_MANIFEST = "http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0";

        // attributes.
        int version = Incoming.getAttributeAsModelVersion(elem, partModel, "version");
        // A negative result means the version attribute was absent, so the model is set to version
        // 0.
        if (version<0) {
            // バージョン属性が無いのでv0とします。
            partModel.setVersion(0);
        }

        // The partmeta model is created and stored before any child element is read, so
        // partMetaData exists even when there is neither a title nor a create-date.
        IModel partMetaModel = modelManager.newModel("partmeta");
        partModel.setProperty("partMetaData", partMetaModel);

        // title element.
        Element subElem = XmlUtils.Incoming.getChildElementByName(elem, "title", _URI_MANIFEST);
        if (subElem!=null) {
            parseTitleElement(subElem, partMetaModel);
        }

        // create-date element.
        subElem = XmlUtils.Incoming.getChildElementByName(elem, "create-date", _URI_MANIFEST);
        if (subElem!=null) {
            parseCreateDateElement(subElem, partMetaModel);
        }

        // attachments element.
        subElem = XmlUtils.Incoming.getChildElementByName(elem, "attachments", _URI_MANIFEST);
        // The attachments element is optional, but when present its ref must be non-empty.
        if (subElem!=null) {
            parseAttachmentsElement(subElem, partModel, ctx);
        }

        // part element.
        subElem = XmlUtils.Incoming.getChildElementByName(elem, "part", _URI_MANIFEST);
        // The part element is required. When this throws, any attachments have already been
        // imported and set on the model.
        if (subElem!=null) {
            parsePartElement(subElem, partModel, ctx);
        } else {
            throw new CmException("CV0034", "part element instanceof not found.");
        }

        // メタデータ変換時のみ、thumbnail属性もモデルに保持させるようにします。
        if (ctx instanceof CvPartMetaConvertContext) {
            subElem = XmlUtils.Incoming.getChildElementByName(elem, "thumbnail", _URI_MANIFEST);
            if (subElem!=null) {
                String thumb_ref = subElem.getAttribute("ref");
                // The ref is resolved through the context like other external files, and the Blob
                // takes its MIME type from that file.
                if (!XmlUtils.isEmpty(thumb_ref)) {
                    File imageFile = ctx.makeExternalFilePath(thumb_ref, false);
                    partModel.setProperty("thumbnail",
                        new Blob(CmUtils.loadFileInBuffer(imageFile), CmUtils.getMimeType(imageFile)));
                }
            }
        }
    }

    void parseTitleElement(Element elem, IModel partMetaModel)
    {
        String title = elem.getTextContent();
        if (!XmlUtils.isEmpty(title)) {
            partMetaModel.setProperty("title", title);
        }
    }

    void parseCreateDateElement(Element elem, IModel partMetaModel)
    {
        String timeStr = elem.getTextContent();
        // Empty text leaves createDate unset. Text the ISO parser rejects is logged and also
        // leaves it unset, instead of failing the conversion.
        if (!XmlUtils.isEmpty(timeStr)) {
            try {
                partMetaModel.setProperty("createDate", TimeUtils.isoStringToUnixTimestamp(timeStr));
            }
            catch (Exception e) {
                // error string format, but ignore.
                CmLog.error(e, "time string error.");
            }
        }
    }

    void parseAttachmentsElement(Element elem, IModel partModel, CvPartConvertContext ctx)
    {
        String ref = elem.getAttribute("ref");
        if (XmlUtils.isEmpty(ref)) {
            throw new CmException("CV0035", "ref attribute instanceof not found in attachments element.");
        }

        // The ref names another external item; importModels converts it with the same context and
        // returns its model.
        IModel attachmentsModel = ctx.converter.importModels(ref, ctx);
        partModel.setProperty("attachments", attachmentsModel);
    }

    void parsePartElement(Element elem, IModel partModel, CvPartConvertContext ctx)
    {
        String ref = elem.getAttribute("ref");
        if (XmlUtils.isEmpty(ref)) {
            throw new CmException("CV0036", "ref attribute instanceof not found in part element.");
        }

        IModel firstItemModel = ctx.converter.importModels(ref, ctx);
        // Passes the imported model's ID and this part model's ID to addChildModel, tying the part
        // content to the part model.
        partModel.getModelManager().addChildModel(firstItemModel.getModelID(), partModel.getModelID());
    }

    public String getKey() { return "manifest"; }
}
