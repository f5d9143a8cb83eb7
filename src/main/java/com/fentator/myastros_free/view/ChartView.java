/*
 * A zoomable image view that shows either a chart or its energies picture as a bitmap sized from
 * the view. init creates both drawers; setData gives both the same ChartSpec and picks the mode.
 * The bitmap is redrawn on each non-zero size change or refreshBitmap call, and the latest one is
 * kept for getLastBitmap.
 */
package com.fentator.myastros_free.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.chart.ChartDrawer;
import com.fentator.myastros_free.model.chart.EnergiesDrawer;

public class ChartView extends it.sephiroth.android.library.imagezoom.ImageViewTouch {
	
	public enum ChartMode {
		CHART,
		ENERGIES
	}

	private int height;
	private int width;
	private Bitmap lastBitmap;
	private ChartDrawer chartDrawer;
	private EnergiesDrawer energiesDrawer;
	private ChartMode chartMode = ChartMode.CHART;

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
		width = w;
		if (width != 0 && height != 0) {
			refreshBitmap();
		}
	}

	public void refreshBitmap() {
		if (width != 0 && height != 0) {
			// Drawing at a canvas of twice the actual size.
			if (chartMode == ChartMode.CHART) {
				// Example: a 540x960 view draws at 1080x1920. The view's left padding is passed as
				// the drawer's padding.
				lastBitmap = (Bitmap) chartDrawer.draw(width * 2, height * 2, getPaddingLeft());
			} else {
				lastBitmap = (Bitmap) energiesDrawer.draw(width * 2, height * 2, getPaddingLeft());
			}
			setImageBitmap(lastBitmap);
		}
	}
	
	/**
	 * Must run before setData and before the view first gets a non-zero size, since both use the
	 * drawers created here.
	 */
	public void init(Context context) {
		chartDrawer = new ChartDrawer();
		energiesDrawer = new EnergiesDrawer();
	}
	
	public void setData(ChartSpec chart, ChartMode chartMode) {
		chartDrawer.setChart(chart);
		energiesDrawer.setChart(chart);
		// Does not redraw by itself; refreshBitmap has to be called to show the new data.
		this.chartMode = chartMode;
	}

	public Bitmap getLastBitmap() {
		return lastBitmap;
	}

	public ChartDrawer getChartDrawer() {
		return chartDrawer;
	}

	public EnergiesDrawer getEnergiesDrawer() {
		return energiesDrawer;
	}
}
