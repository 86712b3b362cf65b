/*
 * Runtime-retained annotation with one required generateAdapter flag.
 */
package b.f.a;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface A {
    boolean generateAdapter();
}
