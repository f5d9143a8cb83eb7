// Stand-in for Play Core's InstallState (the app store's in-app update service).
package com.google.android.play.core.install;

public abstract class InstallState {
    public abstract int installStatus();
}
