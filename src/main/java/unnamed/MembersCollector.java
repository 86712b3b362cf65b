/*
 * Supplies the result of combining two collections of the owner, an A.a_2, through c.a.i.a, with
 * the id choosing which pair. Id 0 reads the values held in fields l and m. Ids 1 and 3 both start
 * from b(), and ids 2 and 3 use the static a accessor. Any other id throws.
 */
package unnamed;

import c.h.b.a.A;
import c.h.b.a.Ja;

import java.util.Collection;

public final class MembersCollector extends c.e.b.i implements c.e.a.a_2 {
    public final int id;
    public final Object owner;

    public MembersCollector(int id, Object owner) {
        super(0);
        this.id = id;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                Ja firstValue = ((A.a_2) this.owner).l;
                c.h.l firstProperty = A.a_2.d[14];
                // Each held value is cast to Collection, so a value of another type throws
                // ClassCastException here.
                Collection collection = (Collection) firstValue.a();
                Ja secondValue = ((A.a_2) this.owner).m;
                c.h.l secondProperty = A.a_2.d[15];
                return c.a.i.a(collection, (Iterable) (Collection) secondValue.a());
            case 1:
                return c.a.i.a(((A.a_2) this.owner).b(), (Iterable) A.a_2.b((A.a_2) this.owner));
            case 2:
                return c.a.i.a(A.a_2.a((A.a_2) this.owner), (Iterable) A.a_2.c((A.a_2) this.owner));
            case 3:
                return c.a.i.a(((A.a_2) this.owner).b(), (Iterable) A.a_2.a((A.a_2) this.owner));
            default:
                throw null;
        }
    }
}
