package de.brilaro.applib.eventbox.ui;

/**
 * A table of string resources: a title per row and column, a cell per column and row, and the unit
 * of each row.
 */
public interface ITableData {

	int getRowCount();

	int getColumnCount();

	int getResIdFor(int column, int row);

	int getResIdColumnName(int column);

	int getResIdRowName(int row);

	int getResIdUnit(int row);

	String getId();
}
