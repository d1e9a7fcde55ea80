package com.sysato.service.types;

/**
 * Reply of the search API: the matching videos, the related ones and the person found.
 * Declares no parcel methods, so only the JsonType fields are written.
 */
public class SearchResult extends JsonType {

	public static class SearchItem {

		public int id = -1;
		public String title = null;
		public String imageUrl = null;
		public String url = null;
		public String playUrl = null;
		public int line1Type = -1;
		public String line1Value = null;
		public int line2Type = -1;
		public String line2Value = null;
		public boolean isFollowing = false;
	}

	public static class SearchPeople {

		public int id = -1;
		public String name = null;
		public long weiboId = -1;
	}

	public SearchItem[] items = null;

	public SearchItem[] relatedItems = null;

	public SearchPeople people = null;

	public int totalCount = 0;
}
