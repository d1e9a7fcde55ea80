package com.sysato.tv.tvsdk.model;

/**
 * A connected phone remote: its address (name) and port (value).
 */
public class ActionItem {
    private String name;
    private String value;

    public ActionItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
