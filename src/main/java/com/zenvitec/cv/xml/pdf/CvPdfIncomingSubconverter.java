/*
 * Reads a PDF item's XML file from the conversion directory and copies its attributes into the
 * item's model. accept claims only items whose context is a CvDirectoryConvertContext, and lets
 * that context fill in the item. convert then casts the context without a check, so it relies on
 * accept having returned true first. The XML root must be a pdf element in the pdf 1.0 namespace.
 * Its unit id, pdf-data, position and additionals parts are each mapped to model properties.
 */
package com.zenvitec.cv.xml.pdf;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  PDF取り込み作業コンバータ
 *
 */
public class CvPdfIncomingSubconverter implements ICvSubconverter
{
    @Override
    public boolean accept(CvConvertItem item) {
        CvDirectoryConvertContext ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (ctx == null) return false;
        // "$pdf" is the same string the outgoing PDF converter returns as its key, which pairs the
        // two directions.
        ctx.fillIncomingItem(item, "$pdf");
        return true;
    }

    @Override
    public void convert(CvConvertItem item) {
        CvDirectoryConvertContext ctx = (CvDirectoryConvertContext)item.context;
        // PDF要素をXMLから取り出す
        File f = ctx.makeExternalFilePath(item.externalRef, false);
        Document pdfXML = XmlUtils.loadXMLFile(f);
        Element pdfElem = XmlUtils.Incoming.getChildElementByName(pdfXML, "pdf", "http://xmlns.zenvitec.com/noteanytime/pdf/1.0");
        // A file whose root is not a pdf element in this namespace is rejected with CV0040 rather
        // than producing an empty model.
        if (pdfElem == null)
            throw new CmException("CV0040", "not a pdf data file.");
        // 各属性をモデルへ移設
        parsePdfElement(pdfElem, item.model, ctx);
    }
    
    void parsePdfElement(Element pdfElem, IModel model, CvDirectoryConvertContext ctx) {
        // The model is marked as version 1 before any property is read, whatever the file
        // contains.
        model.setVersion(1);

        // pdf
        XmlUtils.Incoming.getAttributeAsString(pdfElem, model, "unitId", "unit-id");
        // pdf-data
        Element pdfDataElem = XmlUtils.Incoming.getChildElementByName(pdfElem, "pdf-data", "http://xmlns.zenvitec.com/noteanytime/pdf/1.0");
        // A missing pdf-data or position child is skipped, which leaves those model properties as
        // they were.
        if (pdfDataElem != null) {
            XmlUtils.Incoming.getAttributeAsString(pdfDataElem, model, "ticket", "attachment-ticket");
            XmlUtils.Incoming.getAttributeAsInt(pdfDataElem, model, "page", "page");
        }
        // position
        Element posElem = XmlUtils.Incoming.getChildElementByName(pdfElem, "position", "http://xmlns.zenvitec.com/noteanytime/pdf/1.0");
        if (posElem != null) {
            XmlUtils.Incoming.getAttributeAsDouble(posElem, model, "offsetX", "offset-x");
            XmlUtils.Incoming.getAttributeAsDouble(posElem, model, "offsetY", "offset-y");
            XmlUtils.Incoming.getAttributeAsDouble(posElem, model, "scale", "scale");
            XmlUtils.Incoming.getAttributeAsDouble(posElem, model, "orientation", "orientation");
        }
        // add.
        Element addElem = CvConverterUtils.childAdditionalsElement(pdfElem);
        if (addElem != null) {
            Map<String, String> addMap = CvConverterUtils.parseAdditionalsElement(addElem);
            CvConverterUtils.saveAdditionalsProperty(addMap, model);
        }
    }

    @Override
    public String getKey()
    {
        return "pdf";
    }
}
