/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.binding.annotations;

import org.fourthline.cling.binding.LocalServiceBinder;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.UDAServiceType;

/** Builds a service description from the class's {@link UpnpService} annotation. */
public class AnnotationLocalServiceBinder implements LocalServiceBinder {

    @Override
    public <T> LocalService<T> read(Class<T> clazz) {
        UpnpService service = findAnnotation(clazz);
        if (service == null) {
            throw new IllegalArgumentException("Given class is not an @UpnpService: " + clazz.getName());
        }
        UpnpServiceType type = service.serviceType();
        return new LocalService<T>(new UDAServiceType(type.value(), type.version()), service.serviceId().value());
    }

    private static UpnpService findAnnotation(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            UpnpService service = c.getAnnotation(UpnpService.class);
            if (service != null) {
                return service;
            }
        }
        return null;
    }
}
