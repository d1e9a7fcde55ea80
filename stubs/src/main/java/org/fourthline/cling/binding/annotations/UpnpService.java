/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpnpService {
    UpnpServiceId serviceId();

    UpnpServiceType serviceType();
}
