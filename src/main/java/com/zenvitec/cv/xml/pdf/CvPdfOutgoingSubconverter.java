/*
 * Writes a PDF item's model properties to an XML file in the conversion directory, the reverse of
 * the incoming PDF converter. accept claims only items with a CvDirectoryConvertContext and has
 * that context fill the item with prefix "pdf" and extension "xml". convert builds the pdf
 * document in memory with generatePdfElement, then saves it at the item's external path.
 */
package com.zenvitec.cv.xml.pdf;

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
 *  PDF書き出し作業コンバータ
 *
 */
public class CvPdfOutgoingSubconverter implements ICvSubconverter
{
    @Override
    public boolean accept(CvConvertItem item) {
        CvDirectoryConvertContext ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (ctx == null) return false;
        ctx.fillOutgoingItem(item, "pdf", "xml");
        return true;
    }

    @Override
    public void convert(CvConvertItem item) {
        CvDirectoryConvertContext ctx = (CvDirectoryConvertContext)item.context;
        // 各プロパティをXMLへ移設する
        Document doc = XmlUtils.newDocument();
        generatePdfElement(doc, item.model, ctx);
        // PDF要素をXMLとして保存
        File f = ctx.makeExternalFilePath(item.externalRef, true);
        XmlUtils.saveXMLFile(doc, f);
    }

    /**
     * Builds the pdf root with a unit id, an optional pdf-data child, an optional position child
     * and an optional additionals child. The root is attached to the document only after all its
     * children are in place.
     */
    void generatePdfElement(Document doc, IModel model, CvDirectoryConvertContext ctx) {
       // PDFデータ
       Element pdfElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/pdf/1.0", "pdf");
        // pdf
        XmlUtils.Outgoing.addAttribute(pdfElem, model, "unitId", "unit-id");
        // pdf-data
        Element pdfDataElement = XmlUtils.Outgoing.addElementWithAttribute(pdfElem, model, "ticket", "pdf-data", "http://xmlns.zenvitec.com/noteanytime/pdf/1.0", "attachment-ticket");
        // page is written only when addElementWithAttribute returned a pdf-data element, so
        // without that element the page property is not exported.
        if (pdfDataElement != null) {
            XmlUtils.Outgoing.addAttribute(pdfDataElement, model, "page", "page");
        }
        // position
        if (model.getPropertyAsObject("offsetX") == null ||
            model.getPropertyAsObject("offsetY") == null ||
            model.getPropertyAsObject("scale") == null ||
            model.getPropertyAsObject("orientation") == null) {
            // どれか一つでもnullなら、全部nullとみなす
        } else {
            Element posElem = XmlUtils.Outgoing.addElement(pdfElem, "position", "http://xmlns.zenvitec.com/noteanytime/pdf/1.0");
            if (posElem != null) {
                XmlUtils.Outgoing.addAttribute(posElem, model, "offsetX", "offset-x");
                XmlUtils.Outgoing.addAttribute(posElem, model, "offsetY", "offset-y");
                XmlUtils.Outgoing.addAttribute(posElem, model, "scale", "scale");
                XmlUtils.Outgoing.addAttribute(posElem, model, "orientation", "orientation");
            }
        }
        // add.
        Map<String, String> addMap = CvConverterUtils.loadAdditionalsPropertyFromModel(model);
        // Additionals are appended after position, so they come last among the pdf element's
        // children.
        if (addMap != null) {
            pdfElem.appendChild(CvConverterUtils.generateAdditionalsElement(doc, addMap));
        }
        doc.appendChild(pdfElem);
    }

    @Override
    public String getKey()
    {
        return "$pdf";
    }
}
