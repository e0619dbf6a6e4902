// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * RenderingControl GetVolume of the master channel; the volume is handed to received.
 */
public abstract class GetVolume extends ActionCallback {

    public GetVolume(Service service) {
        super(new ActionInvocation(service, "GetVolume", "InstanceID", "0", "Channel", "Master"));
    }

    @Override
    public void success(ActionInvocation invocation) {
        // A non-numeric volume throws here; cling reports it through failure instead.
        received(invocation, Integer.parseInt(invocation.getOutput("CurrentVolume").trim()));
    }

    public abstract void received(ActionInvocation invocation, int currentVolume);
}
