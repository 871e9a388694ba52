/*
 * Runtime annotation for types and fields that names one of four roles through its single role
 * element.
 */
package net.garvetra.tso.profiles;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface AuthorizedForRole {
	
	enum Roles {ADMIN, EXPEDITOR, MAINTAINER, MERCHANDISER}

	Roles role();
}
