/*
 * Provides a nutrition table of seven nutrient rows and three value columns, each cell a string
 * resource id, through ITableData. Each Infos constant carries a row title and three per-column
 * value resources. Every lookup indexes Infos.values(), so row numbers follow declaration order.
 * Columns outside 0 to 2 raise an exception, while units depend only on whether the row is Energy.
 */
package de.brilaro.applib.eventbox.ui;

import de.brilaro.cewe.applib.eventbox.R;

public class NutritionalDataValentine implements ITableData {
    /**
     * Row order equals the order of these constants; reordering them moves rows in the table and
     * changes which index each row answers to.
     */
    private enum Infos {
        Energy(de.brilaro.cewe.applib.core.R.string.nutritional_info_energy,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fk_energy,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fr_energy,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_r_energy),
        Fat(de.brilaro.cewe.applib.core.R.string.nutritional_info_fat,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fk_fat,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fr_fat,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_r_fat),
        Saturated(de.brilaro.cewe.applib.core.R.string.nutritional_info_saturates,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fk_saturates,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fr_saturates,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_r_saturates),
        Carbohydrates(de.brilaro.cewe.applib.core.R.string.nutritional_info_carbo,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fk_carbo,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fr_carbo,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_r_carbo),
        Sugar(de.brilaro.cewe.applib.core.R.string.nutritional_info_sugar,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fk_sugar,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fr_sugar,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_r_sugar),
        Protein(de.brilaro.cewe.applib.core.R.string.nutritional_info_protein,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fk_protein,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fr_protein,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_r_protein),
        Salt(de.brilaro.cewe.applib.core.R.string.nutritional_info_salt,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fk_salt,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_fr_salt,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_r_salt);

        /**
         * Title resource first, then the values for columns 0, 1 and 2, filled from the
         * constructor arguments in that order.
         */
        private int mStringId, mResKuesschen, mResRocher, mResRaffaello;

        private Infos(int stringId, int resKuesschen, int resRocher, int resRaffaello) {
            mStringId = stringId;
            mResKuesschen = resKuesschen;
            mResRocher = resRocher;
            mResRaffaello = resRaffaello;
        }

        public int getTitleId() {
            return mStringId;
        }

        /**
         * Used by getResIdFor for column 0.
         */
        public int getResIdKuesschen() {
            return mResKuesschen;
        }

        /**
         * Used by getResIdFor for column 1.
         */
        public int getResIdRocher() {
            return mResRocher;
        }

        /**
         * Used by getResIdFor for column 2.
         */
        public int getResIdRaffaello() {
            return mResRaffaello;
        }
    }

    @Override
    public int getRowCount() {
        // Seven rows, one per constant.
        return Infos.values().length;
    }

    @Override
    public int getResIdFor(int column, int row) {
        // The row index is not range-checked here, so a row past 6 throws
        // ArrayIndexOutOfBoundsException. For example, getResIdFor(2, 0) gives the Energy row's
        // column 2 resource.
        switch (column) {
            case 0:
                return Infos.values()[row].getResIdKuesschen();
            case 1:
                return Infos.values()[row].getResIdRocher();
            case 2:
                return Infos.values()[row].getResIdRaffaello();
            default:
                // Columns below 0 or above 2 throw a NullPointerException that reports both
                // indexes.
                throw new NullPointerException("No nutrition-info available for this index: " + column + "," + row);
        }
    }

    @Override
    public int getResIdColumnName(int column) {
        // Header order has to match the column order in getResIdFor.
        switch (column) {
            case 0:
                return R.string.pip_eventbox_ferrero_kuesschen;
            case 1:
                return R.string.pip_eventbox_ferrero_rocher;
            case 2:
                return R.string.pip_eventbox_raffaello;
            default:
                throw new NullPointerException("No nutrition-info available for this column: " + column);
        }
    }

    @Override
    public int getResIdRowName(int row) {
        // Titles are taken from the core module's resources.
        return Infos.values()[row].getTitleId();
    }

    @Override
    public int getResIdUnit(int row) {
        // Energy gets its dedicated unit string; for example, row 6 (Salt) gets the shared general
        // unit.
        if (Infos.values()[row] == Infos.Energy)
            return R.string.nutritional_info_unit_energy;
        else
            return R.string.nutritional_info_unit;
    }

    @Override
    public int getColumnCount() {
        // Matches the three columns handled by the switch statements above.
        return 3;
    }

    @Override
    public String getId() {
        // Fixed identifier for this table.
        return "ferreroNutritions";
    }
}
