/*
 * Starts PermissionsActivity with a permission list and a target activity name. It checks the rows
 * listed, the request made when a row is tapped, the hand-off to the target once every permission
 * is granted, and the crash handler. Tests change the default uncaught exception handler, so the
 * After method clears it to keep it from outliving a test.
 */
package co.com.fentator.commons.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import co.com.fentator.commons.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PermissionsActivity> controller;

    @Before
    public void setUp() {
        // Storage is granted before every test, so its row starts checked.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private PermissionsActivity start() {
        Intent intent = new Intent(app, PermissionsActivity.class)
                .putExtra("PERMISSIONS_DATA", new int[] {1, 3})
                .putExtra("PERMISSIONS_ACTIVITY", Activity.class.getName());
        // setup drives the activity through create, start and resume, so its startup checks run
        // before the test looks.
        controller = Robolectric.buildActivity(PermissionsActivity.class, intent).setup();
        return controller.get();
    }

    private static SwitchCompat row(RecyclerView list, int i) {
        return (SwitchCompat) list.getChildAt(i).findViewById(R.id.permission_switch);
    }

    @Test
    public void listsTheAskedPermissionsAndAsksForATappedOne() {
        PermissionsActivity activity = start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.permissions_list);
        // A RecyclerView lays out no rows until it is measured and laid out, so the test does this
        // by hand at 480x800.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        assertTrue(row(list, 0).isChecked());
        assertEquals(app.getString(R.string.storage_permission_title), row(list, 0).getText().toString());
        assertFalse(row(list, 1).isChecked());
        assertFalse(activity.isFinishing());

        row(list, 1).performClick();
        // Lets the main looper run work posted up to 300 ms ahead, so the request that follows the
        // tap is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void opensTheTargetOnceAllAreGrantedAndGivesBackTheCrashHandler() {
        Thread.UncaughtExceptionHandler earlier = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(earlier);
        // With location granted as well, nothing is left to ask, so the activity goes straight on
        // to the target.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionsActivity activity = start();

        assertEquals(Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.destroy();
        // After destroy, the handler set before start is the default again.
        assertSame(earlier, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void crashHandlerLogsAndFinishes() {
        PermissionsActivity activity = start();
        RuntimeException crash = new RuntimeException("boom");
        // Calls the handler directly instead of throwing, so the test thread survives.
        activity.uncaughtHandler.uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, ShadowLog.getLogsForTag("PermissionsActivity").get(0).throwable);
        assertTrue(activity.isFinishing());
    }
}
