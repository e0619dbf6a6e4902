// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.model;

/**
 * AVTransport play modes the app sets.
 */
public enum PlayMode {
    NORMAL,
    REPEAT_ONE
}
