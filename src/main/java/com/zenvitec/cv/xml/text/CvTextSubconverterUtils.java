/*
 * Converts between a list of StringWithStrokes runs and paragraph markup made of "p" elements in
 * one namespace URI. On the generate side, generateStringWsElementInto walks the runs and splits
 * their text at line breaks into "p", "br" and "char-format" elements. It hands runs with strokes
 * to generateStrokeElement, which stores the strokes as JSON in a data-style src attribute. On the
 * parse side, parseParagraphElements reads each "p" through parseParagraphAttribute and
 * parseParagraphChildren, which rebuild runs from text, char-format, br and stroke children, and
 * parseStokeSrcString reads the src format back. Both sides use the same attribute names and
 * values, so what one side writes the other can read.
 */
package com.zenvitec.cv.xml.text;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;
import com.zenvitec.un.text.model.stringws.StringAndAttribute;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.util.NtAuthorInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Has only static methods and holds no state; the generate and parse halves share nothing but the
 * element and attribute names and values they write and read.
 */
public class CvTextSubconverterUtils
{
    
    //=====================================================================
    // Generate
    //=====================================================================
    public static void generateStringWsElementInto(Element ioElement, List<StringWithStrokes> arrayOfStringws, String rootURI) {

        // Appends "p" elements for the runs to ioElement, with paragElement as the "p" being
        // filled. needAppendParagraph records whether that open "p" has content that must still be
        // attached when the loop ends.
        boolean                 needAppendParagraph = false;
        Document                docOut = ioElement.getOwnerDocument();
        Element                 paragElement = docOut.createElementNS(rootURI, "p");

        // Group 1 takes the text up to the next line break and group 2 that one break; "\r\n" is
        // tried first so CRLF counts as one break, and each later break is taken by the next match.
        String      regString = "([^\r\n\u2028]*)(\r\n|\n|\r|\u2028)?";
        // Compiled once per call and reused for the text of every run.
        Pattern     regPattern = Pattern.compile(regString);


        // Makes the first run of each new "p" supply that paragraph's style attributes; later runs
        // in the same "p" add none until a break or an empty run starts a new "p" and resets it.
        boolean bAddStyle = false;
        for (ImmutableStringWithStrokes stringws : arrayOfStringws) {

            if (bAddStyle == false){
                addParagraphStyleAttribute(paragElement, stringws.getParagraphStyle());
                bAddStyle = true;
            }
            
            // A run with strokes becomes one stroke element in the current "p" and never ends that
            // "p", whatever its text holds.
            if(stringws.hasStrokes()){
                generateStrokeElement(paragElement, stringws, rootURI);
                needAppendParagraph = true;
            }
            else {
                if (stringws.hasString()) {
                    
                    // Each text run keeps its own attributes, so line splitting is done run by run
                    // and text from two runs never shares one char-format element.
                    List<StringAndAttribute> strAndAttrRun = stringws.getStringAndAttributeRunArray();
                    int nStringGroup = strAndAttrRun.size();
                    for (int sgi = 0; sgi < nStringGroup; ++sgi) {

                        StringAndAttribute strAttrPair = strAndAttrRun.get(sgi);

                        //--Handle all line feed char
                        Matcher regMatcher = regPattern.matcher(strAttrPair.text);
                        // Trace for "ab\ncd": the first match is "ab" plus "\n", which writes ab
                        // and a br and closes the "p". The second match is "cd" with no break; it
                        // goes into the new "p" and ends the loop. For "ab\n" the second match is
                        // empty with no break, so nothing more is written.
                        while (regMatcher.find()) {
                            if ( regMatcher.groupCount() != 2)
                                break;

                            String lineSepArray = regMatcher.group(2);

                            // A match that ends in a break writes its text, then a br, and then
                            // uses the kind of break to decide whether the "p" ends.
                            if (lineSepArray != null && lineSepArray.length() > 0) {

                                Element         charFormatElement = null;
                                String          stringOne = regMatcher.group(1);
                                if (stringOne != null && stringOne.length() > 0){
                                    Text            textNode = docOut.createTextNode(stringOne);

                                    // The text is wrapped in a char-format element only when the
                                    // attributes produce one; otherwise it is appended bare
                                    // further down.
                                    charFormatElement = generateAttrElement(docOut, strAttrPair.attributes, rootURI);
                                    if (charFormatElement != null) {
                                        safeAppendChild(charFormatElement, textNode);
                                    }
                                }
                                else {
                                    // With no text before the break, the char-format element is
                                    // still built, but only as a source of attributes for the br.
                                    charFormatElement = generateAttrElement(docOut, strAttrPair.attributes, rootURI);
                                }

                                // The br gets copies of the run's character attributes, so the
                                // break keeps the formatting of the text it ends; the parser reads
                                // them back from the br with parseCharStyleElement.
                                Element     brElement = docOut.createElementNS(rootURI, "br");
                                if (charFormatElement != null) {
                                    NamedNodeMap attrNodeMap = charFormatElement.getAttributes();
                                    if (attrNodeMap != null) {
                                        for (int mi = 0; mi < attrNodeMap.getLength(); ++mi) {
                                            Node mapNodeItem = attrNodeMap.item(mi);
                                            Attr mapAttrItem = CmUtils.as(mapNodeItem, Attr.class);
                                            if (mapAttrItem != null) {
                                                brElement.setAttribute(mapAttrItem.getNodeName(), mapAttrItem.getNodeValue());
                                            }
                                        }
                                    }
                                }

                                // The text goes into the "p" before the br, so the output reads
                                // text first and then the break.
                                if(stringOne != null && stringOne.length() > 0){
                                    if (charFormatElement != null) {
                                        safeAppendChild(paragElement, charFormatElement);
                                    }
                                    else {
                                        Text            textNode = docOut.createTextNode(stringOne);
                                        safeAppendChild(paragElement, textNode);
                                    }
                                }

                                // A br is appended for every kind of break, including breaks that
                                // then close the "p", so each "p" closed here ends in a br.
                                safeAppendChild(paragElement, brElement);

                                // Only a U+2028 break stays inside the paragraph as a br; any
                                // other break closes the "p" and starts a new one.
                                if (!regMatcher.group(2).equals(TextModel.UNICODE_LINE_SEPARATOR_STRING)) {
                                    // Closing attaches the filled "p" to ioElement. Resetting
                                    // bAddStyle lets the next run set the style of the new "p",
                                    // and needAppendParagraph stays false until that "p" gets
                                    // content.
                                    safeAppendChild(ioElement, paragElement);
                                    paragElement = docOut.createElementNS(rootURI, "p");

                                    needAppendParagraph = false;
                                    bAddStyle = false;
                                }
                            } else {

                                // The last match of a run has no break: its text, if any, goes
                                // into the open "p", which must then be appended at the end.
                                String          stringOne = regMatcher.group(1);
                                if (stringOne != null && stringOne.length() > 0) {
                                    Text            textNode = docOut.createTextNode(stringOne);
                                    Element         charFormatElement = generateAttrElement(docOut, strAttrPair.attributes, rootURI);
                                    if (charFormatElement != null) {
                                        safeAppendChild(charFormatElement, textNode);
                                        safeAppendChild(paragElement, charFormatElement);
                                    }
                                    else {
                                        safeAppendChild(paragElement, textNode);
                                    }
                                    needAppendParagraph = true;
                                }

                                // A match without a break leaves the matcher at the end of the
                                // text, because any break character would have been taken by group
                                // 2, so the loop stops here.
                                break;
                            }
                        }
                    }
                }
                else {
                    // A run with neither strokes nor text is an empty paragraph: the current "p"
                    // goes out as it is and a new "p" is started for later content.
                    safeAppendChild(ioElement, paragElement);
                    paragElement = docOut.createElementNS(rootURI, "p");
                    needAppendParagraph = false;
                    bAddStyle = false;
                }
            }
        }

        // A "p" that was closed by a break and got nothing after it is not appended, so text
        // ending in "\n" yields no trailing empty "p".
        if (needAppendParagraph){
            safeAppendChild(ioElement, paragElement);
        }
    }

    /**
     * Detaches newNode from any parent it has before appending it to parentNode, so the node is
     * moved rather than left under two parents.
     */
    private static void safeAppendChild(Node parentNode, Node newNode){
        Node nodeOfNew = newNode.getParentNode();

        if (nodeOfNew != null){
            nodeOfNew.removeChild(newNode);
        }

        parentNode.appendChild(newNode);
    }

    /**
     * Writes one stroke element into paragElement. It holds the strokes and their attributes as
     * JSON in a src value of the form data:stroke/strk;json,<json>, the run's text as child
     * content, and a render-strokes child element. parseParagraphChildren reads this shape back
     * through parseStokeSrcString.
     */
    private static void generateStrokeElement(Element paragElement, ImmutableStringWithStrokes stringws, String rootURI){

        Document                docOut = paragElement.getOwnerDocument();
        Element                 strokeElement = docOut.createElementNS(rootURI, "stroke");

        List<Map<String, Object>>   list_strokes = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>>   list_strokeAttrs = new ArrayList<Map<String, Object>>();

        List<IHandwriteStrokes>     handwriteStrokes = stringws.getStrokes();
        List<StrokeAttributes>      strokeAttrs = stringws.getStrokeAttributes();
        String                      src = null;

        // Strokes and stroke attributes are paired by index, so getStrokeAttributes must hold at
        // least as many entries as getStrokes; the two JSON lists then come out the same length.
        for (int i = 0; i < handwriteStrokes.size(); ++i){

            IHandwriteStrokes   handwriteStroke = handwriteStrokes.get(i);
            StrokeAttributes    strokeAttr = strokeAttrs.get(i);

            Map<String, Object>     map_stroke = DataUtil.createMMJEdRichTextHandwriteStrokes(handwriteStroke);
            Map<String, Object>     map_attr = DataUtil.createMMJEdRichTextWithStrokesPartStrokeAttributesItem(strokeAttr);

            list_strokes.add(map_stroke);
            list_strokeAttrs.add(map_attr);
        }

        // The keys m_handwriteStrokes and m_strokeAttributes are the keys the parser looks up in
        // the decoded JSON map.
        Map<String, Object>    map_value = new HashMap<String, Object>(2);
        map_value.put("m_handwriteStrokes", list_strokes);
        map_value.put("m_strokeAttributes", list_strokeAttrs);

        try {
            JSONObject  jobjOut = CmJson.createJsonFromMap(map_value);
            // For a JSON object {"m_handwriteStrokes":[...],"m_strokeAttributes":[...]} the src
            // becomes data:stroke/strk;json, followed by that object text; parseStokeSrcString
            // checks each of the three prefix parts.
            src = String.format("%s:%s;%s,%s", "data", "stroke/strk", "json", jobjOut.toString());
        } catch (JSONException e) {
            // A JSON failure is logged and rethrown as CmException, which ends the whole
            // generation call with the output only partly built.
            CmLog.error(e);
            throw new CmException("json error", e);
        }

        // Text under strokes is written whole for each run, without line splitting, as char-format
        // children or bare text; empty runs are skipped.
        if (stringws.hasString()) {

            List<StringAndAttribute> strAndAttrRun = stringws.getStringAndAttributeRunArray();
            int nStringGroup = strAndAttrRun.size();
            for (int i = 0; i < nStringGroup; ++i) {
                StringAndAttribute strAttrPair = strAndAttrRun.get(i);
                
                String  strs = strAttrPair.text;
                if (strs.length() > 0) {
                    
                    Element     charStyleElem = generateAttrElement(docOut, strAttrPair.attributes, rootURI);
                    if (charStyleElem != null) {

                        charStyleElem.appendChild(docOut.createTextNode(strs));
                        strokeElement.appendChild(charStyleElem);
                    }
                    else {
                        strokeElement.appendChild(docOut.createTextNode(strs));
                    }
                }
            }
        }

        strokeElement.setAttribute("src", src);
        // The flag is written as an attribute on a child element; the parser reads that child
        // first and falls back to an attribute on the stroke element itself.
        Element     renderStrokesElement = docOut.createElementNS(rootURI, "render-strokes");
        if(stringws.isRenderStrokes()) {
            renderStrokesElement.setAttribute("render-strokes", "true");
        }else {
            renderStrokesElement.setAttribute("render-strokes", "false");
        }
        strokeElement.appendChild(renderStrokesElement);

        // The stroke element is appended to the "p" only after src and the render-strokes child
        // are set.
        paragElement.appendChild(strokeElement);
    }

    /**
     * Builds a char-format element from the attributes that are in use and returns null when none
     * applies, which callers take to mean the text is written bare.
     */
    public static Element generateAttrElement(Document doc, StringAttributes attrs, String rootURI){
        
        boolean bFound = false;
        Element     charFormatElement = doc.createElementNS(rootURI, "char-format");

        // Only weights above 400 count: 700 gives bold, 400 gives nothing. The parser turns bold
        // back into 700.
        if (attrs.isUseFontWeight() && attrs.getFontWeight() > 400) {
            bFound = true;
            charFormatElement.setAttribute("font-weight", "bold");
        }
        if (attrs.isItalic()){
            bFound = true;
            charFormatElement.setAttribute("font-style", "italic");
        }
        if (attrs.isStrikeout()){
            bFound = true;
            charFormatElement.setAttribute("strikeout", "true");
        }
        if (attrs.isUnderline()){
            bFound = true;
            charFormatElement.setAttribute("underline", "true");
        }
        if (attrs.isUseColor()){
            bFound = true;
            charFormatElement.setAttribute("color", DataUtil.createCSSRgbaColorStringFromUIColor(attrs.getColor().getUIColor()));
        }
        if (attrs.isUseBackgroundColor()){
            bFound = true;
            charFormatElement.setAttribute("background-color", DataUtil.createCSSRgbaColorStringFromUIColor(attrs.getBackgroundColor().getUIColor()));
        }
        if (attrs.isUseFontSize()){
            bFound = true;
            // Locale.US keeps the decimal separator a dot; a size of 12.0 is written as
            // 12.000000px.
            charFormatElement.setAttribute("font-size", String.format(Locale.US, "%fpx", attrs.getFontSize()));
        }
        // font-family is written whenever a font name is present, without any use flag.
        if (attrs.getFontName() != null){
            bFound = true;
            charFormatElement.setAttribute("font-family", attrs.getFontName());
        }

        return (bFound) ? charFormatElement : null;
    }

    /**
     * Copies paragraph style values onto the "p" element through the map that DataUtil fills. A
     * key missing from the map adds no attribute. The attribute names match those
     * parseParagraphAttribute reads.
     */
    public static void addParagraphStyleAttribute(Element paragElement, MutableParagraphStyle inParagStyle){

        Map<String, Object> map = new HashMap<String, Object>();
        DataUtil.putStyleOfMMJEdRichTextParagraph(inParagStyle, map);

        String sAlign = CmUtils.as(map.get("text-align"), String.class);
        if (sAlign != null) {
            paragElement.setAttribute("align", sAlign);
        }

        String listType = (String) map.get("list-type");
        if(listType != null) {
            paragElement.setAttribute("list-type", listType);
        }

        String listMark = (String) map.get("list-mark");
        if(listMark != null) {
            paragElement.setAttribute("list-mark", listMark);
        }

        String listStyleType = (String) map.get("list-style-type");
        if(listStyleType != null) {
            paragElement.setAttribute("list-style-type", listStyleType);
        }

        String listLevel = (String) map.get("list-level");
        if(listLevel != null) {
            paragElement.setAttribute("list-level", listLevel);
        }

        String tagId = (String) map.get("tag-id");
        if(tagId != null) {
            paragElement.setAttribute("tag-id", tagId);
        }

        // author info
        @SuppressWarnings("unchecked")
        Map<String, Object> authorInfo = (Map<String, Object>)map.get("author-info");
        // Author info arrives as a nested map, and each of its three values becomes its own
        // attribute.
        if(authorInfo != null) {
            String creator = (String)authorInfo.get(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_USERID);
            if(creator != null) {
                paragElement.setAttribute("creator", creator);
            }
            String collaborationRoom = (String)authorInfo.get(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_ROOMID);
            if(collaborationRoom != null) {
                paragElement.setAttribute("collaboration-room", collaborationRoom);
            }
            
            double creationTime = CmUtils.toDouble(authorInfo.get(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_ACTIONTIME));
            // A creation time of 0.0 counts as unset and is not written; parseParagraphAttribute
            // reads a written value back with Double.valueOf.
            if(0.0 != creationTime) {
                paragElement.setAttribute("creation-time", String.valueOf(creationTime));
            }
            
        }
    }


    //=====================================================================
    // Parser
    //=====================================================================
    public static List<StringWithStrokes> parseParagraphElements(NodeList sourceParagraphElements, String rootURI){

        // Rebuilds runs from "p" elements in document order. Runs closed inside a paragraph are
        // added by parseParagraphChildren as it reads; its return value is the run still open at
        // the end of that paragraph.
        List<StringWithStrokes>     arrayOfParagraph = new ArrayList<StringWithStrokes>(sourceParagraphElements.getLength());
        StringWithStrokes           lastStringws = null;

        for (int i = 0, n = sourceParagraphElements.getLength(); i < n; ++i){

            // Each item is cast to Element, so the list must hold only elements.
            final Element   paragElem = (Element) sourceParagraphElements.item(i);
            NodeList        childrenOfParag = paragElem.getChildNodes();
            MutableParagraphStyle paragStyle = parseParagraphAttribute(paragElem);

            // A paragraph that ends without a br or char-format break returns its open run instead
            // of adding it; an earlier open run is added here and the last one after the loop.
            if (lastStringws != null){
                arrayOfParagraph.add(lastStringws);
            }
            // Trace: p1 holds "ab" and p2 holds "cd<br/>". p1 returns its open run, which is added
            // when p2 starts, and then p2 adds its own run closed by the br, giving the runs ab
            // and cd followed by the separator.
            lastStringws = parseParagraphChildren(childrenOfParag, arrayOfParagraph, paragStyle, rootURI);
        }

        if (lastStringws != null){
            arrayOfParagraph.add(lastStringws);
        }

        return arrayOfParagraph;
    }

    /**
     * Turns a missing local name into the empty string, so the name checks below compare unequal
     * instead of dereferencing null.
     */
    static String safe_local_name(Object n){
        return (n != null) ? CmUtils.toString(n) : "";
    }

    /**
     * Reads the child nodes of one "p", or of a stroke element, into runs. Runs closed by a br, by
     * a char-format ending in br, or by a stroke are added to stringWsArray, and the run still
     * open at the end is returned for the caller to add. paragStyle goes to the first run created
     * and is then cleared, so only that run carries it.
     */
    static StringWithStrokes parseParagraphChildren(NodeList childrenOfParag, List<StringWithStrokes> stringWsArray, MutableParagraphStyle paragStyle, String rootURI){

        StringWithStrokes lastStringws = null;
        if (0 < childrenOfParag.getLength()){
            for (int j=0, nc=childrenOfParag.getLength(); j<nc; ++j){

                Node    anyNode = childrenOfParag.item(j);
                switch(anyNode.getNodeType()){
                case Node.TEXT_NODE:
                {
                    String  str = anyNode.getNodeValue();
                    MutableStringAttributes  stringAttrs = new MutableStringAttributes();

                    // Every character of a text node gets the same default attributes, one list
                    // entry per character; "abc" gives three entries.
                    int     numChars = str.length();
                    List<StringAttributes>   arrayOfAttributes = new ArrayList<StringAttributes>(numChars);
                    for (int ai = 0; ai < numChars; ++ai){
                        arrayOfAttributes.add(stringAttrs);
                    }

                    if (lastStringws == null){
                        lastStringws = new StringWithStrokes();

                        if (paragStyle != null){
                            lastStringws.setParagraphStyle(paragStyle);
                            paragStyle = null;
                        }
                    }

                    lastStringws.appendString(str, arrayOfAttributes, null, 0);
                }
                break;

                case Node.ELEMENT_NODE:
                {
                    // Only elements in rootURI count; other elements, and unknown names in that
                    // namespace, are skipped together with their content.
                    if (anyNode.getNamespaceURI().equals(rootURI)){

                        if (safe_local_name(anyNode.getLocalName()).equals("char-format")){

                            if (lastStringws == null){
                                lastStringws = new StringWithStrokes();

                                if (paragStyle != null){
                                    lastStringws.setParagraphStyle(paragStyle);
                                    paragStyle = null;
                                }
                            }

                            // we ignore all nested elements in char-format element

                            if (parseCharFormatElement( (Element)anyNode, lastStringws, rootURI) == false){

                                // A char-format that does not end in br leaves the run open, so
                                // following text joins it.
                                continue;
                            }

                            // A char-format ending in br closes the run, just as a standalone br
                            // does.
                            stringWsArray.add(lastStringws);
                            lastStringws = null;
                        }
                        else if (safe_local_name(anyNode.getLocalName()).equals("br")){

                            if (lastStringws == null){
                                lastStringws = new StringWithStrokes();

                                if (paragStyle != null){
                                    lastStringws.setParagraphStyle(paragStyle);
                                    paragStyle = null;
                                }
                            }

                            // A standalone br takes its character attributes from its own
                            // attributes, which the generator copies from the text it ends.
                            StringAttributes 		stringAttrs = parseCharStyleElement( (Element) anyNode);

                            // nullable을 위한 빈 stringAttrs 값 Retrun
                            if(stringAttrs.sameAsDefaultValue()) {
                            	stringAttrs = null;	
                            }
                            
                            // A br with only default attributes appends U+2028 with no attribute
                            // list; otherwise the single separator character gets the parsed
                            // attributes.
                            if(stringAttrs == null) {
                            	lastStringws.appendString(TextModel.UNICODE_LINE_SEPARATOR_STRING, null, 0);
                            } else {
                                List<StringAttributes> arrayOfAttributes = Arrays.asList(stringAttrs);
                                lastStringws.appendString(TextModel.UNICODE_LINE_SEPARATOR_STRING, arrayOfAttributes, null, 0);
                            }
                            
                            // Each standalone br closes the current run, so that run's text ends
                            // in the U+2028 separator.
                            stringWsArray.add(lastStringws);
                            lastStringws = null;
                        }
                        else if (safe_local_name(anyNode.getLocalName()).equals("stroke")){

                            // Text before a stroke is closed into its own run so that it never
                            // merges with the stroke run.
                            if (lastStringws != null){
                                stringWsArray.add(lastStringws);
                                lastStringws = null;
                            }

                            final Element   strokeElement = (Element) anyNode;
                            String   srcString = strokeElement.getAttribute("src");  // default namespace

                            // A stroke element with an empty src adds no run, and its child
                            // content is dropped.
                            if (XmlUtils.isEmpty(srcString) == false){

                                Map<String, Object>    mapOfdata = parseStokeSrcString(srcString);

                                List<Object>                list_handwriteStrokes = (List<Object>) mapOfdata.get("m_handwriteStrokes");
                                List<IHandwriteStrokes>     handwriteStrokes = DataUtil.makeHandwriteStrokesArray(list_handwriteStrokes);

                                List<Map<String, Object>>   list_strokeAttrs = (List<Map<String, Object>>) mapOfdata.get("m_strokeAttributes");
                                List<StrokeAttributes>      strokeAttrs = null;

                                // A missing attribute list leaves strokeAttrs null. Null entries
                                // are skipped, so the list can come out shorter than the stroke
                                // list.
                                if (list_strokeAttrs != null){
                                    strokeAttrs = new ArrayList<StrokeAttributes>(list_strokeAttrs.size());
                                    for (int i = 0, n = list_strokeAttrs.size(); i < n; ++i){
                                        Map<String, Object> map_item = list_strokeAttrs.get(i);
                                        if (map_item != null){
                                        	strokeAttrs.add( DataUtil.createStrokeAttributesWithMMJEdRichTextWithStrokesPartStrokeAttributes(map_item) );
                                        }
                                    }
                                }

                                // The stroke run is built from the decoded lists and takes the
                                // paragraph style only if no earlier run in this paragraph took
                                // it.
                                StringWithStrokes   strokesw = new StringWithStrokes(handwriteStrokes, strokeAttrs);

                                if (paragStyle != null){
                                	strokesw.setParagraphStyle(paragStyle);
                                    paragStyle = null;
                                }

                                NodeList renderStrokesNodes = strokeElement.getElementsByTagNameNS(rootURI, "render-strokes");
                                // The render-strokes child's attribute wins; without that child,
                                // the stroke element's own attribute is read, and any value other
                                // than "true" means false.
                                String  renderStrokes = (renderStrokesNodes.getLength() > 0) ? ((Element) renderStrokesNodes.item(0)).getAttribute("render-strokes") : strokeElement.getAttribute("render-strokes");
                                if(renderStrokes != null && renderStrokes.equals("true")) {
                                	strokesw.setRenderStrokes(true);
                                } else {
                                	strokesw.setRenderStrokes(false);
                                }

                                
                                // Text inside the stroke element is parsed recursively with no
                                // list and no style. Only the returned open run is used, and its
                                // text and attributes are appended to the stroke run.
                                StringWithStrokes stringws = parseParagraphChildren(anyNode.getChildNodes(), null, null, rootURI);
                                if (stringws != null) {
                                    if (stringws.getStringLength() > 0) {
                                        strokesw.appendString(stringws.getString(), stringws.getStringAttributes(), null, -1);
                                    }
                                }

                                // The stroke run is added closed, so text after the stroke starts
                                // a new run.
                                stringWsArray.add(strokesw);
                                lastStringws = null;
                            }
                        }
                    }
                }
                break;

                default:
                    break;
                }
            }
        }
        else {

            // A "p" with no children still yields one empty run carrying its style, so empty
            // paragraphs are kept; the generator writes such a run back as an empty "p".
            if (paragStyle != null){

                StringWithStrokes   strokesw = new StringWithStrokes();

                strokesw.setParagraphStyle(paragStyle);
                stringWsArray.add(strokesw);
            }
        }

        // When the paragraph ended on a closed run, the last run in the list is checked. If its
        // text ends in a new-line character that is not an end-of-paragraph character,
        // replaceNewLineCodeAtEnd rewrites that ending. The recursive stroke call passes a null
        // list and skips this.
        if (lastStringws == null && stringWsArray != null) {
            StringWithStrokes stringws = ListUtils.getLast(stringWsArray);
            if (stringws != null && stringws.stringEndWithNewLineChar() == true && stringws.stringEndWithEndOfParagraphChar() == false){
                stringws.replaceNewLineCodeAtEnd();
            }
        }
        
        return lastStringws;
    }

    /**
     * Appends the text of a char-format element to stringws, every character with the attributes
     * parsed from the element. Returns true only when the last text or br child was a br:
     * "ab<br/>" gives "ab\n" and true, while "a<br/>b" gives "a\nb" and false.
     */
    static boolean parseCharFormatElement(final Element charFormatElement, StringWithStrokes stringws, String rootURI){

        StringAttributes 			stringAttrs = parseCharStyleElement(charFormatElement);

        StringBuilder               strBuilder =  new StringBuilder();
        NodeList                    charFormatChildren = charFormatElement.getChildNodes();
        boolean                     bAppendLineBreakCode = false;

        // Text children are joined in order; elements other than br in rootURI are skipped
        // together with their content.
        for (int i = 0; i < charFormatChildren.getLength(); ++i){
            Node node =  charFormatChildren.item(i);
            if (node instanceof Text){
                // text node
                Text textNode = (Text) node;
                strBuilder.append(textNode.getNodeValue());

                bAppendLineBreakCode = false;
            }
            else if (node instanceof Element){
                // br element
                if ( node.getNamespaceURI().equals(rootURI) && node.getLocalName().equals("br")){
                    // A br inside char-format is stored as "\n", unlike a standalone br, which
                    // becomes U+2028.
                    strBuilder.append("\n");  // add LINE FEED code

                    bAppendLineBreakCode = true;
                }
            }
        }

        {
            int                         numChars = strBuilder.length();
            List<StringAttributes>      arrayOfAttributes = new ArrayList<StringAttributes>(numChars);

            for (int i = 0; i < numChars; ++i){
                arrayOfAttributes.add(stringAttrs);
            }

            // The attribute list has exactly one entry per appended character, matching the
            // builder's length.
            stringws.appendString(strBuilder, arrayOfAttributes, null, 0);
        }

        // bAppendLineBreakCode 값을 통해서는, 해당 char-format에 새로운 StringWs를 시작 하도록 한다.
        return bAppendLineBreakCode;
    }

    /**
     * Maps the attributes of a char-format or br element to string attributes. Only the values the
     * generator writes are recognized: font-weight "bold" (set to 700), font-style "italic", and
     * strikeout or underline "true". Any other value leaves the default in place.
     */
    static StringAttributes parseCharStyleElement(final Element charStyleElem){

    	MutableStringAttributes 	stringAttrs = new MutableStringAttributes();
        String          strAttr = null;

        strAttr = charStyleElem.getAttribute("font-family");
        if (XmlUtils.isEmpty(strAttr) == false){
            stringAttrs.setFontName(strAttr);
        }

        strAttr = charStyleElem.getAttribute("font-weight");
        if (XmlUtils.isEmpty(strAttr) == false){
            if ("bold".equals(strAttr)){
                stringAttrs.setFontWeight(700);
            }
        }

        strAttr = charStyleElem.getAttribute("font-size");
        if (XmlUtils.isEmpty(strAttr) == false){
            Double  fontSizeD = CmUtils.extractDoubleFromString(strAttr);
            if (fontSizeD != null){
                stringAttrs.setFontSize(fontSizeD.floatValue());
            }
        }

        strAttr = charStyleElem.getAttribute("font-style");
        if (XmlUtils.isEmpty(strAttr) == false){
            if ("italic".equals(strAttr)){
                stringAttrs.setItalic(true);
            }
        }

        strAttr = charStyleElem.getAttribute("strikeout");
        if (XmlUtils.isEmpty(strAttr) == false){
            if ("true".equals(strAttr)){
                stringAttrs.setStrikeout(true);
            }
        }

        strAttr = charStyleElem.getAttribute("underline");
        if (XmlUtils.isEmpty(strAttr) == false){
            if ("true".equals(strAttr)){
                stringAttrs.setUnderline(true);
            }
        }

        strAttr = charStyleElem.getAttribute("color");
        if (XmlUtils.isEmpty(strAttr) == false){
            // A color that ColorUtils cannot parse comes back null and is ignored.
            Integer colorInt = ColorUtils.parseColor(strAttr);
            if (colorInt != null){
                ColorComponent closeCompo = new ColorComponent(colorInt.intValue());
                stringAttrs.setColor(closeCompo);
            }
        }

        strAttr = charStyleElem.getAttribute("background-color");
        if (XmlUtils.isEmpty(strAttr) == false){
            Integer colorInt = ColorUtils.parseColor(strAttr);
            if (colorInt != null){
                ColorComponent closeCompo = new ColorComponent(colorInt.intValue());
                stringAttrs.setBackgroundColor(closeCompo);
            }
        }

        return stringAttrs;
    }

    /**
     * Splits src at the first ':', the first ';' after it and the first ',' after that into
     * scheme, type, encoding and payload. It accepts only data, stroke/strk and json, as
     * generateStrokeElement writes them. Any other shape, an empty payload or invalid JSON gives
     * null.
     */
    static Map<String, Object> parseStokeSrcString(String srcString){
        // data:stroke/strk;json,

        String reg = "([^:]+)[:]([^;]+)[;]([^,]+)[,](.*)";
        // DOTALL lets the payload group run across line breaks inside the JSON text.
        Pattern     srcPattern = Pattern.compile(reg, 32);  // Pattern.DOTALL
        Matcher     srcMatch= srcPattern.matcher(srcString);
        if (srcMatch.find() == false){
            return null;
        }

        String scheme = srcMatch.group(1);
        if (XmlUtils.isEmpty(scheme) || !scheme.equals("data")){
            return null;
        }

        String mimeType = srcMatch.group(2);
        if (XmlUtils.isEmpty(mimeType) || !mimeType.equals("stroke/strk")){
            return null;
        }

        String dataType = srcMatch.group(3);
        if (XmlUtils.isEmpty(dataType) || !dataType.equals("json")){
            return null;
        }

        String dataContent = srcMatch.group(4);
        if (XmlUtils.isEmpty(dataContent)){
            return null;
        }

        try {
            JSONObject jo = new JSONObject(dataContent);
            // The JSON object becomes a map whose m_handwriteStrokes and m_strokeAttributes
            // entries parseParagraphChildren reads.
            return CmJson.createMapFromJson(jo);
        } catch (JSONException e) {
            CmLog.error(e);
        }

        return null;
    }

    /**
     * Builds the paragraph style from the attributes on a "p", in reverse of
     * addParagraphStyleAttribute. It always returns a new style, so parseParagraphChildren gets a
     * non-null style for every top-level paragraph.
     */
    static MutableParagraphStyle parseParagraphAttribute(Element paragElem){

    	MutableParagraphStyle  style = new MutableParagraphStyle();

        String  align = paragElem.getAttribute("align");
        if (XmlUtils.isEmpty(align) == false) {
            // Any alignment value other than center or right, such as justify, becomes Left.
            if (align.equals("center")){
                style.setAlign(ParagraphStyle.Align.Centering);
            }
            else if (align.equals("right")){
                style.setAlign(ParagraphStyle.Align.Right);
            }
            else {
                style.setAlign(ParagraphStyle.Align.Left);
            }
        }

        String  listType = paragElem.getAttribute("list-type");

        if (XmlUtils.isEmpty(listType) == false) {

            if (listType.equals("ul")) {
                style.setListKind(ParagraphStyle.ListKind.BulletedList);
                String  listMark = paragElem.getAttribute("list-mark");
                if (XmlUtils.isEmpty(listMark) == false){
                    style.setBulletedChar(listMark);
                }

            } else if (listType.equals("ol")){
                style.setListKind(ParagraphStyle.ListKind.NumberedList);

                // list-style-type is passed on as read, possibly empty, and DataUtil chooses the
                // numbered list kind from it.
                ParagraphStyle.NumberedListKind nlk = DataUtil.createParagraphNumberedListKindFromString( paragElem.getAttribute("list-style-type") );
                style.setNumberedListKind( nlk );
            }

            // The level is read only for a list and kept only when above 0; a non-integer value
            // makes Integer.valueOf throw NumberFormatException.
            if(ParagraphStyle.ListKind.NoList != style.getListKind()) {
                String listLevel = paragElem.getAttribute("list-level");
                if(XmlUtils.isEmpty(listLevel) == false) {
                    int level = Integer.valueOf(listLevel);
                    if( level > 0 ) {
                        style.setListLevel(level);
                    }
                }
            }
        }

        String  tagId = paragElem.getAttribute("tag-id");
        if (XmlUtils.isEmpty(tagId) == false) {
            style.setTagId(tagId);
        }

        // author info
        Map<String, Object> authorInfo = new HashMap<String, Object>();
        String creator = paragElem.getAttribute("creator");
        if (XmlUtils.isEmpty(creator) == false) {
            authorInfo.put(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_USERID, creator);
        }
        
        String collaborationRoom = paragElem.getAttribute("collaboration-room");
        if (XmlUtils.isEmpty(collaborationRoom) == false) {
            authorInfo.put(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_ROOMID, collaborationRoom);
        }
        
        String creationTime = paragElem.getAttribute("creation-time");
        if (XmlUtils.isEmpty(creationTime) == false) {
        	// A non-numeric creation-time makes Double.valueOf throw NumberFormatException.
        	Double dCreationTime = Double.valueOf(creationTime);
            authorInfo.put(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_ACTIONTIME, dCreationTime);
        }
        
        // Author info is set only when at least one of the three attributes was present; otherwise
        // the style gets none.
        if(authorInfo.size() > 0) {
            NtAuthorInfo nti = new NtAuthorInfo();        
            
            style.setAuthorInfo(NtAuthorInfoUtil.init(nti, authorInfo));
        }
        
        return style;
    }
}
