// Stand-in for the ad network's status listener: no video ever loads, so it is never called.
package co.com.fentator.commons.adds;

import android.app.Activity;

public abstract class AdsStatusListener {
    public void onVideoLoadSuccess(Activity activity, String placementId, Ads ads) {
    }
}
