// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.types;

/**
 * A device type "urn:<namespace>:device:<type>:<version>". Equal only when all three parts match.
 */
public class DeviceType {

    private final String mNamespace;
    private final String mType;
    private final int mVersion;

    public DeviceType(String namespace, String type, int version) {
        mNamespace = namespace;
        mType = type;
        mVersion = version;
    }

    /**
     * Parses the text of a description's deviceType; null when it is not in the urn form.
     */
    public static DeviceType valueOf(String s) {
        // Bad text gives null here; cling throws InvalidValueException.
        String[] p = s == null ? new String[0] : s.trim().split(":");
        if (p.length != 5 || !"urn".equals(p[0]) || !"device".equals(p[2])) {
            return null;
        }
        try {
            return new DeviceType(p[1], p[3], Integer.parseInt(p[4]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * True for the same namespace and type at the given version or a later one.
     */
    public boolean implementsVersion(DeviceType that) {
        return mNamespace.equals(that.mNamespace) && mType.equals(that.mType) && mVersion >= that.mVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceType)) {
            return false;
        }
        DeviceType t = (DeviceType) o;
        return mVersion == t.mVersion && mNamespace.equals(t.mNamespace) && mType.equals(t.mType);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "urn:" + mNamespace + ":device:" + mType + ":" + mVersion;
    }
}
