/*
 * Produces a name for the Class in field e of the owner's outer object, or null when that class is
 * anonymous. Both ids look up the class id through A.a. Id 0 returns classId.a().a() only when c_4
 * is false. Id 1 returns the short class name when c_4 is false and otherwise delegates to A.a_2.a
 * with the class.
 */
package unnamed;

import c.h.b.a.A;

public final class SimpleClassNameGetter extends c.e.b.i implements c.e.a.a_2 {
    public final int id;
    public final Object owner;

    public SimpleClassNameGetter(int id, Object owner) {
        super(0);
        this.id = id;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // Stays null, so anonymous classes, and id 0 with c_4 set, return null.
        String str = null;
        if (this.id != 0) {
            if (this.id != 1) {
                throw null;
            }
            if (!((A.a_2) this.owner).this$0$.e.isAnonymousClass()) {
                c.h.b.a.c.f.a_2 classId = A.a(((A.a_2) this.owner).this$0$);
                if (classId.c_4) {
                    A.a_2 data = (A.a_2) this.owner;
                    return A.a_2.a(data, data.this$0$.e);
                }
                String shortName = classId.f().a();
                c.e.b.h_2.a((Object) shortName, "classId.shortClassName.asString()");
                return shortName;
            }
        } else if (!((A.a_2) this.owner).this$0$.e.isAnonymousClass()) {
            c.h.b.a.c.f.a_2 classId2 = A.a(((A.a_2) this.owner).this$0$);
            if (!classId2.c_4) {
                return classId2.a().a();
            }
        }
        return str;
    }
}
