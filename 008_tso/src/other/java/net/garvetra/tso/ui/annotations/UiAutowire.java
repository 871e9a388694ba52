/*
 * Runtime-retained field annotation holding an optional class reference, which reads back as
 * Void.class when left out.
 */
package net.garvetra.tso.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface UiAutowire {
	Class<?> value() default Void.class;
}
