package net.garvetra.tso.core.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  Тип команды POST запроса, по URL /cmd
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PipoRequestCommand
{
    /**
     * Has no default, so every annotated type must supply a url.
     */
    String url();
}
