/*
 * Checks that HeaderReader reads a header block up to the blank line and enforces one byte budget
 * shared by all of its lines.
 */
package app.headers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.EOFException;

import okhttp3.Headers;
import okio.Buffer;
import org.junit.Test;

public class HeaderReaderTest {

    /** Lines up to the empty one become Headers; the empty line is consumed, the body stays. */
    @Test
    public void readsHeaderBlock() throws Exception {
        // Mixes CRLF and bare LF endings, and both end a line.
        Buffer source = new Buffer().writeUtf8("Content-Type: text/plain\r\nX-Count: 1\nX-Count: 2\n\nbody");
        Headers headers = new HeaderReader(source).readHeaders();

        assertEquals(3, headers.size());
        assertEquals("text/plain", headers.get("content-type"));
        // Repeated names stay as separate values in order, and lookup by name ignores case.
        assertEquals(java.util.List.of("1", "2"), headers.values("X-Count"));
        assertEquals("body", source.readUtf8());
    }

    /** All lines share one 256 KiB budget: a line that runs past what is left is refused. */
    @Test
    public void lineBeyondSharedBudgetIsRefused() {
        // The first line takes about 200,004 bytes of the 262,144-byte budget, leaving about
        // 62,140. The second line, at about 70,004 bytes, exceeds that remainder although it would
        // fit on its own.
        Buffer source = new Buffer()
                .writeUtf8("A: " + "x".repeat(200_000) + "\n")
                .writeUtf8("B: " + "y".repeat(70_000) + "\n\n");
        assertThrows(EOFException.class, () -> new HeaderReader(source).readHeaders());
    }
}
