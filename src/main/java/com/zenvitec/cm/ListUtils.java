/*
 * List helpers: copying or removing a Range of items, first and last items (null when empty),
 * boxing and unboxing byte lists, and a typed list record. serialize writes each item after a
 * numeric class id looked up in the fixed CLASS_NAMES table. On reading it maps the id back with
 * classNameById, creates the class through its no-argument constructor and lets the item read its
 * own data. That id table is shared state between saved data and this code: an id means the same
 * class on both the writing and the reading side.
 */
package com.zenvitec.cm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List helpers: runs given as {@link Range}, first/last items, byte list conversion, and the
 * (de)serialization of lists of {@link ISerializable} items through a {@link DataArchiver}.
 */
public class ListUtils {

	/**
	 * Classes that may be stored in a serialized list, by their stored id. The ids are written
	 * into saved documents: append new names only, never renumber.
	 */
	private static final String[] CLASS_NAMES = {
		null,															// 0: none
		"com.zenvitec.mazecclient.stroke.HandwriteStroke",				// 1
		"com.zenvitec.mazecclient.stroke.HandwriteStrokes",				// 2
		"com.zenvitec.un.text.model.attr.StringAttributes",				// 3
		"com.zenvitec.un.text.model.attr.StrokeAttributes",				// 4
		"com.zenvitec.un.text.model.stringws.StringWithStrokes",		// 5
		"com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes",// 6
		"com.zenvitec.un.text.model.paragstyle.ParagraphStyle",			// 7
		"com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle",	// 8
		"com.zenvitec.nt.NtAuthorInfo",									// 9
		"com.zenvitec.mazecclient.stroke.FountainProperties",			// 10
		"com.zenvitec.mazecclient.stroke.StrokeInk",					// 11
	};

	private ListUtils() {
	}

	/**
	 * The stored id of a class.
	 * @return the id (1 or more), or 0 when the class is not registered
	 */
	public static int classIdByName(String className) {
		if (className == null) {
			return 0;
		}
		// The search starts at 1 because slot 0 is the null "none" entry, so an unregistered name
		// falls through to 0.
		for (int i = 1; i < CLASS_NAMES.length; ++i) {
			if (className.equals(CLASS_NAMES[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The class name for a stored id.
	 * @return the name, or null for an unknown id
	 */
	public static String classNameById(int id) {
		// Rejects 0, negative ids and ids past the end of the table. Both come back null, and
		// serialize then uses itemClass.
		if (id <= 0 || id >= CLASS_NAMES.length) {
			return null;
		}
		return CLASS_NAMES[id];
	}

	/**
	 * Writes the list to, or reads items into it from, the archiver, as
	 * {@link DataArchiver#isStoring()} says. The record is the item count (Int32) followed by,
	 * for each item, its class id (Int32, see {@link #classIdByName}) and the item's own data.
	 * Read items are appended to the list; an item with class id 0 is made as itemClass.
	 *
	 * @return the number of bytes written when storing, 0 when reading
	 */
	public static <T> int serialize(List<T> list, DataArchiver ar, Class<? extends T> itemClass) {
		int size = 0;
		if (ar.isStoring()) {
			size += ar.writeInt32(list.size());
			for (T item : list) {
				// An unregistered class is written as id 0. It therefore reads back as a plain
				// itemClass instance, whatever its actual subclass was.
				size += ar.writeInt32(classIdByName(item.getClass().getName()));
				// Every item must implement ISerializable, or the cast throws ClassCastException.
				// The byte count adds the two Int32 writes and each item's own count.
				size += ((ISerializable) item).serialize(ar);
			}
		}
		else {
			int count = ar.readInt32();
			for (int i = 0; i < count; ++i) {
				int id = ar.readInt32();
				// This default covers id 0 and any id outside the table.
				Class<?> cls = itemClass;
				String name = classNameById(id);
				if (name != null) {
					try {
						cls = Class.forName(name);
					} catch (ClassNotFoundException e) {
						throw new CmException("CM0001", "unknown class in list: " + name);
					}
				}
				// Rejects a registered id whose class is not itemClass or a subtype, for example a
				// record written for a different kind of list.
				if (!itemClass.isAssignableFrom(cls)) {
					throw new CmException("CM0002", "unexpected class in list: " + cls.getName());
				}
				Object item;
				try {
					// Each stored class needs a no-argument constructor. Any failure to create the
					// item, including an access error, becomes a CM0003.
					item = cls.getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new CmException("CM0003", "cannot make list item: " + cls.getName(), 0, e);
				}
				((ISerializable) item).serialize(ar);
				// The item has just read its own data. The reading branch counts no bytes, so it
				// always returns 0.
				list.add(itemClass.cast(item));
			}
		}
		return size;
	}

	/** The last item, or null for an empty list. */
	public static <T> T getLast(List<T> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** The first item, or null for an empty list. */
	public static <T> T getFirst(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/** A new list of the items in range. */
	public static <T> List<T> getRange(List<T> list, Range range) {
		// The end is exclusive: location 2 with length 3 copies items 2, 3 and 4. A run past the
		// end makes subList throw IndexOutOfBoundsException.
		return new ArrayList<T>(list.subList(range.location, range.location + range.length));
	}

	/** Removes the items in range. */
	public static <T> void removeRange(List<T> list, Range range) {
		// Clearing the subList view removes the items from list itself, and later items move down
		// by length.
		list.subList(range.location, range.location + range.length).clear();
	}

	/** Inserts all the items at index. */
	public static <T> void add(List<T> list, int index, Collection<? extends T> items) {
		list.addAll(index, items);
	}

	public static byte[] toPrimitiveArrayFromByteList(List<Byte> list) {
		byte[] result = new byte[list.size()];
		for (int i = 0; i < result.length; ++i) {
			// Unboxes each element, so a null element throws NullPointerException.
			result[i] = list.get(i);
		}
		return result;
	}

	public static List<Byte> toObjectList(byte[] bytes) {
		List<Byte> result = new ArrayList<Byte>(bytes.length);
		for (byte b : bytes) {
			result.add(b);
		}
		return result;
	}
}
