/*
 * Supplies one of four member collections from the object reached through the owner's this$0$
 * field. Ids 0 and 2 pass h() to a, and ids 1 and 3 pass i(). Ids 0 and 1 ask with DECLARED, and
 * ids 2 and 3 with INHERITED. Any other id throws, and owner must be an A.a_2.
 */
package unnamed;

import c.h.b.a.A;
import c.h.b.a.F;

public final class DeclaredMembersSupplier extends c.e.b.i implements c.e.a.a_2 {
    public final int id;
    public final Object owner;

    public DeclaredMembersSupplier(int id, Object owner) {
        super(0);
        this.id = id;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                A kClassImpl = ((A.a_2) this.owner).this$0$;
                return kClassImpl.a(kClassImpl.h(), F.c_2.DECLARED);
            case 1:
                A kClassImpl2 = ((A.a_2) this.owner).this$0$;
                return kClassImpl2.a(kClassImpl2.i(), F.c_2.DECLARED);
            case 2:
                A kClassImpl3 = ((A.a_2) this.owner).this$0$;
                return kClassImpl3.a(kClassImpl3.h(), F.c_2.INHERITED);
            case 3:
                A kClassImpl4 = ((A.a_2) this.owner).this$0$;
                return kClassImpl4.a(kClassImpl4.i(), F.c_2.INHERITED);
            default:
                throw null;
        }
    }
}
