package com.syrilio.newalbum.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * STAND-IN (host, test class path): routes the app's service calls to {@link ServiceHost}, which
 * runs the services as the system would. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return ServiceHost.get().start(service);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        return ServiceHost.get().start(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return ServiceHost.get().bind(service, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        ServiceHost.get().unbind(connection);
    }
}
