/*
 * Maps content files to disk under storage root/.contents/.<contents type>/<entityId>/ and
 * records, in the context's key-value store, which file currently holds each content. The key is
 * the root-relative path of <entity dir>/<fileType>, and the value is a generated name fileType.N
 * with N in 0–99; e.g. type "photo", entity "42" and fileType "thumb" give key
 * "/.contents/.photo/42/thumb" and a value such as "thumb.17". Write, move and copy put data under
 * a fresh name first, then switch the key inside executeInTransaction, then remove the old file.
 */
package com.zenvitec.dm.fw.contents;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * コンテンツマネージャの基底クラス.<br>
 *
 */
abstract public class DmContentsManagerBaseAbstract {
	private static final String	CONTENTS_DATA_DIR	  = ".contents";
	/**
	 * Supplies the storage root, the contents type that names the category directory, and the
	 * key-value records.
	 */
	protected DmContentsContext    m_ctx = null;
	
	protected DmContentsManagerBaseAbstract(DmContentsContext ctx) {
		m_ctx = ctx;
	}
	/**
	 * get contents context
	 * @return
	 */
	public DmContentsContext getConctext() {
		return m_ctx;
	}	
	
	/**
	 * ストレージのルートディレクトリを取得する
	 * @return
	 */
	private File getStorageRootDir() {
		return new File(m_ctx.getStorageManager().getDataRootPath());
	}	
	/**
	 * ファイルパスを相対パスを返す
	 * @return
	 */
	private String toRelativePath(File file) {
		String storageRoot = getStorageRootDir().getAbsolutePath();
		String fullPath    = file.getAbsolutePath(); 
		// Strips the root's absolute path by string replace, e.g. root "/data/app" and file
		// "/data/app/.contents/x" give "/.contents/x"; a file outside the root keeps its absolute
		// path.
		return fullPath.replace(storageRoot, "");
	}	
	
	/**
	 * コンテンツ用ルートディレクトリの取得
	 * @return
	 */
	protected synchronized String getContentsRootPath() {
		return toRelativePath(getContentsRootDir());
	}	
	private synchronized File getContentsRootDir() {
		File    higher = getStorageRootDir();
		File    dir    = new File(higher, CONTENTS_DATA_DIR);
		dir.exists();
		return dir;	
	}

	/**
	 * コンテンツカテゴリの取得
	 * @return
	 */
	protected String getContentsCategoryPath() {
		return toRelativePath(getContentsCategoryDir());
	}
	private File getContentsCategoryDir() {
		File    higher = getContentsRootDir();
		// The category directory is the contents type with a leading dot, e.g. type "photo" gives
		// ".photo".
		File    dir    = new File(higher, "." + m_ctx.getContentsType());
		dir.exists();
		return dir;	
	}	
	
	/**
	 * コンテンツ保存ディレクトリパスの取得
	 * @return
	 */
	protected synchronized String getContentsPath(String entityId){
		return toRelativePath(getContentsDir(entityId));
	}
	private File getContentsDir(String entityId){
		File dir = null;
		// Returns null for a null or empty id, or when the path exists as a plain file; a
		// directory that does not exist yet is still returned and is not created here.
		if(entityId == null || entityId.length()<1){return null;}

		// check existence contents-sub-dir.
		File higher = getContentsCategoryDir();
		try{
			dir         = new File(higher, entityId);
			boolean bExists = dir.exists();
			if(bExists){
				if(dir.isDirectory()){
					return dir;
				}else{
					return null;
				}
			}else{
				return dir;
			}
		}
		catch(Exception e) {
			return null;	
		}
	}
	private synchronized File getContentsFileInner(String entityId, String fileType) {
		return new File(getContentsDir(entityId),fileType);
	}
	
	/**
	 * コンテンツのフルパスの取得
	 * @return
	 */
	public synchronized File getContentsFile(String entityId, String fileType) {
		String   path = getContentsFilePath(entityId, fileType);
		return new File(path);
	}
	private synchronized  String getContentsFileRelativePath(String entityId, String fileType) {
		File  file = getContentsFileInner(entityId, fileType);
		return toRelativePath(file);
	}
	/**
	 * コンテンツファイルのフルパスを取得する
	 * @return
	 */ 
	public synchronized String getContentsFilePath(String entityId, String fileType) {
		
		try {
			// get contents key
			String key  = getContentsFileRelativePath(entityId, fileType);
			File   dir  = getContentsDir(entityId);
			String name = m_ctx.getValueAsString(key);
			final String relativePath  = key;
			String fileName      = name;
			final DmContentsContext ctx = m_ctx;
			// With no recorded name, a fresh one is generated and stored in a transaction; the
			// file itself is not created, so the returned path may not exist yet.
			if(name == null){
				final String newFileName = createUniqueFileName(entityId, fileType);
				fileName = newFileName;
				m_ctx.executeInTransaction(new Callable<String>(){
					public String call() throws Exception {
						ctx.updateValue(relativePath, newFileName);						
						return newFileName;
					}					
				});
			}
			// The absolute path of the recorded or new name in the entity directory is returned;
			// any exception, including one from the transaction, gives null.
			name = new File(dir,fileName ).getAbsolutePath();
			return name;
		}catch(Exception e) {
			CmLog.error(e);
			return null;
		}
	}

	/**
	 * InputStreamからコンテンツデータを出力する
	 * @param inputStream
	 * @param entityId
	 * @param fileType
	 * @return
	 */
	public synchronized boolean writeContentsDataFromInputStream(final InputStream inputStream, String entityId, String fileType){
		final String valueKey       = getContentsFileRelativePath(entityId, fileType);
		final File   dir            = getContentsDir(entityId);
		final String oldFileName    = m_ctx.getValueAsString(valueKey);

		// check existence contents-file
		String newName = createUniqueFileName(entityId, fileType);
		// Drawing repeats until the name differs from the recorded one, so the old file stays in
		// place until the key points elsewhere.
		while(newName.equals(oldFileName)){
			newName = createUniqueFileName(entityId, fileType);
		}
		final String fileName   = newName;
		final File   file       = new File(dir,fileName);
		// A file already at the new name makes the write fail before storage or the key is
		// touched.
		if(file.exists()){return false;}
		
		// write data to storage
		final DmContentsContext ctx = m_ctx;
		if(m_ctx.getStorageManager().write(inputStream, toRelativePath(file),true) == false){
			return false;
		}

		// write key-value to db
		try{
			m_ctx.executeInTransaction(new Callable<Boolean>(){
				public Boolean call() throws Exception {

					// key-value update
					boolean isSuccess = ctx.updateValue(valueKey, fileName);
					// When the key update reports failure, the new file is removed and the thrown
					// exception makes this method return false with the old name still recorded.
					if(isSuccess== false){
						file.delete();
						throw new CmException();
					}
					
					// delete a old file
					if(isSuccess && oldFileName != null && oldFileName.length()>0){
						File oldFile = new File(dir, oldFileName);
						if(oldFile.exists()) oldFile.delete();
					}
					return isSuccess;
				}					
			});
			// True is returned whenever the transaction throws nothing; the Callable's Boolean
			// result is not checked.
			return true;
		}catch (Exception e) {
			CmLog.error(e);
			return false;
		}

	}
		
	/**
	 * 指定したコンテンツデータを出力する
	 * 
	 * @param data
	 * @param entityId
	 * @param fileType
	 * @return
	 */
	public synchronized boolean writeContentsDataFromData(byte data[], String entityId, String fileType){
		boolean result = false;
		// The whole array is wrapped in a stream and written as a new file through
		// writeContentsDataFromInputStream.
		InputStream inputStream = new ByteArrayInputStream(data);
		result = writeContentsDataFromInputStream(inputStream, entityId, fileType);
		return result;
	}
	
	/**
	 * 指定したコンテンツファイルを移動する。<br>
	 * renameによるファイル移動に失敗した場合は、fromRawFileの内容をコピーする。
	 * @param fromRawFile
	 * @param entityId
	 * @param fileType
	 * @return
	 */
	public synchronized boolean moveContentsDataFromFile(final File fromRawFile, String entityId, String fileType){
		final String valueKey       = getContentsFileRelativePath(entityId, fileType);
		final File   dir            = getContentsDir(entityId);
		final String oldFileName    = m_ctx.getValueAsString(valueKey);
		final String fileName = createUniqueFileName(entityId, fileType);
		final File   newFile  = new File(dir,fileName);
				
		// check data
		if(newFile.exists()){return false;}

		// check directory
		if(dir.exists()==false){
			// renameTo needs the target directory to exist, so it is created first.
			dir.mkdirs();
		}
		
		// [0] move file
		File file = new File(fromRawFile.getAbsolutePath());
		// renameTo moves the file in place and can fail, for example across file systems; that
		// case falls through to copying below.
		boolean successRename = file.renameTo(newFile);	// move from=> to
		if(successRename) {
			try{
				m_ctx.executeInTransaction(new Callable<Boolean>(){
					public Boolean call() throws Exception {
						
						// key-value update
						boolean isSuccess = m_ctx.updateValue(valueKey, fileName);
						if(isSuccess== false){
							// On a failed key update the file is renamed back to its source before
							// the exception is thrown.
							newFile.renameTo(fromRawFile);
							throw new CmException();
						}
						
						// delete a old file
						if(isSuccess && oldFileName != null && oldFileName.length()>0){
							File oldFile = new File(dir, oldFileName);
							if(oldFile.exists()) oldFile.delete();
						}
						return isSuccess;
					}					
				});
				return true;
			}catch(Exception e) {
				CmLog.error(e);
				return false;
			}
		}

		// attempt to write inputStream
		return writeContentsDataFromFile(fromRawFile, entityId, fileType);
	}
	
	
	
	/**
	 * 指定ファイルのInputstreamからコンテンツデータを出力する
	 * 
	 * @param fromFile
	 * @param entityId
	 * @param fileType
	 * @return
	 */
	public synchronized boolean writeContentsDataFromFile(File fromFile, String entityId, String fileType){
		boolean result = false;
		FileInputStream inputStream = null;
		try{
			inputStream = new FileInputStream(fromFile);
			// Any exception, such as a missing source file, gives false; the finally block closes
			// the stream whenever it was opened.
			result = writeContentsDataFromInputStream(inputStream, entityId, fileType);
		}catch (Exception e) {
			result=false;
		}finally{
			if(inputStream != null) try{inputStream.close();}catch (Throwable e) {CmLog.error(e);}
		}
		return result;
	}

	/**
	 * コンテンツディレクトリ内で未使用のファイル名を生成する
	 * 
	 * @param entityId
	 * @param fileType
	 * @return
	 */
	private synchronized String createUniqueFileName(String entityId, String fileType){
		Double nowDouble = DmUtils.dateAsNumber(new Date());
		// The generator is seeded from the current time as a number, and names are fileType plus
		// "." plus 0–99, e.g. "thumb.0" to "thumb.99"; draws repeat until no file of that name
		// exists in the entity directory.
		long   seed      = nowDouble.longValue();
		Random gen       = new Random(seed);
		String newname   = fileType + "." + gen.nextInt(100);
		File   dirFile   = getContentsDir(entityId);
		File   file      = new File(dirFile,newname);
		while(file.exists()){
			newname = fileType + "." + gen.nextInt(100);
			file    = new File(dirFile,newname);
		}
		return newname;
	}
	
	/**
	 * raw ファイル名を返す
	 * 
	 * @param entityId
	 * @param fileType
	 * @return
	 */
	protected synchronized String getRawFileName(String entityId, String fileType){
		String keyname = getContentsFileRelativePath(entityId, fileType);
		// Returns the recorded file name only, not a path, or null when none is recorded.
		return m_ctx.getValueAsString(keyname);
	}

	/**
	 * 指定したコンテンツデータを削除する
	 * 
	 * @param entityId
	 * @param fileType
	 * @return
	 */
	public synchronized boolean  deleteContentsData(String entityId, String fileType){

		final String valueKey  = getContentsFileRelativePath(entityId, fileType);
		final String fileName  = m_ctx.getValueAsString(valueKey);
		// No recorded name counts as already deleted and returns true.
		if(fileName == null|| fileName.length()<1){
			return true;
		}
		final File   dir       = getContentsDir(entityId);

		// delete key-value
		try{
			final DmContentsContext ctx = m_ctx;						
			boolean  flgSuccess = ctx.executeInTransaction(new Callable<Boolean>(){
				public Boolean call() throws Exception {
					// The key is removed first; the file and an empty entity directory are deleted
					// only when the transaction returns true.
					boolean isSuccess = ctx.deleteKey(valueKey);
					
					return isSuccess;
				}					
			});
			
			if(flgSuccess){
				// delete the file. 
				m_ctx.getStorageManager().delete(toRelativePath(new File(dir,fileName)));
				// delete the dir if empty.
				File[] files = dir.listFiles();
				// listFiles returns null for a missing or unreadable directory, which is treated
				// as empty.
				if(files == null || files.length == 0){
					dir.delete();
				}
			}
			return flgSuccess;
		}catch (Exception e) {
			CmLog.error(e);
			return false;
		}
	}

	
	/**
	 * コンテンツデータのコピーを行う
	 * @param from_entityId
	 * @param from_contentsName
	 * @param to_entityId
	 * @param to_contentsName
	 * @return
	 */
	public synchronized boolean  copyContentsData(
			String from_entityId, String from_contentsName,
			String to_entityId, String to_contentsName){
		
		// create 'from' information
		final File   from_dir   = getContentsDir(from_entityId);
		final String from_key   = getContentsFileRelativePath(from_entityId, from_contentsName);
		final String from_value = m_ctx.getValueAsString(from_key);

		// create 'to' information
		final File   to_dir      = getContentsDir(to_entityId);
		final String to_key      = getContentsFileRelativePath(to_entityId, to_contentsName);
		// The target name is generated before the source is checked, and the previous target name
		// is read so its file can be removed after the key update.
		final String to_fileName = createUniqueFileName(to_entityId, to_contentsName);
		final String to_value    = m_ctx.getValueAsString(to_key);
		// If the source has no recorded name, there is nothing to copy.
		if(from_value == null){return false;}
		final File   file_from   = new File(from_dir, from_value);
		final File   file_to     = new File(to_dir, to_fileName);

		// [0] cpy file.
		if(m_ctx.getStorageManager().copy(toRelativePath(file_from), toRelativePath(file_to),true) == false){
			// A failed copy removes any target file and returns false without touching either key.
			m_ctx.getStorageManager().delete(file_to.getAbsolutePath());
			return false;
		}
				
		// [1] update key-value
		try{
			final DmContentsContext ctx = m_ctx;
			boolean imComit = ctx.executeInTransaction(new Callable<Boolean>(){
				public Boolean call() throws Exception {
					return ctx.updateValue(to_key, to_fileName);
				}					
				
			}).booleanValue();
			// On success the file the target key named before is removed; on a reported failure
			// the copy is removed and the old target name stays recorded.
			if(imComit){
				if(to_value != null && to_value.length()>0){
					File file_destroy = new File(to_dir, to_value);
					if(file_destroy.exists()) file_destroy.delete();
				}
			}else{
				m_ctx.getStorageManager().delete(toRelativePath(file_to));
			}
			// Returns false when the update reported failure; the copied file is then removed.
			return imComit;
		}catch (Exception e) {
			// 状態のキャンセルの必要はない
			CmLog.error(e);
			return false;
		}
	}

	/**
	 * コンテンツのフォルダを削除する(必要なら). <br>
	 * すべてのコンテンツを削除したとき フォルダの削除をする場合、利用する.
	 * @return
	 */
	public synchronized boolean deleteContentsRootDirIfEmpty(){
		File dir = getContentsCategoryDir();
		// A missing category directory counts as removed and returns true; a directory with any
		// entry is kept and also gives true.
		if(dir.exists() == false){
			return true;
		}

		String[] dirNames = dir.list();
		if(dirNames.length == 0){
			return dir.delete();
		}
		else{
			return true;
		}
	}

	/**
	 * コンテンツデータを取得する
	 * 
	 * @param entityId
	 * @param llContentsName
	 * @return
	 */
	public synchronized byte[] getContentsData(String entityId, String llContentsName){
		String llKey  = getContentsFileRelativePath(entityId, llContentsName);
		File   dir    = getContentsDir(entityId);
		// A missing key gives a null name, and null is returned; a null
		// stream would throw NullPointerException below.
		String fileName = m_ctx.getValueAsString(llKey);
		if(fileName == null){return null;}
		// The storage manager is read with the root-relative path of the recorded file.
		String uri = toRelativePath(new File(dir,fileName));
		InputStream inputStream = m_ctx.getStorageManager().read(uri);
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		try{
			byte bu[] = new byte[1024];
			// Copies in 1024-byte chunks until read() returns -1. The input stream is closed
			// afterwards.
			while(true){
				int read = inputStream.read(bu);
				if(read < 0) {break;}
				byteOutStream.write(bu,0,read);
			}
			return byteOutStream.toByteArray();
		}catch(IOException ioe){
			// A read error discards the bytes gathered so far and returns null.
			byteOutStream.reset();
			return null;
		}finally{
			if(inputStream != null) try{inputStream.close();}catch (Throwable e) {CmLog.error(e);}
		}
	}
	
	/**
	 * コンテンツデータが存在するか確認する
	 * 
	 * @param entityId
	 * @param llContentsName
	 * @return
	 */
	public synchronized boolean existsContentsData(String entityId, String llContentsName){
		String llKey  = getContentsFileRelativePath(entityId, llContentsName);
		File   dir    = getContentsDir(entityId);
		String fileName = m_ctx.getValueAsString(llKey);
		// True needs both a recorded name and the file on disk; a recorded name whose file is gone
		// gives false.
		if(fileName == null){return false;}
			
		return new File(dir,fileName).exists();
	}
}
