/*
 * Encrypts strings and streams with AES in CBC mode, keyed from a password, and makes and checks a
 * password check value. The password is held as a char array. The 32 bytes of key material are
 * derived from it on first cipher use and cached until setPassword or clear wipes both, so a new
 * password always leads to a fresh derivation. Every cipher comes from newCipher, which splits the
 * cached material into key and IV. The object is also Parcelable, writing only the password and
 * rebuilding itself from it.
 */
package com.zenvitec.cm;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of note archives, their files and stored settings.
 * <p>
 * From the password, PBKDF2WithHmacSHA1 (fixed salt, {@value #ITERATIONS} rounds) derives 32
 * bytes: an AES-128 key and a CBC IV. Data is AES/CBC/PKCS5Padding with no header, so the same
 * password decrypts it again. The "encrypted password" kept beside an archive is the SHA-1 of
 * the password's UTF-8 bytes, encrypted the same way: 32 bytes, which {@link #checkPassword}
 * tests.
 */
public class PBE implements Parcelable {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String KDF = "PBKDF2WithHmacSHA1";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final byte[] SALT = {
		(byte) 0x5a, (byte) 0x76, (byte) 0x43, (byte) 0x6d, (byte) 0x50, (byte) 0x42, (byte) 0x45, (byte) 0x31,
	};
	private static final int ITERATIONS = 1000;
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Kept as a char array so clear can overwrite it with zeros. While it is null, every cipher
	 * use fails.
	 */
	private char[] _password;
	/** key (16 bytes) then IV (16 bytes); made on first use. */
	private byte[] _keyMaterial;

	public PBE() {
	}

	public PBE(String password) {
		setPassword(password);
	}

	public synchronized void setPassword(String password) {
		// Clearing first discards key material derived from the old password, so the next cipher
		// use derives it again from the new one.
		clear();
		_password = password != null ? password.toCharArray() : null;
	}

	/** Forgets the password and the key made from it. */
	public synchronized void clear() {
		if (_password != null) {
			Arrays.fill(_password, '\0');
			_password = null;
		}
		if (_keyMaterial != null) {
			Arrays.fill(_keyMaterial, (byte) 0);
			_keyMaterial = null;
		}
	}

	private synchronized byte[] keyMaterial() throws GeneralSecurityException {
		if (_password == null) {
			throw new GeneralSecurityException("PBE: no password");
		}
		if (_keyMaterial == null) {
			// A 256-bit request yields 32 bytes, which newCipher splits into a 16-byte AES key and
			// a 16-byte IV.
			PBEKeySpec spec = new PBEKeySpec(_password, SALT, ITERATIONS, 256);
			try {
				_keyMaterial = SecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
			} finally {
				// Wipes the spec's own copy of the password whether or not derivation succeeded.
				spec.clearPassword();
			}
		}
		// Returns the cached array itself, not a copy; clear later zeroes this same array.
		return _keyMaterial;
	}

	private Cipher newCipher(int mode) throws GeneralSecurityException {
		byte[] km = keyMaterial();
		Cipher cipher = Cipher.getInstance(CIPHER);
		// Bytes 0 to 15 become the key and bytes 16 to 31 the IV. A fresh Cipher is made on every
		// call because a Cipher keeps per-operation state.
		cipher.init(mode, new SecretKeySpec(km, 0, 16, "AES"), new IvParameterSpec(km, 16, 16));
		return cipher;
	}

	private byte[] encrypt(byte[] data) {
		try {
			return newCipher(Cipher.ENCRYPT_MODE).doFinal(data);
		} catch (GeneralSecurityException e) {
			// Encryption failures, such as a missing password, become an unchecked CmException,
			// whereas decrypt returns null.
			throw new CmException("CM0101", "PBE: encryption failed", 0, e);
		}
	}

	/**
	 * @return the plain data, or null when it does not decrypt with this password
	 */
	private byte[] decrypt(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			// A wrong password typically fails the padding check here. That failure is logged and
			// turned into null.
			return newCipher(Cipher.DECRYPT_MODE).doFinal(data);
		} catch (GeneralSecurityException e) {
			CmLog.warn("PBE: decryption failed: %s", e.toString());
			return null;
		}
	}

	public byte[] encryptString(String text) {
		// A null text throws NullPointerException.
		return encrypt(text.getBytes(UTF8));
	}

	/**
	 * @return the text, or null when the data does not decrypt with this password
	 */
	public String decryptString(byte[] data) {
		byte[] plain = decrypt(data);
		return plain != null ? new String(plain, UTF8) : null;
	}

	/** The password's check value to keep beside encrypted data (32 bytes). */
	public byte[] getEncryptedPassword() {
		// SHA-1 gives 20 bytes, and PKCS5 padding fills them up to two 16-byte blocks. That is why
		// the check value is 32 bytes.
		return encrypt(passwordDigest());
	}

	/**
	 * @param encryptedPassword a value from {@link #getEncryptedPassword()}
	 * @return true when it was made with this object's password
	 */
	public boolean checkPassword(byte[] encryptedPassword) {
		if (_password == null || encryptedPassword == null) {
			return false;
		}
		byte[] plain = decrypt(encryptedPassword);
		// A wrong password fails either at decrypt, which returns null, or at the digest
		// comparison.
		return plain != null && MessageDigest.isEqual(plain, passwordDigest());
	}

	private synchronized byte[] passwordDigest() {
		if (_password == null) {
			throw new CmException("CM0102", "PBE: no password");
		}
		try {
			// The digest covers the password's UTF-8 bytes, so the same text always gives the same
			// check value.
			return MessageDigest.getInstance("SHA-1").digest(new String(_password).getBytes(UTF8));
		} catch (GeneralSecurityException e) {
			throw new CmException("CM0103", "PBE: no SHA-1", 0, e);
		}
	}

	/**
	 * Encrypts all of in into out. Neither stream is closed.
	 * @return true on success
	 */
	public boolean encryptStream(InputStream in, OutputStream out) {
		try {
			Cipher cipher = newCipher(Cipher.ENCRYPT_MODE);
			byte[] buf = new byte[BUFFER_SIZE];
			// update can hold back bytes until a full 16-byte block is ready. It may therefore
			// return null, or fewer bytes than were read.
			for (int n; (n = in.read(buf)) > 0; ) {
				byte[] chunk = cipher.update(buf, 0, n);
				if (chunk != null) {
					out.write(chunk);
				}
			}
			// For encryption, doFinal always emits the last padded block, so even 0 bytes of input
			// give 16 bytes of output.
			out.write(cipher.doFinal());
			out.flush();
			return true;
		} catch (Exception e) {
			CmLog.error(e, "PBE.encryptStream");
			return false;
		}
	}

	/**
	 * Decrypts all of in into out. Neither stream is closed.
	 * @return true on success, false when reading fails or the password is wrong
	 */
	public boolean decryptStream(InputStream in, OutputStream out) {
		try {
			Cipher cipher = newCipher(Cipher.DECRYPT_MODE);
			byte[] buf = new byte[BUFFER_SIZE];
			for (int n; (n = in.read(buf)) > 0; ) {
				byte[] chunk = cipher.update(buf, 0, n);
				if (chunk != null) {
					out.write(chunk);
				}
			}
			// On a wrong password doFinal throws here. out may then already hold bytes from
			// earlier blocks when this method returns false.
			out.write(cipher.doFinal());
			out.flush();
			return true;
		} catch (Exception e) {
			CmLog.error(e, "PBE.decryptStream");
			return false;
		}
	}

	/**
	 * Reads the plain data of an encrypted stream.
	 */
	public class PBEInputStream extends FilterInputStream {
		/**
		 * As an inner class it needs an enclosing PBE and decrypts with that object's current key.
		 * A missing password surfaces as an IOException.
		 */
		public PBEInputStream(InputStream in) throws IOException {
			super(newDecryptingStream(in));
		}
	}

	private InputStream newDecryptingStream(InputStream in) throws IOException {
		try {
			// Decryption happens as the stream is read; the cipher, and with it the key, is fixed
			// when the stream is made.
			return new CipherInputStream(in, newCipher(Cipher.DECRYPT_MODE));
		} catch (GeneralSecurityException e) {
			throw new IOException("PBE: cannot decrypt", e);
		}
	}

	// Parcelable: the password travels with the object between activities.
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// A null password is written as null, and createFromParcel turns it back into a PBE
		// without one. Key material is not written, so the new object derives it again on first
		// use.
		out.writeString(_password != null ? new String(_password) : null);
	}

	public static final Parcelable.Creator<PBE> CREATOR = new Parcelable.Creator<PBE>() {
		@Override
		public PBE createFromParcel(Parcel in) {
			return new PBE(in.readString());
		}

		@Override
		public PBE[] newArray(int size) {
			return new PBE[size];
		}
	};
}
