/*
 * A Cling subscription to a renderer's AVTransport events. Each event's LastChange XML is parsed
 * with DOM, the TransportState, CurrentMediaDuration and RelativeTimePosition values are read from
 * it, and they are merged into one AVTransportInfo, which is then passed to the subclass's
 * received. Establishing, failing and ending a subscription are only logged.
 */
package com.altarel.rpplayer.dlnacast.subscription;

import com.altarel.rpplayer.dlnacast.bean.AVTransportInfo;
import com.altarel.rpplayer.util.LogUtil;

import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Event subscription to a renderer's AVTransport. Each LastChange event updates one AVTransportInfo
 * with the values it carries (state, media duration, position) and hands it to received.
 */
public abstract class AVTransportCallback extends SubscriptionCallback {

    private static final String TAG = "AVTransportCallback";

    /**
     * One instance for the whole subscription. received gets this same object every time, and
     * fields that an event leaves out keep the last value seen.
     */
    private final AVTransportInfo mInfo = new AVTransportInfo();

    public AVTransportCallback(Service service) {
        super(service);
    }

    /**
     * Called with the merged info after each event that parsed, on the thread Cling uses to
     * deliver the event.
     */
    protected abstract void received(AVTransportInfo info);

    @Override
    protected void established(GENASubscription subscription) {
        LogUtil.d(TAG, "established " + subscription.getSubscriptionId());
    }

    @Override
    protected void failed(GENASubscription subscription, UpnpResponse response, Exception exception, String defaultMsg) {
        LogUtil.w(TAG, "failed: " + defaultMsg);
    }

    @Override
    protected void ended(GENASubscription subscription, UpnpResponse response) {
        LogUtil.d(TAG, "ended " + subscription.getSubscriptionId());
    }

    @Override
    protected void eventReceived(GENASubscription subscription) {
        String lastChange = subscription.getCurrentValues().get("LastChange");
        // An event without LastChange is ignored, and received is not called.
        if (lastChange == null) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // value uses getElementsByTagNameNS with "*", and that only finds elements parsed with
            // namespace awareness; without this line every lookup would return null.
            factory.setNamespaceAware(true);
            Element event = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(lastChange.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            String state = value(event, "TransportState");
            String duration = value(event, "CurrentMediaDuration");
            String position = value(event, "RelativeTimePosition");
            // The three fields are updated under the lock, so a reader that locks mInfo sees them
            // together. received is called after the lock is released.
            synchronized (mInfo) {
                // A null value keeps the old one. For example, an event that carries only
                // RelativeTimePosition "0:01:30" leaves the state at its earlier "PLAYING".
                if (state != null) mInfo.setState(state);
                if (duration != null) mInfo.setMediaDuration(duration);
                if (position != null) mInfo.setTimePosition(position);
            }
            received(mInfo);
        } catch (Exception e) {
            LogUtil.w(TAG, "bad LastChange: " + e);
        }
    }

    /**
     * The val attribute of the first element with this name, or null.
     */
    private static String value(Element event, String name) {
        NodeList list = event.getElementsByTagNameNS("*", name);
        // Takes the first match in document order, whatever instance it belongs to, and returns
        // its val attribute.
        return list.getLength() == 0 ? null : ((Element) list.item(0)).getAttribute("val");
    }
}
