/*
 * Holds the start month, start year and holiday flag, which default to the current month, the
 * current year and true, and runs every registered listener after each setter. The last
 * constructed instance sits in a static field, and views built from only a Context bind to it, so
 * the settings must exist before such a view is created. Each view adds its listener when attached
 * to a window, removes it when detached, and shows the settings again on attach and on each
 * change. User input is written back only when it differs from the stored value.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.settings;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.calendar.CalendariumSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The calendar's settings the user picks: start month, start year and whether holidays are shown.
 * The views below edit the settings made last (the one a screen is building its views for) and
 * follow its changes.
 */
public abstract class EditorSettingsCalendar {
	/**
	 * Replaced by every constructor; ViewStartDate and ViewHoliday read it when built from a
	 * Context, so with no instance yet they get null.
	 */
	private static EditorSettingsCalendar sCurrent;

	protected final UIController<?> mController;
	/**
	 * Zero-based like java.util.Calendar, so March is 2.
	 */
	private int mMonthValue = Calendar.getInstance().get(Calendar.MONTH);
	private int mYearValue = Calendar.getInstance().get(Calendar.YEAR);
	private boolean mHolidays = true;
	/**
	 * Filled and emptied by the views as they attach and detach.
	 */
	private final List<Runnable> mListeners = new ArrayList<>();

	public EditorSettingsCalendar(UIController<?> controller) {
		mController = controller;
		sCurrent = this;
	}

	/**
	 * The view to configure the settings, null where a screen has none.
	 */
	public abstract View getViewConfiguration();

	/**
	 * @param month zero-based, as java.util.Calendar counts
	 */
	public void setMonthValue(int month) {
		mMonthValue = month;
		changed();
	}

	public void setYearValue(int year) {
		mYearValue = year;
		changed();
	}

	public void setHolidays(boolean holidays) {
		mHolidays = holidays;
		changed();
	}

	public CalendariumSettings.Month getStartMonth() {
		// The zero-based month indexes the enum's constants, so 0 gives the first; a value outside
		// their range throws ArrayIndexOutOfBoundsException.
		return CalendariumSettings.Month.values()[mMonthValue];
	}

	public int getStartYear() {
		return mYearValue;
	}

	public boolean isHolidays() {
		return mHolidays;
	}

	/**
	 * Puts the start date chooser into the editor's configuration view.
	 */
	public void addViewStartDate(ViewConfiguration viewConfig) {
		viewConfig.addView(new ViewStartDate(viewConfig.getContext(), this));
	}

	private void changed() {
		// Runs over a copy, so a listener may add or remove listeners while being notified.
		for (Runnable r : new ArrayList<>(mListeners)) {
			r.run();
		}
	}

	/**
	 * Month and year spinners; the years offered are the current and the next two.
	 */
	public static class ViewStartDate extends LinearLayout {
		private final EditorSettingsCalendar mSettings;
		private final Spinner mMonth;
		private final Spinner mYear;
		private final int mFirstYear = Calendar.getInstance().get(Calendar.YEAR);
		/**
		 * One Runnable per view, so contains and remove find the same instance that was added.
		 */
		private final Runnable mListener = this::show;

		public ViewStartDate(Context context) {
			this(context, sCurrent);
		}

		ViewStartDate(Context context, EditorSettingsCalendar settings) {
			super(context);
			mSettings = settings;
			setOrientation(VERTICAL);
			TextView title = new TextView(context);
			title.setText(R.string.calendar_configurations_start_month);
			addView(title);

			List<String> months = new ArrayList<>();
			for (int i = 0; i < 12; i++) {
				// MONTHS holds twelve ids in order, so spinner position i is zero-based month i.
				months.add(context.getString(MONTHS[i]));
			}
			mMonth = new Spinner(context);
			mMonth.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, months));
			addView(mMonth);

			List<String> years = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				years.add(String.valueOf(mFirstYear + i));
			}
			mYear = new Spinner(context);
			mYear.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, years));
			addView(mYear);

			// The spinners show the settings before their listeners are set; when they later
			// report that selection, the checks below find no difference and write nothing.
			show();
			mMonth.setOnItemSelectedListener(new Selected(() -> {
				if (mSettings.mMonthValue != mMonth.getSelectedItemPosition()) {
					mSettings.setMonthValue(mMonth.getSelectedItemPosition());
				}
			}));
			mYear.setOnItemSelectedListener(new Selected(() -> {
				// The position is an offset from the first year: position 2 stores mFirstYear + 2.
				if (mSettings.mYearValue != mFirstYear + mYear.getSelectedItemPosition()) {
					mSettings.setYearValue(mFirstYear + mYear.getSelectedItemPosition());
				}
			}));
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// The check keeps a view from registering twice if it is attached again.
			if (!mSettings.mListeners.contains(mListener)) {
				mSettings.mListeners.add(mListener);
			}
			// Changes made while the view was detached were not received, so it refreshes now.
			show();
		}

		@Override
		protected void onDetachedFromWindow() {
			mSettings.mListeners.remove(mListener);
			super.onDetachedFromWindow();
		}

		private void show() {
			mMonth.setSelection(mSettings.mMonthValue);
			int year = mSettings.mYearValue - mFirstYear;
			// A year outside the three offered leaves the year spinner as it is: if mYearValue
			// equals mFirstYear + 5, the offset 5 is not below the count 3.
			if (year >= 0 && year < mYear.getCount()) {
				mYear.setSelection(year);
			}
		}
	}

	/**
	 * Whether the calendar shows holidays.
	 */
	public static class ViewHoliday extends CheckBox {
		private final EditorSettingsCalendar mSettings;
		private final Runnable mListener;

		public ViewHoliday(Context context) {
			super(context);
			// Read once here; a settings object made later does not rebind this box.
			EditorSettingsCalendar settings = sCurrent;
			mSettings = settings;
			setText(R.string.calendar_holidays);
			setChecked(settings.isHolidays());
			setOnCheckedChangeListener((v, checked) -> settings.setHolidays(checked));
			mListener = () -> {
				if (isChecked() != settings.isHolidays()) {
					setChecked(settings.isHolidays());
				}
			};
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			if (!mSettings.mListeners.contains(mListener)) {
				mSettings.mListeners.add(mListener);
			}
			mListener.run();
		}

		@Override
		protected void onDetachedFromWindow() {
			mSettings.mListeners.remove(mListener);
			super.onDetachedFromWindow();
		}
	}

	/**
	 * Tells which holidays are shown: those of the app's country.
	 */
	public static class ViewHolidayConfiguration extends TextView {
		public ViewHolidayConfiguration(Context context) {
			super(context);
			setText(R.string.calendar_holidays_of_country);
		}
	}

	private static final int[] MONTHS = {R.string.calendar_month_1, R.string.calendar_month_2, R.string.calendar_month_3,
			R.string.calendar_month_4, R.string.calendar_month_5, R.string.calendar_month_6, R.string.calendar_month_7,
			R.string.calendar_month_8, R.string.calendar_month_9, R.string.calendar_month_10, R.string.calendar_month_11,
			R.string.calendar_month_12};

	private static class Selected implements AdapterView.OnItemSelectedListener {
		private final Runnable mOnSelected;

		Selected(Runnable onSelected) {
			mOnSelected = onSelected;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			mOnSelected.run();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
