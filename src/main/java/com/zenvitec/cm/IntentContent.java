/*
 * Turns an incoming view or send intent into content that can be read either as a stream or as a
 * file. getContent chooses a handler by action: file URIs are wrapped directly, http and https
 * URIs are downloaded as a response stream, and content URIs are opened through the
 * ContentResolver after their display name is looked up. Name and MIME type are completed from
 * each other by setDefaultExtension and fillMimeType. getFile copies a stream into a temporary
 * file on first use, so it should be called before the stream is read. dispose closes the stream
 * and deletes only that temporary file.
 */
package com.zenvitec.cm;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenvitec.network.NwHttpClient;
import com.zenvitec.network.NwResponseStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The class which is used to getting file handler from intent.
 * This class download network files to temporary files.
 * Please call dispose method to drop temporary files.
 */
public class IntentContent {

    /**
     * Exactly one of _stream and _file is set at construction; realizeFile later replaces the
     * stream with a file.
     */
    private InputStream _stream;
    private File        _file;
    private String      _mimeType;
    /**
     * Stays null for file-based instances, which take their name from the file itself.
     */
    private String      _name;
    /**
     * Set only by realizeFile, so dispose never deletes a file that came from a file URI.
     */
    private boolean     _deleteOnDispose = false;

    private final static String TEMP_PREFIX  = "imp";
    private final static String DEFAULT_NAME = "import";
    public static final long TIMEOUT_INTERVAL = 60000L;

    /**
     * Constructor
     * @param file - target file handler
     * @param mimeType - target file MIME type
     */
    private IntentContent(File file, String mimeType) {
        _file     = file;
        _stream   = null;
        _mimeType = mimeType;
        _name     = null;
    }

    /**
     * Constructor
     * @param input - target stream
     * @param mimeType - target file MIME type
     * @param name - name of target name
     */
    private IntentContent(InputStream input, String mimeType, String name) {
        _stream   = input;
        _file     = null;
        _mimeType = mimeType;
        _name     = name;
    }

    /**
     * dispose only temporary file and stream.
     */
    public void dispose() {
        // Setting the stream to null lets a later getInputStream reopen the file if it still
        // exists.
        if( _stream != null ) {
            try {
                _stream.close();
            } catch (IOException ioe) {
                CmLog.error(ioe);
            }
            _stream = null;
        }
        if( _deleteOnDispose && _file != null ) {
            _file.delete();
            _file = null;
        }
    }

    /**
     * get file handler of target file.
     * please call dispose to drop temporary file if this file is called.
     * @return target file handler
     */
    public File getFile() {
        // realizeFile copies whatever the stream still holds, so data already read through
        // getInputStream would be missing from the file. If the copy fails, null is returned.
        realizeFile();
        return _file;
    }

    /**
     * get filename.
     * @return filename
     */
    public String getFilename() {
        if (_name != null && _name.length() > 0) {
            return _name;
        }
        // File-based instances always reach this line, because their _name is null.
        return _file.getName();
    }

    /**
     * get file input stream
     * @return input stream of target file
     */
    public InputStream getInputStream() {
        // Opens the file lazily, and the same stream is returned on later calls until dispose.
        if (_stream == null && _file != null) {
            try {
                _stream = new FileInputStream(_file);
            } catch (FileNotFoundException fe) {
                CmLog.error(fe);
                return null;
            }
        }
        return _stream;
    }

    /**
     * get mime type
     * @return mime type of target file
     */
    public String getMimeType() {
        return _mimeType;
    }

    /**
     * Get target file handler from intent.
     * Please call dispose method when you finish using.
     * @param intent received intent
     * @param resolver appropriate content resolver
     * @param defaultExt extension if it need (if you want to use only received file extension, please set null).
     * @return target file handler
     */
    public static IntentContent getContent(Intent intent, ContentResolver resolver, String defaultExt) {
        String action = intent.getAction();
        // The two custom actions are handled exactly like ACTION_VIEW; any other action yields
        // null.
        if( Intent.ACTION_VIEW.equals(action) ||
            "com.zenvitec.note.CUSTOM_EDIT".equals(action) ||
            "com.zenvitec.note.intent.action.ImageImportFromMainActivity".equals(action) )  {
            return getContentForView(intent, resolver, defaultExt);
        } else if( Intent.ACTION_SEND.equals(action) ) {
            return getContentForSend(intent, resolver, defaultExt);
        }
        return null;
    }

    /**
     * Get ACTION_VIEW file or network content.
     * Please call dispose method when you finish using.
     * @param intent received intent
     * @param resolver appropriate content resolver
     * @param defaultExt extension if it need (if you want to use only received file extension, please set null).
     * @return target file handler
     */
    public static IntentContent getContentForView(Intent intent, ContentResolver resolver, String defaultExt) {
        String scheme = intent.getScheme();
        String mimeType = getMimeType(intent);
        if( ContentResolver.SCHEME_FILE.equals(scheme) ) {
            // The path is used as it stands: no stream is opened and no temporary file is made.
            String path = intent.getData().getPath();
            mimeType = fillMimeType(mimeType, path);
            return new IntentContent(new File(path), mimeType);
        } else if( "http".equals(scheme) || "https".equals(scheme) ) {
            Uri uri = intent.getData();
            // The download has no file name of its own, so the default name plus an extension from
            // the MIME type or defaultExt is used.
            String filename = setDefaultExtension(DEFAULT_NAME, mimeType, defaultExt);
            Request request = new Request.Builder().url(HttpUrl.get(uri.toString())).get().build();
            try {
                NwResponseStream stream = NwResponseStream.createIfStatus200(NwHttpClient.getClient().newCall(request).execute());
                // When createIfStatus200 returns null, or the request throws, the method falls
                // through to the final null.
                if( stream != null ) {
                    mimeType = fillMimeType(mimeType, filename);
                    return new IntentContent(stream, mimeType, filename);
                }
            } catch (Exception e) {
                CmLog.error("Failed to download uri [" + uri.toString() + "]", e);
            }
        } else if( ContentResolver.SCHEME_CONTENT.equals(scheme) ) {
            String filename = DEFAULT_NAME;
            {
                Cursor cursor = null;
                String name = null;
                try {
                    String[] columns = { MediaStore.MediaColumns.DISPLAY_NAME };
                    cursor = resolver.query(intent.getData(), columns, null, null, null);
                    // Any query failure or missing column keeps the default name; SQLite errors
                    // are dropped silently and others are only logged at debug level.
                    if ( cursor != null ) {
                        cursor.moveToFirst();
                        int nameIdx = cursor.getColumnIndex(columns[0]);
                        if ( 0 <= nameIdx ) {
                            name = cursor.getString(nameIdx);
                        }
                    }
                } catch (SQLiteException e) {
                    // the display name can't be queried; the default name is used
                } catch (Exception e) {
                    CmLog.debug("IntentContent: ContentResolver#query throws error " + e.toString());
                } finally {
                    if( cursor != null ) {
                        cursor.close();
                    }
                }
                
                if ( name != null && name.isEmpty() == false ) {
                    filename = name;
                }
            }
 
            // The extension is settled before the MIME type so that fillMimeType can use it to
            // replace an unknown or wildcard type.
            filename = setDefaultExtension(filename, mimeType, defaultExt);
            mimeType = fillMimeType(mimeType, filename);

            try {
                InputStream stream = resolver.openInputStream(intent.getData());
                return new IntentContent(stream, mimeType, filename);
            } catch (Throwable e) {
                CmLog.error(e, filename);
            }
        }
        return null;
    }

    /**
     * Get ACTION_SEND file content.
     * Please call dispose method when you finish using.
     * @param intent received intent
     * @param resolver appropriate content resolver
     * @param defaultExt extension if it need (if you want to use only received file extension, please set null).
     * @return target file handler
     */
    public static IntentContent getContentForSend(Intent intent, ContentResolver resolver, String defaultExt) {
        String mimeType = getMimeType(intent);
        String filename = DEFAULT_NAME;
        // The stream URI comes from EXTRA_STREAM; without extras, getExtras returns null and this
        // line throws.
        Uri uri = (Uri)intent.getExtras().get(Intent.EXTRA_STREAM);
        if ((CmUtils.isUnknownMimeType(mimeType) || mimeType.indexOf('*') >= 0) && uri != null) {
            String extension = CmUtils.getExtension(uri.getPath());
            String uriMimeType = CmUtils.getMimeTypeByExtension(extension);
            if (!CmUtils.isUnknownMimeType(uriMimeType)) {
                mimeType = uriMimeType;
            }
        }
        filename = setDefaultExtension(filename, mimeType, defaultExt);
        mimeType = fillMimeType(mimeType, filename);
        try {
            InputStream stream = resolver.openInputStream(uri);
            return new IntentContent(stream, mimeType, filename);
        } catch (Throwable e) {
            CmLog.error(e);
        }
        return null;
    }

    /**
     * Changes only names that have no extension. A non-null type from the MIME lookup replaces
     * defaultExt, and the chosen text is appended as it is; when both are null the name stays the
     * same.
     */
    private static String setDefaultExtension(String filename, String mimeType, String defaultExt) {
        if( CmUtils.getExtension(filename).isEmpty() == true ) {
            String s = CmUtils.getExtensionByMimeType(mimeType);
            if( s != null ) {
                defaultExt = s;
            }
            if( defaultExt != null ) {
                filename += defaultExt;
            }
        }
        return filename;
    }

    /**
     * Returns true immediately once a file exists. Otherwise it copies the stream into a temporary
     * file whose suffix is the name's extension.
     */
    private boolean realizeFile() {
        if ( _file != null ) {
            return true;
        }

        String ext = CmUtils.getExtension(_name);

        File    temp_file = null;
        FileOutputStream fos = null;
        try {
            temp_file = File.createTempFile(TEMP_PREFIX, ext, CmUtils.getTemporaryDataDirectory());
            fos = new FileOutputStream(temp_file);
            // On failure _file stays null, so this returns false and the stream is kept.
            if( CmUtils.copyStream(fos, _stream) ) {
                _file = temp_file;
                _deleteOnDispose = true;
                // keep the copied file; it is deleted on dispose
                temp_file = null;
                try { _stream.close(); } catch (IOException ioe) { CmLog.error(ioe); }
                _stream = null;
            }
        } catch (IOException e) {
            CmLog.error(e);
        }
        finally {
            if(fos != null) { try { fos.close(); } catch(IOException ioe) {CmLog.error(ioe); } }
            // temp_file is still set only when the copy did not succeed, so a partial copy is
            // deleted here.
            if(temp_file != null) { temp_file.delete(); }
        }
        return ( _file != null );
    }

    /**
     * Forces the content into a file, sniffs the real image type from its header and replaces
     * _mimeType with it; returns false when the data is not a decodable image.
     */
    public boolean checkImageMimeType() {
        File file = getFile();
        if(file == null) return false;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), opt);
            if(opt.outMimeType == null) return false;
            _mimeType = opt.outMimeType;
        } catch(Exception ex) {
            CmLog.error(ex);
            return false;
        }
        return true;
    }

    public static String getMimeType(Intent intent) {
        String mimeType = intent.getType();
        // Normalizes unknown types to application/octet-stream, a value fillMimeType treats as
        // unknown.
        if( CmUtils.isUnknownMimeType(mimeType) ) { mimeType = "application/octet-stream"; }
        return mimeType;
    }

    private static String fillMimeType(String mimeType, String filename) {
        // Acts only on unknown or wildcard types, and keeps the original type when the file name
        // maps to application/octet-stream.
        if ((CmUtils.isUnknownMimeType(mimeType) || mimeType.indexOf('*') >= 0) && filename != null) {
            String filenameMimeType = CmUtils.getMimeTypeByFileName(filename);
            if (!"application/octet-stream".equals(filenameMimeType)) {
                mimeType = filenameMimeType;
            }
        }
        return mimeType;
    }
}
