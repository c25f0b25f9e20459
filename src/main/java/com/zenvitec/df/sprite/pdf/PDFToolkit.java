/*
 * Hands out one lazily created toolkit that opens files as PDFDocument instances; the memory setup
 * and teardown calls do nothing but report success.
 */
package com.zenvitec.df.sprite.pdf;

import android.util.Log;

import java.io.File;

public class PDFToolkit {
    private static final String TAG = PDFToolkit.class.getSimpleName();
    private static PDFToolkit singleton;

    static PDFToolkit getInstance() {
        // Unsynchronized check; PDFReader calls this only inside its lock.
        if (singleton == null) {
            singleton = new PDFToolkit();
        }
        return singleton;
    }

    public boolean InitFoxitFixedMemory(int size) {
        return true;
    }

    public boolean DestroyFoxitFixedMemory() {
        return true;
    }

    public PDFDocument createDocument(File file, String password, String ticket) {
        if (password != null && password.length() > 0) {
            Log.w(TAG, "PdfRenderer is not supported password");
        }

        // Any construction failure is logged and becomes a null return.
        try {
            return new PDFDocument(file, ticket);
        } catch (Exception e) {
            Log.e(TAG, "e="+e);
        }
        return null;
    }
}
