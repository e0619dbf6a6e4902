// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.model;

/**
 * A network connection, as far as GetStatusInfo reports on it.
 */
public class Connection {

    public static class StatusInfo {

        /**
         * Text here; cling stores a Connection.Status enum.
         */
        private final String mStatus;

        public StatusInfo(String status) {
            mStatus = status;
        }

        /**
         * The reported status text, e.g. "Connected".
         */
        public String getStatus() {
            return mStatus;
        }
    }
}
