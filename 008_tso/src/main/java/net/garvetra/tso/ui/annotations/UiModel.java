/*
 * Runtime-retained annotation for fields, types and parameters, carrying one optional string value
 * that callers may leave out.
 */
package net.garvetra.tso.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD, ElementType.TYPE, ElementType.PARAMETER})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface UiModel {
	String value() default "";
}
