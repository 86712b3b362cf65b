/*
 * Checked IOException subtype that carries only a message.
 */
package b.f.a;

import java.io.IOException;

public final class C extends IOException {
    public C(String str) {
        super(str);
    }
}
