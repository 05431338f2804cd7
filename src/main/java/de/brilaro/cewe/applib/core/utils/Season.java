/*
 * Maps the current date to one of two seasons and tests for a December window. Both read the
 * device clock and default time zone through Calendar, and DEBUG_SEASON, when set, overrides only
 * getCurrentSeason.
 */
package de.brilaro.cewe.applib.core.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public enum Season
{
    SUMMER("summer"), WINTER("winter");
    /**
     * Keyed by the constant name such as SUMMER, so fromString("summer") yields null; the next map
     * is keyed by the lowercase name field.
     */
    final static private Map<String, Season> stringToEnum = new HashMap<>();
    final static private Map<String, Season> stringToWdyName = new HashMap<>();
    public static Season DEBUG_SEASON = null;

    static
    { // Initialize map from constant name to enum constant
        for (Season op : values())
        {
            stringToEnum.put(op.toString(), op);
            stringToWdyName.put(op.name, op);
        }
    }

    private String name;

    Season(String name)
    {
        this.name = name;
    }

    public static Season fromString(String symbol)
    {
        return stringToEnum.get(symbol);
    }

    public static Season fromStringId(String symbol)
    {
        return stringToWdyName.get(symbol);
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Summer and Winter just flip on 15. October
     */
    public static Season getCurrentSeason()
    {
        if (DEBUG_SEASON != null)
        {
            return DEBUG_SEASON;
        }

        Season season;
        int y = Calendar.getInstance().get(Calendar.YEAR);

        Calendar definedDate = Calendar.getInstance();
        // Calendar months start at zero, so 9 is October; seconds and milliseconds keep the
        // current values. Within one year, 15 October to 31 December gives WINTER and 1 January to
        // 15 October gives SUMMER, so 20 March is SUMMER.
        definedDate.set(y, 9, 15, 0, 0);

        Date currentDate = new Date();
        if (definedDate.getTime().before(currentDate))
        {
            // Now is after 15 October
            season = Season.WINTER;
        }
        else
        {
            // Now is before 15 October
            season = Season.SUMMER;
        }

        return season;
    }

    public static boolean isCoreChristmasSeason()
    {
        int yCurrent = Calendar.getInstance().get(Calendar.YEAR);
        Calendar christmasSeasonBegin = Calendar.getInstance();
        // Month 11 is December; the result is true from 6 December 00:00 to 26 December 00:00 of
        // the current year.
        christmasSeasonBegin.set(yCurrent, 11, 6, 0, 0);
        Date currentDate = new Date();
        if (christmasSeasonBegin.getTime().after(currentDate))
        {
            return false;
        }

        Calendar christmasSeasonEnd = Calendar.getInstance();
        christmasSeasonEnd.set(yCurrent, 11, 26, 0, 0);
        if (christmasSeasonEnd.getTime().before(currentDate))
        {
            return false;
        }

        return true;
    }
}
