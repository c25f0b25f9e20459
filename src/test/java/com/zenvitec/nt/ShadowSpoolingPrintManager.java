/*
 * Replaces PrintManager.print under Robolectric. It runs the adapter's start, layout, write and
 * finish in that order on the calling thread, and records each written file and its job name in
 * SPOOLED and NAMES. The callbacks set one-element flags, so layout must finish before onLayout
 * returns. A write that does not finish only leaves the job unrecorded.
 */
package com.zenvitec.nt;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's print service for tests (Robolectric has none): print() spools the job as the system's
 * print spooler does, laying out and writing all pages of the adapter into a file, and keeps it.
 */
@Implements(PrintManager.class)
public class ShadowSpoolingPrintManager {
	/**
	 * These static lists outlive a single test run. Entries at the same index belong together: a
	 * file in SPOOLED and its job name in NAMES.
	 */
	static final List<File> SPOOLED = new ArrayList<>();
	static final List<String> NAMES = new ArrayList<>();

	@Implementation
	protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
		try {
			File out = File.createTempFile("spool", ".pdf");
			adapter.onStart();
			final boolean[] laidOut = {false};
			adapter.onLayout(null, attributes, new CancellationSignal(), new LayoutCallback(laidOut), new Bundle());
			// A layout that is reported later, or never, leaves the flag false and ends the print
			// with an IllegalStateException before anything is written.
			if (!laidOut[0]) throw new IllegalStateException("layout did not finish");
			final boolean[] written = {false};
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
			adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(), new WriteCallback(written));
			// The descriptor is closed right after onWrite returns, and the write flag is read
			// only after that.
			fd.close();
			adapter.onFinish();
			// Only a finished write is recorded; otherwise the temp file is left out of the lists.
			if (written[0]) {
				SPOOLED.add(out);
				NAMES.add(printJobName);
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	private static final class LayoutCallback extends PrintDocumentAdapter.LayoutResultCallback {
		private final boolean[] done;

		LayoutCallback(boolean[] done) {
			this.done = done;
		}

		@Override
		public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
			done[0] = true;
		}
	}

	private static final class WriteCallback extends PrintDocumentAdapter.WriteResultCallback {
		private final boolean[] done;

		WriteCallback(boolean[] done) {
			this.done = done;
		}

		@Override
		public void onWriteFinished(PageRange[] pages) {
			done[0] = true;
		}
	}
}
