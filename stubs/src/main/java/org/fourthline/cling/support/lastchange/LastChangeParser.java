/* Stand-in for the cling UPnP stack (org.fourthline.cling), which no registry serves: only the members the app calls. */
package org.fourthline.cling.support.lastchange;

public abstract class LastChangeParser {
    protected abstract String getNamespace();
}
