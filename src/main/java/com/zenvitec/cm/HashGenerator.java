/*
 * Wraps a MessageDigest chosen by enum to hash bytes, strings and streams, and converts digests to
 * and from lowercase hex. openAlgorithm must run, directly or through the enum constructor, before
 * any append. Appends feed the digest and getHash finishes it, after which MessageDigest resets so
 * the instance can hash new input. Static helpers build a throwaway generator for one-shot hashing
 * and return null when the algorithm lookup fails.
 */
package com.zenvitec.cm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class HashGenerator {
	/**
	 * Null until openAlgorithm runs; any append or getHash before that throws
	 * NullPointerException.
	 */
	MessageDigest _maker = null;

	private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	public static enum Algorithm {
		MD5, SHA1, SHA256, SHA384, SHA512
	}

	public HashGenerator() {

	}

	public HashGenerator(Algorithm alg) throws NoSuchAlgorithmException {
		openAlgorithm(alg);
	}

	public void openAlgorithm(Algorithm alg) throws NoSuchAlgorithmException {
		switch (alg) {
		case MD5:
			_maker = MessageDigest.getInstance("MD5");
			break;
		case SHA1:
			_maker = MessageDigest.getInstance("SHA1");
			break;
		case SHA256:
			_maker = MessageDigest.getInstance("SHA256");
			break;
		case SHA384:
			_maker = MessageDigest.getInstance("SHA384");
			break;
		case SHA512:
			_maker = MessageDigest.getInstance("SHA512");
			break;
		default:
			throw new NoSuchAlgorithmException();
		}
	}

	public static HashGenerator createHashGenerator(Algorithm alg) {
		try {
			return new HashGenerator(alg);
		} catch (NoSuchAlgorithmException e) {
			CmLog.error(e);
			return null;
		}
	}

	public int hashLength() {
		return _maker.getDigestLength();
	}

	public void appendSecretSeed() {
		final byte[] _secret_seed = new byte[] { 0 }; // placeholder seed

		append(_secret_seed);
	};

	public void append(byte[] src) {
		_maker.update(src);
	}

	public void append(byte[] src, int offset, int len) {
		_maker.update(src, offset, len);
	}

	public void append(String src) {
		_maker.update(src.getBytes(UTF8_CHARSET));
	}

	/**
	 * Reads to end of stream in chunks of a pooled buffer, released in finally; an IOException
	 * stops reading and leaves the bytes read so far in the digest.
	 */
	public void append(InputStream data) {
		byte[] buf = CmByteBuffer.getBuffer();
		try {
			for (;;) {
				int rlen = data.read(buf, 0, buf.length);
				if (rlen < 0) {
					break;
				}
				_maker.update(buf, 0, rlen);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			CmByteBuffer.releaseBuffer(buf);
		}
	}

	public byte[] getHash() {
		return _maker.digest();
	}

	public static void encodeHexString(byte[] share, Appendable out) {
		Formatter formatter = new Formatter(out);
		for (byte b : share) {
			// Formatter treats a negative byte as unsigned, so -1 prints as "ff" and 10 as "0a".
			formatter.format("%02x", b);
		}
		// Closing the Formatter also closes out when out is Closeable.
		formatter.close();
	}

	public static String encodeHexString(byte[] share) {
		StringBuilder sb = new StringBuilder(share.length * 2);
		encodeHexString(share, sb);
		return sb.toString();
	}

	public static byte[] decodeHexString(String src) {
		// Two hex characters per byte; an odd trailing character is dropped, e.g. "abc" yields one
		// byte 0xab, and non-hex input throws NumberFormatException.
		byte[] result = new byte[src.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	public String getHashString() {
		byte[] bin = getHash();
		return encodeHexString(bin);
	}

	public void getHashString(Appendable out) {
		byte[] bin = getHash();
		encodeHexString(bin, out);
	}

	// static
	public static byte[] createHash(byte[] src, Algorithm alg) {
		try {
			HashGenerator dgst = new HashGenerator(alg);
			dgst.append(src);
			return dgst.getHash();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String createHashString(byte[] src, Algorithm alg) {
		try {
			HashGenerator dgst = new HashGenerator(alg);
			dgst.append(src);
			return dgst.getHashString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void createHashString(byte[] src, Algorithm alg, Appendable out) {
		try {
			HashGenerator dgst = new HashGenerator(alg);
			dgst.append(src);
			dgst.getHashString(out);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	// compare
	private static boolean _isEqual(byte[] h1, byte[] h2, int len) {
		// Compares only the first len bytes and returns false if either array is shorter than len.
		if (h1.length < len || h2.length < len) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (h1[i] != h2[i]) {
				return false;
			}
		}
		return true;
	}

	public boolean isEqual(byte[] hash) {
		// getHash finishes and resets the running digest, so each isEqual call consumes everything
		// appended since the last hash.
		return _isEqual(getHash(), hash, hashLength());
	}

}
