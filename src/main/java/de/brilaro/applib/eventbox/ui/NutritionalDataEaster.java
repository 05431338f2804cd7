/*
 * Supplies a seven-row, three-column nutrition table as string resource ids through ITableData.
 * Each row is an Infos constant that holds a row title plus one value resource per column. Rows
 * follow the enum's declaration order, because every lookup indexes Infos.values(). Column names,
 * units and the id come from fixed resources or constants, so the class keeps no state of its own.
 */
package de.brilaro.applib.eventbox.ui;

import de.brilaro.cewe.applib.eventbox.R;

public class NutritionalDataEaster implements ITableData {

    /**
     * Declaration order is the row order: adding or moving a constant changes getRowCount and what
     * each row index shows.
     */
    private enum Infos {
        Energy(de.brilaro.cewe.applib.core.R.string.nutritional_info_energy,
               de.brilaro.cewe.applib.core.R.string.nutritional_info_km_energy,
               de.brilaro.cewe.applib.core.R.string.nutritional_info_kb_energy,
               de.brilaro.cewe.applib.core.R.string.nutritional_info_ks_energy),
        Fat(de.brilaro.cewe.applib.core.R.string.nutritional_info_fat,
            de.brilaro.cewe.applib.core.R.string.nutritional_info_km_fat,
            de.brilaro.cewe.applib.core.R.string.nutritional_info_kb_fat,
            de.brilaro.cewe.applib.core.R.string.nutritional_info_ks_fat),
        Saturated(de.brilaro.cewe.applib.core.R.string.nutritional_info_saturates,
                  de.brilaro.cewe.applib.core.R.string.nutritional_info_km_saturates,
                  de.brilaro.cewe.applib.core.R.string.nutritional_info_kb_saturates,
                  de.brilaro.cewe.applib.core.R.string.nutritional_info_ks_saturates),
        Carbohydrates(de.brilaro.cewe.applib.core.R.string.nutritional_info_carbo,
                      de.brilaro.cewe.applib.core.R.string.nutritional_info_km_carbo,
                      de.brilaro.cewe.applib.core.R.string.nutritional_info_kb_carbo,
                      de.brilaro.cewe.applib.core.R.string.nutritional_info_ks_carbo),
        Sugar(de.brilaro.cewe.applib.core.R.string.nutritional_info_sugar,
              de.brilaro.cewe.applib.core.R.string.nutritional_info_km_sugar,
              de.brilaro.cewe.applib.core.R.string.nutritional_info_kb_sugar,
              de.brilaro.cewe.applib.core.R.string.nutritional_info_ks_sugar),
        Protein(de.brilaro.cewe.applib.core.R.string.nutritional_info_protein,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_km_protein,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_kb_protein,
                de.brilaro.cewe.applib.core.R.string.nutritional_info_ks_protein),
        Salt(de.brilaro.cewe.applib.core.R.string.nutritional_info_salt,
             de.brilaro.cewe.applib.core.R.string.nutritional_info_km_salt,
             de.brilaro.cewe.applib.core.R.string.nutritional_info_kb_salt,
             de.brilaro.cewe.applib.core.R.string.nutritional_info_ks_salt);

        /**
         * The second, third and fourth constructor arguments feed table columns 0, 1 and 2 in that
         * order.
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
         * Backs column 0 in getResIdFor.
         */
        public int getResIdMinis() {
            return mResKuesschen;
        }

        /**
         * Backs column 1 in getResIdFor.
         */
        public int getResIdBueno() {
            return mResRocher;
        }

        /**
         * Backs column 2 in getResIdFor.
         */
        public int getResIdBons() {
            return mResRaffaello;
        }
    }

    @Override
    public int getRowCount() {
        // Seven, one for each Infos constant.
        return Infos.values().length;
    }

    @Override
    public int getResIdFor(int column, int row) {
        // A row outside 0 to 6 throws ArrayIndexOutOfBoundsException from the values() array. For
        // example, getResIdFor(1, 4) returns the Sugar row's column 1 resource.
        switch (column) {
            case 0:
                return Infos.values()[row].getResIdMinis();
            case 1:
                return Infos.values()[row].getResIdBueno();
            case 2:
                return Infos.values()[row].getResIdBons();
            default:
                // Any column other than 0, 1 or 2 throws a NullPointerException whose message
                // names the column and row.
                throw new NullPointerException("No nutrition-info available for this index: " + column + "," + row);
        }
    }

    @Override
    public int getResIdColumnName(int column) {
        // Names must follow the same column order as getResIdFor, or headers would sit over the
        // wrong values.
        switch (column) {
            case 0:
                return R.string.pip_eventbox_kinder_schokolade_mini;
            case 1:
                return R.string.pip_eventbox_kinder_bueno_mini;
            case 2:
                return R.string.pip_eventbox_kinder_schoko_bons;
            default:
                throw new NullPointerException("No nutrition-info available for this column: " + column);
        }
    }

    @Override
    public int getResIdRowName(int row) {
        // Row titles come from the core resource set, not this module's R.
        return Infos.values()[row].getTitleId();
    }

    @Override
    public int getResIdUnit(int row) {
        // Only the Energy row has its own unit string; the other six rows share the general unit.
        if (Infos.values()[row] == Infos.Energy)
            return R.string.nutritional_info_unit_energy;
        else
            return R.string.nutritional_info_unit;
    }

    @Override
    public int getColumnCount() {
        // Must agree with the three cases handled in getResIdFor and getResIdColumnName.
        return 3;
    }

    @Override
    public String getId() {
        // Constant identifier returned for this table.
        return "ferreroNutritions";
    }
}
