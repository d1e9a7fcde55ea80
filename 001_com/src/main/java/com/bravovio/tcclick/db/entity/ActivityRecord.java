package com.bravovio.tcclick.db.entity;

/**
 * One screen visit, a row of the activities table.
 */
public class ActivityRecord {
    public int id;
    public String activity;
    public long startAt;
    public long endAt;
}
