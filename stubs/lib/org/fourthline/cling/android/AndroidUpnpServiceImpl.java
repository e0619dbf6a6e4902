// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * Service that runs the UPnP control point while it exists; binding returns an AndroidUpnpService.
 */
public class AndroidUpnpServiceImpl extends Service {

    protected Registry mRegistry;
    protected ControlPoint mControlPoint;
    protected final Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        // Unlike cling, no network router is started here: the control point opens its own UDP and
        // HTTP sockets.
        mRegistry = new Registry();
        mControlPoint = new ControlPoint(mRegistry);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        mControlPoint.shutdown();
        mRegistry.shutdown();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public Registry getRegistry() {
            return mRegistry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return mControlPoint;
        }
    }
}
