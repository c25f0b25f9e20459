/*
 * Writes a draw-elements model to a drawelements XML file, reusing the style, group and element
 * generators of CvDrawOutgoingSubconverter. accept picks the outgoing reference from modelVersion:
 * 4, which is also the default when the property is absent, gives "drawelements2", and any other
 * value gives "drawelements3". convert builds the DOM and saves it to the resolved path.
 * generateDrawElementsElement copies the root attributes and then branches on modelVersion, which
 * defaults to 1 there: 4 and above, exactly 3, or older.
 */
package com.zenvitec.cv.xml.drawelements;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.draw.CvDrawOutgoingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;



public class CvDrawElementOutgoingSubconverter extends CvDrawOutgoingSubconverter
{

    public boolean accept(CvConvertItem item)
    {
        CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (context == null)
            return false;

        // For example, modelVersion 5 yields a "drawelements3" reference, and a missing
        // modelVersion yields "drawelements2".
        int version = item.model.getPropertyAsInt("modelVersion", 4);
        if (version == 4)
            context.fillOutgoingItem(item, "drawelements2", "xml");
        else
            context.fillOutgoingItem(item, "drawelements3", "xml");

            return true;
    }

    public void convert(CvConvertItem item)
    {
        // The unchecked cast depends on accept having returned true for this item first.
        CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
        IModel drawModel = item.model;

                Document doc = XmlUtils.newDocument();
                generateDrawElementsElement(doc, drawModel, context);
                
                File saveFile = context.makeExternalFilePath(item.externalRef, true);
                XmlUtils.saveXMLFile(doc, saveFile);
    }

    public String getKey()
    {
        return "drawelements";
    }
    

    void generateDrawElementsElement(Document doc, IModel drawElementsModel, CvDirectoryConvertContext context)
    {

        String ns = "http://xmlns.zenvitec.com/noteanytime/drawelements/1.0";
        Element drawElementsElem =
            doc.createElementNS(ns, "drawelements");
                
        XmlUtils.Outgoing.addAttribute(drawElementsElem, drawElementsModel, "version", "version");
        XmlUtils.Outgoing.addAttribute(drawElementsElem, drawElementsModel, "x", "x");
        XmlUtils.Outgoing.addAttribute(drawElementsElem, drawElementsModel, "y", "y");
        XmlUtils.Outgoing.addAttribute(drawElementsElem, drawElementsModel, "width", "w");
        XmlUtils.Outgoing.addAttribute(drawElementsElem, drawElementsModel, "height", "h");

        // Here a missing modelVersion reads as 1 and takes the oldest branch, whereas accept reads
        // a missing value as 4.
        int version = drawElementsModel.getPropertyAsInt("modelVersion", 1);
        
        if (version >= 4) {
            // Entries are checked by type ("SM", "GM", "E"), and null or mismatched entries are
            // skipped. The list needs at least two entries, since indices 0 and 1 are read without
            // a size check.
            List<IModel> elements = drawElementsModel.getPropertyAsList("models");

            // models: style manager, group manager, then the elements
            IModel m = elements.get(0);
            if (m != null && "SM".equals(m.getModelType())) {
                generateSMElement(drawElementsElem, m, context);
            }

            m = elements.get(1);
            if (m != null && "GM".equals(m.getModelType())) {
                generateGMElement(drawElementsElem, m, context);
            }
            
            int len = elements.size();
            for(int i = 2; i < len; i++) {
                m = elements.get(i);
                if (m != null && "E".equals(m.getModelType())) {
                    generateEElement(drawElementsElem, m, context);
                }
            }
        }
        else if (version == 3) {
            // The version 3 branch sets up per-call state used by the V3 generators: an id
            // counter, maps for style and element ids, and a DrGrGroupManager wrapping the GM
            // model when one is present.
            m_idCount = 0;

            m_styleIdMap = new HashMap<>();
            m_elemIdMap = new HashMap<>();

            m_groupManager = null;

            List<IModel> elements = drawElementsModel.getPropertyAsList("models");

            IModel m = elements.get(0);
            if (m != null && "SM".equals(m.getModelType())) {
                generateStylesElementFromV3(drawElementsElem, m, context);
            }

            m = elements.get(1);
            if (m != null && "GM".equals(m.getModelType())) {
                m_groupManager = new DrGrGroupManager(m);
            }
                
            int len = elements.size();
            for(int i = 2; i < len; i++) {
                m = elements.get(i);
                if (m != null && "E".equals(m.getModelType())) {
                    generateElemsElementFromV3(m, drawElementsElem, context);
                }
            }
            
            // This state is cleared after the loop so that maps and the group manager from one
            // document do not carry into the next call.
            m_idCount = 0;
            m_styleIdMap.clear();
            m_styleIdMap = null;
            m_elemIdMap.clear();
            m_elemIdMap = null;
            m_groupManager = null;
        }
        else {
            List<IModel> elements = drawElementsModel.getPropertyAsList("models");
            // In the oldest format, "S" entries become styles and "E" entries become elements. Any
            // other type is only logged at debug level and skipped.
            for (IModel m : elements) {
                String type = m.getModelType();
                CmLog.debug("type=%s", type);
                if (type.equals("S")) {
                    generateStylesElementFromV2(drawElementsElem, m, context);
                }
                else if (type.equals("E")) {
                    generateElemElementFromV2(drawElementsElem, m, context);
                }
            }
        }
                
        // The root is attached only after all of its children have been generated.
        doc.appendChild(drawElementsElem);
    }
}
