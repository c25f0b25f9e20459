/*
 * Reads a drawelements XML file back into a draw-elements model, using the style, element and
 * group parsers inherited from CvDrawIncomingSubconverter. accept fills an incoming "drawelements"
 * reference. convert loads the file and requires a drawelements root in the drawelements
 * namespace, throwing CmException CV0018 otherwise. parseDrawElementsElement copies the root
 * attributes, maps the file version to m_version, and builds a "models" list whose first entry is
 * a "groups" model followed by the parsed elements. m_version, m_maxIdCount and m_groupIdMap are
 * reset on every call before the parse helpers run, so they serve as per-file state shared with
 * those helpers.
 */
package com.zenvitec.cv.xml.drawelements;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.draw.CvDrawIncomingSubconverter;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CvDrawElementIncomingSubconverter extends CvDrawIncomingSubconverter
{

    /**
     * Returns false without touching the item when the context is not a directory context.
     * Otherwise it fills the incoming reference that convert later resolves to a file.
     */
    public boolean accept(CvConvertItem item) 
    {
        CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (context == null)
            return false;

        context.fillIncomingItem(item, "drawelements");
        return true;
    }

    public void convert(CvConvertItem item) 
    {
        CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;

        File loadFile = context.makeExternalFilePath(item.externalRef, false);
        Document doc = XmlUtils.loadXMLFile(loadFile);
        // The root is looked up by local name and namespace, so a drawelements element in another
        // namespace counts as missing.
        Element rootElem = XmlUtils.Incoming.getChildElementByName(doc, "drawelements", "http://xmlns.zenvitec.com/noteanytime/drawelements/1.0");
        if (rootElem == null) 
        {
            String reason = String.format("invalid file. root element is null for %s", "drawelements");
            throw new CmException("CV0018", reason);
        }

        parseDrawElementsElement(rootElem, item.model, context);        
    }
    
    public String getKey() {
        return "drawelements3";
    }
    

    void parseDrawElementsElement(Element drawElementsElem, IModel drawElementsModel, CvDirectoryConvertContext context)
    {
        // Root attributes are copied into the model, with width and height stored as w and h. The
        // version is then read back from the model, with -1 when the attribute is absent.
        XmlUtils.Incoming.getAttributeAsInt(drawElementsElem, drawElementsModel, "version", "version");
        XmlUtils.Incoming.getAttributeAsDouble(drawElementsElem, drawElementsModel, "x", "x");
        XmlUtils.Incoming.getAttributeAsDouble(drawElementsElem, drawElementsModel, "y", "y");
        XmlUtils.Incoming.getAttributeAsDouble(drawElementsElem, drawElementsModel, "width", "w");
        XmlUtils.Incoming.getAttributeAsDouble(drawElementsElem, drawElementsModel, "height", "h");

        int version = drawElementsModel.getPropertyAsInt("version", -1);
        
        // map the file format version to the model version
        switch(version) {
            // File version 2 maps to model version 4, version 3 maps to 5, and anything else,
            // including -1 or 1, maps to 2.
            case 2:
            m_version = 4;
            break;
        case 3:
            m_version = 5;
            break;
        default:
            m_version = 2;
            break;
        }
        
        // These are reset per file so that id counts and group mappings from a previously parsed
        // file do not carry over. The old-format branch reads m_groupIdMap after its elements are
        // parsed.
        m_maxIdCount = 0;

        m_groupIdMap = new HashMap<String, ArrayList<String>>();

        ArrayList<Object> models = new ArrayList<>();
        // Version 2 and above use the current parsers. A missing version (-1) takes the old-format
        // branch.
        if (version >= 2) {
            Element stylesElem = XmlUtils.Incoming.getChildElementByName(drawElementsElem, "styles", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            if (stylesElem != null)
                m_stylesModel = parseStylesElement(stylesElem, drawElementsModel, context);

            {
                NodeList elemList = XmlUtils.Incoming.listChildElementsByName(drawElementsElem, "element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
                if (elemList != null) {
                    int len = elemList.getLength();
                    for (int i = 0; i < len; i++) {
                        Element elemElem = (Element)elemList.item(i);
                        IModel e = parseElemElement(elemElem, drawElementsModel, context);
                        models.add(e);
                    }
                }
            }
            
            {
                Element groupsElem = XmlUtils.Incoming.getChildElementByName(drawElementsElem, "groups", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
                HashMap<String, ArrayList<String>> groups = new HashMap<String, ArrayList<String>>();
                if (groupsElem != null) {
                    NodeList groupList = XmlUtils.Incoming.listChildElementsByName(groupsElem, "group", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
                    if (groupList != null) {
                        int len = groupList.getLength();
                        for (int i = 0; i < len; i++) {
                            Element groupElem = (Element)groupList.item(i);
                            // Each group element adds its entries directly into the shared groups
                            // map.
                            parseGroupElementForParts(groupElem, context, groups);
                        }
                    }
                }
                
                IModel groupsModel = drawElementsModel.getModelManager().newModel("groups");
                for(String id : groups.keySet())
                    groupsModel.setProperty(id, groups.get(id));
                // The groups model is inserted at index 0 so that it precedes every element in the
                // models list.
                models.add(0, groupsModel);

                drawElementsModel.setProperty("models", models);
            }
        }
        else {
            Element stylesElem = XmlUtils.Incoming.getChildElementByName(drawElementsElem, "styles", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            if (stylesElem != null)
                m_stylesModel = oldParseStylesElement(stylesElem, drawElementsModel, context);

            {
                NodeList elemList = XmlUtils.Incoming.listChildElementsByName(drawElementsElem, "element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
                // Old-format elements are parsed as children of a temporary "dummy" model. Its
                // sibling chain is then walked so that each top-level child becomes one entry in
                // models.
                IModel tmpModel = drawElementsModel.getModelManager().newModel("dummy");
                if (elemList != null) {
                    int len = elemList.getLength();
                    for (int i = 0; i < len; i++) {
                        Element elemElem = (Element)elemList.item(i);
                        oldParseElemsElement(elemElem, tmpModel, null, context);
                    }
                }
                
                IModel e = tmpModel.getFirstChild();
                while (e != null) {
                    models.add(e);
                    e = e.getNextSibling();
                }
            }
            
            {
                // Inverts m_groupIdMap, which the old element parser fills as group id to part
                // ids, into part id to group ids. For example, {g1:[a,b], g2:[a]} becomes
                // {a:[g1,g2], b:[g1]}, where the order inside a's list follows HashMap iteration.
                HashMap<String, ArrayList<String>> groups = new HashMap<String, ArrayList<String>>();

                if (m_groupIdMap != null && m_groupIdMap.size() > 0) {
                    Set<String> set = m_groupIdMap.keySet();
                    for (String id : set) {
                        ArrayList<String> partIds = m_groupIdMap.get(id);
                        for (String partId : partIds) {
                            ArrayList<String> list = groups.get(partId);
                            if (list == null) {
                                list = new ArrayList<String>();
                                groups.put(partId, list);
                            }
                            list.add(id);
                        }
                    }
                }
                
                // As in the current-format branch, the groups model goes first in models.
                IModel groupsModel = drawElementsModel.getModelManager().newModel("groups");
                Set<String> set = groups.keySet();
                for (String id : set) {
                    groupsModel.setProperty(id, groups.get(id));
                }
                models.add(0, groupsModel);

                drawElementsModel.setProperty("models", models);
            }
        }
    }

}
