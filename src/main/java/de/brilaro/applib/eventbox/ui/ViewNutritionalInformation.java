package de.brilaro.applib.eventbox.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Shows an ITableData as a table: a header row with the column names, then one row per entry with
 * its name, each column's value and the row's unit.
 */
public class ViewNutritionalInformation extends TableLayout {

	public ViewNutritionalInformation(Context context) {
		this(context, null);
	}

	public ViewNutritionalInformation(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStretchAllColumns(true);
	}

	public void load(ITableData data) {
		removeAllViews();

		TableRow header = new TableRow(getContext());
		header.addView(cell(""));
		for (int c = 0; c < data.getColumnCount(); c++) {
			TextView name = cell(getContext().getString(data.getResIdColumnName(c)));
			name.setTypeface(Typeface.DEFAULT_BOLD);
			header.addView(name);
		}
		addView(header);

		for (int r = 0; r < data.getRowCount(); r++) {
			TableRow row = new TableRow(getContext());
			row.addView(cell(getContext().getString(data.getResIdRowName(r))));
			String unit = getContext().getString(data.getResIdUnit(r));
			for (int c = 0; c < data.getColumnCount(); c++) {
				row.addView(cell(getContext().getString(data.getResIdFor(c, r)) + " " + unit));
			}
			addView(row);
		}
	}

	private TextView cell(String text) {
		TextView v = new TextView(getContext());
		v.setText(text);
		return v;
	}
}
