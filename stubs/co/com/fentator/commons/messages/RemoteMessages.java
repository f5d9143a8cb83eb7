// Stand-in for the maker's remote messages: there is never a message to show, and nothing is restricted.
package co.com.fentator.commons.messages;

import android.app.Activity;

import co.com.fentator.commons.filters.MessageFilter;

public class RemoteMessages {

    /**
     * Shows nothing; onDone (may be null) runs at once.
     */
    public static void show(Activity activity, MessageFilter filter, Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
    }

    public static boolean isRestricted() {
        return false;
    }
}
