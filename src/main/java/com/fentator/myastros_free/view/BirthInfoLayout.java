/*
 * Shows one BirthInfo (name, date, city, latitude, longitude and GMT offset) and lets the user
 * edit it while a change listener is set. bind fills the inflated child views. Date edits and city
 * picks write straight into the bound BirthInfo object, then pass that same object to the
 * listener. Setting or clearing the listener turns editing on or off: the date listener is
 * attached or removed, and the city texts are underlined or not. All instances share one static
 * CityPicker, which init replaces each time a layout is built.
 */
package com.fentator.myastros_free.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentator.myastros_free.R;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.CityInfo;

import java.util.Calendar;

public class BirthInfoLayout extends LinearLayout {

	public interface BirthInfoChangeListener {
		void onBirthInfoChanged(BirthInfo birthInfo, String error);
	}

	public interface GmtListener {
		void onGmtChanged(float gmt, String error);
	}

	public interface CityListener {
		void onCityPicked(CityInfo cityInfo, String error);
	}

	private DatePicker datePicker;
	private TextView nameView;
	private TextView cityView;
	private TextView latLonView;
	private BirthInfo birthInfo;
	private BirthInfoChangeListener changeListener;
	/**
	 * This is static so showCityPicker can work without an instance; each init replaces it, so the
	 * picker from the most recently built layout is the one used.
	 */
	private static CityPicker cityPicker;

	CityListener cityPickListener = new CityListener() {
		
		@Override
		public void onCityPicked(CityInfo cityInfo, String error) {
			// Mutates the bound object in place; the picker's error string, possibly null, is
			// passed on unchanged.
			birthInfo.setCity(cityInfo);
			if (changeListener != null) {
				changeListener.onBirthInfoChanged(birthInfo, error);
			}
		}

	};

	DatePicker.OnValueChangedListener dateChangeListener = new DatePicker.OnValueChangedListener() {
		
		@Override
		public void onValueChange(DatePicker picker, long oldVal, long newVal) {
			// The picker's value is stored directly as the GMT date. Date edits report a null
			// error.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(newVal);
			birthInfo.setGMTDate(cal);
			if (changeListener != null) {
				changeListener.onBirthInfoChanged(birthInfo, null);
			}
			
		}
	};
	
	public BirthInfoLayout(Context context) {
		this(context, null);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BirthInfoLayout(Context context, AttributeSet attrs) {
		// Supplies R.attr.actionBarSplitStyle as the default style attribute. The chain ends in
		// LinearLayout's four-argument constructor, which needs API 21 (LOLLIPOP) or later.
		this(context, attrs, R.attr.actionBarSplitStyle);
	}

	public BirthInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public BirthInfoLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.component_birth_info, this);

		datePicker = findViewById(R.id.birth_info_date);
		nameView = findViewById(R.id.birth_info_name);
		cityView = findViewById(R.id.birth_info_city);
		latLonView = findViewById(R.id.birth_info_latlongmt);
		
		OnClickListener cityListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the layout is read-only, so taps on the city texts do nothing.
				if (changeListener == null) {
					return;
				}
				// birthInfo must already be bound when a tap arrives, since its city, GMT date and
				// name seed the picker.
				BirthInfoLayout.showCityPicker(getContext(), birthInfo.getCity(), birthInfo.getGMTDate(), birthInfo.getName(), cityPickListener);
			}
		};

		cityView.setOnClickListener(cityListener);
		latLonView.setOnClickListener(cityListener);
		
		cityPicker = new CityPicker();
	}

	public void bind(BirthInfo birthInfo, int changingField) {
		this.birthInfo = birthInfo;
		// A null BirthInfo is stored and hides the whole layout; the child views keep their
		// previous contents.
		if (birthInfo == null) {
			setVisibility(View.GONE);
			return;
		}
		CityInfo cityInfo = birthInfo.getCity();

		setVisibility(View.VISIBLE);
		// The picker receives the GMT date together with the city's GMT offset, 0 when there is no
		// city.
		datePicker.setDate(birthInfo.getGMTDate(), cityInfo == null ? 0f : cityInfo.getGmt());
		datePicker.setChangingField(changingField);
		nameView.setText(birthInfo.getName());
		cityView.setText(cityInfo == null ? null : cityInfo.getName());
		latLonView.setText(
				String.format(
						getContext().getString(R.string.lat_lon_gmt_text), 
						cityInfo == null ? 0.0 : cityInfo.getLatitude(), 
						cityInfo == null ? 0.0 : cityInfo.getLongitude(),
						cityInfo == null ? 0f : cityInfo.getGmt())
				);

		// Every bind resets this to false, so a caller who wants it on must call
		// setAvoidChangeHoursMinutes after bind.
		setAvoidChangeHoursMinutes(false);
	}

	public BirthInfo getBirthInfo() {
		return birthInfo;
	}

	public void setRange(int rangeStart, int rangeEnd) {
		datePicker.setRangeStart(rangeStart);
		datePicker.setRangeEnd(rangeEnd);
	}

	public void setAvoidChangeHoursMinutes(boolean value) {
		datePicker.setAvoidChangeHoursMinutes(value);
	}

	public void setOnBirthInfoChangeListener(BirthInfoChangeListener listener) {
		changeListener = listener;
		// A null listener also detaches the date listener, so date edits stop reaching the bound
		// BirthInfo.
		datePicker.setOnValueChangedListener(
				listener != null ? dateChangeListener : null
				);
		if (listener != null) {
			cityView.setPaintFlags(cityView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			latLonView.setPaintFlags(latLonView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			cityView.setPaintFlags(cityView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			latLonView.setPaintFlags(latLonView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}

	public static void showCityPicker(Context ctx, CityInfo cityInfo, Calendar gmtDate,
			String nameOfBirth, CityListener listener) {
		if (listener != null) {
			cityPicker.show(ctx, cityInfo, gmtDate, nameOfBirth, listener);
		}
	}

}
