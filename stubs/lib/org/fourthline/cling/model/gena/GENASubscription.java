// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.gena;

import org.fourthline.cling.model.meta.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An event subscription to a service: its SID and the latest value of each evented variable.
 */
public class GENASubscription {

    private final Service mService;
    private final String mSubscriptionId;
    /**
     * Values are strings here; cling maps each name to a StateVariableValue.
     */
    private final Map<String, String> mCurrentValues = new ConcurrentHashMap<>();

    public GENASubscription(Service service, String subscriptionId) {
        mService = service;
        mSubscriptionId = subscriptionId;
    }

    public Service getService() {
        return mService;
    }

    public String getSubscriptionId() {
        return mSubscriptionId;
    }

    public Map<String, String> getCurrentValues() {
        return mCurrentValues;
    }
}
