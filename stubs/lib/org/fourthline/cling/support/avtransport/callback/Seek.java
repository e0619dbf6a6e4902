// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * AVTransport Seek to a time "HH:MM:SS" from the start of the track.
 */
public abstract class Seek extends ActionCallback {

    public Seek(Service service, String relativeTimeTarget) {
        super(new ActionInvocation(service, "Seek", "InstanceID", "0", "Unit", "REL_TIME", "Target", relativeTimeTarget));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
