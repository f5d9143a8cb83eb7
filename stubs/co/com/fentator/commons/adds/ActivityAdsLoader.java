// Stand-in for the ad network's loader: the banner is a plain "Ad" placeholder and no video reward ever becomes ready.
package co.com.fentator.commons.adds;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class ActivityAdsLoader {

    private Activity activity;
    private int bannerContainerId;
    private AdsStatusListener listener;

    public ActivityAdsLoader(Activity activity) {
        this.activity = activity;
    }

    public ActivityAdsLoader setBannerInfo(int containerId, String key) {
        this.bannerContainerId = containerId;
        return this;
    }

    public ActivityAdsLoader setVideoId(String key) {
        return this;
    }

    public void setAdsStatusListener(AdsStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the placeholder banner into the banner container (a ViewGroup).
     */
    public void execute() {
        ViewGroup container = (ViewGroup) activity.findViewById(bannerContainerId);
        if (container == null) {
            return;
        }
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(8, 8, 8, 8);
        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * No video reward is ever ready, so nothing is shown.
     */
    public void checkAndShowVideoReward(String key) {
    }

    public void checkAndShowBanner() {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }
}
