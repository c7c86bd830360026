/*
 * StreamWriter holds nothing: flushing and closing it succeed.
 */
package net.io.stream

import org.junit.Test

class StreamWriterTest {
    @Test
    fun flushesAndCloses() {
        StreamWriter().use { it.flush() }
    }
}
