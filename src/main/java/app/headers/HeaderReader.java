package app.headers;

import d7.d_2;
import d7.f_2;

import i7.t_2;

import java.io.EOFException;

import w7.h_2;

/**
 * Reads header lines from source, with one byte budget shared by all lines read through this
 * instance.
 */
public final class HeaderReader {

    private final h_2 source;
    private long byteLimit;

    static {
        new Companion(null);
    }

    public HeaderReader(h_2 source) {
        f_2.c(source, "source");
        this.source = source;
        this.byteLimit = 256 * 1024;
    }

    /**
     * Collects lines until the first empty one. The empty line is consumed but not added, so the
     * next read starts after it.
     */
    public final t_2 readHeaders() throws EOFException {

        t_2.a_2 headers = new t_2.a_2();
        while (true) {
            String line = readLine();
            if (line.length() == 0) break;
            headers.b(line);
        }
        return headers.d();
    }

    public final String readLine() throws EOFException {
        // The limit passed in shrinks by each returned string's length, so all lines together stay
        // within 256 * 1024 = 262144.
        String result = source.E(this.byteLimit);
        this.byteLimit -= (long)result.length();
        return result;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(d_2 marker) {
            this();
        }
    }
}
