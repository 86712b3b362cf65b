/*
 * Reads one JSON value from a response body through the adapter, skipping a byte order mark first.
 */
package h.a.a;

import app.json.B;
import app.json.E;
import app.json.z;

import e.P;

import f.g_2;
import f.h_2;

import http.j;

public final class c_2<T> implements j {
    public static final h_2 a = h_2.a("EFBBBF");
    public final z<T> b_4;

    public c_2(z<T> adapter) {
        this.b_4 = adapter;
    }

    @Override
    public Object a(Object o) {
        P value = (P) o;
        g_2 source = value.j();
        try {
            // Skip a leading UTF-8 byte order mark.
            if (source.a(0L, a)) {
                source.skip((long) a.f());
            }
            E reader = E.a(source);
            Object result = this.b_4.a(reader);
            // Content left after the first value makes the read throw B instead of returning a
            // partial result.
            if (reader.peek() == E.b_2.END_DOCUMENT) {
                return result;
            }
            throw new B("JSON document was not fully consumed.");
        } finally {
            // The body is closed on every path, including when the adapter or the trailing-content
            // check throws.
            value.close();
        }
    }
}
