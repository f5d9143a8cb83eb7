// Stand-in for the maker's polls: there is never a poll to show.
package co.com.fentator.commons.polls;

import android.app.Activity;

public class PollsManager {

    /**
     * @return false: no poll was shown
     */
    public static boolean validateAndShowPolls(Activity activity) {
        return false;
    }
}
