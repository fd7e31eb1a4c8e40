/*
 * Reads an HTTP header block from an okio source, one line at a time, until the first empty line,
 * and builds okhttp Headers from it. A single budget of 256 × 1024 = 262144 characters is shared
 * by every line read through one instance.
 */
package app.headers;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Headers;

import java.io.IOException;

import okio.BufferedSource;

public final class HeaderReader {

    private final BufferedSource source;
    private long byteLimit;

    static {
        new Companion(null);
    }

    public HeaderReader(BufferedSource source) {
        Intrinsics.checkNotNullParameter(source, "source");
        this.source = source;
        this.byteLimit = 256 * 1024;
    }

    public final Headers readHeaders() throws IOException {

        Headers.Builder headers = new Headers.Builder();
        while (true) {
            String line = readLine();
            if (line.length() == 0) break;
            // The lenient form accepts lines that strict header parsing would reject.
            headers.addLenient$okhttp(line);
        }
        return headers.build();
    }

    public final String readLine() throws IOException {
        // readUtf8LineStrict throws EOFException when no line break appears within the remaining
        // limit. Line terminators are not counted: a 100-character line leaves 262044.
        String result = source.readUtf8LineStrict(this.byteLimit);
        this.byteLimit -= result.length();
        return result;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
