/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.types.UDN;

/** The devices this process offers, by UDN. */
public class Registry {

    private final Map<UDN, LocalDevice> localDevices = new LinkedHashMap<UDN, LocalDevice>();

    public synchronized void addDevice(LocalDevice device) {
        localDevices.put(device.getIdentity().getUdn(), device);
    }

    public synchronized LocalDevice getLocalDevice(UDN udn, boolean rootOnly) {
        return localDevices.get(udn);
    }
}
