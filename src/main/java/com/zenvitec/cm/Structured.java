/*
 * Reads and writes fixed-layout little-endian records inside a byte array. A MemberBuilder hands
 * out fields at rising offsets. A Structured instance points at one record's start, and each get
 * or set adds the field's offset to that start. reposition lets one instance walk a series of
 * records or move to another array.
 */
package com.zenvitec.cm;

/**
 * A fixed-layout record over a byte array. Subclasses declare their fields as static members
 * built in order by a {@link MemberBuilder}; each field is read and written little-endian at
 * its offset from the record's start.
 */
public class Structured {

	/** A field of the record: its byte offset from the record's start. */
	public static abstract class Member {
		public final int offset;

		protected Member(int offset) {
			this.offset = offset;
		}

		public abstract int size();
	}

	public static final class UInt8LEMember extends Member {
		UInt8LEMember(int offset) { super(offset); }
		@Override public int size() { return 1; }
	}

	public static final class UInt16LEMember extends Member {
		UInt16LEMember(int offset) { super(offset); }
		@Override public int size() { return 2; }
	}

	public static final class SInt32LEMember extends Member {
		SInt32LEMember(int offset) { super(offset); }
		@Override public int size() { return 4; }
	}

	public static final class UInt64LEMember extends Member {
		UInt64LEMember(int offset) { super(offset); }
		@Override public int size() { return 8; }
	}

	/**
	 * Lays out the fields one after another; {@link #offset()} is then the record size.
	 */
	public static class MemberBuilder {
		/**
		 * Offsets follow call order with no padding: uint8LE then uint16LE gives offsets 0 and 1,
		 * and offset() then returns 3.
		 */
		private int _offset = 0;

		public UInt8LEMember uint8LE() {
			UInt8LEMember m = new UInt8LEMember(_offset);
			_offset += m.size();
			return m;
		}

		public UInt16LEMember uint16LE() {
			UInt16LEMember m = new UInt16LEMember(_offset);
			_offset += m.size();
			return m;
		}

		public SInt32LEMember sint32LE() {
			SInt32LEMember m = new SInt32LEMember(_offset);
			_offset += m.size();
			return m;
		}

		public UInt64LEMember uint64LE() {
			UInt64LEMember m = new UInt64LEMember(_offset);
			_offset += m.size();
			return m;
		}

		/** The offset of the next field, which is the size of the fields built so far. */
		public int offset() {
			return _offset;
		}
	}


	private byte[] _data;
	private int _offset;

	public Structured(byte[] data, int offset) {
		_data = data;
		_offset = offset;
	}

	/** The whole array the record lies in. */
	public byte[] getData() {
		return _data;
	}

	/** Moves the record to another place in the same array. */
	public void reposition(int offset) {
		_offset = offset;
	}

	/** Moves the record to a place in another array. */
	public void reposition(byte[] data, int offset) {
		_data = data;
		_offset = offset;
	}

	public short get(UInt8LEMember m) {
		// Masks with 0xff, so byte 0xFF reads as 255 and not -1.
		return (short) (_data[_offset + m.offset] & 0xff);
	}

	public void set(UInt8LEMember m, short value) {
		// Only the low 8 bits are kept, so 300 is stored as 44.
		_data[_offset + m.offset] = (byte) value;
	}

	public int get(UInt16LEMember m) {
		return (int) readLE(_offset + m.offset, 2);
	}

	public void set(UInt16LEMember m, int value) {
		writeLE(_offset + m.offset, 2, value);
	}

	public int get(SInt32LEMember m) {
		// The 4 bytes are read as 0 to 2^32-1, then the int cast restores the sign: FF FF FF FF
		// gives -1.
		return (int) readLE(_offset + m.offset, 4);
	}

	public void set(SInt32LEMember m, int value) {
		writeLE(_offset + m.offset, 4, value);
	}

	public long get(UInt64LEMember m) {
		// A value with the top bit set comes back as a negative long.
		return readLE(_offset + m.offset, 8);
	}

	public void set(UInt64LEMember m, long value) {
		writeLE(_offset + m.offset, 8, value);
	}

	private long readLE(int pos, int size) {
		long v = 0;
		// Walks from the highest byte down, shifting earlier bytes up: bytes 34 12 at pos give
		// 0x1234.
		for (int i = size - 1; i >= 0; --i) {
			v = (v << 8) | (_data[pos + i] & 0xffL);
		}
		return v;
	}

	private void writeLE(int pos, int size, long value) {
		for (int i = 0; i < size; ++i) {
			// Bits above size * 8 are dropped; positions past the array end throw
			// ArrayIndexOutOfBoundsException.
			_data[pos + i] = (byte) (value >>> (8 * i));
		}
	}
}
