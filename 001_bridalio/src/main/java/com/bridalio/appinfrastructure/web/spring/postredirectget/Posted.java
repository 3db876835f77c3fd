package com.bridalio.appinfrastructure.web.spring.postredirectget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command argument of a GET handler that is filled with the values of a failed POST of the same command
 * (kept over the redirect by {@link PostRedirectGetExceptionResolver}), or created empty.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Posted {
}
