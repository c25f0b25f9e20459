/*
 * Moves note pages and drawing items through the system clipboard as content URIs and reads them
 * back as files. putClipboard places only a URI of this provider on the clipboard. Whoever reads
 * it gets the bytes through openFile, which always serves one exchange file in the cache
 * directory, so that file must be written before the clip is used. getClipboard and
 * getImportSource copy the data into cache work files. For this provider's own URIs it returns the
 * exchange file directly, and for other providers' URIs it copies the stream in first.
 */
package com.zenvitec.nt;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * All state is static or lives in cache files, so the static helpers work without a provider
 * instance.
 */
public class NtNoteDataProvider extends ContentProvider {

    /**
     * getType returns these three MIME types, and getClipboardType compares against them ignoring
     * case, so a type name maps one-to-one to an N_ code.
     */
    public static final String MIMETYPE_PAGE = "vnd.zenvitec.clipboard/vnd.zenvitec.noteanytime.page";

    public static final String MIMETYPE_DRAWITEM = "vnd.zenvitec.clipboard/vnd.zenvitec.noteanytime.drawitem.3";

    public static final String MIMETYPE_DRAWITEM_5 = "vnd.zenvitec.clipboard/vnd.zenvitec.noteanytime.drawitem.5";


    private static final String URI_TYPE_PAGE = "page";

    private static final String URI_TYPE_DRAWITEM = "drawitem";

    private static final String URI_TYPE_DRAWITEM_5 = "drawitem5";

    /**
     * isMine compares clip URIs with these three by their full string, so they must match the
     * authority and paths registered in sUriMatcher exactly.
     */
    private static final Uri URI_PAGE = Uri.parse("content://com.zenvitec.share_classroom.provider/page");

    private static final Uri URI_DRAWITEM = Uri.parse("content://com.zenvitec.share_classroom.provider/drawitem");

    private static final Uri URI_DRAWITEM_5 = Uri.parse("content://com.zenvitec.share_classroom.provider/drawitem5");


    /**
     * getClipboardType returns the literal 0 for no usable data, which equals N_INVALID, so the
     * other codes must stay nonzero and distinct.
     */
    public static final int N_INVALID = 0;

    public static final int N_PAGE = 1;

    public static final int N_DRAWITEM = 2;

    public static final int N_DRAWITEM_5 = 3;

    // テキストを示す
    public static final int N_TEXT = -1;


    /**
     * Both work files sit in the application cache directory under fixed names, so each call for
     * one name overwrites the earlier contents. The separate import name keeps an import from
     * replacing clipboard data.
     */
    private static final String CLIPBOARD_EXCHANGE_FILENAME = "__exchange.state";

    private static final String IMPORT_WORK_FILENAME = "__importing.state";


    static final boolean dupsrcfile = false;


    /**
     * Maps the three provider paths to N_PAGE, N_DRAWITEM and N_DRAWITEM_5; any other URI yields
     * UriMatcher.NO_MATCH, which getType turns into null.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

    static {
        sUriMatcher.addURI("com.zenvitec.share_classroom.provider", URI_TYPE_PAGE, N_PAGE);
        sUriMatcher.addURI("com.zenvitec.share_classroom.provider", URI_TYPE_DRAWITEM, N_DRAWITEM);
        sUriMatcher.addURI("com.zenvitec.share_classroom.provider", URI_TYPE_DRAWITEM_5, N_DRAWITEM_5);
    }


    @Override
    public boolean onCreate() {
        // No setup is needed because nothing is prepared until openFile or the static helpers run.
        return true;
    }


    /**
     * Data is offered only as a file stream through openFile, so no cursor is ever returned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // memo: nothing...

        return null;
    }


    @Override
    public String getType(Uri uri) {
        // ContentResolver.getType reaches this method for URIs with this provider's authority, and
        // getClipboardType depends on the result.
        int code = sUriMatcher.match( uri );

        switch( code ) {
        case N_PAGE:
            return MIMETYPE_PAGE;
        case N_DRAWITEM:
            return MIMETYPE_DRAWITEM;
        case N_DRAWITEM_5:
            return MIMETYPE_DRAWITEM_5;
        default:
            break;
        }

        return null;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException( "cannot insert data." );
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException( "cannot delete data." );
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException( "cannot delete data." );
    }

    // 交換用作業ファイルパスを返す.
    private File getWorkFile(String filename) {
        return NtNoteDataProvider.getWorkFile( this.getContext(), filename );
    }

    // 交換用作業ファイルパスを返す.
    private static File getWorkFile(Context ctx, String filename) {
        // Always resolved against the application context, so the instance and static paths name
        // the same file for the same filename.
        File parent = ctx.getApplicationContext().getCacheDir();
        return new File( parent, filename );
    }


    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {

        // The URI and the requested mode are ignored: every URI this provider serves opens the
        // same exchange file read-only. If the file has not been written,
        // ParcelFileDescriptor.open throws FileNotFoundException.
        File workFile = this.getWorkFile( CLIPBOARD_EXCHANGE_FILENAME );

        return ParcelFileDescriptor
                .open( workFile, ParcelFileDescriptor.MODE_READ_ONLY
                        | ParcelFileDescriptor.MODE_WORLD_READABLE );

    }


    // 引数で指定されたfunc定数に対応するuriを返す
    public static Uri getUri(int type) {
        // Returns null for N_INVALID, N_TEXT and any unknown code, which putClipboard treats as
        // nothing to do.
        switch( type ) {
        case N_PAGE:
            return URI_PAGE;

        case N_DRAWITEM:
            return URI_DRAWITEM;

        case N_DRAWITEM_5:
            return URI_DRAWITEM_5;

        default:
            break;
        }

        return null;
    }


    // データをクリップボードにセットする.
    // 制約: 一度に複数のデータをクリップボードに設定できない.
    public static void putClipboard(Context context, int type) {
        // uriを取得
        Uri uri = NtNoteDataProvider.getUri( type );
        // An unmapped type returns silently without touching the clipboard. Otherwise the new clip
        // replaces the whole primary clip with one URI item, and no data is written here.
        if( uri == null ) {
            return; // TODO 例外発行するべきか?
        }

        // uri-listとして取得された場合に想定外データが含まれないようにするためのデータ
        // memo: MEMO いるか?
        String[] mime_type = new String[] {
            ClipDescription.MIMETYPE_TEXT_URILIST
        };

        // クリップボード取得
        ClipboardManager cm = (ClipboardManager) context.getSystemService( Context.CLIPBOARD_SERVICE );

        // text, intentはnullでOK
        ClipData.Item cd_item = new ClipData.Item( null, null, uri );

        // 上記のitemを登録
        ClipData cd = new ClipData( "URI", mime_type, cd_item );

        // クリップボードに乗せる
        cm.setPrimaryClip( cd );
    }


    // 引数で渡されたURIのデータのタイプを取得.
    // 該当するタイプがない場合は0を返す.
    public static int getClipboardType(Context ctx, Uri uri) {

        // The resolver asks whichever provider owns the URI's authority, so foreign URIs are
        // classified by their own provider's reported MIME type.
        ContentResolver cr = ctx.getContentResolver();
        String type = cr.getType( uri );
        // A null type, or a type that matches none of the three, falls through to 0.
        if( type != null ) {
            if( type.equalsIgnoreCase( MIMETYPE_DRAWITEM ) ) {
                return N_DRAWITEM;
            } else if( type.equalsIgnoreCase( MIMETYPE_DRAWITEM_5 ) ) {
                return N_DRAWITEM_5;
            } else if( type.equalsIgnoreCase( MIMETYPE_PAGE ) ) {
                return N_PAGE;
            }
        }

        return 0;
    }


    // クリップボード内データのタイプを取得.
    // 存在しない、もしくは取得できない場合は0を返す.
    public static int getClipboardType(Context ctx) {
        // クリップボードにあるデータを取得
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService( Context.CLIPBOARD_SERVICE );
        ClipData cd = cm.getPrimaryClip();
        if( cd == null ) {
            return 0;
        }
        // Only the first item of the clip is inspected; any other items are ignored.
        ClipData.Item cd_item = cd.getItemAt( 0 );
        if( cd_item == null ) {
            return 0;
        }

        Uri uri = cd_item.getUri();
        // A URI always takes precedence. Text is considered only when the item has no URI, and
        // empty text counts as no data.
        if( uri == null ) {
            // URIが取れない場合は、テキストを含むかどうかを見る
            CharSequence text = cd_item.getText();
            if( text != null && text.length() > 0 ) {
                // テキスト
                return NtNoteDataProvider.N_TEXT;
            } else {
                // 見つからなかった
                return 0;
            }
        } else {
            return NtNoteDataProvider.getClipboardType( ctx, uri );
        }
    }


    /**
     * Uri.compareTo compares string forms, so a URI that differs only by an added query or
     * fragment is not treated as this provider's own.
     */
    private static boolean isMine(Uri uri) {
        if( URI_DRAWITEM.compareTo( uri ) == 0
                || URI_DRAWITEM_5.compareTo( uri ) == 0
                || URI_PAGE.compareTo( uri ) == 0 ) {
            return true;
        }

        return false;
    }

    // URIからファイルを読み込む
    // @return コピーに失敗した場合はnull
    private static File getResourceFile(Context ctx, ContentResolver cr, Uri uri, String outputFileName) {
        InputStream is = null;

        BufferedOutputStream wos = null;
        File resultFile = null;
        try {

            // URIからファイルを読み込み
            File wfile = NtNoteDataProvider.getWorkFile( ctx, outputFileName );
            // Set before the streams open, so only the FileNotFoundException branch below changes
            // the result to null.
            resultFile = wfile; // 読み込む作業ファイル自体をセットする

            is = cr.openInputStream( uri );
            // FileOutputStream truncates any earlier contents of the work file before the copy.
            wos = new BufferedOutputStream( new FileOutputStream( wfile ) );

            CmUtils.copyStream( wos, is );

        } catch( FileNotFoundException e ) {
            // Raised by either openInputStream on the source or by opening the work file; in both
            // cases the caller gets null.
            CmLog.error( e );
            resultFile = null; // コピーに失敗した場合
        } finally {
            // The two streams are closed in separate try blocks, so a failure closing the input
            // still lets the output be flushed and closed.
            if( is != null ) {
                try {
                    is.close();
                } catch( IOException e ) {
                    // 無視する
                    CmLog.error( e );
                }
            }
            try {
                if( wos != null ) {
                    wos.close();
                }
            } catch( IOException e ) {
                // 無視する
                CmLog.error( e );
            }
        }

        return resultFile;
    }


    // 現在のクリップボードからデータを読み込み、交換用作業ファイルにコピーする.
    // 自アプリケーションのデータか、他アプリケーションのデータかを区別し、それに合わせて適切な方法でデータをコピーし、ファイルを返す.
    public static File getClipboard(Context ctx, int expectedType) {
        // クリップボードにあるデータを取得
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService( Context.CLIPBOARD_SERVICE );
        ClipData cd = cm.getPrimaryClip();
        if( cd == null ) {
            return null;
        }
        ClipData.Item cd_item = cd.getItemAt( 0 );
        if( cd_item == null ) {
            return null;
        }

        Uri uri = cd_item.getUri();
        // Text-only clips have no URI and always give null here, even though
        // getClipboardType(Context) reports N_TEXT for them.
        if( uri == null ) {
            return null;
        }

        ContentResolver cr = ctx.getContentResolver();

        int type = NtNoteDataProvider.getClipboardType( ctx, uri );
        // The clip must be exactly the requested kind. For example, with expectedType N_PAGE and a
        // drawitem5 URI, the type is 3, which is not 1, so the result is null.
        if( expectedType != type ) {
            return null;
        }

        // This provider's own URIs are already served from the exchange file, so that file is
        // returned without copying.
        if( NtNoteDataProvider.isMine( uri ) ) {
            // 自分のURIであるなら、特にコピーの必要はない.
            return NtNoteDataProvider.getWorkFile( ctx, CLIPBOARD_EXCHANGE_FILENAME );
        } else {

            // Foreign data is copied into the same exchange file, replacing whatever this app last
            // put there.
            return NtNoteDataProvider.getResourceFile( ctx, cr, uri, CLIPBOARD_EXCHANGE_FILENAME ); // getResourceFile内でwfileが返る
        }
    }


    // 引数で指定したURIのデータを作業ファイルへコピーし、作業ファイルを返す.
    // @return コピーに失敗した場合はnull
    public static File getImportSource(Context ctx, Uri uri) {

        // URIからファイルを読み込み
        ContentResolver cr = ctx.getContentResolver();
        // Uses the separate import file, so importing does not disturb the clipboard exchange
        // file.
        return NtNoteDataProvider.getResourceFile( ctx, cr, uri, IMPORT_WORK_FILENAME );
    }

}
