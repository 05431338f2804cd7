package de.brilaro.ds.onlineassets;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The orientations a design element supports, as the portal's bit mask.
 */
public class DTDesignOrientation extends ImmutableDataTransfer<Long>
{
    public DTDesignOrientation(Long value)
    {
        super(value);
    }

    @Override
    public DTDesignOrientation setValue(Long value)
    {
        return new DTDesignOrientation(value);
    }
}
