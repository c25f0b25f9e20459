/*
 * Builds an MP4 file in memory from nested ISO BMFF boxes. box writes a size and type header, full
 * adds the version and flags word, desc writes the MPEG-4 descriptors inside esds, and i32, i16
 * and concat put the big-endian bytes together. write lays out ftyp, then the moov from moov(),
 * then an mdat holding the frames back to back. moov is built twice because the chunk offset it
 * holds depends on its own size.
 */
package com.zenvitec.video;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a small MP4 file with one MPEG-4 video track of key frames (the camera's recording stands
 * in): enough for exoplayer's extractor and Transformer to read, since they pass samples through.
 */
public final class Mp4Clip {
	private Mp4Clip() {
	}

	/** @param frames frame count; each frame lasts frameMs and holds frameBytes bytes. */
	public static File write(File file, int frames, int frameMs, int frameBytes) throws IOException {
		// The timescale is 1000 in mvhd and mdhd, so this is in milliseconds: 4 frames of 500 give
		// 2000.
		int duration = frames * frameMs;
		// Major brand, minor version, then three 4-character compatible brands; with the header
		// that is 8 + 4 + 4 + 12 = 28 bytes.
		byte[] ftyp = box("ftyp", concat("isom".getBytes(), i32(512), "isomiso2mp41".getBytes()));
		byte[] dsi = {0x00, 0x00, 0x01, (byte) 0xB0, 0x01};
		byte[] dcd = concat(new byte[]{0x20, 0x11, 0, 0, 0}, i32(0), i32(0), desc(0x05, dsi));
		// desc 0x05 sits inside 0x04, which sits with 0x06 inside 0x03, and all of it goes inside
		// the esds full box.
		byte[] esd = concat(new byte[]{0, 1, 0}, desc(0x04, dcd), desc(0x06, new byte[]{0x02}));
		byte[] esds = full("esds", 0, desc(0x03, esd));
		// 64 x 48, the same size written in tkhd and reported by VideoImportTest.videoAt.
		byte[] mp4v = box("mp4v", concat(new byte[6], i16(1), new byte[16], i16(64), i16(48), i32(0x00480000), i32(0x00480000),
				i32(0), i16(1), new byte[32], i16(0x18), i16(-1), esds));
		byte[] sizes = new byte[0];
		// One stsz entry per frame, each of frameBytes.
		for (int i = 0; i < frames; i++) sizes = concat(sizes, i32(frameBytes));
		// the chunk offset is fixed once the size of moov is known: write it twice
		byte[] moov = moov(0, duration, frames, frameMs, mp4v, sizes);
		// Offsets count from the start of the file: ftyp, then moov, then mdat's 8-byte header
		// before the first frame. The first moov is built with offset 0, but its length does not
		// depend on that value, so the rebuilt moov has the same size and the offset stays right.
		int dataOffset = ftyp.length + moov.length + 8;
		moov = moov(dataOffset, duration, frames, frameMs, mp4v, sizes);
		byte[] data = new byte[frames * frameBytes];
		// A fixed pattern, the low byte of i * 31 + 7, so every run writes the same bytes.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + 7);
		// moov goes before mdat, matching the offset computed above.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(ftyp);
			out.write(moov);
			out.write(box("mdat", data));
		}
		return file;
	}

	private static byte[] moov(int dataOffset, int duration, int frames, int frameMs, byte[] mp4v, byte[] sizes) throws IOException {
		byte[] matrix = concat(i32(0x00010000), i32(0), i32(0), i32(0), i32(0x00010000), i32(0), i32(0), i32(0), i32(0x40000000));
		// Timescale 1000, and a next track id of 2, one past the single track's id 1 in tkhd.
		byte[] mvhd = full("mvhd", 0, concat(i32(0), i32(0), i32(1000), i32(duration), i32(0x00010000), i16(0x0100), new byte[10], matrix, new byte[24], i32(2)));
		// Flags 3 mark the track as enabled and in the movie; the width and height are 16.16 fixed
		// point.
		byte[] tkhd = full("tkhd", 3, concat(i32(0), i32(0), i32(1), i32(0), i32(duration), new byte[8], i16(0), i16(0), i16(0), i16(0), matrix, i32(64 << 16), i32(48 << 16)));
		byte[] mdhd = full("mdhd", 0, concat(i32(0), i32(0), i32(1000), i32(duration), i16(0x55c4), i16(0)));
		byte[] hdlr = full("hdlr", 0, concat(i32(0), "vide".getBytes(), new byte[12], "VideoHandler\0".getBytes()));
		byte[] vmhd = full("vmhd", 1, new byte[8]);
		byte[] dinf = box("dinf", full("dref", 0, concat(i32(1), full("url ", 1, new byte[0]))));
		// The sample table holds one sample description, and an stts run giving every frame a
		// duration of frameMs. Its one stsc entry puts all frames in chunk 1, a zero default size
		// makes stsz list each size, and the one chunk starts at dataOffset.
		byte[] stbl = box("stbl", concat(
				full("stsd", 0, concat(i32(1), mp4v)),
				full("stts", 0, concat(i32(1), i32(frames), i32(frameMs))),
				full("stsc", 0, concat(i32(1), i32(1), i32(frames), i32(1))),
				full("stsz", 0, concat(i32(0), i32(frames), sizes)),
				full("stco", 0, concat(i32(1), i32(dataOffset)))));
		byte[] trak = box("trak", concat(tkhd, box("mdia", concat(mdhd, hdlr, box("minf", concat(vmhd, dinf, stbl))))));
		return box("moov", concat(mvhd, trak));
	}

	private static byte[] desc(int tag, byte[] body) throws IOException {
		// The length is a single byte, which gives the whole size only for bodies under 128 bytes;
		// every body here is smaller.
		return concat(new byte[]{(byte) tag, (byte) body.length}, body);
	}

	private static byte[] full(String type, int flags, byte[] body) throws IOException {
		// The mask keeps the top byte zero, so the version is always 0.
		return box(type, concat(i32(flags & 0xffffff), body));
	}

	private static byte[] box(String type, byte[] body) throws IOException {
		// The size counts the 8-byte header as well.
		return concat(i32(body.length + 8), type.getBytes(), body);
	}

	private static byte[] i32(int v) {
		// Big-endian: the most significant byte comes first.
		return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}

	private static byte[] i16(int v) {
		// Only the low 16 bits are kept: i16(-1) gives FF FF.
		return new byte[]{(byte) (v >>> 8), (byte) v};
	}

	private static byte[] concat(byte[]... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		// DataOutputStream passes writes straight to the byte stream, so no flush is needed before
		// toByteArray.
		for (byte[] p : parts) d.write(p);
		return out.toByteArray();
	}
}
