// Stand-in for Play Core's OnFailureListener (the app store's in-app update service).
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
