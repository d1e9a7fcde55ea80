/*
 * Chooses how the next page is requested: by the count of pages held, or by the last item id.
 */
package com.bravovio.web;

public enum PagingMode {
	PAGING,
	MAX_ID
}
