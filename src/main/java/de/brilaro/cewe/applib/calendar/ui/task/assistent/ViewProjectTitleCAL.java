/*
 * Builds a vertical, horizontally centred panel holding the calendar start-date picker. It uses an
 * anonymous EditorSettingsCalendar whose getViewConfiguration builds that layout and preselects
 * the start month and year. The view is built once in the constructor, padded and added.
 * getConfigurations exposes the settings object so callers can read the chosen month and year.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.cewe.applib.calendar.ui.task.editor.settings.EditorSettingsCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.Calendar;

public class ViewProjectTitleCAL extends LinearLayout {

    private EditorSettingsCalendar mConfig;
    private int mWidth;

    public ViewProjectTitleCAL(final Context context) {
        super(context);
        // Column width for the picker: 400 dip on tablets, 250 dip otherwise, converted to pixels.
        mWidth = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 400 : 250);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mConfig = new EditorSettingsCalendar(UIController.getInstance(context)) {
            @Override
            public View getViewConfiguration() {
                Context context = ViewProjectTitleCAL.this.getContext();
                LinearLayout container1 = new LinearLayout(context);
                LinearLayout left1 = new LinearLayout(context);
                left1.setOrientation(LinearLayout.VERTICAL);

                EditorSettingsCalendar.ViewStartDate startYearMonth = new EditorSettingsCalendar.ViewStartDate(ViewProjectTitleCAL.this.getContext());

                // preselect the next month; from September on, January of the next year
                Calendar c = Calendar.getInstance();
                int month = c.get(Calendar.MONTH);
                // Months are zero based, so 8 to 11 are September to December. January and
                // February also select January, but of the current year; any other month moves one
                // ahead, so March (2) becomes April (3).
                switch (month) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        c.set(Calendar.MONTH, Calendar.JANUARY);
                        c.add(Calendar.YEAR, 1);
                        break;
                    case Calendar.JANUARY:
                    case Calendar.FEBRUARY:
                        c.set(Calendar.MONTH, Calendar.JANUARY);
                        break;
                    default:
                        c.add(Calendar.MONTH, 1);
                }

                // Month and year are both read from the adjusted calendar, so an October start
                // yields January of the following year.
                mConfig.setMonthValue(c.get(Calendar.MONTH));
                int year = c.get(Calendar.YEAR);
                mConfig.setYearValue(year);


                left1.addView(startYearMonth);


                // -2 is WRAP_CONTENT for the height; the width is fixed to mWidth.
                container1.addView(left1, new LinearLayout.LayoutParams(mWidth, -2));
                EditorSettingsCalendar.ViewHoliday holiday = new EditorSettingsCalendar.ViewHoliday(ViewProjectTitleCAL.this.getContext());

                EditorSettingsCalendar.ViewHolidayConfiguration hc = new EditorSettingsCalendar.ViewHolidayConfiguration(ViewProjectTitleCAL.this.getContext());

                return container1;
            }
        };

        // The override calls setMonthValue and setYearValue on mConfig, so it is invoked here,
        // after the assignment above.
        View v = mConfig.getViewConfiguration();

        int padding = UIProperties.GetPadding();
        v.setPadding(padding, padding, padding, padding);
        this.addView(v, new LayoutLinear.LayoutParams(-2, -2));
    }

    public EditorSettingsCalendar getConfigurations() {
        return mConfig;
    }


}
