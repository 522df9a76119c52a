/*
 * A popup of five number wheels (year, month, day, hour, minute) seeded from a yyyyMMddHHmmss
 * string, or from the current time when that is null or unparsable. The constructor fills each
 * wheel through initPicker and hooks the year and month wheels to updateDayRange, so the day
 * wheel's upper bound follows the month's length. Both buttons go to onClick. On commit,
 * getSelectedTime formats the wheels into the target TextView; either button then dismisses the
 * popup.
 */
package com.lornera.wuliubao.view.custom;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lornera.wuliubao.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间选择弹出框：以 yyyyMMddHHmmss 格式的时间为初值，
 * 确定后把选中的时间以 "yyyy-MM-dd HH:mm" 写入目标 TextView
 */
public class DatePickerPopWindow extends PopupWindow implements View.OnClickListener {
	/**
	 * The year wheel spans this many years either side of the initial year: year Y gives Y-10 to
	 * Y+10.
	 */
	private static final int YEAR_RANGE = 10;

	private final TextView targetTV;
	private NumberPicker yearNP, monthNP, dayNP, hourNP, minNP;

	public DatePickerPopWindow(Context context, String initTime, TextView targetTV) {
		super(context);
		this.targetTV = targetTV;

		Calendar calendar = Calendar.getInstance();
		// The calendar starts at the current time, so a null or unparsable initTime simply keeps
		// it.
		if (initTime != null) {
			try {
				calendar.setTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).parse(initTime));
			} catch (ParseException e) {
				// 初值无法解析时以当前时间为准
			}
		}

		View view = LayoutInflater.from(context).inflate(R.layout.wheel_date_picker, null);
		int year = calendar.get(Calendar.YEAR);
		yearNP = initPicker(view, R.id.year, year - YEAR_RANGE, year + YEAR_RANGE, year);
		monthNP = initPicker(view, R.id.month, 1, 12, calendar.get(Calendar.MONTH) + 1);
		// The day wheel first ends at the length of the initial month, e.g. 29 for a leap
		// February; later changes go through updateDayRange.
		dayNP = initPicker(view, R.id.day, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		hourNP = initPicker(view, R.id.time, 0, 23, calendar.get(Calendar.HOUR_OF_DAY));
		minNP = initPicker(view, R.id.min, 0, 59, calendar.get(Calendar.MINUTE));

		// A single listener is shared by year and month; the day wheel needs none, because its
		// range does not depend on its own value.
		NumberPicker.OnValueChangeListener dayFixer = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDayRange();
			}
		};
		yearNP.setOnValueChangedListener(dayFixer);
		monthNP.setOnValueChangedListener(dayFixer);

		view.findViewById(R.id.cancel).setOnClickListener(this);
		view.findViewById(R.id.commit).setOnClickListener(this);

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// 设置背景后点击外部才能关闭
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}

	private NumberPicker initPicker(View parent, int id, int min, int max, int value) {
		NumberPicker picker = (NumberPicker) parent.findViewById(id);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		// Keeps the wheel's inner edit field from taking focus, so values are scrolled rather than
		// typed.
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// Pads to two digits (5 shows as 05) for month, day, hour and minute; the year wheel's
		// maximum is far above 100, so it keeps plain numbers.
		if (max < 100) {
			picker.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int v) {
					return String.format(Locale.CHINA, "%02d", v);
				}
			});
		}
		return picker;
	}

	/** 年、月变化后，日的上限随当月天数变化 */
	private void updateDayRange() {
		// clear() first, so no time-of-day or other leftover field affects the date set below.
		Calendar c = Calendar.getInstance();
		c.clear();
		// Day 1 is used so a current day such as 31 cannot roll a short month like February over
		// into March before its length is read.
		c.set(yearNP.getValue(), monthNP.getValue() - 1, 1);
		int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Day 31 after switching to April (30 days) becomes 30; a later switch to a longer month
		// raises the bound but leaves the day where it is.
		if (dayNP.getValue() > max) {
			dayNP.setValue(max);
		}
		dayNP.setMaxValue(max);
	}

	/** 当前选中的时间，格式 yyyy-MM-dd HH:mm */
	public String getSelectedTime() {
		// Re-clamps the day before formatting, so the returned text is always a real date for the
		// chosen year and month.
		updateDayRange();
		return String.format(Locale.CHINA, "%04d-%02d-%02d %02d:%02d", yearNP.getValue(),
				monthNP.getValue(), dayNP.getValue(), hourNP.getValue(), minNP.getValue());
	}

	@Override
	public void onClick(View v) {
		// Only the commit button with a non-null target writes text; cancel, or a null target,
		// just closes the popup.
		if (v.getId() == R.id.commit && targetTV != null) {
			targetTV.setText(getSelectedTime());
		}
		dismiss();
	}
}
