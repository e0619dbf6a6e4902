// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.types;

/**
 * A service type "urn:<namespace>:service:<type>:<version>".
 */
public class ServiceType {

    private final String mNamespace;
    private final String mType;
    private final int mVersion;

    public ServiceType(String namespace, String type, int version) {
        mNamespace = namespace;
        mType = type;
        mVersion = version;
    }

    /**
     * Parses the text of a description's serviceType; null when it is not in the urn form.
     */
    public static ServiceType valueOf(String s) {
        // Bad text gives null here; cling throws InvalidValueException.
        String[] p = s == null ? new String[0] : s.trim().split(":");
        if (p.length != 5 || !"urn".equals(p[0]) || !"service".equals(p[2])) {
            return null;
        }
        try {
            return new ServiceType(p[1], p[3], Integer.parseInt(p[4]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * True when this is the same service in the given version or a later one.
     */
    public boolean implementsVersion(ServiceType that) {
        return mNamespace.equals(that.mNamespace) && mType.equals(that.mType) && mVersion >= that.mVersion;
    }

    /**
     * Without equals, equal types compare by identity; cling compares all three parts.
     */
    @Override
    public String toString() {
        return "urn:" + mNamespace + ":service:" + mType + ":" + mVersion;
    }
}
