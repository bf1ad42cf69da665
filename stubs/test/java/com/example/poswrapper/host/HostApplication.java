/*
 * The host's side of every Robolectric run (robolectric.properties names it): the app's
 * Application, with the device's Android Keystore stand-in installed first.
 */
package com.example.poswrapper.host;

import android.app.Application;

import java.security.Security;

public class HostApplication extends Application {

    @Override
    public void onCreate() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
        super.onCreate();
    }
}
