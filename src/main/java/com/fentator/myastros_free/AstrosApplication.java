package com.fentator.myastros_free;

import android.app.Application;

import co.com.fentator.commons.bootstrap.DefaultStartupInitializer;

/**
 * Installs the commons services (resources, settings, logging, location) when the process starts.
 */
public class AstrosApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new DefaultStartupInitializer(this).initialize();
    }
}
