/*
 * Holds the state for converting items against files in one directory. Outgoing items get numbered
 * file names from a counter kept per base name, and incoming items get a new model of a given
 * type. File names from external references must resolve inside the directory.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertContext;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.df.model.IModelManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * ディレクトリ内のファイルを対象に変換を行う変換コンテキスト.
 */
public class CvDirectoryConvertContext extends CvConvertContext
{
	public CvDirectoryConvertContext(IModelManager modelManager, File directory) {
		super(modelManager);

		this.directory = directory;
		this.sequenceNumDict = new HashMap<String, Integer>();
	}
	
	@Override
	public String subconverterKeyOfItem(CvConvertItem convertItem) {
		// Outgoing items are keyed by their model's type. Incoming items are keyed by the
		// reference text before its first dot, so "page.3.xml" gives "page". Null is returned when
		// no key can be formed.
		switch (convertItem.convertType) {
		case Outgoing:
			if (convertItem.model != null) {
				return convertItem.model.getModelType();
			}
			break;
		case Incoming:
			// 外部参照名の最初の '.' より前の部分をキーとする
			String ref = CmUtils.toString(convertItem.externalRef);
			if (ref != null) {
				int dotIndex = ref.indexOf('.');
				if (dotIndex >= 0) {
					return ref.substring(0, dotIndex);
				}
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * The first call for a base name uses 1 and stores 2, so two calls with "page" and "xml" give
	 * "page.1.xml" and then "page.2.xml".
	 */
	public void fillOutgoingItem(CvConvertItem convertItem, String baseName, String ext) {
		int sequenceNum;
		Integer sequenceNumWrapper = sequenceNumDict.get(baseName);
		if (sequenceNumWrapper != null) {
			sequenceNum = sequenceNumWrapper;
		}
		else {
			sequenceNum = 1;
		}
		sequenceNumDict.put(baseName, sequenceNum + 1);
		convertItem.externalRef = String.format("%s.%d.%s", baseName, sequenceNum, ext);
	}
	
	public void fillIncomingItem(CvConvertItem convertItem, String modelType) {
		convertItem.model = getModelManager().newModel(modelType);
	}

	/**
	 * Names whose canonical path falls outside the directory, such as "../x", are rejected, and an
	 * IOException is rethrown as IllegalArgumentException. Output files are deleted when the JVM
	 * exits.
	 */
	public File makeExternalFilePath(Object externalRef, boolean isOutfile) {
		String fileName = CmUtils.toString(externalRef);
		File file = new File(directory, fileName);
		try {
			if (!isInsideDirectory(directory, file)) {
				throw new IllegalArgumentException("external file is outside the directory: " + fileName);
			}
		}
		catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		if (isOutfile) {
			file.deleteOnExit();
		}
		return file;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// A null directory means the current working directory. The separator is appended so that
		// "/out2/a" is not taken as inside "/out".
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Returns the reference text as is, with no directory prefix.
	 */
	public String makeExternalFilePathRelative(Object externalRef) {
		return CmUtils.toString(externalRef);
	}

	public File directory;
	/**
	 * Next sequence number for each base name, shared by all fillOutgoingItem calls on this
	 * context.
	 */
	public Map<String, Integer> sequenceNumDict;
}
