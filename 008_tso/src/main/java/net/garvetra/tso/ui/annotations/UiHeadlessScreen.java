/*
 * Runtime-retained marker annotation for types only; it has no members, so reflection can only
 * test whether it is present.
 */
package net.garvetra.tso.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface UiHeadlessScreen {
}
