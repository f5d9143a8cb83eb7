// Stand-in for Play Core's OnCompleteListener (the app store's in-app update service).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
