/*
 * Keeps one instant as GMT millis plus an offset in hours, and shows it as the place's wall time
 * by adding the offset and formatting in UTC. Both edit paths work on that wall-time calendar. The
 * buttons add or subtract one unit of the changing field, and the dialog returns a wall time as
 * UTC millis. Each result has the offset taken off again before changeTo stores it, refreshes the
 * text and tells the listener. The static show reuses the same dialog builder with no view behind
 * it.
 */
package com.fentator.myastros_free.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fentator.myastros_free.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows a GMT date as the local date-time of its place. While a listener is set and a changing
 * field is given, "-" and "+" step that field and a tap on the text opens a date-time dialog.
 * Values given to the listener are GMT millis.
 */
public class DatePicker extends LinearLayout {

	public interface OnValueChangedListener {
		void onValueChange(DatePicker picker, long oldVal, long newVal);
	}

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private TextView dateView;
	private View minusButton;
	private View plusButton;
	/**
	 * The stored instant. The offset is applied only when showing or editing and is never folded
	 * into this value.
	 */
	private long gmtMillis;
	/**
	 * Hours east of GMT and may be fractional: 5.5 becomes 19,800,000 ms in offsetMillis.
	 */
	private float gmtOffset;
	private int changingField = -1;
	/**
	 * Inclusive year bounds, used both for stepping and for the dialog's calendar.
	 */
	private int rangeStart = 1900;
	private int rangeEnd = 2100;
	private boolean avoidChangeHoursMinutes;
	private OnValueChangedListener listener;

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.component_date_picker, this);
		dateView = findViewById(R.id.date_picker_text);
		minusButton = findViewById(R.id.date_picker_minus);
		plusButton = findViewById(R.id.date_picker_plus);

		minusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				step(-1);
			}
		});
		plusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				step(1);
			}
		});
		dateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditable()) {
					openDialog();
				}
			}
		});
		updateViews();
	}

	public void setDate(Calendar gmtDate, float gmtOffsetHours) {
		gmtMillis = gmtDate.getTimeInMillis();
		gmtOffset = gmtOffsetHours;
		updateViews();
	}

	/**
	 * @param field a Calendar field (DATE, MONTH, YEAR) the buttons step, or -1 for read-only
	 */
	public void setChangingField(int field) {
		changingField = field;
		updateViews();
	}

	public void setRangeStart(int year) {
		rangeStart = year;
	}

	public void setRangeEnd(int year) {
		rangeEnd = year;
	}

	public void setAvoidChangeHoursMinutes(boolean value) {
		avoidChangeHoursMinutes = value;
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.listener = listener;
		updateViews();
	}

	private boolean isEditable() {
		// Needs both a listener and a field. Without either, the buttons are hidden and a tap on
		// the text does nothing.
		return listener != null && changingField != -1;
	}

	private long offsetMillis() {
		// The float product is cut toward zero to whole millis: an offset of -5 gives -18,000,000.
		return (long) (gmtOffset * 3600000L);
	}

	/** The local date-time as a calendar in UTC, so the device zone does not shift its fields. */
	private Calendar localCalendar() {
		Calendar local = new GregorianCalendar(UTC);
		local.setTimeInMillis(gmtMillis + offsetMillis());
		return local;
	}

	private void updateViews() {
		if (dateView == null) {
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		format.setTimeZone(UTC);
		dateView.setText(format.format(localCalendar().getTime()));
		int visibility = isEditable() ? View.VISIBLE : View.GONE;
		minusButton.setVisibility(visibility);
		plusButton.setVisibility(visibility);
	}

	private void step(int amount) {
		if (!isEditable()) {
			return;
		}
		Calendar local = localCalendar();
		// Example with offset -5: GMT 2000-03-01 03:00 is local 2000-02-29 22:00. Adding one DATE
		// gives local 2000-03-01 22:00, which is stored back as GMT 2000-03-02 03:00.
		local.add(changingField, amount);
		int year = local.get(Calendar.YEAR);
		// Checked on the stepped result. At rangeEnd 2100, a MONTH step from December 2100 lands
		// in 2101 and is dropped without calling the listener.
		if (year < rangeStart || year > rangeEnd) {
			return;
		}
		changeTo(local.getTimeInMillis() - offsetMillis());
	}

	private void changeTo(long newGmtMillis) {
		long old = gmtMillis;
		// The new value is stored and shown before the listener runs, so a listener that reads
		// back through the picker sees it.
		gmtMillis = newGmtMillis;
		updateViews();
		if (listener != null) {
			listener.onValueChange(this, old, newGmtMillis);
		}
	}

	private void openDialog() {
		Calendar local = localCalendar();
		buildDialog(getContext(), local, avoidChangeHoursMinutes, rangeStart, rangeEnd, this,
				new OnValueChangedListener() {
					@Override
					public void onValueChange(DatePicker picker, long oldVal, long newVal) {
						// The dialog's UTC millis are the wall time, so the offset is taken off to
						// get GMT. With offset -5, a chosen 22:00 is stored as 03:00 GMT of the
						// next day.
						changeTo(newVal - offsetMillis());
					}
				}).show();
	}

	/**
	 * Shows a date-time dialog starting at the wall time of initial. OK gives the listener
	 * (null, initial millis, the chosen wall time taken as UTC millis).
	 */
	public static void show(Activity activity, Calendar initial, boolean avoidChangeHoursMinutes,
			OnValueChangedListener listener) {
		buildDialog(activity, initial, avoidChangeHoursMinutes, 1900, 2100, null, listener).show();
	}

	private static AlertDialog buildDialog(Context context, final Calendar initial,
			final boolean avoidChangeHoursMinutes, int rangeStart, int rangeEnd,
			final DatePicker picker, final OnValueChangedListener listener) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		final android.widget.DatePicker datePicker = new android.widget.DatePicker(context);
		// The limits run from midnight UTC on 1 January of rangeStart to midnight UTC on 31
		// December of rangeEnd.
		Calendar min = new GregorianCalendar(UTC);
		min.clear();
		min.set(rangeStart, Calendar.JANUARY, 1);
		Calendar max = new GregorianCalendar(UTC);
		max.clear();
		max.set(rangeEnd, Calendar.DECEMBER, 31);
		datePicker.setMinDate(min.getTimeInMillis());
		datePicker.setMaxDate(max.getTimeInMillis());
		// The fields of initial are read in its own zone. When called from openDialog that zone is
		// UTC, so the fields are the place's wall time.
		datePicker.updateDate(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
				initial.get(Calendar.DAY_OF_MONTH));
		content.addView(datePicker);

		// Built even when hidden, so OK still reads the initial hour and minute and the time stays
		// as it was when hours and minutes are not to be changed.
		final TimePicker timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(initial.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(initial.get(Calendar.MINUTE));
		if (!avoidChangeHoursMinutes) {
			content.addView(timePicker);
		}

		ScrollView scroll = new ScrollView(context);
		scroll.addView(content);

		return new AlertDialog.Builder(context)
				.setView(scroll)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar chosen = new GregorianCalendar(UTC);
						// Clearing first drops seconds and millis, so the value given is always on
						// a whole minute.
						chosen.clear();
						chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						// picker is null when the dialog was opened through the static show.
						listener.onValueChange(picker, initial.getTimeInMillis(), chosen.getTimeInMillis());
					}
				})
				.create();
	}
}
