package com.bravovio.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The parsed result is kept in memory per request key (ResponseCache).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResultCache {
	// Seconds the parsed result stays in memory; 0 keeps it for the whole process.
	int value() default 0;
}
