package com.bravovio.xml.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A class bound from XML by XmlBinder.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlRoot {
	// Element path from the document root to the element the fields bind under.
	String path() default "";

	// Separator of the path segments (a regular expression).
	String delimiter() default "#";
}
