/*
 * Holds string constants for file extensions and MIME types, plus three checks that test a type by
 * exact, case-sensitive equality against small lists. isShare and isNote each accept a single
 * model type, and isSystemFile accepts the two "cr" item types. Null always gives false. The lists
 * are new objects on every call, so a caller that changes one does not affect later checks.
 */
package com.zenvitec.cm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

///////////////////////////////////////////////////////////////////////////
// MIME Type情報クラス
public class CmMimeType{
	/**
	 * Holds ".btshare", the same token used by the btshare MIME types below. Extension values
	 * include the leading dot and are lower case.
	 */
	public static final String EXT_ATSHARE    = ".btshare";

    public static final String EXT_ATDOC    = ".atdoc";

    public static final String EXT_TXT = ".txt";
    public static final String EXT_JPG = ".jpg";
    /**
     * Both ".jpg" and ".jpeg" are defined, while only one JPEG MIME type exists.
     */
    public static final String EXT_JPEG= ".jpeg";
    public static final String EXT_PNG = ".png";
    public static final String EXT_GIF = ".gif";

    public static final String EXT_DOC = ".doc";
    public static final String EXT_DOCX = ".docx";
    public static final String EXT_XLS = ".xls";
    public static final String EXT_XLSX = ".xlsx";
    public static final String EXT_PPT = ".ppt";
    public static final String EXT_PPTX = ".pptx";
    public static final String EXT_PDF = ".pdf";
	public static final String EXT_ODT = ".odt";
	public static final String EXT_ODS = ".ods";
	public static final String EXT_ODP = ".odp";
    public static final String EXT_CSV = ".csv";
    public static final String EXT_MP4 = ".mp4";
    public static final String EXT_AVI = ".avi";
    public static final String EXT_WMV = ".wmv";
    public static final String EXT_MOV = ".mov";
    public static final String EXT_M4A = ".m4a";
    public static final String EXT_ZIP = ".zip";

    public static final String EXT_STATE = ".state";

    /**
     * Registered media types for PDF, the binary and XML office formats, and OpenDocument.
     */
    public static final String MIMETYPE_APPLICATION_PDF = "application/pdf";
    public static final String MIMETYPE_APPLICATION_DOC = "application/msword";
    public static final String MIMETYPE_APPLICATION_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIMETYPE_APPLICATION_PPT = "application/vnd.ms-powerpoint";
    public static final String MIMETYPE_APPLICATION_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String MIMETYPE_APPLICATION_XLS = "application/vnd.ms-excel";
    public static final String MIMETYPE_APPLICATION_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String MIMETYPE_APPLICATION_ODT = "application/vnd.oasis.opendocument.text";
    public static final String MIMETYPE_APPLICATION_ODS = "application/vnd.oasis.opendocument.spreadsheet";
    public static final String MIMETYPE_APPLICATION_ODP = "application/vnd.oasis.opendocument.presentation";
    public static final String MIMETYPE_APPLICATION_JSON = "application/json";
    /**
     * Each application/vnd.* document type here has a _COMPAT form with the vnd. segment removed,
     * for example "application/atdoc". None of the checks in this class accept either form.
     */
    public static final String MIMETYPE_APPLICATION_HAYABUSADOC = "application/vnd.zenvitec.atdoc";
    public static final String MIMETYPE_APPLICATION_HAYABUSADOC_COMPAT = "application/atdoc";
    public static final String MIMETYPE_APPLICATION_ATCOLLABO = "application/vnd.zenvitec.btshare";
    public static final String MIMETYPE_APPLICATION_ATCOLLABO_COMPAT = "application/btshare";
    public static final String MIMETYPE_APPLICATION_ATDOCPAGE = "application/vnd.zenvitec.atdoc.page";
    public static final String MIMETYPE_APPLICATION_ATSTATE = "application/vnd.zenvitec.atstate";
    /**
     * The generic binary type.
     */
    public static final String MIMETYPE_APPLICATION_BIN = "application/octet-stream";
    public static final String MIMETYPE_APPLICATION_ZIP = "application/zip";

    /**
     * No check method in this class uses the image, text, audio or video constants.
     */
    public static final String MIMETYPE_PNG = "image/png";
    public static final String MIMETYPE_GIF = "image/gif";
    public static final String MIMETYPE_BMP = "image/bmp";
    public static final String MIMETYPE_JPEG = "image/jpeg";

    public static final String MIMETYPE_TEXT_PLAIN = "text/plain";
    public static final String MIMETYPE_TEXT_CSV = "text/csv";

    public static final String MIMETYPE_AUDIO_AAC = "audio/aac";
    /**
     * Uses the x- prefixed form and sits beside EXT_M4A.
     */
    public static final String MIMETYPE_AUDIO_M4A = "audio/x-m4a";

    public static final String MIMETYPE_VIDEO_MP4 = "video/mp4";
    public static final String MIMETYPE_VIDEO_AVI = "video/x-msvideo";
    public static final String MIMETYPE_VIDEO_WMV = "video/x-ms-wmv";
    public static final String MIMETYPE_VIDEO_MOV = "video/quicktime";

    /**
     * There are item and item-index variants for both cr and gemba, but systemFileMimeTypes lists
     * only the cr pair.
     */
    public static final String MIMETYPE_MODEL_ITEM_CR = "application/vnd.zenvitec.model.item.cr";

    public static final String MIMETYPE_MODEL_ITEM_INDEX_CR = "application/vnd.zenvitec.model.item-index.cr";

    public static final String MIMETYPE_MODEL_ITEM_GEMBA = "application/vnd.zenvitec.model.item.gemba";

    public static final String MIMETYPE_MODEL_ITEM_INDEX_GEMBA = "application/vnd.zenvitec.model.item-index.gemba";

    public static final String MIMETYPE_MODEL_SHEET_GEMBA = "application/vnd.zenvitec.model.sheet.gemba";

    public static final String MIMETYPE_MODEL_SHEET_INDEX_GEMBA = "application/vnd.zenvitec.model.sheet-index.gemba";

    public static final String MIMETYPE_MODEL_TAG_SCHEMA = "application/vnd.zenvitec.model.tag-schema";

	public static final String MIMETYPE_MODEL_BINDER = "application/vnd.zenvitec.model.binder";

    public static final String MIMETYPE_MODEL_GEMBA_DOC_SEARCH_SETTINGS = "application/vnd.zenvitec.model.gemba.doc-search-settings";

    public static final String MIMETYPE_MODEL_GEMBA_CT_SEARCH_SETTINGS = "application/vnd.zenvitec.model.gemba.ct-search-settings";

    public static final String MIMETYPE_MODEL_GEMBA_CT_PROPERTY_VALUE_HISTORY_SETTINGS = "application/vnd.zenvitec.model.gemba.ct-property-value-history-settings";

    /**
     * Ends in "model.atshare", while the application type above ends in "btshare"; isShare accepts
     * only this one.
     */
    public static final String MIMETYPE_MODEL_ATCOLLABO = "application/vnd.zenvitec.model.atshare";

    public static final String MIMETYPE_MODEL_ATDOC = "application/vnd.zenvitec.model.atdoc";

    public static final String MIMETYPE_MODEL_UNKNOWN = "application/vnd.zenvitec.model.unknown"; //未知のマイムタイプ

	// ツールボックス
	public static final String MIMETYPE_MODEL_TOOLBOX_EYACHO = "application/vnd.zenvitec.model.toolbox.eyacho";
    public static final String MIMETYPE_MODEL_TOOLBOX_GEMBANOTE = "application/vnd.zenvitec.model.toolbox.gembanote";

	// 送信コマンドリスト
    public static final String MIMETYPEBASE_MODEL_SEND_COMMAND_LIST = "application/vnd.zenvitec.model.sendcommandlist.";
    /**
     * Each full type is MIMETYPEBASE_MODEL_SEND_COMMAND_LIST followed by the matching
     * SEND_COMMAND_LIST_ suffix below. For example, the base plus "android.noteanytime.forbiz3"
     * gives MIMETYPE_MODEL_SEND_COMMAND_LIST_ANDROID_NAB3.
     */
    public static final String MIMETYPE_MODEL_SEND_COMMAND_LIST_ANDROID_NAB3 = "application/vnd.zenvitec.model.sendcommandlist.android.noteanytime.forbiz3";
    public static final String MIMETYPE_MODEL_SEND_COMMAND_LIST_ANDROID_SAB3 = "application/vnd.zenvitec.model.sendcommandlist.android.shareanytimep.forbiz3";
    public static final String MIMETYPE_MODEL_SEND_COMMAND_LIST_IOS_NAB3 = "application/vnd.zenvitec.model.sendcommandlist.ios.noteanytime.forbiz3";
    public static final String MIMETYPE_MODEL_SEND_COMMAND_LIST_IOS_SAB3 = "application/vnd.zenvitec.model.sendcommandlist.ios.shareanytimep.forbiz3";
    public static final String MIMETYPE_MODEL_SEND_COMMAND_LIST_WINDOWS_NAB3 = "application/vnd.zenvitec.model.sendcommandlist.windows.noteanytime.forbiz3";
    public static final String MIMETYPE_MODEL_SEND_COMMAND_LIST_WINDOWS_SAB3 = "application/vnd.zenvitec.model.sendcommandlist.windows.shareanytimep.forbiz3";
    /**
     * Suffixes only, with the platform segment first and then two further segments.
     */
    public static final String SEND_COMMAND_LIST_ANDROID_NAB3 = "android.noteanytime.forbiz3";
    public static final String SEND_COMMAND_LIST_ANDROID_SAB3 = "android.shareanytimep.forbiz3";
    public static final String SEND_COMMAND_LIST_IOS_NAB3 = "ios.noteanytime.forbiz3";
    public static final String SEND_COMMAND_LIST_IOS_SAB3 = "ios.shareanytimep.forbiz3";
    public static final String SEND_COMMAND_LIST_WINDOWS_NAB3 = "windows.noteanytime.forbiz3";
    public static final String SEND_COMMAND_LIST_WINDOWS_SAB3 = "windows.shareanytimep.forbiz3";

    /**
     * Builds a fresh array and list on each call. MIMETYPE_APPLICATION_ATCOLLABO and its _COMPAT
     * form return false; only MIMETYPE_MODEL_ATCOLLABO returns true.
     */
    public static boolean isShare(final String type){
        if(type == null) return false;
        return Arrays.asList(shareMimeTypes()).contains(type);
    }

    /**
     * Matches only MIMETYPE_MODEL_ATDOC; MIMETYPE_APPLICATION_HAYABUSADOC and its _COMPAT form
     * return false.
     */
    public static boolean isNote(final String type){
        if(type == null) return false;
        return Arrays.asList(docMimeTypes()).contains(type);
    }

    /**
     * The gemba item and item-index types return false here.
     */
    public static boolean isSystemFile(final String type){
        if(type == null) return false;
        return systemFileMimeTypes().contains(type);
    }

    /**
     * Returns a new array on each call, so changing the returned array does not affect isShare.
     */
    public static String[] shareMimeTypes(){
        return new String[]{
                MIMETYPE_MODEL_ATCOLLABO
        };
    }

    public static String[] docMimeTypes(){
        return new String[]{
                MIMETYPE_MODEL_ATDOC
        };
    }

    /**
     * An anonymous ArrayList subclass whose instance initializer adds the two entries. Each call
     * creates a new instance, so any change a caller makes stays with that caller.
     */
    public static List<String> systemFileMimeTypes(){
        return new ArrayList<String>(){
            {
                add(MIMETYPE_MODEL_ITEM_CR);
                add(MIMETYPE_MODEL_ITEM_INDEX_CR);
            }
        };
    }
}
