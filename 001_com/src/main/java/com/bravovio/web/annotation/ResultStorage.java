package com.bravovio.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The reply text is kept in the prefs file local_cache_preferences, read by WebRequests.loadLocal and when a fetch fails.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResultStorage {
	// Seconds the stored copy stays valid; -1 never expires.
	int value() default -1;
}
