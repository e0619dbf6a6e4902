// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * RenderingControl SetVolume on the master channel.
 */
public abstract class SetVolume extends ActionCallback {

    public SetVolume(Service service, long newVolume) {
        // cling sets typed unsigned-integer inputs; this stub passes plain strings.
        super(new ActionInvocation(service, "SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume", String.valueOf(newVolume)));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
