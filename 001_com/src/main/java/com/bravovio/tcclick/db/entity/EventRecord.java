package com.bravovio.tcclick.db.entity;

/**
 * One tracked event, a row of the events table.
 */
public class EventRecord {
    public int id;
    public String name;
    public String param;
    public String value;
    public String version;
    /** Seconds since the epoch. */
    public int createdAt;
}
