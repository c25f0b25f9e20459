/*
 * Reads and writes act at the position set by seek. Every operation, including length(), may throw
 * IOException.
 */
package com.zenvitec.df.model;

import java.io.IOException;

/** Random access storage for StateData: a file or a memory buffer.
 */
public interface IRandomIO {
    long length() throws IOException;
    void setLength(long length) throws IOException;
    void seek(long pos) throws IOException;
    /** read up to b.length bytes; returns the count read, or -1 at end */
    int read(byte[] b) throws IOException;
    void write(byte[] b) throws IOException;
    void write(byte[] b, int off, int len) throws IOException;
    void close() throws IOException;
    void flush() throws IOException;
}
