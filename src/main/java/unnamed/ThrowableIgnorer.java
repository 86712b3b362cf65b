/*
 * One-argument function whose two instances behave the same: a non-null Throwable is dropped and
 * null is returned, while a null argument reaches throw null after a check naming it. Any other id
 * throws as well.
 */
package unnamed;

public final class ThrowableIgnorer extends c.e.b.i implements c.e.a.l {
    public static final ThrowableIgnorer DEFAULT_INSTANCE = new ThrowableIgnorer(0);
    public static final ThrowableIgnorer SECONDARY_INSTANCE = new ThrowableIgnorer(1);
    public final int id;

    public ThrowableIgnorer(int id) {
        super(1);
        this.id = id;
    }

    @Override
    public final Object invoke(Object o) {
        switch (this.id) {
            case 0:
                if ((Throwable) o != null) {
                    return null;
                }
                c.e.b.h_2.a("it");
                throw null;
            case 1:
                if ((Throwable) o != null) {
                    return null;
                }
                c.e.b.h_2.a("it");
                throw null;
            default:
                throw null;
        }
    }
}
