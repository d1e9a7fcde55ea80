/*
 * Declares an element-less marker annotation for types, kept at run time so reflection can detect
 * it.
 */
package com.bravovio.web.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Without RUNTIME retention, reflective checks such as isAnnotationPresent would never see this
 * marker.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonArrayParser {

}
