// Stand-in for the ad network's loaded-ad handle (no ad ever loads here).
package co.com.fentator.commons.adds;

public class Ads {
}
