// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.igd.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.Connection;

/**
 * GetStatusInfo of a connection service; the connection status is handed to success(StatusInfo).
 */
public abstract class GetStatusInfo extends ActionCallback {

    public GetStatusInfo(Service service) {
        super(new ActionInvocation(service, "GetStatusInfo"));
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Only the status is read; cling also reads uptime and last error.
        success(new Connection.StatusInfo(invocation.getOutput("NewConnectionStatus")));
    }

    protected abstract void success(Connection.StatusInfo statusInfo);
}
