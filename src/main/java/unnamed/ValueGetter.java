/*
 * Supplies the stored source cast to N, with ids 0 and 1 doing the same. A non-null source that is
 * not an N throws ClassCastException, and any other id throws.
 */
package unnamed;

import c.h.b.a.c.b.N;

public final class ValueGetter extends c.e.b.i implements c.e.a.a_2 {
    public final int id;
    public final Object source;

    public ValueGetter(int id, Object source) {
        super(0);
        this.id = id;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        if (this.id != 0) {
            if (this.id != 1) {
                throw null;
            }
            return (N) this.source;
        }
        return (N) this.source;
    }
}
