/*
 * Static helpers that keep no state beyond constants. Tag lists turn into slash paths and back;
 * tagsFromPath and pathFromTags invert each other for non-empty names without "/". Integer flags
 * are tested and changed bit by bit. Files and streams are read or written as whole byte arrays.
 * The read and write helpers log I/O errors through CmLog and return null or false, while the zip
 * writers throw and leave closing the stream to the caller.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers shared by the drive (SD) layer: folder paths built from tag lists, option bit flags,
 * dates as numbers, and small file and zip routines.
 *
 * A folder path is its tag names joined by "/" with a leading and a trailing "/": the tags
 * [a, b] give "/a/b/" and the root is "/". The same form stores a folder's children order.
 */
public class SdUtils {

	/** Placeholder value for maps that are used as sets. */
	public static final Object NULL_OBJECT = new Object();

	/**
	 * Used both to split and to join, so a name holding "/" would come back as two tags;
	 * isAvailableTagName rejects such names.
	 */
	private static final String PATH_SEPARATOR = "/";

	/** Characters that a tag (folder) name may not contain. */
	private static final String INVALID_TAG_CHARS = "?\\/:*\"<>|";

	/**
	 * Folder name under CmUtils' temporary data directory; getTempDir and deleteTempDir build the
	 * same path from it, so both act on one folder.
	 */
	private static final String TEMP_FOLDER_NAME = "sdTempFolder";

	/**
	 * Private so that the class is only used through its static members.
	 */
	private SdUtils() {
	}

	// ---------------------------------------------------------------
	// Paths and tags
	// ---------------------------------------------------------------

	/**
	 * Splits a path into its tag names. "/a/b/" gives [a, b], "/" gives an empty list and null
	 * gives an empty list too. The returned list is a new, modifiable one.
	 */
	public static List<String> tagsFromPath(String path) {
		// A null path is handled like the root.
		if (path == null) {
			return new ArrayList<String>();
		}
		List<String> tags = new ArrayList<String>();
		// Empty parts from leading, trailing or doubled separators are dropped, so "/a//b/" and
		// "a/b" both give [a, b].
		for (String part : path.split(PATH_SEPARATOR)) {
			if (part.length() > 0) {
				tags.add(part);
			}
		}
		return tags;
	}

	/**
	 * Joins tag names into a path: [a, b] gives "/a/b/", and null or an empty list gives "/".
	 */
	public static String pathFromTags(List<String> tags) {
		// Starting with the separator makes a null or empty list come out as "/"; each tag then
		// adds itself and a trailing separator.
		StringBuilder sb = new StringBuilder(PATH_SEPARATOR);
		if (tags != null) {
			for (String tag : tags) {
				// Skipping null or empty names keeps "//" out of the path, so tagsFromPath reads
				// back the same names.
				if (tag == null || tag.length() == 0) {
					continue;
				}
				sb.append(tag).append(PATH_SEPARATOR);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the names of tagList ordered by order: first the names that order holds, in its
	 * sequence, then the names that order lacks, in tagList's sequence. Names of order that
	 * are not in tagList are dropped.
	 */
	public static List<String> matchOrderWithTagList(List<String> tagList, List<String> order) {
		List<String> result = new ArrayList<String>();
		if (tagList == null) {
			return result;
		}
		// available limits order to names that exist in tagList, and added keeps each name once;
		// both are sets for constant-time lookups.
		Set<String> available = new HashSet<String>(tagList);
		Set<String> added = new HashSet<String>();
		if (order != null) {
			for (String name : order) {
				// add returns false for a repeat, so a name repeated in order keeps only its first
				// position. Example: tagList [a, b, c] with order [c, x, a, c] gives [c, a] here,
				// because x is absent from tagList.
				if (available.contains(name) && added.add(name)) {
					result.add(name);
				}
			}
		}
		// The remaining names keep tagList's sequence: the example appends b to give [c, a, b]. A
		// name repeated in tagList also appears once.
		for (String name : tagList) {
			if (added.add(name)) {
				result.add(name);
			}
		}
		return result;
	}

	/** Removes the last element of the list, if there is one. */
	public static <T> void removeLast(List<T> list) {
		// Does nothing for null or empty lists, instead of throwing IndexOutOfBoundsException.
		if (list != null && !list.isEmpty()) {
			list.remove(list.size() - 1);
		}
	}

	/** Returns a copy of tags with every element equal to before replaced by after. */
	public static List<String> replaceTagFromTags(List<String> tags, String before, String after) {
		List<String> result = new ArrayList<String>();
		if (tags == null) {
			return result;
		}
		for (String tag : tags) {
			// The comparison uses equals on the element, so a null element never matches and is
			// copied as null.
			result.add(tag != null && tag.equals(before) ? after : tag);
		}
		return result;
	}

	/** True when both lists hold the same names in the same order (null counts as empty). */
	public static boolean isSameTags(List<String> tags1, List<String> tags2) {
		// Substituting empty lists makes null and [] equal; List.equals then compares element by
		// element, in order.
		List<String> a = tags1 != null ? tags1 : new ArrayList<String>();
		List<String> b = tags2 != null ? tags2 : new ArrayList<String>();
		return a.equals(b);
	}

	/** True when both ids name the same drive; null (the local drive) only equals null. */
	public static boolean isSameDrive(String driveId1, String driveId2) {
		if (driveId1 == null) {
			return driveId2 == null;
		}
		return driveId1.equals(driveId2);
	}

	/** A tag name must not be empty and must not hold any of ? \ / : * " < > |. */
	public static boolean isAvailableTagName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		// Searches for each forbidden character with indexOf and rejects the name at the first
		// hit; for example, "a:b" fails on ':'.
		for (int i = 0; i < INVALID_TAG_CHARS.length(); i++) {
			if (name.indexOf(INVALID_TAG_CHARS.charAt(i)) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when a document with documentTags shows directly in the folder made of folderTags:
	 * it has every tag of the folder and none of the folder's subfolder names.
	 */
	public static boolean exsitsDocumentOnFolder(List<String> folderTags, List<String> subFolderNames, List<String> documentTags) {
		// Null document tags count as none, so such a document passes only for a folder with no
		// tags and no matching subfolder names.
		Set<String> docTags = documentTags != null ? new HashSet<String>(documentTags) : new HashSet<String>();
		if (folderTags != null) {
			// Every folder tag must be present. Example: folder [a] with document [a, c] passes
			// this loop.
			for (String tag : folderTags) {
				if (!docTags.contains(tag)) {
					return false;
				}
			}
		}
		if (subFolderNames != null) {
			// A subfolder name on the document places it deeper. With subfolders [c], the document
			// [a, c] is rejected, while [a] alone shows here.
			for (String sub : subFolderNames) {
				if (docTags.contains(sub)) {
					return false;
				}
			}
		}
		return true;
	}

	// ---------------------------------------------------------------
	// Flags, numbers and dates
	// ---------------------------------------------------------------

	public static boolean isOnBitFlag(Integer value, int flag) {
		// True only when every bit of flag is set: value 5 with flag 4 gives true, but with flag 6
		// it gives false, since 5 & 6 is 4. A null value gives false, and flag 0 gives true for
		// any non-null value.
		return value != null && (value & flag) == flag;
	}

	public static int putOnBitFlag(Integer value, int flag) {
		// null counts as 0, so putOnBitFlag(null, 4) gives 4.
		return (value != null ? value : 0) | flag;
	}

	public static int putOffBitFlag(Integer value, int flag) {
		// Clears the bits of flag: value 7 with flag 2 gives 5. A null value counts as 0 and gives
		// 0.
		return (value != null ? value : 0) & ~flag;
	}

	/** Whole numbers are written without a fraction ("12", not "12.0"); null gives null. */
	public static String numToString(Number number) {
		if (number == null) {
			return null;
		}
		// Only floating types can carry a fraction; Integer, Long and the other types use their
		// own toString.
		if (number instanceof Double || number instanceof Float) {
			double d = number.doubleValue();
			// A whole value such as 12.0 is printed through long as "12", while 1.5 stays "1.5".
			// Infinity is excluded here because rint returns it unchanged. NaN fails the equality
			// and prints as "NaN".
			if (d == Math.rint(d) && !Double.isInfinite(d)) {
				return Long.toString((long) d);
			}
			return Double.toString(d);
		}
		return number.toString();
	}

	/** A date as milliseconds since the epoch, the form the drive metadata keeps. */
	public static long dateToTime(Date date) {
		// A null date becomes 0, the same number as the epoch itself, so the two read the same
		// after conversion.
		return date != null ? date.getTime() : 0L;
	}

	public static Date timeToDate(long time) {
		// Returns a new Date each time; 0 gives the epoch, which is what dateToTime writes for
		// null.
		return new Date(time);
	}

	/**
	 * The contents attribute bits that follow from the editor's metadata: "protected" and
	 * "template" are taken from the editor, every other bit is kept from current.
	 */
	public static Integer contentsAttributeFromEditor(IDvmDocumentEditor editor, Integer current) {
		// Bits other than the two handled below come through unchanged from current; a null
		// current starts from 0.
		int attribute = current != null ? current : 0;
		if (editor == null) {
			return attribute;
		}
		// Each key sets or clears its own bit, with false passed as toBool's default.
		if (CmUtils.toBool(editor.metaDataForKey("protected"), false)) {
			attribute |= SdConstants.CONTENTS_ATTRIBUTE_PROTECTED;
		} else {
			attribute &= ~SdConstants.CONTENTS_ATTRIBUTE_PROTECTED;
		}
		if (CmUtils.toBool(editor.metaDataForKey("template"), false)) {
			attribute |= SdConstants.CONTENTS_ATTRIBUTE_TEMPLATE;
		} else {
			attribute &= ~SdConstants.CONTENTS_ATTRIBUTE_TEMPLATE;
		}
		return attribute;
	}

	// ---------------------------------------------------------------
	// Files
	// ---------------------------------------------------------------

	/** The drive layer's temporary folder, created on demand. */
	public static File getTempDir() {
		File dir = new File(CmUtils.getTemporaryDataDirectory(), TEMP_FOLDER_NAME);
		// A failed mkdirs is only logged; the File is returned either way, and later writes into
		// it fail on their own.
		if (!dir.exists() && !dir.mkdirs()) {
			CmLog.warn("[SdUtils] :: can not create temp dir %s", dir.getAbsolutePath());
		}
		return dir;
	}

	/** Removes the temporary folder and everything in it. */
	public static void deleteTempDir() {
		CmUtils.deleteDirOrFile(new File(CmUtils.getTemporaryDataDirectory(), TEMP_FOLDER_NAME));
	}

	/** Reads a whole stream as UTF-8 text; null on a read error. The stream is not closed. */
	public static String readStreamAsString(InputStream in) {
		// Decoding waits until the whole stream is buffered, so a multi-byte character split
		// across two reads stays intact.
		byte[] data = readStreamAsByte(in);
		return data != null ? new String(data, StandardCharsets.UTF_8) : null;
	}

	/**
	 * Returns null for a null stream and for a read error, which is logged; the stream stays open
	 * for the caller to close.
	 */
	private static byte[] readStreamAsByte(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			CmLog.error(e);
			return null;
		}
	}

	/** Reads a whole file as UTF-8 text; null when the file can not be read. */
	public static String readFileAsString(File file) {
		// A missing or unreadable file makes FileInputStream throw; the exception is caught here
		// and gives null.
		try {
			byte[] data = readFileAsByte(file);
			return data != null ? new String(data, StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			CmLog.error(e);
			return null;
		}
	}

	/** Reads a whole file; null for no file. */
	public static byte[] readFileAsByte(File file) throws IOException {
		if (file == null) {
			return null;
		}
		// try-with-resources closes the file even when the read fails; readStreamAsByte turns a
		// read error into null rather than an exception.
		try (InputStream in = new FileInputStream(file)) {
			return readStreamAsByte(in);
		}
	}

	/** Writes text as UTF-8, replacing the file; false on failure. */
	public static boolean writeStringAsFile(String text, File file) {
		// Null text returns false before anything is written.
		return text != null && writeBytesAsFile(text.getBytes(StandardCharsets.UTF_8), file);
	}

	/** Writes bytes, replacing the file; false on failure. */
	public static boolean writeBytesAsFile(byte[] data, File file) {
		if (data == null || file == null) {
			return false;
		}
		// FileOutputStream truncates an existing file, and try-with-resources closes the stream
		// even after a write error.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			CmLog.error(e);
			return false;
		}
	}

	/**
	 * Adds one entry to a zip. method is ZipOutputStream.STORED (0) to store the bytes as they
	 * are; any other value deflates them.
	 */
	public static void writeFileInZip(ZipOutputStream out, String name, byte[] data, int method) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		// ZipOutputStream needs the size, compressed size and CRC of a STORED entry before
		// putNextEntry, so they are computed from data first. For a DEFLATED entry they are filled
		// in when the entry is closed.
		if (method == ZipOutputStream.STORED) {
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			// Stored bytes are not compressed, so both sizes equal the data length.
			entry.setSize(data.length);
			entry.setCompressedSize(data.length);
			entry.setCrc(crc.getValue());
		} else {
			entry.setMethod(ZipEntry.DEFLATED);
		}
		// The entry is closed before returning, so the next call can start a new one on the same
		// stream; the stream itself stays open.
		out.putNextEntry(entry);
		out.write(data);
		out.closeEntry();
	}

	/** Adds a file's contents as one zip entry; see {@link #writeFileInZip(ZipOutputStream, String, byte[], int)}. */
	public static void writeFileInZip(ZipOutputStream out, String name, File file, int method) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		// A stored entry reads the file twice: once here for the CRC, and once below to copy the
		// bytes.
		if (method == ZipOutputStream.STORED) {
			CRC32 crc = new CRC32();
			try (InputStream in = new FileInputStream(file)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					crc.update(buf, 0, n);
				}
			}
			entry.setMethod(ZipEntry.STORED);
			// The sizes come from file.length(), so the file must not change between the CRC pass
			// and the copy.
			entry.setSize(file.length());
			entry.setCompressedSize(file.length());
			entry.setCrc(crc.getValue());
		} else {
			entry.setMethod(ZipEntry.DEFLATED);
		}
		out.putNextEntry(entry);
		try (InputStream in = new FileInputStream(file)) {
			copy(in, out);
		}
		out.closeEntry();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until read returns a non-positive count; neither stream is closed
		// here.
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
