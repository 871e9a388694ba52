/*
 * Runtime field annotation with an optional class, which defaults to Void, and a requiredOnStart
 * flag, which defaults to true.
 */
package net.garvetra.tso.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UiAutowire {
	Class<?> value() default Void.class;
	boolean requiredOnStart() default true;
}
