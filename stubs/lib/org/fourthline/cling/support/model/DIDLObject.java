// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.model;

import java.util.Arrays;
import java.util.List;

/**
 * A DIDL-Lite object: ids, title, creator, class and resources.
 */
public abstract class DIDLObject {

    private final String mId;
    private final String mParentID;
    private final String mTitle;
    private final String mCreator;
    private final boolean mRestricted;
    private final Class mClazz;
    private final List<Res> mResources;

    protected DIDLObject(String id, String parentID, String title, String creator, boolean restricted,
                         Class clazz, Res... resources) {
        mId = id;
        mParentID = parentID;
        mTitle = title;
        mCreator = creator;
        mRestricted = restricted;
        mClazz = clazz;
        mResources = Arrays.asList(resources);
    }

    public String getId() {
        return mId;
    }

    public String getParentID() {
        return mParentID;
    }

    public boolean isRestricted() {
        return mRestricted;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCreator() {
        return mCreator;
    }

    public Class getClazz() {
        return mClazz;
    }

    public Res getFirstResource() {
        return mResources.isEmpty() ? null : mResources.get(0);
    }

    /**
     * The upnp:class of an object, e.g. "object.item.videoItem".
     */
    public static class Class {

        private final String mValue;

        public Class(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
}
