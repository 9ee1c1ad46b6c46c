package com.vn.solnotro.vtools.Utility.Unicode;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that can skip a Unicode byte order mark at its start and tells which encoding
 * the mark named.
 */
public class UnicodeInputStreamBOM extends InputStream {

    private final PushbackInputStream in;
    private String encoding;

    public UnicodeInputStreamBOM(InputStream inputStream) {
        this.in = new PushbackInputStream(inputStream, 4);
    }

    /**
     * Reads past a byte order mark (UTF-8, UTF-16 or UTF-32) if the stream starts with one. Any
     * other bytes read to look for it are pushed back. Call it before reading anything else.
     */
    public UnicodeInputStreamBOM skipBOM() throws IOException {
        byte[] head = new byte[4];
        int n = 0;
        while (n < head.length) {
            int read = in.read(head, n, head.length - n);
            if (read < 0) break;
            n += read;
        }
        int length = 0;
        if (n >= 4 && head[0] == 0 && head[1] == 0 && (head[2] & 0xFF) == 0xFE && (head[3] & 0xFF) == 0xFF) {
            encoding = "UTF-32BE";
            length = 4;
        } else if (n >= 4 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE && head[2] == 0 && head[3] == 0) {
            encoding = "UTF-32LE";
            length = 4;
        } else if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            encoding = "UTF-8";
            length = 3;
        } else if (n >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
            encoding = "UTF-16BE";
            length = 2;
        } else if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
            encoding = "UTF-16LE";
            length = 2;
        }
        if (n > length) {
            in.unread(head, length, n - length);
        }
        return this;
    }

    /**
     * The encoding named by the skipped byte order mark, or null when there was none.
     */
    public String getEncoding() {
        return encoding;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
