/*
 * Builds body converters from a JSON adapter lookup: the first a overload wraps the adapter in c_2
 * for reading responses, and the second wraps it in b_2 for writing requests. Both look the
 * adapter up on field a by type and qualifier annotations. They then apply the wrappers chosen by
 * the three flags in a fixed order.
 */
package h.a.a;

import app.json.D;
import app.json.Q;
import app.json.z;

import e.M;
import e.P;

import http.K;
import http.j;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class a_2 extends j.a_2 {

    public final Q a;
    /**
     * When b is set, c() is applied first to the looked-up adapter; c and d likewise enable a()
     * and then e(), each wrapping the result of the step before.
     */
    public final boolean b;
    public final boolean c;
    public final boolean d;

    public a_2(Q moshi, boolean nullSafe, boolean lenient, boolean serializeNulls) {
        this.a = moshi;
        this.b = nullSafe;
        this.c = lenient;
        this.d = serializeNulls;
    }

    @Override
    public j<P, ?> a(Type type, Annotation[] annotationArr, K retrofit) {
        z adapter = this.a.a(type, a(annotationArr), null);
        if (this.b) {
            adapter = adapter.c();
        }
        if (this.c) {
            adapter = adapter.a();
        }
        if (this.d) {
            adapter = adapter.e();
        }
        return new c_2(adapter);
    }

    @Override
    public j<?, M> a(Type type, Annotation[] annotationArr, Annotation[] annotationArr2, K retrofit) {
        // Only the first annotation array feeds the qualifier filter; the second one is not read.
        z adapter = this.a.a(type, a(annotationArr), null);
        if (this.b) {
            adapter = adapter.c();
        }
        if (this.c) {
            adapter = adapter.a();
        }
        if (this.d) {
            adapter = adapter.e();
        }
        return new b_2(adapter);
    }

    // Keeps only the annotations whose type is itself marked with the qualifier annotation.
    public static Set<? extends Annotation> a(Annotation[] annotationArr) {
        // The set is created only when a qualifier is found, so an array with none, or an empty
        // array, yields the shared empty set; LinkedHashSet keeps declaration order and drops
        // equal annotations.
        Set<Annotation> set = null;
        for (Annotation annotation : annotationArr) {
            if (annotation.annotationType().isAnnotationPresent(D.class)) {
                if (set == null) {
                    set = new LinkedHashSet<>();
                }
                set.add(annotation);
            }
        }
        return set != null ? Collections.unmodifiableSet(set) : Collections.emptySet();
    }
}
