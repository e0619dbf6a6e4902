package com.altarel.rpplayer.dlnacast;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

/**
 * The UPnP service DLNAManager binds: it runs the control point that finds renderers and drives them.
 */
public class DLNABrowserService extends AndroidUpnpServiceImpl {
}
