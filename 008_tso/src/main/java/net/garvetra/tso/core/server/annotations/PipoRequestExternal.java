package net.garvetra.tso.core.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Тип GET запроса, не к серверу PiPO, значение является URL для GET запроса
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PipoRequestExternal {
    /**
     * Required host with no default, retained at runtime for reflection on the request class.
     */
    String host();
}
