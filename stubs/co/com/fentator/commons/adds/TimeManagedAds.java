// Stand-in for the ad network's interstitial timing: no interstitial is ever shown.
package co.com.fentator.commons.adds;

public class TimeManagedAds {
    public static void disableShowingInterstitial() {
    }
}
