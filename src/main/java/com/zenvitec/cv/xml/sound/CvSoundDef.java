/*
 * Names shared by the sound converters: the sound 1.0 namespace, the file prefix and extension for
 * sound files, the element names, and the names of model properties and XML attributes.
 */
package com.zenvitec.cv.xml.sound;

public class CvSoundDef {
    public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/sound/1.0";
    public static final String NAMESPACE_PREFIX = "";
    public static final String AUDIO_FILE_PREFIX = "sound";
    public static final String FILE_PREFIX = "sound";
    public static final String FILE_EXTENSION = "xml";
    
    public static final String ELEMENT_SOUND = "sound";
    public static final String ELEMENT_SOUND_DATA = "sound-data";
    
    /**
     * Model property names are camelCase, while the matching ATTR_ names are their hyphenated XML
     * forms, such as unitId and unit-id.
     */
    public static final String PROPERTY_UNIT_ID = "unitId";
    public static final String PROPERTY_WIDTH = "width";
    public static final String PROPERTY_HEIGHT = "height";
    
    public static final String ATTR_UNIT_ID = "unit-id";
    public static final String ATTR_WIDTH = "width";
    public static final String ATTR_HEIGHT = "height";
    
    /**
     * These attributes are read from and written to the sound-data element.
     */
    public static final String ATTR_TICKET = "ticket";
    public static final String ATTR_MEDIA_ID = "media-id";
    public static final String ATTR_RECORD_ID = "record-id";
    public static final String ATTR_URL = "url";
    public static final String ATTR_AUTHOR_INFO = "author-info";
    public static final String ATTR_REF = "ref";
}
