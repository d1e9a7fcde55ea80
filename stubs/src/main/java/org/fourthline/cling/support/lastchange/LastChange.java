/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.support.lastchange;

import java.util.LinkedHashMap;
import java.util.Map;

/** The state variables changed since the last event, by name. */
public class LastChange {

    private final LastChangeParser parser;
    private final Map<String, String> changes = new LinkedHashMap<String, String>();

    public LastChange(LastChangeParser parser) {
        this.parser = parser;
    }

    public synchronized void setEventedValue(String name, String value) {
        changes.put(name, value);
    }

    public synchronized String getEventedValue(String name) {
        return changes.get(name);
    }
}
