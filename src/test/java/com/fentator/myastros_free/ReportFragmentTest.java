/*
 * Checks that the report list renders each of the four report types. It hosts a ReportFragment in
 * a plain FragmentActivity and feeds it one chart spec per type. It then compares every row's
 * title, symbol, interpretation and description visibility with the ReportElement the adapter
 * holds. Finally it checks that hiding the fragment hides its root view.
 */
package com.fentator.myastros_free;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import co.com.fentator.commons.bootstrap.DefaultStartupInitializer;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import com.fentator.myastros_free.model.chart.ReportElement;
import com.fentator.myastros_free.model.chart.ReportElementTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {

    @Test
    public void showsTheRowsOfEachReportType() {
        new DefaultStartupInitializer(RuntimeEnvironment.getApplication()).initialize();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReportFragment fragment = new ReportFragment();
        // commitNow attaches the fragment synchronously, so getView() is not null on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = (ListView) fragment.getView().findViewById(R.id.report_list);

        BirthInfo ana = ReportElementTest.person("Ana Maria", 1990, 5, 17, 15);
        BirthInfo now = ReportElementTest.now();
        // specs[i] is the chart for report type i: type 0 gets the phases of the current moment, 1
        // transits, 2 numerology and 3 the horoscope.
        ChartSpec[] specs = {ChartSpec.create(ChartType.PHASES, now, null), ChartSpec.create(ChartType.TRANSITS, ana, now),
                ChartSpec.create(ChartType.NUMEROLOGY, ana, null), ChartSpec.create(ChartType.HOROSCOPE, ana, now)};
        for (int type = 0; type < 4; type++) {
            fragment.setReportType(type);
            fragment.setChart(specs[type]);
            // refresh() rebuilds the list from the chart set just above, so the adapter is read
            // afresh in each round.
            fragment.refresh();
            ListAdapter adapter = list.getAdapter();
            assertTrue(adapter.getCount() > 0);
            for (int i = 0; i < adapter.getCount(); i++) {
                ReportElement el = (ReportElement) adapter.getItem(i);
                View row = adapter.getView(i, null, list);
                // The title and symbol are shown trimmed, while the interpretation is shown as is.
                assertEquals(el.title.trim(), ((TextView) row.findViewById(R.id.report_item_title)).getText().toString());
                assertEquals(el.symbol.trim(), ((TextView) row.findViewById(R.id.report_item_symbol)).getText().toString());
                TextView interpretation = (TextView) row.findViewById(R.id.report_item_interpretation);
                assertEquals(el.interpretation, interpretation.getText().toString());
                assertEquals(View.VISIBLE, interpretation.getVisibility());
                int shown = row.findViewById(R.id.report_item_description).getVisibility();
                // The description row shows only when the description has non-blank text; the
                // element's title labels a failing row.
                assertEquals(el.title, el.description == null || el.description.trim().isEmpty() ? View.GONE : View.VISIBLE, shown);
            }
        }

        fragment.setVisible(false);
        assertEquals(View.GONE, fragment.getView().getVisibility());
    }
}
