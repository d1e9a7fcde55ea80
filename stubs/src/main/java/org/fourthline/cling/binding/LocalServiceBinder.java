/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.binding;

import org.fourthline.cling.model.meta.LocalService;

public interface LocalServiceBinder {
    <T> LocalService<T> read(Class<T> clazz);
}
