/*
 * Writes a sound item's model to an XML file, and depending on the included-recordings option may
 * also bundle the audio file beside it. accept claims only items with a CvDirectoryConvertContext
 * and fills them with prefix "sound" and extension "xml". convert builds the sound document, then
 * saves it at the item's external path.
 */
package com.zenvitec.cv.xml.sound;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsDef;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvSoundOutgoingSubConverter implements ICvSubconverter {
    
    @Override
    public boolean accept(CvConvertItem item)
    {
        CvDirectoryConvertContext ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if (ctx == null)
            return false;
        ctx.fillOutgoingItem(item, CvSoundDef.AUDIO_FILE_PREFIX, CvSoundDef.FILE_EXTENSION);
        return true;
    }

    @Override
    public void convert(CvConvertItem item) {
        CvDirectoryConvertContext ctx = (CvDirectoryConvertContext)item.context;
        Document soundDoc = XmlUtils.newDocument();
        generateSoundElement(soundDoc, item.model, ctx, CvSoundDef.NAMESPACE_URI);
        File f = ctx.makeExternalFilePath(item.externalRef, true);
        XmlUtils.saveXMLFile(soundDoc, f);
    }
    
    void generateSoundElement(Document doc, IModel model, CvDirectoryConvertContext ctx, String nsuri)
    {
        Element soundElem = doc.createElementNS(nsuri, CvSoundDef.ELEMENT_SOUND);
        generateSoundElementBaseContent(soundElem, model, ctx, nsuri);
        doc.appendChild(soundElem);
    }
    
    protected void generateSoundElementBaseContent(Element soundElem, IModel model, CvDirectoryConvertContext ctx, String namespace_uri)
    {
        XmlUtils.Outgoing.addAttribute(soundElem, model, CvSoundDef.PROPERTY_UNIT_ID, CvSoundDef.ATTR_UNIT_ID);
        CvConverterUtils.generateGeometricPropsElementFromModel(soundElem, model, namespace_uri);
        
        Element audioDataElem = XmlUtils.Outgoing.addElement(soundElem, CvSoundDef.ELEMENT_SOUND_DATA, namespace_uri);
        if (audioDataElem != null) {
            // The mode is SHARED both when options is null and when it has no included-recordings
            // entry. With REMOVED, sound-data is written with no attributes at all. Any mode other
            // than SHARED or INCLUDED writes only ticket and authorInfo.
            VcRecordingsDef.VcConvOption c = VcRecordingsDef.VcConvOption.SHARED;
            if (ctx.options != null) {
                c = (VcRecordingsDef.VcConvOption)ctx.options.get("included-recordings");
                if (c == null)
                    c = VcRecordingsDef.VcConvOption.SHARED;
            }
            String dtk = model.getPropertyAsString("ticket");
            String fn = null;
            File imgf = null;
            CvConvertItem itm;
            // mcache stays true when a mediaId is present and becomes false when recordId is used
            // in its place. It is then passed to the download call.
            boolean mcache = true;
            if (c != VcRecordingsDef.VcConvOption.REMOVED) {
                XmlUtils.Outgoing.addAttribute(audioDataElem, model, "ticket", CvSoundDef.ATTR_TICKET);
                if (c == VcRecordingsDef.VcConvOption.SHARED) {
                    // 該当サウンドの情報をそのまま書き出し(URLをわたすだけ)
                    XmlUtils.Outgoing.addAttribute(audioDataElem, model, "mediaId", CvSoundDef.ATTR_MEDIA_ID);
                    XmlUtils.Outgoing.addAttribute(audioDataElem, model, "recordId", CvSoundDef.ATTR_RECORD_ID);
                    XmlUtils.Outgoing.addAttribute(audioDataElem, model, "url", CvSoundDef.ATTR_URL);
                } else if(c == VcRecordingsDef.VcConvOption.INCLUDED) {
                    // キャッシュがなければダウンロードし、サウンドファイルを同梱する
                    String sid;
                    String soid = model.getPropertyAsString("url");
                    if ((sid = model.getPropertyAsString("mediaId")) == null) {
                        sid = model.getPropertyAsString("recordId");
                        mcache = false;
                    }
                    // Without a URL nothing is bundled and no ref is written. In INCLUDED mode
                    // only ticket and authorInfo reach the file then, because mediaId, recordId
                    // and url are written only in SHARED mode.
                    if (soid != null && soid.length() > 0) {
                        // The cache file is named from the ticket, the same name the incoming
                        // converter copies into. It is downloaded, synchronously, only when it is
                        // not cached yet.
                        fn = MediaUtil.createCacheFileName(dtk, ".m4a");
                        File soundcf = new File(VcUtil.getCacheDir(), fn);
                        if (soundcf.exists() == false) {
                            MediaUtil.downloadSoundFileSync(soid, sid, mcache, fn);
                        }
                        // A second item, filled with prefix "recording" and extension "m4a", gives
                        // the bundled audio its own path in the output.
                        itm = new CvConvertItem();
                        ctx.fillOutgoingItem(itm, "recording", "m4a");
                        imgf = ctx.makeExternalFilePath(itm.externalRef, true);
                        if (soundcf.exists()) {
                            CmUtils.copyFile(soundcf, imgf);
                        }
                        // The ref holds the relative form of that item's path, which the incoming
                        // converter resolves against ctx.directory. It is set whether or not a
                        // cache file existed to be copied.
                        audioDataElem.setAttribute(CvSoundDef.ATTR_REF, ctx.makeExternalFilePathRelative(itm.externalRef));
                    }
                }
                XmlUtils.Outgoing.addAttribute(audioDataElem, model, "authorInfo", CvSoundDef.ATTR_AUTHOR_INFO);
            }
        }
    }

    @Override
    public String getKey()
    {
        // "$soundunit" is the string the incoming sound converter passes when it fills items.
        return "$soundunit";
    }
}
