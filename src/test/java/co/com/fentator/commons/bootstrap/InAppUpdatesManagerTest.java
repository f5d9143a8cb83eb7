/*
 * Runs the update check on a fresh activity under Robolectric, then uses its log to check that it
 * finished with no dialog shown and no activity started for a result.
 */
package co.com.fentator.commons.bootstrap;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdatesManagerTest {

    @Test
    public void updateCheckEndsInTheStoresAnswerWithoutDialogOrFlow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppUpdatesManager.checkAndShowUpdate(activity, 1002);
        // Runs the callbacks queued on the main looper so the check can reach its end before the
        // log is read.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InAppUpdatesManager")) {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString(), log.toString().endsWith("onComplete\n"));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
