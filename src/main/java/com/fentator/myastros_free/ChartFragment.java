package com.fentator.myastros_free;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.view.ChartView;

/**
 * Shows the chart wheel or the energies picture of a chart in a zoomable ChartView.
 */
public class ChartFragment extends Fragment {

	private ChartView chartView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chart, container, false);
		chartView = view.findViewById(R.id.chart_view);
		// The drawers must exist before the view is first laid out (see ChartView.init).
		chartView.init(getActivity());
		return view;
	}

	public void setChart(ChartSpec chart, ChartView.ChartMode mode) {
		chartView.setData(chart, mode);
		chartView.refreshBitmap();
	}

	public void setVisible(boolean visible) {
		getView().setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
