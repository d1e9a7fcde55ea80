/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.model;

import org.fourthline.cling.model.meta.LocalService;

/** Creates the service's implementation object on first use and keeps it. */
public class DefaultServiceManager<T> implements ServiceManager<T> {

    protected final LocalService<T> service;
    protected final Class<T> serviceClass;
    protected T serviceImpl;

    public DefaultServiceManager(LocalService<T> service, Class<T> serviceClass) {
        this.service = service;
        this.serviceClass = serviceClass;
    }

    @Override
    public synchronized T getImplementation() {
        if (serviceImpl == null) {
            try {
                serviceImpl = createServiceInstance();
            } catch (Exception e) {
                throw new RuntimeException("Could not create service instance", e);
            }
        }
        return serviceImpl;
    }

    protected T createServiceInstance() throws Exception {
        return serviceClass.newInstance();
    }

    protected int getLockTimeoutMillis() {
        return 500;
    }
}
