/*
 * Copies bundled assets to the file system and reads plist-style XML resources into nested maps.
 * copyAssetDirectory walks the asset tree, recursing into directories and handing each leaf to
 * copyAssestsResource, which skips files already present. loadMapXML finds the first dict of the
 * named XML resource and passes the shared parser to loadDict, which recurses into loadDict and
 * loadList for nested values. Each of these returns with the parser on its own closing tag, so the
 * caller continues from there. Parse errors end reading and return what was gathered.
 */
package com.zenvitec.mazec.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * リソースＩＯユーティリティ
 */
public class ResourceUtil {
	
	/**
	 * Assetsのファイル一覧を取得
	 * @param ctx
	 * @param strDir
	 * @return
	 * @throws IOException
	 */
	public static List<String> listAssertsResources( Context ctx, String strDir ) throws IOException {
		// Arrays.asList gives a fixed-size list backed by the returned array, so callers cannot
		// add or remove entries.
		return Arrays.asList(ctx.getResources().getAssets().list( strDir ));
		
	}

	/**
	 * Assetsからのコピー
	 * @param ctx
	 * @param strDir
	 * @param resName
	 * @param rootDir
	 */
	public static void copyAssestsResource( Context ctx, String strDir, String resName, File rootDir ) {
		// 保存先フォルダがなかったら生成
		if( !rootDir.exists() ) {
			rootDir.mkdirs();
		}
		
		// 存在していたらコピーしない
		File destFile = new File( rootDir, resName );
		if( destFile.exists() ) {
			return;
		}
		
		try {
			// The asset path is a plain concatenation, so strDir must end with a separator or be
			// empty; copyAssetDirectory passes one with a trailing separator.
			InputStream is = ctx.getResources().getAssets().open( strDir + resName );
			FileOutputStream fos = new FileOutputStream( destFile );
			BufferedInputStream bis = new BufferedInputStream(is);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			
			try {
				byte[] buffer = new byte[1024];
				// Copies in 1 KB chunks until read returns -1; closing bos in the finally flushes
				// the buffered tail to the file.
				for( int len; ( len = bis.read(buffer)) != -1; ) {
					bos.write( buffer, 0, len );
				}
			}
			
			finally {
				bis.close();
				bos.close();
			}
		}
		catch ( IOException e ) {
			// Read and write errors are only printed; the caller gets no signal, and a partly
			// written file is removed so a later copy can retry.
			destFile.delete();
			e.printStackTrace();
		}
	}
	
	/**
	 * ディレクトリのコピー
	 * @param ctx
	 * @param strAssetDir
	 * @param strOutDir
	 * @throws IOException
	 */
	public static void copyAssetDirectory( Context ctx, String strAssetDir, String strOutDir ) throws IOException {
		AssetManager am = ctx.getResources().getAssets();
		String[] files = am.list( strAssetDir );
		for (String file : files) {
			String strAsset = strAssetDir + File.separator + file;
			// AssetManager.list returns an empty array for a file, so a childless entry is copied
			// as a file and anything else is mirrored as a subdirectory under strOutDir.
			String[] strList = am.list(strAsset);
			if (strList.length == 0 ) {
				String strRoot = strAssetDir + File.separator;
				// すでに同じファイル名が存在していればコピーしない
				if ( !new File(strOutDir + File.separator + file).exists()) {
					copyAssestsResource( ctx, strRoot, file, new File(strOutDir));
				}
			}
			else {
				copyAssetDirectory( ctx, strAsset, strOutDir + File.separator + file );
			}
		}
	}
	
	//---------------------------------------------------------------------
	// XML file to string multi map load
	//---------------------------------------------------------------------
	
	private static final String TAG_ARRAY = "array";
	private static final String TAG_DICT = "dict";
	private static final String TAG_KEY = "key";
	private static final String TAG_STRING = "string";
	private static final String TAG_REAL = "real";
	
	/**
	 * XMLデータ(plist形式)をMapにコンバート
	 * @param strName
	 * @return
	 */
	public static HashMap<String, ?> loadMapXML( String strName ) {
		Context ctx = MazecIms.getInstance();
		// The resource id is looked up by the name prefixed with "xml.".
		int nResId = RHelper.getResource( "xml." + strName );
		XmlResourceParser parser = ctx.getResources().getXml( nResId );
		try {
			for( int nEventType = parser.getEventType();
					nEventType != XmlResourceParser.END_DOCUMENT ;
					nEventType = parser.next() ) {
				if( nEventType == XmlResourceParser.START_TAG ) {
					if( TAG_DICT.equals( parser.getName() ) ) {
						// Steps past the opening dict tag so loadDict starts on its first child
						// rather than treating the top dict as a nested one.
						parser.next();
						return loadDict( parser );
					}
				}
			}
		}
		catch ( XmlPullParserException e ) {
		}
		catch ( IOException e ) {
		}
		finally {
			parser.close();
		}
		
		// Reached when the document holds no dict or parsing fails; callers get an empty map, not
		// null.
		return new HashMap<String, Object>();
	}
	
	/**
	 * Expects each key element to be followed by one value element. The pending key is cleared
	 * after every value, so a value with no key is dropped, and a second key replaces the first.
	 * Strings stay Strings, reals become Floats, arrays become string lists and dicts become
	 * nested maps. Reading stops at the first closing dict tag, which is this dict's own because
	 * nested dicts consume theirs.
	 */
	private static HashMap<String, ?> loadDict( XmlResourceParser parser ) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			String key = null;
			for( int nEventType = parser.getEventType();
					nEventType != XmlResourceParser.END_DOCUMENT ;
					nEventType = parser.next() ) {
				if( nEventType == XmlResourceParser.START_TAG ) {
					// Tagスタート
					String strElement = parser.getName();
					if( TAG_KEY.equals( strElement ) ) {
						// nextText leaves the parser on the closing key tag, so the loop's next()
						// moves on to the value.
						key = parser.nextText();
					}
					else if( TAG_STRING.equals( strElement ) ) {
						Object obj = parser.nextText();
						if( key != null && obj != null ) {
							// 空の文字列は空白文字に置き換える
							if( key.length() == 0 ) {
								key = " ";
							}
							if( ((String)obj).length() == 0 ) {
								obj = " ";
							}
							
							map.put( key, obj );
						}
						key = null;
					}
					else if( TAG_REAL.equals( strElement ) ) {
						Object obj = parser.nextText();
						if( key != null && obj != null ) {
							// Example: key "size" with real text "1.5" stores the Float 1.5.
							map.put( key, Float.parseFloat((String)obj) );
						}
						key = null;
					}
					else if( TAG_ARRAY.equals( strElement ) ) {
						// As with dict, steps past the opening tag before recursing; the child
						// returns with the parser on its closing tag.
						parser.next();
						Object obj = loadList( parser );
						if( key != null && obj != null ) {
							map.put( key, obj );
						}
						key = null;
					}
					else if( TAG_DICT.equals( strElement ) ) {
						parser.next();
						Object obj = loadDict( parser );
						if( key != null && obj != null ) {
							map.put( key, obj );
						}
						key = null;
					}
				}
				// Tagエンド
				else if( nEventType == XmlResourceParser.END_TAG ) {
					String strElement = parser.getName();
					if( TAG_DICT.equals( strElement ) ) {
						break;
					}
				}
			}
		}
		catch ( XmlPullParserException e ) {
		}
		catch ( IOException e ) {
		}
		
		return map;
	}
	
	/**
	 * Collects only string children of an array, ignoring other elements, and stops at the first
	 * closing array tag; an array without strings yields an empty list.
	 */
	private static ArrayList<String> loadList( XmlResourceParser parser ) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			for( int nEventType = parser.getEventType();
					nEventType != XmlResourceParser.END_DOCUMENT ;
					nEventType = parser.next() ) {
				if( nEventType == XmlResourceParser.START_TAG ) {
					String strElement = parser.getName();
					if( TAG_STRING.equals( strElement ) ) {
						Object obj = parser.nextText();
						if( obj != null ) {
							list.add( (String)obj );
						}
					}
				}
				else if( nEventType == XmlResourceParser.END_TAG ) {
					String strElement = parser.getName();
					if( TAG_ARRAY.equals( strElement ) ) {
						break;
					}
				}
			}
		}
		catch ( XmlPullParserException e ) {
		}
		catch ( IOException e ) {
		}
		
		return list;
	}
}
