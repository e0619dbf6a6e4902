// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One SOAP action, run on the control point's threads: success with the answered invocation, or
 * failure with the device's answer (null when it could not be reached) and a message.
 */
public abstract class ActionCallback implements Runnable {

    private static final Logger LOG = Logger.getLogger(ActionCallback.class.getName());

    protected final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public void run() {
        UpnpResponse response;
        try {
            // Unlike cling, which sends through the control point's protocol factory and can also
            // run local services, this stub always posts the SOAP request straight to the remote
            // control URL.
            response = Net.soap(actionInvocation);
        } catch (IOException e) {
            failure(actionInvocation, null, "Error: " + actionInvocation.getActionName() + " not sent: " + e);
            return;
        }
        if (response != null) {
            failure(actionInvocation, response, "Error: " + actionInvocation.getActionName() + " failed: "
                    + response.getStatusMessage() + " (HTTP " + response.getStatusCode() + ")");
            return;
        }
        try {
            success(actionInvocation);
        } catch (RuntimeException e) {
            // A fault in the caller's handler ends this action only.
            LOG.log(Level.WARNING, actionInvocation.getActionName() + " success handler failed", e);
        }
    }
}
