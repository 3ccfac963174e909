/*
 * Adapts a Writer to Android's debug log: characters collect in a buffer, and each completed line
 * is written as one Log.d entry under tag.
 */
package app.util;

import android.util.Log;

import java.io.Writer;

@Deprecated
public class LogWriter extends Writer {

    private final String tag;
    private StringBuilder buffer;

    public LogWriter(String tag) {
        super();

        this.buffer = new StringBuilder(128);
        this.tag = tag;
    }

    /**
     * flush and close both send any pending partial line.
     */
    private void flushBuffer() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());

            buffer.delete(0, buffer.length());
        }
    }

    @Override
    public void close() {
        flushBuffer();
    }

    @Override
    public void flush() {
        flushBuffer();
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        int rpos;
        char ch;

        for (rpos = 0; rpos < len; rpos++) {
            // Newlines are not logged; they end the current line, and an empty line logs nothing
            // because flushBuffer skips an empty buffer.
            if ((ch = cbuf[off + rpos]) == '\n') {
                flushBuffer();
            } else {
                buffer.append(ch);
            }
        }
    }
}
