package com.fentator.myastros_free.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A translucent overlay with a spinning progress bar over the activity's content. It takes the
 * touches while shown.
 */
public class LoadingOverlay {

	private final Activity activity;
	private FrameLayout overlay;

	public LoadingOverlay(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows or hides the overlay. Can be called from any thread.
	 */
	public void setLoading(final boolean loading) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (overlay == null) {
					if (!loading) {
						return;
					}
					overlay = new FrameLayout(activity);
					overlay.setBackgroundColor(Color.argb(128, 0, 0, 0));
					overlay.setClickable(true);
					ProgressBar progress = new ProgressBar(activity);
					progress.setIndeterminate(true);
					overlay.addView(progress, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER));
					ViewGroup content = activity.findViewById(android.R.id.content);
					content.addView(overlay, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				overlay.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
		});
	}
}
