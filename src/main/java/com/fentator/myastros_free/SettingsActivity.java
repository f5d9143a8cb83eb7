/*
 * Builds the settings screen and writes each change straight into the shared ChartStore settings
 * object. For every chart type that has aspect orbs, it adds a label and a slider that goes up to
 * the maximum orb. The export folder field saves its text on every edit.
 */
package com.fentator.myastros_free;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.services.ChartStore;

/**
 * The user's settings: the orb of each chart type that draws aspects, and the export folder.
 * Every change is saved at once.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        final ChartStore.Settings settings = ChartStore.getSettings();

        LinearLayout orbs = findViewById(R.id.settings_orbs);
        // Rows are created in enum order, so the screen follows the ChartType declaration.
        for (final ChartSpec.ChartType type : ChartSpec.ChartType.values()) {
            // The same types for which ChartActivity hides its orb slider.
            if (type == ChartSpec.ChartType.NUMEROLOGY || type == ChartSpec.ChartType.PHASES
                    || type == ChartSpec.ChartType.HOROSCOPE) {
                continue;
            }
            final TextView label = new TextView(this);
            final String name = AppInfo.getChartName(type);
            label.setText(name + ": " + settings.getOrb(type));
            orbs.addView(label);

            SeekBar orbBar = new SeekBar(this);
            orbBar.setMax(settings.getMaxOrb());
            // Set before the listener is attached, so the initial value is not written back.
            orbBar.setProgress(settings.getOrb(type));
            orbBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is ignored, so every progress change is saved and shown: moving to
                    // 7 stores 7 and relabels the row as name + ": 7".
                    settings.setOrb(type, progress);
                    label.setText(name + ": " + progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            orbs.addView(orbBar);
        }

        EditText exportFolder = findViewById(R.id.settings_export_folder);
        // Filled before the watcher is added, so loading the stored value does not save it again.
        exportFolder.setText(settings.getExportFolder());
        exportFolder.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved after every keystroke, including when the field is left empty.
                settings.setExportFolder(s.toString());
            }
        });
    }
}
