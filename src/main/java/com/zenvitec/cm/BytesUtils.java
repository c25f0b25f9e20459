/*
 * Reads and writes fixed-width integers and IEEE floats in little-endian order, either in a byte
 * array at an offset or appended to a ByteArrayOutputStream. Floats go through their raw bit
 * patterns and the 32- and 64-bit integer helpers, and unsigned readers return the next wider type
 * so values keep their full range. Offsets are not checked, so one out of range throws from the
 * array access.
 */
package com.zenvitec.cm;

import java.io.ByteArrayOutputStream;

public class BytesUtils
{
    /**
     * Byte 0xFF reads as -1 here but as 255 from readUInt8LE.
     */
    public static byte readSInt8LE(byte[] data, int offset)
    {
        int rv  = data[offset];
        return (byte)rv;
    }

    public static void writeSInt8LE(byte[] data, int offset, byte val)
    {
        data[offset]   = val;
    }

    public static short readUInt8LE(byte[] data, int offset)
    {
        int rv  = data[offset] & 0xff;
        return (short)rv;
    }

    /**
     * Only the low 8 bits are stored, so 256 writes 0.
     */
    public static void writeUInt8LE(byte[] data, int offset, short val)
    {
        int valul = val;
        data[offset]   = (byte)(valul & 0xff);
    }

    public static short readSInt16LE(byte[] data, int offset)
    {
        // little endian
        short rv = 0;
        // Walks from the highest byte down, shifting earlier bytes up: {0x34, 0x12} gives 0x1234,
        // and {0xFF, 0xFF} gives -1 after the cast to short.
        for(int i=1; i>=0; i--) {
            rv = (short)(rv << 8 | (data[offset + i] & 0xff));
        }

        return rv;
    }

    public static void writeSInt16LE(byte[] data, int offset, short val)
    {
        // little endian
        for(int i=0; i<2; i++) {
            data[offset + i] = (byte)(val & 0xff);
            // On a short, >>>= widens with sign extension and narrows back, so val can stay
            // negative; only its low byte is used each pass, which still yields the right two
            // bytes.
            val >>>= 8;
        }
    }

    public static void writeSInt16LE(ByteArrayOutputStream baos, short val)
    {
        // little endian
        for(int i=0; i<2; i++) {
            baos.write(val & 0xff);
            val >>>= 8;
        }
    }

    public static int readUInt16LE(byte[] data, int offset)
    {
        // little endian
        int rv = 0;
        // Same order as readSInt16LE but kept in an int, so {0xFF, 0xFF} gives 65535.
        for(int i=1; i>=0; i--) {
            rv = rv << 8 | (data[offset + i] & 0xff);
        }

        return rv;
    }

    public static void writeUInt16LE(byte[] data, int offset, int val)
    {
        // The cast keeps the low 16 bits, so 0 to 65535 round-trips with readUInt16LE.
        writeSInt16LE(data, offset, (short)val);
    }

    public static int readSInt32LE(byte[] data, int offset)
    {
        // little endian
        int rv = 0;
        for(int i=3; i>=0; i--) {
            rv = rv << 8 | (data[offset + i] & 0xff);
        }
        return rv;
    }

    public static void writeSInt32LE(byte[] data, int offset, int val)
    {
        // little endian
        for(int i=0; i<4; i++) {
            data[offset + i] = (byte)(val & 0xff);
            val >>>= 8;
        }
    }

    public static void writeSInt32LE(ByteArrayOutputStream baos, int val)
    {
        // little endian
        for(int i=0; i<4; i++) {
            baos.write(val & 0xff);
            val >>>= 8;
        }
    }

    /**
     * Held in a long so {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295 rather than the -1 readSInt32LE
     * returns.
     */
    public static long readUInt32LE(byte[] data, int offset)
    {
        // little endian
        long rv = 0;
        for(int i=3; i>=0; i--) {
            rv = rv << 8 | (data[offset + i] & 0xff);
        }
        return rv;
    }

    public static void writeUInt32LE(byte[] data, int offset, long val)
    {
        writeSInt32LE(data, offset, (int)val);
    }

    public static long readSInt64LE(byte[] data, int offset)
    {
        // little endian
        long rv = 0;
        for(int i=7; i>=0; i--) {
            rv = rv << 8 | (data[offset + i] & 0xff);
        }
        return rv;
    }

    public static void writeSInt64LE(byte[] data, int offset, long val)
    {
        // little endian
        for(int i=0; i<8; i++) {
            data[offset + i] = (byte)(val & 0xff);
            val >>>= 8;
        }
    }

    public static void writeSInt64LE(ByteArrayOutputStream baos, long val)
    {
        // little endian
        for(int i=0; i<8; i++) {
            baos.write((int)(val & 0xff));
            val >>>= 8;
        }
    }

    /**
     * Reinterprets the 32 stored bits, so any non-NaN float written by writeFloat32LE comes back
     * exactly.
     */
    public static float readFloat32LE(byte[] data, int offset)
    {
        // little endian
        return Float.intBitsToFloat(readSInt32LE(data, offset));
    }

    /**
     * floatToIntBits collapses every NaN to one canonical pattern.
     */
    public static void writeFloat32LE(byte[] data, int offset, float val)
    {
        // little endian
        writeSInt32LE(data, offset, Float.floatToIntBits(val));
    }

    public static void writeFloat32LE(ByteArrayOutputStream baos, float val)
    {
        // little endian
        writeSInt32LE(baos, Float.floatToIntBits(val));
    }

    public static double readFloat64LE(byte[] data, int offset)
    {
        // little endian
        return Double.longBitsToDouble(readSInt64LE(data, offset));
    }

    public static void writeFloat64LE(byte[] data, int offset, double val)
    {
        // little endian
        writeSInt64LE(data, offset, Double.doubleToLongBits(val));
    }

    public static void writeFloat64LE(ByteArrayOutputStream baos, double val)
    {
        // little endian
        writeSInt64LE(baos, Double.doubleToLongBits(val));
    }
}
