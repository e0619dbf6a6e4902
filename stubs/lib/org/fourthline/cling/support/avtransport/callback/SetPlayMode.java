// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.PlayMode;

/**
 * AVTransport SetPlayMode.
 */
public abstract class SetPlayMode extends ActionCallback {

    public SetPlayMode(Service service, PlayMode playMode) {
        super(new ActionInvocation(service, "SetPlayMode", "InstanceID", "0", "NewPlayMode", playMode.toString()));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
