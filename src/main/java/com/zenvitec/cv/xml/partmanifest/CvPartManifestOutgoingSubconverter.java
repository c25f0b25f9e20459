/*
 * Writes a part model as a part manifest XML file. generateManifestElement builds the root
 * "manifest" element in the part-manifest namespace with a version attribute. In order, it then
 * adds optional title and create-date elements from partMetaData, an attachments reference, a part
 * reference for the model's first child and a thumbnail reference. The attachments and part
 * elements get refs from Outgoing.addRefAttribute against the context. The thumbnail comes from
 * the model for metadata conversions and otherwise from a Blob in the context options, and is
 * saved as its own file.
 */
package com.zenvitec.cv.xml.partmanifest;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvPartConvertContext;
import com.zenvitec.cv.xml.CvPartMetaConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.XmlUtils.Outgoing;
import com.zenvitec.df.model.IModel;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * パーツマニフェストのOutgoingサブコンバータ実装
 */
public class CvPartManifestOutgoingSubconverter implements ICvSubconverter
{
    /**
     * Accepts items with a CvPartConvertContext and has the context fill in the item, passing
     * "manifest" and "xml".
     */
    public boolean accept(CvConvertItem item)
    {
        if (CmUtils.as(item.context, CvPartConvertContext.class) == null) return false;
        CvPartConvertContext ctx = (CvPartConvertContext)item.context;
        ctx.fillOutgoingItem(item, "manifest", "xml");
        return true;
    }

    public void convert(CvConvertItem item)
    {
        CvPartConvertContext ctx = (CvPartConvertContext)item.context;

        // generate document.
        Document doc = XmlUtils.newDocument();

        // generate manifest element
        this.generateManifestElement(doc, item.model, ctx);

        // XML出力
        File targetFile = ctx.makeExternalFilePath(
            item.externalRef, true);
        XmlUtils.saveXMLFile(doc, targetFile);
    }

    //--------------------------------------------------------------------------------

    void generateManifestElement(Document doc, IModel partModel, CvPartConvertContext ctx)
    {
        final String _URI_MANIFEST = "http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0";

        Element elem = doc.createElementNS(_URI_MANIFEST, "manifest");

        // attributes.
        elem.setAttribute("version", CmUtils.toString(Integer.valueOf(partModel.getVersion())));

        // output optional elements if available.
        IModel partMetaModel = partModel.getPropertyAsModel("partMetaData");
        // Title and create-date elements are both appended whenever partMetaData exists, even if
        // it has no title or createDate.
        if (partMetaModel!=null){
            this.generateTitleElement(elem, partMetaModel);
            this.generateCreateDateElement(elem, partMetaModel);
        }

        // attachments sub elements.
        IModel attachmentsModel = partModel.getPropertyAsModel("attachments");
        // An attachments model of another type stops the conversion before anything is saved. A
        // missing one is allowed and just produces no attachments element.
        if (attachmentsModel!=null && !"attachments".equals(attachmentsModel.getModelType())) {
            throw new CmException("CV0039", "unsupported type of attachments model");
        }

        this.generateAttachmentsElement(elem, attachmentsModel, ctx);

        // part sub elements.
        IModel childModel = partModel.getFirstChild();
        // A part model with no children gets no part element.
        if (childModel!=null) {
            this.generatePartElement(elem, childModel, ctx);
        }

        // メタデータ変換時のみ、モデルのthumbnailプロパティを出力します。
        if (ctx instanceof CvPartMetaConvertContext) {
            Blob thumb = partModel.getPropertyAsBlob("thumbnail"); 
            if (thumb!=null) {
                this.generateThumbnailElementWithThumbnail(elem, thumb, ctx);
            }
        } else {
            // on-the-flyでthumbnailが渡される場合がある。
            if (ctx.options!=null) {
                Object obj = ctx.options.get("thumbnail");
                if (obj!=null && obj instanceof Blob) {
                    this.generateThumbnailElementWithThumbnail(elem, (Blob)obj, ctx);
                }
            }
        }

        doc.appendChild(elem);
    }

    void generateTitleElement(Element parent, IModel partModel)
    {
        final String _URI_MANIFEST = "http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0";
        Element elem = parent.getOwnerDocument().createElementNS(_URI_MANIFEST, "title");
        Outgoing.addTextNode(elem, partModel, "title");
        parent.appendChild(elem);
    }

    void generateCreateDateElement(Element parent, IModel partModel)
    {
        final String _URI_MANIFEST = "http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0";
        Element elem = parent.getOwnerDocument().createElementNS(_URI_MANIFEST, "create-date");
        if (elem!=null) {
            Outgoing.addTextNode(elem, partModel, "createDate", new Outgoing.IStringConverter() {
                public String convert(Object value) {
                    Double time = CmUtils.toDouble(value);
                    if (time!=null) {
                        return TimeUtils.unixTimestampToISOString(time);
                    } else {
                        return null;
                    }
                }
            });
            parent.appendChild(elem);
        }
    }

    void generateThumbnailElementWithThumbnail(Element parent, Blob thumb, CvPartConvertContext ctx)
    {
        if (thumb!=null) {
            final String _URI_MANIFEST = "http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0";
            Element elem = parent.getOwnerDocument().createElementNS(_URI_MANIFEST, "thumbnail");

            // save thumbnail image as file first.
            File imageFile = ctx.makeExternalFilePath(
                "thumbnail.jpg", true);
            CmUtils.saveBufferToFile(imageFile, thumb.getData());
            // Only the bare file name is stored, and the incoming side resolves it again through
            // makeExternalFilePath.
            elem.setAttribute("ref", imageFile.getName());

            parent.appendChild(elem);
        }
    }

    void generateAttachmentsElement(Element parent, IModel attachmentsModel, CvPartConvertContext ctx)
    {
        if (attachmentsModel!=null) {
            // create sub elem.
            final String _URI_MANIFEST = "http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0";
            Element elem = parent.getOwnerDocument().createElementNS(_URI_MANIFEST, "attachments");
            Outgoing.addRefAttribute(elem, attachmentsModel, ctx, "ref");
            parent.appendChild(elem);
        }
    }

    void generatePartElement(Element parent, IModel partChildModel, CvPartConvertContext ctx)
    {
        // create sub elem.
        final String _URI_MANIFEST = "http://xmlns.zenvitec.com/noteanytime/partmanifest/1.0";
        Element elem = parent.getOwnerDocument().createElementNS(_URI_MANIFEST, "part");
        // The type attribute records the child's model type beside its ref.
        elem.setAttribute("type", partChildModel.getModelType());
        Outgoing.addRefAttribute(elem, partChildModel, ctx, "ref");
        parent.appendChild(elem);
    }

    public String getKey() { return "part"; }
}
