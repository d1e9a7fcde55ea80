/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ServiceManager;
import org.fourthline.cling.model.types.ServiceType;

public class LocalService<T> {

    private final ServiceType serviceType;
    private final String serviceId;
    private ServiceManager<T> manager;

    public LocalService(ServiceType serviceType, String serviceId) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setManager(ServiceManager<T> manager) {
        this.manager = manager;
    }

    public ServiceManager<T> getManager() {
        return manager;
    }
}
