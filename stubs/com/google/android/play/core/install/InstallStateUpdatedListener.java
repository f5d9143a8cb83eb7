// Stand-in for Play Core's InstallStateUpdatedListener (the app store's in-app update service).
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
