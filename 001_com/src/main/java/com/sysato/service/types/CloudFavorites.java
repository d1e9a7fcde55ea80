package com.sysato.service.types;

/**
 * Reply of the cloud favourites API. Declares no parcel methods, so only the JsonType fields are
 * written.
 */
public class CloudFavorites extends JsonType {

	public static class CloudFavouriteItem {

		public int videoId = -1;
		public int isDeleted = 0;
		public long updatedAt = 0;
	}

	public CloudFavouriteItem[] items = null;
}
