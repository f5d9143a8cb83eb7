/*
 * Checks that settings reach the chart store as soon as the user edits them, both for an orb bar
 * and for the export folder field.
 */
package com.fentator.myastros_free;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.services.ChartStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void savesAnOrbAndTheExportFolder() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // 18 children make nine pairs; counting a label then a bar in each pair, child 5 is the
        // bar of the third pair.
        LinearLayout orbs = (LinearLayout) activity.findViewById(R.id.settings_orbs);
        // A label and a bar per type with an orb; TRANSITS is third.
        assertEquals(18, orbs.getChildCount());
        ((SeekBar) orbs.getChildAt(5)).setProgress(3);
        assertEquals(3, ChartStore.getSettings().getOrb(ChartSpec.ChartType.TRANSITS));

        ((EditText) activity.findViewById(R.id.settings_export_folder)).setText("/sdcard/charts");
        // The text change alone stores the folder; no save action is needed.
        assertEquals("/sdcard/charts", ChartStore.getSettings().getExportFolder());
    }
}
