/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.support.lastchange;

import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.meta.LocalService;

public class LastChangeAwareServiceManager<T> extends DefaultServiceManager<T> {

    protected final LastChangeParser lastChangeParser;

    public LastChangeAwareServiceManager(LocalService<T> localService, LastChangeParser lastChangeParser) {
        super(localService, null);
        this.lastChangeParser = lastChangeParser;
    }
}
