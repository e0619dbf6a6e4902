// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * AVTransport Stop.
 */
public abstract class Stop extends ActionCallback {

    public Stop(Service service) {
        super(new ActionInvocation(service, "Stop", "InstanceID", "0"));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
