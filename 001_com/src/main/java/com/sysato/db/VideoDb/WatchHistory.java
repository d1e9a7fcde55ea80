/*
 * Serializable holder for one watch-history row, filled field by field by VideoDao; fields not
 * filled keep defaults of -1, null or 0.
 */
package com.sysato.db.VideoDb;

import java.io.Serializable;

public class WatchHistory implements Serializable {

	public int videoId = -1;
	
	public String imageUrl = null;
	
	public String showTitle = null;
	
	public int episodeIndex = -1;
	
	public String sourceType = null;
	
	public int lastPosition = -1;
	
	public int lastPathIndex = 0;
	
	public int lastPathPosition = 0;
	
	public int timeStamp = 0;
	
}
