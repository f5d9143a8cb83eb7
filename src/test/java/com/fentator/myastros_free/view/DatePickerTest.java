/*
 * Tests the date controls of BirthInfoLayout and the standalone DatePicker.show dialog under
 * Robolectric. panel binds a BirthInfo at 23:30 UT, with a city at GMT+2, to a layout for one
 * Calendar field, and can listen for changes into newVal. dialog sets the date in the latest
 * dialog's DatePicker, and ok presses OK and drains the main looper so callbacks have run.
 * Assertions compare UTC millis, checking that a chosen local time comes back as GMT.
 */
package com.fentator.myastros_free.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.fentator.myastros_free.R;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.CityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BirthInfo info = new BirthInfo();
    /**
     * Filled by the listeners with the times before and after a change, in millis.
     */
    private long oldVal, newVal;

    /**
     * Month is a zero-based Calendar constant here.
     */
    static long utc(int y, int m, int d, int h, int min) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m, d, h, min);
        return c.getTimeInMillis();
    }

    private BirthInfoLayout panel(int field, boolean listening) {
        CityInfo city = new CityInfo();
        city.setGmt(2f);
        Calendar gmt = Calendar.getInstance();
        gmt.setTimeInMillis(utc(1990, Calendar.JUNE, 15, 23, 30));
        info.setGMTDate(gmt);
        info.setCity(city);
        BirthInfoLayout layout = new BirthInfoLayout(activity);
        layout.bind(info, field);
        if (listening) {
            layout.setOnBirthInfoChangeListener((b, e) -> newVal = b.getGMTDate().getTimeInMillis());
        }
        return layout;
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        T found = type.isInstance(root) ? type.cast(root) : null;
        ViewGroup g = root instanceof ViewGroup ? (ViewGroup) root : null;
        for (int i = 0; found == null && g != null && i < g.getChildCount(); i++) {
            found = find(g.getChildAt(i), type);
        }
        return found;
    }

    /** Sets the date in the latest dialog; ok() presses its OK. */
    private View dialog(int y, int m, int d) {
        // android.R.id.custom is the frame that holds an AlertDialog's custom view.
        View custom = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        find(custom, android.widget.DatePicker.class).updateDate(y, m, d);
        return custom;
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so listeners have fired before
        // any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readOnlyAtMinusOneOrWithoutListener() {
        // Field -1 makes the panel read-only and hides the plus button; with no listener the minus
        // button is hidden and tapping the text opens no dialog.
        assertEquals(View.GONE, panel(-1, true).findViewById(R.id.date_picker_plus).getVisibility());
        BirthInfoLayout unheard = panel(Calendar.DATE, false);
        assertEquals(View.GONE, unheard.findViewById(R.id.date_picker_minus).getVisibility());
        unheard.findViewById(R.id.date_picker_text).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void panelDialogKeepsTheTimeWhenAskedAndReportsGmt() {
        BirthInfoLayout layout = panel(Calendar.YEAR, true);
        // With hours and minutes kept, the dialog has no TimePicker. The bound 23:30 UT is 01:30
        // local at GMT+2, and keeping that clock time on the chosen day then subtracting two hours
        // lands on the previous day in UT.
        layout.setAvoidChangeHoursMinutes(true);
        layout.findViewById(R.id.date_picker_text).performClick();
        assertNull(find(dialog(2000, Calendar.JANUARY, 1), TimePicker.class));
        ok();
        // Local 2000-01-01 01:30 at GMT+2
        assertEquals(utc(1999, Calendar.DECEMBER, 31, 23, 30), newVal);
    }

    @Test
    public void showGivesTheChosenWallTimeAsUtc() {
        Calendar initial = Calendar.getInstance();
        // The callback receives the old and new times in millis; the old one must be the initial
        // moment, unchanged.
        DatePicker.show(activity, initial, false, (picker, o, n) -> {
            oldVal = o;
            newVal = n;
        });
        TimePicker time = find(dialog(1990, Calendar.JUNE, 15), TimePicker.class);
        time.setCurrentHour(10);
        time.setCurrentMinute(30);
        ok();
        assertEquals(initial.getTimeInMillis(), oldVal);
        // The chosen 10:30 must come back as 10:30 UTC on the chosen day, so the picked fields are
        // read as UTC rather than in the device zone.
        assertEquals(utc(1990, Calendar.JUNE, 15, 10, 30), newVal);
    }
}
