/*
 * Pairs a video name, which can be changed later, with a float duration fixed at construction.
 */
package com.sysato.download.services.engine;

public class VideoItem
{
    private String name;
    private float  duration;

    public VideoItem(String name, float duration)
    {
        this.name     = name;
        this.duration = duration;
    }

    public String getName()
    {
        return name;
    }
    
    public void setName(String localVideoName)
    {
        name=localVideoName;
    }
    public float getDuration()
    {
        return duration;
    }
}
