/*
 * An annotation kept at runtime and placed on types, carrying an optional string array that is
 * empty by default.
 */
package net.garvetra.tso.core.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PipoCacheable {
    String[] value() default {};
}
