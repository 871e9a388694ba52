/*
 * Runtime-retained field annotation carrying a required string id and a mandatory flag, which is
 * true unless set otherwise.
 */
package net.garvetra.tso.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface UiPanelComponent {
	String id();
	boolean mandatory() default true;
}
