/*
 * Declares a final writer type that can be closed and flushed, with no state of its own.
 */
package net.io.stream;

import java.io.Closeable;
import java.io.Flushable;

public final class StreamWriter implements Closeable, Flushable {

    // The writer holds nothing, so closing and flushing have nothing to do.
    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }
}
