// Stand-in for Play Core's OnSuccessListener (the app store's in-app update service).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
