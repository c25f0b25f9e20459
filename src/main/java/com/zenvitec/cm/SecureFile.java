/*
 * Appends text to one file. Writers within this process are serialized by a static monitor shared
 * by every instance. Writers in other processes are kept out by an exclusive FileLock on the
 * file's channel. Each call opens the file in append mode, writes UTF-8, flushes, releases the
 * lock and closes the file.
 */
package com.zenvitec.cm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;

/**
 * Appends text to a file under a lock, so writers in several threads or processes do not mix
 * their lines.
 */
public class SecureFile {
	private static final Object sLock = new Object();
	private static final String CRLF = "\r\n";

	private final File _file;

	public SecureFile(File file) {
		_file = file;
	}

	public File getFile() {
		return _file;
	}

	/**
	 * Appends the text, ending it with a line break when it has none.
	 */
	public void writeString(String text) throws IOException {
		if (text == null) {
			return;
		}
		if (!text.endsWith("\n")) {
			// Only text without a final "\n" gets CRLF added; text that already ends in "\n" is
			// kept exactly as given.
			text = text + CRLF;
		}
		synchronized (sLock) {
			FileOutputStream os = new FileOutputStream(_file, true);
			try {
				FileLock lock = os.getChannel().lock();
				try {
					Writer w = new OutputStreamWriter(os, Charset.forName("UTF-8"));
					w.write(text);
					// OutputStreamWriter buffers, so the flush must happen before the lock is
					// released, or the bytes could land after another writer's.
					w.flush();
				} finally {
					lock.release();
				}
			} finally {
				os.close();
			}
		}
	}
}
