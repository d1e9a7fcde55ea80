/*
 * Holds a titled list of VideoItem entries, in insertion order and indexed from zero, together
 * with a source URL and a cover URL.
 */
package com.sysato.download.services.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoSeries
{

    private List<VideoItem> items = new ArrayList<VideoItem>();
    private String  title;
	private String  url;
	private String  coverUrl;

    /**
     * Returns null instead of throwing for a bad index, e.g. with 3 items, sn 3 or -1 gives null.
     */
    public VideoItem getItem(int sn)
    {
        return (sn >= 0 && sn < items.size() ? items.get(sn) : null);
    }

    /**
     * Returns the backing list itself, so changes made through it alter this series.
     */
    public List<VideoItem> getItems()
    {
        return items;
    }

    public void addItem(VideoItem item)
    {
        items.add(item);
    }
    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getItemCount()
    {
        return items.size();
    }
	/**
     * @return url
     */
    public String getUrl() {
        return url;
    }

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
     * @return coverUrl
     */
    public String getCoverUrl() {
        return coverUrl;
    }

	/**
	 * @param coverUrl the cover url to set
	 */
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
    
    /**
     * An empty title counts as absent, just like null.
     */
    public boolean hasTitle()
    {
        return !TextUtils.isEmpty(this.title);
    }
	
    public String getTitle()
    {
        return title;
    }
	
	public boolean hasUrl()
    {
        return !TextUtils.isEmpty(this.url);
    }
	
}
