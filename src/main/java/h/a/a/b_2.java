/*
 * Serializes a value with the adapter into an in-memory buffer, then wraps the buffer's bytes in a
 * body tagged with the JSON UTF-8 media type held in a.
 */
package h.a.a;

import app.json.I;
import app.json.z;

import e.C;
import e.K;

import f.e_2;

import http.j;

public final class b_2<T> implements j {
    public static final C a = C.a("application/json; charset=UTF-8");
    public final z<T> b_4;

    public b_2(z<T> adapter) {
        this.b_4 = adapter;
    }

    @Override
    public Object a(Object value) {
        f.e_2 buffer = new e_2();
        this.b_4.a(I.a(buffer), (T) value);
        return new K(a, buffer.l());
    }
}
