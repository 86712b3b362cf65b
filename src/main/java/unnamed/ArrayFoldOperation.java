/*
 * Acts as a step over the elements of a context, carrying state A whose array a and index b hold
 * one slot per element of type Aa. STORE_INSTANCE (id 1) asks each such element for a value from
 * the state's context and writes it at b. LOAD_INSTANCE (id 0) passes the value at b back to each
 * element. Both post-increment b, so a load reads slots in the order a store wrote them only if it
 * starts from the same index and visits the same elements.
 */
package unnamed;

import c.e.a.p;

import d.a.Aa;
import d.a.c.A;

public final class ArrayFoldOperation extends c.e.b.i implements p {
    public static final ArrayFoldOperation LOAD_INSTANCE = new ArrayFoldOperation(0);
    public static final ArrayFoldOperation STORE_INSTANCE = new ArrayFoldOperation(1);
    public final int id;

    public ArrayFoldOperation(int id) {
        super(2);
        this.id = id;
    }

    @Override
    public final Object a(Object stateObject, Object elementObject) {
        switch (this.id) {
            case 0: {
                A state = (A) stateObject;
                c.b.f_2.a_2 element = (c.b.f_2.a_2) elementObject;
                // A null state or element ends in throw null after the named check; elements that
                // are not Aa leave the state unchanged.
                if (state == null) {
                    c.e.b.h_2.a("state");
                    throw null;
                } else if (element == null) {
                    c.e.b.h_2.a("element");
                    throw null;
                } else if (!(element instanceof Aa)) {
                    return state;
                } else {
                    c.b.f_2 context = state.a();
                    // Reads slot b and then advances it: with b at 2 this reads a[2] and leaves b
                    // at 3. More Aa elements than slots throws ArrayIndexOutOfBoundsException.
                    Object saved = state.a[state.b++];
                    ((d.a.A) element).a(context, saved);
                    return state;
                }
            }
            case 1: {
                A state = (A) stateObject;
                c.b.f_2.a_2 element = (c.b.f_2.a_2) elementObject;
                if (state == null) {
                    c.e.b.h_2.a("state");
                    throw null;
                } else if (element == null) {
                    c.e.b.h_2.a("element");
                    throw null;
                } else if (!(element instanceof Aa)) {
                    return state;
                } else {
                    c.b.f_2 context = state.a();
                    Object updated = ((d.a.A) element).a(context);
                    state.a[state.b++] = updated;
                    return state;
                }
            }
            default:
                throw null;
        }
    }
}
