/*
 * Reads a sound item's XML file into the item's model, and may copy a bundled audio file into the
 * local voice cache. accept claims only items with a CvDirectoryConvertContext. convert loads the
 * file, requires a sound root in the sound namespace, and passes that root on to be parsed. A
 * sound-data element either points to a bundled file through its ref attribute, or carries the
 * ticket, media id, record id and URL directly.
 */
package com.zenvitec.cv.xml.sound;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.VcUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvSoundIncomingSubconverter implements ICvSubconverter {
    @Override
    public boolean accept(CvConvertItem item)
    {
        CvDirectoryConvertContext ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (ctx == null)
            return false;
        // "$soundunit" matches the key of the outgoing sound converter.
        ctx.fillIncomingItem(item, "$soundunit");
        return true;
    }

    @Override
    public void convert(CvConvertItem item) {
        CvDirectoryConvertContext ctx = (CvDirectoryConvertContext)item.context;

        File f = ctx.makeExternalFilePath(item.externalRef, false);
        Document audioXML = XmlUtils.loadXMLFile(f);
        Element audioElem = XmlUtils.Incoming.getChildElementByName(audioXML, CvSoundDef.ELEMENT_SOUND, CvSoundDef.NAMESPACE_URI);
        if (audioElem == null)
            throw new CmException("CV0029", "not a image data file.");
        parseSoundElement(audioElem, item.model, ctx, CvSoundDef.NAMESPACE_URI);
    }
    
    void parseSoundElement(Element audioElem, IModel model, CvDirectoryConvertContext ctx, String nsuri)
    {
        parseSoundElementBaseContent(audioElem, model, ctx, nsuri);
    }
    
    protected void parseSoundElementBaseContent(Element audioElem, IModel model, CvDirectoryConvertContext ctx, String nsuri)
    {
        XmlUtils.Incoming.getAttributeAsString(audioElem, model, CvSoundDef.PROPERTY_UNIT_ID, CvSoundDef.ATTR_UNIT_ID);
        CvConverterUtils.parseGeometricPropsElementFromParent(audioElem, model, nsuri);
        
        Element audioDataElem = XmlUtils.Incoming.getChildElementByName(audioElem, CvSoundDef.ELEMENT_SOUND_DATA, nsuri);
        
        // tickets is the caller's own map, stored under the uploadRequiredMedias option, so
        // entries put here are seen by the caller. When the option is absent it stays null and
        // nothing is recorded.
        Map<String,String> tickets = null;
        if (ctx.options != null && ctx.options.containsKey("uploadRequiredMedias")) 
            tickets = ctx.options == null ? null : (Map<String,String>)ctx.options.get("uploadRequiredMedias"); 
        if (audioDataElem != null) {
            String sbyxmlref = audioDataElem.getAttribute(CvSoundDef.ATTR_REF);
            // A non-empty ref means the audio was bundled, and mediaId, recordId and url are then
            // not read from this element.
            if (XmlUtils.isEmpty(sbyxmlref) == false) {
                File midf = new File(ctx.directory, sbyxmlref);
                String dtk = null, fn;
                // The copy happens only if ref resolves inside ctx.directory, the file exists and
                // a non-empty ticket is present. Otherwise even the ticket is not stored, and only
                // authorInfo is read.
                if (isInDirectory(new File(ctx.directory, "."), midf) && midf.exists() &&
                    (dtk = audioDataElem.getAttribute(CvSoundDef.ATTR_TICKET)) != null &&
                    XmlUtils.isEmpty(dtk) == false) {
                    XmlUtils.Incoming.getAttributeAsString(audioDataElem, model, "ticket", CvSoundDef.ATTR_TICKET);
                    // The cache name is derived from the ticket in the same way the outgoing
                    // converter names the file it bundles. A ticket is recorded only when the copy
                    // reports success.
                    fn = MediaUtil.createCacheFileName(dtk, ".m4a");
                    File ovcmf = new File(VcUtil.getCacheDir(), fn);
                    if (CmUtils.copyFile(midf, ovcmf) && tickets != null) {
                        tickets.put(dtk, ovcmf.getPath()); 
                    }
                }
            } else {
                XmlUtils.Incoming.getAttributeAsString(audioDataElem, model, "ticket", CvSoundDef.ATTR_TICKET);
                XmlUtils.Incoming.getAttributeAsString(audioDataElem, model, "mediaId", CvSoundDef.ATTR_MEDIA_ID);
                XmlUtils.Incoming.getAttributeAsString(audioDataElem, model, "recordId", CvSoundDef.ATTR_RECORD_ID);
                XmlUtils.Incoming.getAttributeAsString(audioDataElem, model, "url", CvSoundDef.ATTR_URL);
            }
            XmlUtils.Incoming.getAttributeAsString(audioDataElem, model, "authorInfo", CvSoundDef.ATTR_AUTHOR_INFO);
        }
    }

    /**
     * Compares canonical paths, so ".." parts are resolved before the check. The appended
     * separator stops a sibling with a longer name from passing: with base /data/a, the path
     * /data/ab/x fails against /data/a/, while /data/a/x passes. An IOException counts as outside.
     */
    private static boolean isInDirectory(File dir, File f)
    {
        try {
            String base = dir.getCanonicalPath();
            String path = f.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            return path.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getKey()
    {
        // The key is the sound file prefix "sound", which the outgoing converter uses as its file
        // prefix.
        return CvSoundDef.AUDIO_FILE_PREFIX;
    }
}
