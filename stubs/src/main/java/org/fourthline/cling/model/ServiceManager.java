/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.model;

public interface ServiceManager<T> {
    T getImplementation();
}
