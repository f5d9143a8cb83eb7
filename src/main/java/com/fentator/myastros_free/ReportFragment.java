/*
 * Lists one kind of text report for a chart as rows of a ListView. The host sets the chart and the
 * report type, then calls refresh, which picks the ReportElement builder for that type and
 * installs a fresh adapter. Each row shows the element's symbol in the font loaded from the
 * assets, plus four text fields, and any field that is null or blank is hidden. onCreateView has
 * to run before refresh or setVisible, since both use the views it creates.
 */
package com.fentator.myastros_free;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.chart.ReportElement;

import java.util.List;

/**
 * Shows the text reports of a chart as a list of ReportElements. Report types: 0 = planet phases,
 * 1 = the chart's text (aspects, then elements), 2 = numerology, 3 = horoscope.
 */
public class ReportFragment extends Fragment {

    /**
     * Read only by refresh and passed unchanged to the builders, so it must be set before refresh.
     */
    private ChartSpec chart;
    /**
     * Any value other than 0, 2 or 3 falls through to the aspects-and-elements report.
     */
    private int reportType;
    private ListView list;
    private Typeface astroFont;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        list = view.findViewById(R.id.report_list);
        // Loaded once per created view and reused by every row.
        astroFont = Typeface.createFromAsset(inflater.getContext().getAssets(), "astrofont.ttf");
        return view;
    }

    public void setChart(ChartSpec chart) {
        this.chart = chart;
    }

    public void setReportType(int type) {
        this.reportType = type;
    }

    public void refresh() {
        List<ReportElement> elements;
        if(reportType==0) {
            elements = ReportElement.buildPhases(chart);
        } else if(reportType==2) {
            elements = ReportElement.buildNumerology(chart);
        } else if(reportType==3) {
            elements = ReportElement.buildPlanets(chart);
        } else {
            elements = ReportElement.buildAspects(chart);
            // The elements are appended to the list that buildAspects returned, so that list must
            // accept additions.
            elements.addAll(ReportElement.buildElements(chart));
        }

        // A new adapter on each refresh replaces all the old rows.
        list.setAdapter(new ArrayAdapter<ReportElement>(list.getContext(), R.layout.report_item, elements) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every field is set again below, including the typeface.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.report_item, parent, false);
                ReportElement element = getItem(position);

                TextView symbol = row.findViewById(R.id.report_item_symbol);
                symbol.setTypeface(astroFont);
                show(symbol, element.symbol);
                show(row.findViewById(R.id.report_item_title), element.title);
                show(row.findViewById(R.id.report_item_summary), element.summary);
                show(row.findViewById(R.id.report_item_description), element.description);
                show(row.findViewById(R.id.report_item_interpretation), element.interpretation);
                return row;
            }
        });
    }

    public void setVisible(boolean visible) {
        getView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Trims the text and hides the view when nothing is left, so empty fields take no space: "
     * Mars " shows "Mars", while null or "   " gives GONE.
     */
    private static void show(TextView view, String text) {
        boolean empty = text == null || text.trim().length() == 0;
        view.setText(empty ? "" : text.trim());
        view.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
