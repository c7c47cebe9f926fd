/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Injects the context variable or component named after the field (or value) before each call.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface In {
    String value() default "";

    boolean create() default false;

    boolean required() default true;
}
