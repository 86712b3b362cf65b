/*
 * Unchecked exception carrying a message and optionally a cause.
 */
package b.f.a;

public final class B extends RuntimeException {
    public B(String str) {
        super(str);
    }

    public B(String str, Throwable th) {
        super(str, th);
    }
}
