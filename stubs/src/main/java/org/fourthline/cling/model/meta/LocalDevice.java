/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;

public class LocalDevice {

    private final DeviceIdentity identity;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Icon icon;
    private final LocalService[] services;

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon icon,
            LocalService[] services) throws ValidationException {
        // Only a missing UDN, type or friendly name is refused here, while cling's own device
        // validation checks more of the device.
        if (identity == null || identity.getUdn() == null) {
            throw new ValidationException("Device has no UDN");
        }
        if (type == null || details == null || details.getFriendlyName() == null) {
            throw new ValidationException("Device has no type or friendly name");
        }
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.icon = icon;
        this.services = services != null ? services : new LocalService[0];
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public LocalService findService(ServiceType serviceType) {
        for (LocalService service : services) {
            if (service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }
}
