// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One SOAP action on a service: its name, the input arguments in order, and the outputs once answered.
 */
public class ActionInvocation {

    private final Service mService;
    private final String mActionName;
    private final Map<String, String> mInput = new LinkedHashMap<>();
    private final Map<String, String> mOutput = new HashMap<>();

    /**
     * @param namesAndValues input arguments as name, value, name, value...
     */
    public ActionInvocation(Service service, String actionName, String... namesAndValues) {
        mService = service;
        mActionName = actionName;
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            mInput.put(namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    public Service getService() {
        return mService;
    }

    public String getActionName() {
        return mActionName;
    }

    public Map<String, String> getInput() {
        return mInput;
    }

    /**
     * Unlike cling, whose getOutput returns a typed ActionArgumentValue, this stub returns the raw
     * text the device sent, or null when there is none.
     */
    public String getOutput(String name) {
        return mOutput.get(name);
    }

    public void setOutput(String name, String value) {
        mOutput.put(name, value);
    }
}
