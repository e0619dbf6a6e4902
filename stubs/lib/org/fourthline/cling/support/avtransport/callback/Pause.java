// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * AVTransport Pause.
 */
public abstract class Pause extends ActionCallback {

    public Pause(Service service) {
        super(new ActionInvocation(service, "Pause", "InstanceID", "0"));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
