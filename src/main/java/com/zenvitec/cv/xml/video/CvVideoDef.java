/*
 * Holds the names shared by the video incoming and outgoing subconverters: the XML element and
 * attribute names, the namespace, the "true" and "false" literals, the model type and unit-id
 * property name, and the file prefix and extension. The two converters use the same constants so
 * that a file written by one can be read by the other.
 */
package com.zenvitec.cv.xml.video;

public class CvVideoDef {
    // video XML

    public static final String XML_TYPE = "xml";
    /**
     * Pseudo-attributes for an XML declaration of version 1.0 in UTF-8.
     */
    public static final String XML_PROCINSTRUCTION = "version=\"1.0\" encoding=\"utf-8\"";

    public static final String ELEMENT_VIDEO = "video";

    public static final String NAMESPACE_PREFIX = "";
    public static final String NAMESPACE_URI = "http://xmlns.zenvitec.com/noteanytime/video/1.0";

    public static final String ATTR_UNIT_ID = "unit-id";

    public static final String ELEMENT_VIDEO_DATA = "video-data";
    public static final String ATTR_DATA_TICKET = "ticket";

    public static final String ELEMENT_MARKERS = "markers";
    public static final String ELEMENT_MARKER = "marker";
    public static final String ATTR_MARKER_ID = "id";
    public static final String ATTR_MARKER_TIME = "time";

    public static final String ELEMENT_UNIT_PROPS = "unit-props";
    public static final String ATTR_THUMBNAIL_TICKET = "thumbnail-ticket";
    public static final String ATTR_THUMBNAIL_TIME = "thumbnail-time";
    public static final String ATTR_STILL_MODE = "still-mode";
    public static final String ATTR_IS_MUTED = "is-muted";
    public static final String ATTR_START_FROM = "start-from";
    public static final String ATTR_PLAY_TO = "play-to";

    /**
     * Boolean attributes are written as these exact lowercase strings, and the reader compares
     * against them exactly.
     */
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";

    // model (Values)

    public static final String MODEL_VIDEO = "$video";

    public static final String PROPERTY_UNIT_ID = "unitId";

    // file

    public static final String FILE_PREFIX = "video";
    /**
     * Together with FILE_PREFIX, it names the written file; the prefix alone is the incoming
     * subconverter's key.
     */
    public static final String FILE_EXTENSION = "xml";

}
