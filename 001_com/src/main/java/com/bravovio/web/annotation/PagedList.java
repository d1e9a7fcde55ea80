package com.bravovio.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.bravovio.web.PagingMode;

/**
 * Pages of this result accumulate into one list per request key (ResponseCache).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PagedList {
	int pageSize() default -1;

	// The page parameter: the number of pages held is sent under this name (PAGING mode).
	String cacheKey() default "page";

	// The parameter that carries the last item id (MAX_ID mode).
	String paramName() default "max_id";

	PagingMode pagingMode() default PagingMode.PAGING;

	// Seconds the accumulated pages stay in memory; 0 keeps them.
	int maxAge() default 0;
}
